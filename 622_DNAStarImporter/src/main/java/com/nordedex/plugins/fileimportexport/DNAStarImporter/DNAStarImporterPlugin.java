/*
 * Registers a plugin for host API version 4 from 4.202103 onward and offers one DNAStar sequence
 * importer.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {

    private static final String DNA_STAR_NAME = "DNAStar";

    @Override
    public String getDescription()
    {
        return "Provides DNAStar import";
    }

    @Override
    public String getName() {
        return "DNAStar importer";
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }
    
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
    
    @Override
    public String getMinimumApiVersion() { 
        return "4.202103"; 
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer on each call; the importer keeps no state between files.
        return new DocumentFileImporter[]{new DNAStarImporter()};
    }

}

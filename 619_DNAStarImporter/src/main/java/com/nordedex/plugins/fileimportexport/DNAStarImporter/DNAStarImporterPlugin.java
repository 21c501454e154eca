/*
 * Registers a platform plugin that exposes one file importer, DNAStarImporter, along with its
 * name, description and the range of API versions it supports.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {

    private static final String DNA_STAR_LABEL = "DNAStar";

    public String getDescription() {
        return "Provides DNAStar import";
    }

    public String getName() {
        return "DNAStar importer";
    }

    public String getVersion() {return "2026.0.1";}

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * A new importer is created on each call, so its autoDetected flag starts out false.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new DNAStarImporter()};
    }
}

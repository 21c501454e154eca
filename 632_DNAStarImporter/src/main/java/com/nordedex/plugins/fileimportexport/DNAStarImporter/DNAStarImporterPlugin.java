/*
 * Registers one DNAStar document importer with the host plugin framework and reports the plugin's
 * name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getDescription() {
        return "Provides DNAStar import";
    }

    @Override
    public String getName() {
        return "DNAStar importer";
    }

    @Override
    public String getVersion() {
        return "5.5.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is an integer, while the lower bound below is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer.
        return new DocumentFileImporter[] { new DNAStarImporter() };
    }
}

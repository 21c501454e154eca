/*
 * Registers the DNAStar importer with the host application and states the plugin's name,
 * description, version and the API version range it supports.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "DNAStar";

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
        return "5.6.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is built on each call.
        return new DocumentFileImporter[]{
                new DNAStarImporter()
        };
    }
}

/*
 * Declares a plugin that supplies a DNAStar importer. The host reads its name, description,
 * version and supported API range from these getters. It then calls getDocumentFileImporters to
 * obtain the importer.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {
    private static final String DNASTAR_NAME = "DNAStar";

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
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        // With getMinimumApiVersion, this sets the range of host API versions the plugin declares
        // it supports.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a fresh importer instance.
        return new DocumentFileImporter[]{new DNAStarImporter()};
    }
}

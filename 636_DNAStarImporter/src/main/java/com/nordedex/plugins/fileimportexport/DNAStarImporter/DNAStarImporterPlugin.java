/*
 * Registers a Geneious plugin that reports its name, description, version and supported API range,
 * and supplies a single DNAStar file importer.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {
    private static final String NAME = "DNAStar";

    public String getDescription() {
        return "Provides DNAStar import";
    }

    public String getName() {
        return "DNAStar importer";
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is an integer, while the minimum below is a string.
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202503";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[] {new DNAStarImporter()};
    }
}

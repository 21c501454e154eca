/*
 * Registers one DNAStar document importer with the host plugin framework, and supplies the
 * plugin's name, description, version and the range of API versions it supports.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {
    private static final String DNASTAR_NAME = "DNAStar";

    public String getDescription() {
        return "Provides DNAStar import";
    }

    public String getName() {
        return "DNAStar importer";
    }

    public String getVersion() {
        return "2021.0.1";
    }

    /**
     * The upper bound is only a major API number, while the lower bound below is a string that
     * adds a finer release part.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * Each call builds a new importer instance inside a one-element array.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new DNAStarImporter()
        };
    }
}

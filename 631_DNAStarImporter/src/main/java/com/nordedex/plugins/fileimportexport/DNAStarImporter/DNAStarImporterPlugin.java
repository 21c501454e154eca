/*
 * Registers a plugin that names, describes and versions itself, declares the host API range it
 * supports, and supplies one DNAStar document importer.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {


    private static final String DNA_STAR_NAME = "DNAStar";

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
        return "2026.1.1";
    }

    /**
     * The supported API range comes in two forms: the maximum as a bare integer, the minimum as a
     * dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {

        // Each call builds a new array holding a new importer.
        return new DocumentFileImporter[]{
                new DNAStarImporter()
        };
    }
}

/*
 * Declares a plugin that describes itself to the host and supplies exactly one DNAStar file
 * importer.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {
    private static final String DNA_STAR = "DNAStar";

    public String getDescription() {
        return "Provides DNAStar import";
    }

    public String getName() {
        return "DNAStar importer";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    /**
     * Paired with getMinimumApiVersion to declare the host API version range; the maximum is
     * returned as an int, the minimum as a String.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array and a new importer.
        return new DocumentFileImporter[]{
                 new com.nordedex.plugins.fileimportexport.DNAStarImporter.DNAStarImporter()
        };
    }
}

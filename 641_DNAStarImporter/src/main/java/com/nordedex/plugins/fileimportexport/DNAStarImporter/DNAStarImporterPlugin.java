/*
 * Registers a plugin with the host application that describes itself and offers one DNAStar
 * document importer.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStarImporterPlugin extends NordedexGeneiousPlugin {
    private static final String DNA_STAR_NAME = "DNAStar";
    public String getDescription() {
        return "Provides DNAStar import";
    }

    public String getName() {
        return "DNAStar importer";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API level is returned as a string, unlike the integer maximum above.
     */
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * Each call builds a new importer, so callers never share one importer object.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new DNAStarImporter()};
    }
}

/*
 * Plugin that describes itself to the host with fixed strings, states the API version range it
 * works with, and supplies a single DNAStar document importer.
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
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a dotted string, while the maximum is a plain
     * integer.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, so callers never share an instance between calls.
        return new DocumentFileImporter[]{
                new DNAStarImporter(),
        };
    }
}

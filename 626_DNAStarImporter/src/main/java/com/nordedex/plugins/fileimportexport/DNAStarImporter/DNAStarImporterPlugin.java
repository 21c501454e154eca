/*
 * Plugin entry point that reports its name, description, version and supported API range, and
 * gives the host a single DNAStar document importer.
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

    public String getVersion() {
        return "2026.0.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is built on each call, so callers do not share one.
        return new DocumentFileImporter[] {new DNAStarImporter()};
    }
}

/*
 * Plugin entry point that reports its name, description, version and supported API range to the
 * host, and exposes one Clustal(W) document importer.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ClustalImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Clustal(W) importer";
    }

    @Override
    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a dotted string, unlike the integer maximum above.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * Each call builds a fresh ClustalDocumentImporter in a one-element array.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new ClustalDocumentImporter() };
    }
}

/*
 * Plugin entry point that supplies fixed descriptive metadata, a supported API version range and
 * exactly one document importer, a ClustalDocumentImporter.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin for Clustal(W) importer
 */

public class ClustalImporterPlugin extends  NordedexGeneiousPlugin{
    public String getName() {
        return "Clustal(W) importer";
    }

    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a dotted string, while the maximum above is a bare integer.
     */
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance inside a one-element array.
        return new DocumentFileImporter[]{new ClustalDocumentImporter()};
    }
}

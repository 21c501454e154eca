/*
 * Plugin entry class that describes the Clustal(W) importer to the host and supplies its only file
 * importer, a ClustalDocumentImporter.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ClustalImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Clustal(W) importer";
    }
    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    public String getVersion() {
        return "8.0.5";
    }

    /**
     * The upper API bound is the whole number 4, while the lower bound below is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[] { new ClustalDocumentImporter() };
    }
}

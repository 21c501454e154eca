/*
 * Declares a Geneious plugin whose only contribution is a Clustal(W) document importer, plus its
 * name, description, version and API range.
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
        return "2025.1.3";
    }

    /**
     * The maximum is returned as a whole number while the minimum is a dotted string.
     */
    public int getMaximumApiVersion() { return 4; }
    
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new single-element array with a fresh importer instance.
        return new DocumentFileImporter[]{new ClustalDocumentImporter()};
    }
}

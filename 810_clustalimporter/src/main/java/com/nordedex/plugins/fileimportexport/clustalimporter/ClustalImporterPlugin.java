/*
 * Registers a Clustal(W) import plugin with the host framework: it reports its name, description,
 * version and supported API range, and supplies a ClustalDocumentImporter as its only file
 * importer.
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
        return "11.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is given as a string.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a new importer instance.
        return new DocumentFileImporter[] { new ClustalDocumentImporter()  };
	}
}

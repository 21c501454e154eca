/*
 * Describes a plugin by name, description, version and API range, and supplies one file importer,
 * a ClustalDocumentImporter, as its only importer.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.importers.ClustalDocumentImporter;

/**
 * Provides import from clustal(W) format
 *
 */
public class ClustalImporterPlugin extends NordedexGeneiousPlugin {

    public ClustalImporterPlugin() {
    }

    public String getName() {
        return "Clustal(W) importer";
    }

    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer, so separate callers of this method
        // never share the same importer object.
        return new DocumentFileImporter[] {new ClustalDocumentImporter()};
    }
}

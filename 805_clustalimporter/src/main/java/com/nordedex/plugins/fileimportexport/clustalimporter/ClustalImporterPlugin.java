/*
 * Declares a plugin's name, description, version and API version bounds, and offers one
 * ClustalDocumentImporter as its only file importer through getDocumentFileImporters.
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer, so separate calls never share an
        // array or importer instance.
        return new DocumentFileImporter[]{new ClustalDocumentImporter()};
    }
}

/*
 * Registers the Clustal(W) import plugin with the host, reporting its name, description, version
 * and supported API range, and offering one ClustalDocumentImporter as its only file importer.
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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array and a new importer instance, so no importer state is shared
        // between callers.
        return new DocumentFileImporter[] { new ClustalDocumentImporter() };
    }
}

/*
 * Describes the plugin by name, description, version and API range, and supplies one
 * ClustalDocumentImporter as its file importer.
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
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is given as a string, while the maximum is an int.
     */
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * Each call creates a new importer inside a one-element array.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new ClustalDocumentImporter()};
    }
}

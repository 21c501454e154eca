/*
 * Declares a plugin that offers one Clustal document importer and tells the host its name,
 * description, version and supported API range.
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
        return "5.5.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is a whole number, while the minimum is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    /**
     * Each call builds a new one-element array with a new importer.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new ClustalDocumentImporter()};
    }

}

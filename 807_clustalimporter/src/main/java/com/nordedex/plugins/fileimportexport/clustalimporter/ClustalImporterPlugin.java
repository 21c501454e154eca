/*
 * Describes the plugin by name, description and version, declares the API version range it
 * supports, and supplies one ClustalDocumentImporter as its only file importer.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides import functionality for Clustal(W) generated alignments.
 */
public class ClustalImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Clustal(W) importer";
    }

    public String getDescription() {
        return "Provides Clustal(W) import";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum below uses a finer-grained string
        // form.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * Each call builds a new array and a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new ClustalDocumentImporter()
        };
    }
}

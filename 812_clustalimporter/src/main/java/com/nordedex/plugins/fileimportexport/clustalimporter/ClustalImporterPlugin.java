/*
 * Describes a plugin by its name, description, version and supported API range, and hands the host
 * a single Clustal(W) document importer.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ClustalImporterPlugin extends NordedexGeneiousPlugin{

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
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a bare major number, whereas the lower bound below is a string
        // that adds a finer part after the dot.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer in a one-element array.
        return new DocumentFileImporter[] {
                new ClustalDocumentImporter()
        };
    }
}

/*
 * Registers the Clustal importer with the host by naming the plugin, stating which API range it
 * accepts and handing back the importer.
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
        return "9.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is given as an int, while the lower bound below is given as a
        // string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh wrapper, and with it a fresh delegate.
        return new DocumentFileImporter[]{
				new com.nordedex.plugins.fileimportexport.clustalimporter.ClustalDocumentImporter()
        };
    }
}

/*
 * Registers a Geneious plugin that reports its name, description and supported API version range,
 * and supplies a single importer for Clustal(W) files.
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
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

	/**
	 * Unlike the maximum, the minimum API version is returned as a string.
	 */
	@Override
	public String getMinimumApiVersion() {
		return "4.202503";
	}

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, so callers never share one instance.
        return new DocumentFileImporter[] {
            new ClustalDocumentImporter(),
        };
    }
}

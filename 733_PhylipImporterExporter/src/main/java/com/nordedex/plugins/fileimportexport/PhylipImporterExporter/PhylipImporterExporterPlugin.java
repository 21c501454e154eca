/*
 * Registers a single PHYLIP importer and a single PHYLIP exporter, and reports the plugin's name,
 * description, version and supported API range through the overridden getters.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {

	@Override
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Phylip import/export";
    }

	@Override
	public String getVersion() {
		return "2026.1.5";
	}

	@Override
	public int getMaximumApiVersion() {
		return 4;
	}

	@Override
	public String getMinimumApiVersion() {
		return "4.202615";
	}

	@Override
	public DocumentFileImporter[] getDocumentFileImporters() {
		// Builds a new one-element array on each call, so every caller gets its own importer
		// instance.
		return new DocumentFileImporter[] {
			new PhylipDocumentImporter()
		};
	}

	@Override
	public DocumentFileExporter[] getDocumentFileExporters() {
		// Likewise builds a fresh one-element array holding a new exporter on each call.
		return new DocumentFileExporter[] {
			new PhylipDocumentExporter()
		};
	}
}

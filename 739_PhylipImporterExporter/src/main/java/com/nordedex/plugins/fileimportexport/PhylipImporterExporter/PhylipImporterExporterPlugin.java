/*
 * Registers PHYLIP file support with the host by subclassing its plugin base, supplying fixed
 * name, description and version strings, API version bounds, and one importer and one exporter.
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
		return "2026.0.1";
	}

	@Override
	public int getMaximumApiVersion() {
		// Given as a bare major number, while the minimum below is a string that starts with the
		// same major number.
		return 4;
	}

	@Override
	public String getMinimumApiVersion() {
		return "4.202601";
	}
	
	@Override
	public DocumentFileImporter[] getDocumentFileImporters() {
		// Each call builds a new importer instance.
		return new DocumentFileImporter[] {
			new PhylipDocumentImporter()
		};
	}

	@Override
	public DocumentFileExporter[] getDocumentFileExporters() {
		// Each call builds a new exporter instance.
		return new DocumentFileExporter[] {
			new PhylipDocumentExporter()
		};
	}
	
}

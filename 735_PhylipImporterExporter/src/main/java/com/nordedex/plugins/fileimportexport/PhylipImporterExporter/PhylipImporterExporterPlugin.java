/*
 * Registers a plugin that gives the host application one PHYLIP importer and one PHYLIP exporter,
 * with the display name, description, plugin version and API version range the plugin declares.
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
		return "2020.0.5";
	}

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum below is given as a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

	@Override
	public DocumentFileImporter[] getDocumentFileImporters() {
		// Each call builds a new array holding a new importer.
		return new DocumentFileImporter[] { new PhylipDocumentImporter() };
	}

	@Override
	public DocumentFileExporter[] getDocumentFileExporters() {
		return new DocumentFileExporter[] { new PhylipDocumentExporter() };
	}
}

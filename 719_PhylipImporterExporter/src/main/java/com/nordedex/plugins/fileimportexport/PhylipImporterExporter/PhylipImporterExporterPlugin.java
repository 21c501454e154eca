/*
 * Registers a plugin with the host that supplies one PHYLIP importer and one PHYLIP exporter,
 * together with its display name, description, version, and the supported API version range.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    public String getDescription() {
        return "Provides Phylip import/export";
    }

    public String getVersion() {
        return "2025.2.2";
    }
    
    public int getMaximumApiVersion() {
        return 4;
    }

	@Override
	public String getMinimumApiVersion() {
		return "4.202522";
	}

	/**
	 * Each call creates fresh instances instead of reusing earlier ones.
	 */
	public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PhylipDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
            new PhylipDocumentExporter()
        };
    }
}

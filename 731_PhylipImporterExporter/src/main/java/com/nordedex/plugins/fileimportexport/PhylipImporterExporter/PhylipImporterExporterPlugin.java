/*
 * Registers a single PHYLIP importer and a single PHYLIP exporter with the host plugin framework,
 * and reports the plugin's name, description, version and supported API range.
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
        return "2020.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is an int while the minimum is a String, matching the return
        // types of the overridden base methods.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array with a fresh importer instance.
        return new DocumentFileImporter[] {new PhylipDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call likewise returns a new one-element array with a fresh exporter instance.
        return new DocumentFileExporter[] {new PhylipDocumentExporter()};
    }
}

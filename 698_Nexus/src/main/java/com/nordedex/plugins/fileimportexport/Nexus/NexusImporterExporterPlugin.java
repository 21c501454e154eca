/*
 * Registers the Nexus importer and exporter with the host application as a single plugin, and
 * declares the plugin's name, description, version and accepted API version range. The exporter
 * array is created once per plugin instance and the same array is returned on every call, whereas
 * getDocumentFileImporters builds a new importer each time.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Nexus importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    @Override
    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new NexusDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    private DocumentFileExporter[] exporters = new DocumentFileExporter[]{new NexusFileExporter()};
}

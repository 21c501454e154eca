/*
 * Registers a plugin that supplies a Nexus document importer and a Nexus file exporter to the
 * host, along with its name, description, version and supported API range.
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
    public String getVersion() { return "2021.0.3"; }

    /**
     * The upper API bound is a plain major number, while the minimum below is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() { return "4.202103"; }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer array on each call, whereas exporters come from one array held by
        // the plugin.
        return new DocumentFileImporter[] {new NexusDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    /**
     * Created once per plugin instance, so every exporter request returns this same array and
     * exporter.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[] {new NexusFileExporter()};
}

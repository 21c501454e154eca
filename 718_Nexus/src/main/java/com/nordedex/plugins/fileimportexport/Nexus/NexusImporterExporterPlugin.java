/*
 * Registers a Nexus file format plugin with the host, reporting its name, description, version and
 * supported API range, and supplying one importer and one exporter for that format.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Nexus importer/exporter";
    }

    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer array and instance are built on each call.
        return new DocumentFileImporter[]{new NexusDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    /**
     * Built once per plugin instance, so every getDocumentFileExporters call returns this same
     * array and exporter.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[]{new NexusFileExporter()};
}

/*
 * Registers Nexus file support with the host plugin framework by reporting the plugin's name,
 * description, version and accepted API range, and supplying one importer and one exporter.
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
        return "2026.0.1";
    }


    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }


    /**
     * Builds a new importer array and importer on every call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new NexusDocumentImporter()};
    }


    /**
     * Returns the same array and exporter instance on every call, created once when the plugin is
     * constructed.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[]{new NexusFileExporter()};

}

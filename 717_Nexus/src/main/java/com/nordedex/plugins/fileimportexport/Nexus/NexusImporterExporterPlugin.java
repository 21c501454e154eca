/*
 * Registers a Nexus document importer and a Nexus exporter with the host plugin framework, and
 * reports the plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin{
    public NexusImporterExporterPlugin() {
    }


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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters(){
        // A new importer is built on every call, unlike the exporter, which is created once per
        // plugin instance.
        return new DocumentFileImporter[] {new NexusDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters(){
        // Returns the same array instance every time, so a caller that changes its elements
        // changes what later calls see.
        return documentFileExporters;
    }

    /**
     * Filled in when the plugin is constructed and holds exactly one exporter.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[] { new NexusFileExporter()};

}

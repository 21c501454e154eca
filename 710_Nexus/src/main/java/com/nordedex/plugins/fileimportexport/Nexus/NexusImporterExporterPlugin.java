/*
 * Describes this plugin by name, description, version and supported API range, and supplies one
 * Nexus document importer and one Nexus file exporter.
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
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * Builds a new one-element array on every call, so each caller gets its own
     * NexusDocumentImporter instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new NexusDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }


    /**
     * Built once, when the plugin object is constructed, so every getDocumentFileExporters call
     * returns this same array and exporter.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[] {new NexusFileExporter()};
}

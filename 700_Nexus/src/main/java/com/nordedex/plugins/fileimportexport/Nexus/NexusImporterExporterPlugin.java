/*
 * Registers the Nexus format with the host application, supporting API versions from 4.805 up to
 * major version 4 and offering one importer and one exporter.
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
        return "8.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer is created on every call.
        return new DocumentFileImporter[] {new NexusDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters()  {
        return exporters;
    }

    /**
     * Built once per plugin instance, so every call returns the same exporter object.
     */
    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
            new NexusFileExporter()
    };
}

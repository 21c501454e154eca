/*
 * Registers Nexus import and export with the host plugin framework, reporting its name,
 * description and supported API range, and handing out one importer and one exporter.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {
    /**
     * One exporter instance is built per plugin object, and the same array is returned on every
     * call.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[] {
        new NexusFileExporter()
    };

    public String getName() {
        return "Nexus importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array and a new importer are created on each call, unlike the shared exporter
        // array.
        return new DocumentFileImporter[]{new NexusDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }
}

/*
 * Registers Nexus file support with the host by supplying one importer, one exporter, and the
 * plugin's name, description, version and accepted API range.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Nexus importing and exporting ONLY.
 */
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
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower API bound is a string, while the upper bound above is an int.
        return "4.202612";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer and array on every call.
        return new DocumentFileImporter[]{new NexusDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Returns the same array, made once per plugin instance, on every call.
        return documentFileExporters;
    }

    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[]{new NexusFileExporter()};

}

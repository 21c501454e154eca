package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * The plugin class.
 */
public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {


    public String getName() {
        return "Nexus importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion() {
        return "2027.0.0";
    }


    /**
     * The highest major API version this plugin works with.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The first version of the API that this plugin works with.
     */
    @Override
    public String getMinimumApiVersion() {
        // Held as a string, unlike the integer maximum, so it can carry a minor version after the
        // dot.
        return "4.202700";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Unlike the exporters, a new array and importer instance are built on every call.
        return new DocumentFileImporter[] { new NexusDocumentImporter() };
    }


    /**
     * @return the shared array of exporters, one per exporter this plugin provides.
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The same array instance is returned on every call, so any change a caller makes to its
        // elements is seen by all later callers.
        return documentFileExporters;
    }

    private DocumentFileExporter[] documentFileExporters = {
            new NexusFileExporter()
    };
}

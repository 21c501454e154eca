package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * A plugin to facilitate Geneious importing/exporting Nexus files
 */
public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Get the name of the plugin
     *
     * @return the name of the plugin
     */
    public String getName() {
        return "Nexus importer/exporter";
    }

    /**
     * Get the description of the plugin
     *
     * @return the description of the plugin
     */
    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is given as a string with a fractional part, while the maximum is a
     * whole-number int.
     */
    public String getMinimumApiVersion() {
        return "4.912";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new importer and array on each call, unlike the exporters, which are created
        // once per plugin instance.
        return new DocumentFileImporter[]{new NexusDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Returns the same array instance on every call, so any change a caller makes to it is
        // seen by later calls.
        return exporters;
    }

    private DocumentFileExporter[] exporters = new DocumentFileExporter[]{new NexusFileExporter()};
}

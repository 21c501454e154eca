/*
 * Registers Nexus file support with the host plugin framework. It reports a name, a description, a
 * version and the supported API range, and provides one importer and one exporter.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * The main plugin class for Nexus import and export.
 */

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName(){
        return "Nexus importer/exporter";
    }

    public String getDescription(){
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion() {
        return "5.6.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public DocumentFileImporter[] getDocumentFileImporters(){
        return new DocumentFileImporter[] {
                new NexusDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    /**
     * Created once per plugin instance, so getDocumentFileExporters returns the same array on
     * every call, while the importer array is built anew on each call.
     */
    private DocumentFileExporter[] exporters = new DocumentFileExporter[]{
            new NexusFileExporter()
    };
}

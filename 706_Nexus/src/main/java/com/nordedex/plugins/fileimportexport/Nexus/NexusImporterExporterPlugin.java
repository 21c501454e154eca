/*
 * Registers the Nexus file format with the host application by giving it one importer and one
 * exporter, plus the plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Nexus importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * Each call builds a new array holding a fresh importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new NexusDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Returns the same array object each time, so a change a caller makes to it is seen by
        // later calls.
        return documentFileExporters;
    }

    /**
     * Built once, when the plugin object is constructed.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[] {
            new NexusFileExporter()
    };

}

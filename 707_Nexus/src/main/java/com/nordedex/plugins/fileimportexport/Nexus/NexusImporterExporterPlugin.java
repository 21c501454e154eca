/*
 * Registers a plugin with the host that supplies one Nexus importer and one Nexus exporter, plus
 * its name, description, version and supported API range.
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
        return "2026.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * A new importer instance and array are built on every call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new NexusDocumentImporter() };
    }

    /**
     * Unlike the importers, this returns the same array and exporter instance on every call, so
     * any caller that alters the array alters it for later callers too.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[]{
            new NexusFileExporter()
    };
}

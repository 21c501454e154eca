/*
 * Registers Nexus import and export support with the host. A new importer is created on each
 * request. Two exporters, plain and interleaved, are built once per plugin instance and shared
 * across calls. The remaining methods supply the name, description, plugin version and supported
 * API range.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin
{
   public String getName()
    {
        return "Nexus importer/exporter";
    }

    public String getDescription()
    {
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion()
    {
        return "4.6.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion()
    {
        return "4.6";
    }

    public DocumentFileImporter[] getDocumentFileImporters()
    {
        return new DocumentFileImporter[] {new NexusDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters()
    {
        return exporters;
    }

    /**
     * The instance initializer fills the array, so repeated getDocumentFileExporters calls return
     * the same exporter objects.
     */
    private DocumentFileExporter[] exporters; {
        exporters = new DocumentFileExporter[]{
                new NexusFileExporter(false),
                new NexusFileExporter(true)
        };
    }
}

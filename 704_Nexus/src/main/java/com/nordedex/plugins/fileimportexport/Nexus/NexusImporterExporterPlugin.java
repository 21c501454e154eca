/*
 * Registers a Nexus-format importer and exporter with the host plugin framework and reports the
 * plugin's name, description, version and supported API range.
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
        return "11.1.5";
    }


    public int getMaximumApiVersion()
    {
        return 4;
    }


    public String getMinimumApiVersion()
    {
        return "4.1115";
    }


    /**
     * Builds a new array holding a new NexusDocumentImporter on every call.
     */
    public DocumentFileImporter[] getDocumentFileImporters()
    {
        return new DocumentFileImporter[]{new NexusDocumentImporter()};
    }


    /**
     * Unlike the importers, returns the same array and exporter instance on every call, created
     * once per plugin instance.
     */
    public DocumentFileExporter[] getDocumentFileExporters()
    {
        return documentFileExporters;
    }

    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[]{new NexusFileExporter()};

}

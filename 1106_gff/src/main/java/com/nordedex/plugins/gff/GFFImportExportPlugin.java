/*
 * Registers a plugin that adds one GFF importer and one GFF exporter to the host, and supplies its
 * name, description, empty help text, version and the range of host API versions it accepts.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GFFImportExportPlugin extends NordedexGeneiousPlugin
{
    public String getName() 
    {
        return "GFF import/export";
    }

    public String getDescription() 
    {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    public String getHelp()
    {
        return "";
    }

    public String getVersion()
    {
        return "2025.1.3";
    }

    public String getMinimumApiVersion()
    {
        return "4.202513";
    }

    /**
     * The upper API bound is given as a bare major version number, while the minimum above is a
     * finer-grained string.
     */
    @Override
    public int getMaximumApiVersion()
    {
        return 4;
    }

    /**
     * Each call builds a new importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters()
    {
        return new DocumentFileImporter[]{new GffDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new GFFFileExporter()};
    }

}

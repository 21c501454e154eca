/*
 * Declares a plugin that gives the host its name, description, version and API range, and one
 * exporter that writes sequence quality as a QUAL file.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class qualExportPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() { return "QUAL sequence quality export"; }

    @Override
    public String getDescription() { return "Provides support for exporting sequence quality as a QUAL file"; }

    @Override
    public String getHelp() { return null; }

    @Override
    public String getVersion() { return "2025.0.3"; }

    @Override
    public String getMinimumApiVersion() { return "4.202503"; }

    @Override
    public int getMaximumApiVersion() { return 4; }

    /**
     * Builds a new array on every call, holding one new QualDocumentFileExporter.
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() { return new DocumentFileExporter[]{new QualDocumentFileExporter(),}; }
}

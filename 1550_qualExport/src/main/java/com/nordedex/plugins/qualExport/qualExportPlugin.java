/*
 * Registers one exporter with the plugin host; the class reports its name, description and API
 * bounds as fixed values, and getDocumentFileExporters supplies the single QUAL exporter.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * Geneious plugin that provides an exporter for sequence quality as QUAL files.
 */
public class qualExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "QUAL sequence quality export";
    }

    public String getDescription() {
        return "Provides support for exporting sequence quality as a QUAL file";
    }

    public String getHelp() {
        return null;
    }

    public String getVersion() {
        return "2025.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new array and a new exporter, so no instance is shared between
        // callers.
        return new DocumentFileExporter[]{new QualDocumentFileExporter()};
    }
}

/*
 * Registers one exporter that writes sequence quality values as a QUAL file, and reports the name,
 * description and version details the host uses to list the plugin and check API compatibility.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class qualExportPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "QUAL sequence quality export";
    }

    @Override
    public String getDescription() {
        return "Provides support for exporting sequence quality as a QUAL file";
    }

    @Override
    public String getHelp() {
        // No help text is supplied.
        return null;
    }

    @Override
    public String getVersion() {
        return "9.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Creates a new exporter instance on each call.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new QualDocumentFileExporter() };
    }
}

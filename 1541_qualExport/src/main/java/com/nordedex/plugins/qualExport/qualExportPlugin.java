/*
 * Plugin entry point: reports its name, description, version and supported API range to the host,
 * and contributes one exporter, QualDocumentFileExporter, for QUAL output.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * QUAL export plugin
 *
 */

public class qualExportPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "QUAL sequence quality export";
    }

    public String getDescription() {
        return "Provides support for exporting sequence quality as a QUAL file";
    }

    public String getHelp() {
        // No help text is supplied.
        return null;
    }

    public String getVersion() {
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * Returns only a major number, unlike the dotted minimum version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Builds a fresh one-element exporter array on each call.
        return new DocumentFileExporter[]{new QualDocumentFileExporter()};
    }
}

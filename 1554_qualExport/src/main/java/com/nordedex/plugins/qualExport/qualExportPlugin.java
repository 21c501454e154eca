/*
 * Gives the host plugin framework this plugin's name, description, version and supported API
 * range, and supplies one QUAL exporter through getDocumentFileExporters.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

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
        return "2025.1.3";
    }

    /**
     * Together with getMaximumApiVersion, this sets the range of host API versions the plugin
     * declares it supports.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new exporter, so the returned array always holds exactly one
        // exporter.
        return new DocumentFileExporter[]{new QualDocumentFileExporter()};
    }

}

/*
 * Registers a plugin with the host framework, supplying name, description, help and API version
 * limits, and exposing one exporter that writes sequence quality data as a QUAL file.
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
        return "2026.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new exporter instance and returns it as the array's only element.
        return new DocumentFileExporter[]{new QualDocumentFileExporter()};
    }
}

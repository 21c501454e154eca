/*
 * Registers a plugin that adds QUAL-file export of sequence quality, giving the host its name,
 * description, version and supported API range plus one exporter.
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
        return "2019.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * The maximum is a bare major version, 4, while the minimum is a full version string within
     * that major version.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new one-element array with a fresh exporter instance.
        return new DocumentFileExporter[] {new QualDocumentFileExporter()};
    }
}

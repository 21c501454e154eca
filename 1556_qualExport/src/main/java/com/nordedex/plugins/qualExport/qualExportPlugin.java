/*
 * Describes the plugin to its host through fixed name, description, version and API-range strings,
 * and supplies one QualDocumentFileExporter as its only file exporter.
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
        return null;
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a bare major number, while the lower bound is a full version
        // string.
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new exporter instance.
        return new DocumentFileExporter[] {new QualDocumentFileExporter()};
    }
}

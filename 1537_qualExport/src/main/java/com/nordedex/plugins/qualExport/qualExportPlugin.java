/*
 * Registers a plugin with the host application that supplies its name, description, version and
 * supported API range, and offers one exporter that writes sequence quality scores.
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
        // No help text is supplied for this plugin.
        return null;
    }

    @Override
    public String getVersion() {
        return "9.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // A new exporter instance is created on each call, so no exporter state is shared between
        // calls.
        return new DocumentFileExporter[]{new QualDocumentFileExporter()};
    }
}

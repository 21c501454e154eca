/*
 * Describes a plugin to the host through fixed name, description and API version strings, and
 * supplies a single exporter that writes sequence quality as a QUAL file.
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
        // No help text is supplied, so null is returned here.
        return null;
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new one-element array holding a fresh exporter instance.
        return new DocumentFileExporter[]{
            new QualDocumentFileExporter()
        };
    }
}

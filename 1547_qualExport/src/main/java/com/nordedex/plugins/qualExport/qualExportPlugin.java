/*
 * Declares a plugin whose only contribution is a single QUAL exporter, with descriptive metadata
 * and the API version bounds it accepts.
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
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        // Unlike the dotted minimum string, the maximum is given as a bare major number.
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // A fresh exporter instance is built on every call rather than cached.
        return new DocumentFileExporter[] {
                new QualDocumentFileExporter()
        };
    }
}

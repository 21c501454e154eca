/*
 * Registers a Geneious plugin that reports fixed name, description and version strings and
 * contributes a single file exporter, QualDocumentFileExporter, for writing sequence quality data.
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
        return "11.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare integer major version, unlike the dotted minimum string.
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters()
    {
        // Each call builds a new exporter instance, so separate callers never share one object.
        return new DocumentFileExporter[] {
                new QualDocumentFileExporter()
        };
    }

}

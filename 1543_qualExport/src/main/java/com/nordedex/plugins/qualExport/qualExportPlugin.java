/*
 * Describes a plugin to the host framework through its name, description, version and supported
 * API range, and hands over the one exporter it provides, which writes sequence quality as a QUAL
 * file.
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
        return "11.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array holding a new exporter instance on every call, so no exporter object is
     * shared between callers.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new QualDocumentFileExporter(),
        };
    }
}

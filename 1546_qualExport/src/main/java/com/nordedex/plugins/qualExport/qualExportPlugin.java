/*
 * Declares a plugin that supplies a single exporter for writing sequence quality as a QUAL file,
 * along with its name, description and supported API version range.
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

    @Override
    public String getHelp() {
        return null;
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * The maximum is a bare major number, while the minimum above is a string that adds a part
     * after the dot.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @SuppressWarnings({"deprecation"})
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new QualDocumentFileExporter()};
    }
}

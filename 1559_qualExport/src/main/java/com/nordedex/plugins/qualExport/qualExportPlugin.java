/*
 * Plugin entry point that describes itself to the host application and offers one exporter, which
 * writes sequence quality values as a QUAL file.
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
        // No help text is supplied, so null is returned.
        return null;
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare major number, unlike the dotted minimum string above.
        return 4;
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new exporter instance.
        return new DocumentFileExporter[] { new QualDocumentFileExporter() };
    }
}

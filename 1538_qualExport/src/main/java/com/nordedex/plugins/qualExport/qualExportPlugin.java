/*
 * Registers the quality export plugin with the host application, supplying its name, description
 * and API version range. getDocumentFileExporters provides a single QualDocumentFileExporter.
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
        return "5.5.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.54";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;  
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call creates a new exporter instance, so no state is shared between calls.
        return new DocumentFileExporter[] { new QualDocumentFileExporter() };
    }
}

/*
 * Declares a plugin that contributes one document exporter, a QualDocumentFileExporter, to the
 * host framework, and reports fixed name, description, version and supported API range as constant
 * strings and numbers.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class qualExportPlugin extends NordedexGeneiousPlugin
{

    public String getName() {
        return "QUAL sequence quality export";
    }

    public String getDescription() {
        return "Provides support for exporting sequence quality as a QUAL file";
    }

    public String getHelp() {
        // Returns null, so no help text is supplied.
        return null;
    }

    public String getVersion() {
        return "11.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a fresh one-element array holding a new exporter instance.
        return new DocumentFileExporter[]{new QualDocumentFileExporter()};
    }
}

/*
 * Registers a plugin that contributes a single file exporter for writing sequence quality as QUAL,
 * along with its display name, description and the API version range it accepts.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * qualExport plugin main class
 *
 *
 */
public class qualExportPlugin extends NordedexGeneiousPlugin{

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
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * The upper bound is a bare major number, unlike the dotted minimum string above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // A new exporter array is built on each call.
        return new DocumentFileExporter[] {
                new QualDocumentFileExporter(),
        };
    }

}

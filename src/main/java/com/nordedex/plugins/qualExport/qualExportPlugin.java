package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class qualExportPlugin extends NordedexGeneiousPlugin {

    /**
     * @return The name of this plugin
     */
    @Override
    public String getName() {
        return "QUAL sequence quality export";
    }

    /**
     * @return The description of this plugin
     */
    @Override
    public String getDescription() {
        return "Provides support for exporting sequence quality as a QUAL file";
    }

    @Override
    public String getHelp() {
        // Returning null means this plugin supplies no help text.
        return null;
    }

    /**
     * Version strings here are plain literals; getMinimumApiVersion is a dotted string while
     * getMaximumApiVersion is an int, so the two bounds are written in different forms.
     */
    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Returns a list of exporter which are provided with this plugin
     *
     * @return exporters already initialised
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // A new exporter instance is created on every call, so callers never share one.
        return new DocumentFileExporter[]{new QualDocumentFileExporter()};
    }
}

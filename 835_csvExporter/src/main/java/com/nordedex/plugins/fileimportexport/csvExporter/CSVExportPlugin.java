/*
 * Registers a plugin whose only contribution is one CSVExporter for table values; every other
 * method returns fixed name, description, version and API bound values.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class CSVExportPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "CSV file export";
    }

    @Override
    public String getDescription() {
        return "Export table values to comma separated format";
    }

    @Override
    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a dotted string, while the maximum above is a plain
     * int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a fresh exporter in a new one-element array.
        return new DocumentFileExporter[] {new CSVExporter()};
    }
}

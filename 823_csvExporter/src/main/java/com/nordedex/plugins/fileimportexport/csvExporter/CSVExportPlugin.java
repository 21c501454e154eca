/*
 * Declares an export plugin whose metadata methods return fixed names, versions and API bounds,
 * and whose exporter list holds two CSVExporter instances built with true and false.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class CSVExportPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "CSV/TSV file export";
    }

    @Override
    public String getDescription() {
        return "Export table values to comma or tab separated format";
    }

    @Override
    public String getVersion() {
        return "9.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new array of two fresh exporters, which differ only in the boolean
        // passed to the constructor.
        return new DocumentFileExporter[] {
                new CSVExporter(true),
                new CSVExporter(false)
        };
    }
}

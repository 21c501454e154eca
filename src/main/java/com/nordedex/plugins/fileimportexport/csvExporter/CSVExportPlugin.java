/*
 * Registers a plugin whose only contribution is the CSV exporter. The other methods report its
 * name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class CSVExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "CSV file export";
    }

    public String getDescription() {
        return "Export table values to comma separated format";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    /**
     * A new CSVExporter instance is created on each call.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new CSVExporter()};
    }
}

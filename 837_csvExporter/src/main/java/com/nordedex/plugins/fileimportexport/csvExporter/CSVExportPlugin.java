/*
 * Declares a plugin that reports its name, description, version and supported API range, and gives
 * the host two CSVExporter instances.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class CSVExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {return "CSV/TSV file export";}
    public String getDescription() {return "Export table values to comma or tab separated format";}
    public String getVersion() {return "9.1.8";}
    public int getMaximumApiVersion() { return 4; }
    public String getMinimumApiVersion() { return "4.918"; }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Builds one exporter with true and one with false, so both variants are offered side by
        // side.
        return new DocumentFileExporter[] {new CSVExporter(true),new CSVExporter(false) };
    }
}

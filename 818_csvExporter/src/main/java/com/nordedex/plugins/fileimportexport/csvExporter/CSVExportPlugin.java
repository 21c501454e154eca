/*
 * Registers the CSV/TSV table exporter with the host plugin framework. It reports the exporter's
 * name, description, version and supported API range, and hands out one exporter per separator
 * style.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * Plugin that allows saving the table as CSV/TSV file format
 *
 */
public class CSVExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "CSV/TSV file export";
    }

    public String getDescription() {
        return "Export table values to comma or tab separated format";
    }

    public String getVersion() {
        return "8.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    /**
     * Two instances of the same class are returned: true selects tab separation (.tsv) and false
     * selects comma separation (.csv).
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
            new CSVExporter(true),
            new CSVExporter(false)
        };
    }
}

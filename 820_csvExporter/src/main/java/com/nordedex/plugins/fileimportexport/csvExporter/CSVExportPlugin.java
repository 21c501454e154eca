/*
 * Declares a plugin that supplies two table exporters, one tab-separated and one comma-separated,
 * along with a fixed name, description, version and API version bounds.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class CSVExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "CSV/TSV file export";
    }

    public String getDescription() {
        return "Export table values to comma or tab separated format";
    }

    public String getVersion() {
        return "5.5.7";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.57";
    }

    /**
     * Order matters only for listing: the tab-separated exporter comes first. The flag each
     * exporter gets picks its separator, extension and unique id.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new CSVExporter(true),
                new CSVExporter(false)
        };
    }
}

/*
 * Registers a plugin that hands the host fixed name, description, version and API-range strings,
 * plus a set of CSV exporters. The exporters cover three export styles, with two exporters per
 * style that differ only in the boolean flag, and the folder style is added conditionally.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin for CSV export functionality.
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
        return "2026.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * Builds a new list on each call, so the returned array holds four or six exporters, depending
     * on the condition checked at call time.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> result = new ArrayList<DocumentFileExporter>();

        // Each style is registered twice, first with true and then with false, and the folder pair
        // below follows the same order.
        result.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        result.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        result.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        result.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
	// folder exporters are only offered when F.l() holds or when running headless
	if(F.l() || Geneious.isHeadless()) {
	    result.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
	    result.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
	}
        return result.toArray(new DocumentFileExporter[result.size()]);
    }
}

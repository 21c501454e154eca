/*
 * Registers a CSV/TSV export plugin with the Geneious host and supplies its file exporters. It
 * builds one pair of CSVExporter instances for each export style it offers. The File and
 * Compressed pairs are always returned, and the Folder pair is added only under a runtime check.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;

public class CSVExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "CSV/TSV file export";
    }

    public String getDescription() {
        return "Export table values to comma or tab separated format";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> result = new ArrayList<DocumentFileExporter>();
        // The two exporters for each style differ only in the boolean first constructor argument,
        // which is true for one and false for the other.
        result.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        result.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        result.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        result.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        // Folder exporters are only offered when F.l() holds or when running headless
        if (F.l() || Geneious.isHeadless()) {
            result.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            result.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }
        // The returned array holds four exporters, or six when the Folder pair is added.
        return result.toArray(new DocumentFileExporter[result.size()]);
    }
}

/*
 * Supplies a plugin that hands the host a set of CSV/TSV document exporters. The exporters come
 * from each pairing of the constructor's boolean flag with an export style, and the Folder style
 * is added only under a runtime condition.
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
        return "2025.0.3";
    }

    /**
     * The host API range this plugin accepts: the upper bound is a bare major number, while the
     * lower bound is a finer dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The File and Compressed styles always give four exporters, one for each flag value.
        List<CSVExporter> exporters = new ArrayList<>();
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        if(F.l() || Geneious.isHeadless()) {
            //Folder export style is only offered when F.l() holds or when running headless
            exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }
        // The returned array holds either four or six exporters, depending on the Folder check.
        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }
}

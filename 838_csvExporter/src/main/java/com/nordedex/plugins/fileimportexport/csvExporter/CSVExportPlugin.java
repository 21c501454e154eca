/*
 * Declares the CSV/TSV export plugin's identity and supported API range, and hands the host its
 * exporters: each export style is offered twice, once with the constructor flag true and once
 * false.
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
        return "2027.0.2";
    }

    /**
     * The declared maximum and minimum API versions bound which host API versions this plugin
     * claims to support.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // A list is used because the exporter count varies with the condition below.
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        // Folder-style exporters are only offered under this condition or when running headless
        if(F.l() || Geneious.isHeadless()) {
            exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }
        // Yields four exporters normally, or six when the folder styles are added.
        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }
}

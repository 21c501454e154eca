/*
 * Registers the plugin's CSV and TSV exporters with the host application. getDocumentFileExporters
 * always builds comma and tab variants of the single-file and zipped styles, four exporters in
 * all. It adds the two folder variants only when the folder-export feature switch is on or the
 * application runs headless, giving six.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.FeatureSwitches;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;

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
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }


    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {

        // Generate specific CSV and TSV exporter
        List<DocumentFileExporter> exporters = new ArrayList<>();

        // Each style is paired with both delimiters, true meaning tab-separated, so every style
        // appears once as CSV and once as TSV, each with its own unique id.
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        if (FeatureSwitches.isFolderExportEnabled() || Geneious.isHeadless()) {
            exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }

        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }

}

/*
 * Registers a plugin that supplies CSV/TSV document exporters to the host application, describing
 * itself through name, description, version and API-range getters. Its exporter list pairs each
 * export style with both values of the boolean constructor flag, adding folder-style exporters
 * only under a runtime condition.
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
        return "2026.1.1";
    }

    /**
     * The upper API bound is an integer major version, while the lower bound below is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<>();
        // Each style gets two exporters, one with the flag true and one with it false, so four are
        // always returned.
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        // Folder exporters are only offered under this condition or when running headless
        if (F.l() || Geneious.isHeadless()) {
            exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }
        // The array matches the list size, holding four or six exporters.
        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }
}

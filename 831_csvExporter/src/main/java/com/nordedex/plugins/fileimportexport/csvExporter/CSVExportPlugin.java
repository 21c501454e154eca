/*
 * Declares a plugin that supplies delimited-text exporters to its host. Its name, description,
 * version and supported API range are fixed values. getDocumentFileExporters pairs each boolean
 * flag value with each export style, adding the folder style only under a runtime condition.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.H;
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
        return "2021.0.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Always builds four exporters, two flag values times File and Compressed. Callers can't rely
     * on a fixed count, since the list reaches six when the folder condition holds.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));

        // Folder-style exporters are added only when H.l() returns true or the host runs headless.
        if(H.l() || Geneious.isHeadless()) {
            exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }

        // Passing an array sized to the list lets toArray fill it directly instead of allocating
        // another.
        return exporters.toArray(new DocumentFileExporter[exporters.size()]);

    }
}

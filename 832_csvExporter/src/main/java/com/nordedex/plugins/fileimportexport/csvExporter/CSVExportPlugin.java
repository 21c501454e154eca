/*
 * Supplies the host with this plugin's name, version and supported API range, and with the
 * exporters it offers. Each export style gets two exporters, one per value of the constructor's
 * boolean flag.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.F;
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

    public String getDescription() {
        return "Export table values to comma or tab separated format";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }


    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // New exporter instances are built on every call, so calls never share exporters.
        List<DocumentFileExporter> list = new ArrayList<DocumentFileExporter>();
        list.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        list.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        list.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        list.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        // Folder exporters depend on this check, so headless runs always get six exporters while
        // other sessions may get four.
        if(F.l() || Geneious.isHeadless()) {
            list.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            list.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }
        // The array keeps insertion order: File, then Compressed, then Folder.
        return list.toArray(new DocumentFileExporter[list.size()]);
    }
}

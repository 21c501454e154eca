/*
 * Supplies the host application with file exporters for table values in comma- or tab-separated
 * form. The plugin metadata methods return fixed strings and numbers. getDocumentFileExporters
 * builds a fresh list on every call, so each call returns new exporter instances.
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

    @Override
    public String getDescription() {
        return "Export table values to comma or tab separated format";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * Each export style is created twice, once with true and once with false as the constructor's
     * first argument. The result is four exporters (File and Compressed), or six when Folder is
     * added.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> list = new ArrayList<>();
        list.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        list.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        list.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        list.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        // Folder export is only offered when F.l() holds or when running headless
        if (F.l() || Geneious.isHeadless()) {
            list.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            list.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }
        // The array comes back in insertion order, so File exporters come first, then Compressed,
        // then Folder.
        return list.toArray(new DocumentFileExporter[list.size()]);
    }
}

/*
 * Registers a plugin that exports table values as comma- or tab-separated text.
 * getDocumentFileExporters creates CSVExporter instances for each export style, once with the
 * constructor's boolean flag true and once with it false, and returns them in the order they were
 * added.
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
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> list = new ArrayList<DocumentFileExporter>();

        list.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        list.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        list.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        list.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        // Folder-style exporters are added only when F.l() returns true or Geneious runs headless,
        // so in other cases callers get four exporters instead of six.
        if (F.l() || Geneious.isHeadless()) {
            list.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            list.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }

        // The array is sized to the list, so toArray fills and returns it directly.
        return list.toArray(new DocumentFileExporter[list.size()]);
    }
}

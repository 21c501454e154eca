/*
 * Registers the plugin that supplies table exporters to Geneious, returning its name, description,
 * version and supported API range. getDocumentFileExporters builds a fresh set of CSVExporter
 * instances on each call, pairing each export style with both values of the constructor's boolean
 * flag.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;

/**
 * Several DocumentFileExporters.
 */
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
        return "11.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // A list is used because the number of exporters varies: four normally, six when the
        // Folder pair is added.
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();

        // Each style is registered twice, once with the flag true and once false.
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.File));

        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));

        // Folder exporters are offered only when F.b() is true or Geneious runs headless.
        if (F.b() || Geneious.isHeadless()) {
            exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }

        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }
}

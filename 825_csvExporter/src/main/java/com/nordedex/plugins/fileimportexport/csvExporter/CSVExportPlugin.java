/*
 * Supplies a plugin that describes itself to the host application and hands over a set of CSV
 * exporters, one for each pairing of a boolean flag with an export style. The host reads the name,
 * description, version and API bounds, and calls getDocumentFileExporters to obtain the exporters,
 * whose count depends on runtime conditions.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.common.G;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides exporters that write table values as comma or tab separated files.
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
        return "2020.0.4";
    }


    @Override
    public int getMaximumApiVersion() {
        // Together with the string minimum below, this bounds the API versions the plugin declares
        // it supports.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        // Each style is added twice, once with true and once with false, so File and Compressed
        // always give four exporters.
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        // Folder exporters are only offered when G.l() holds or when running headless
        if(G.l() || Geneious.isHeadless()) {
            exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }
        // Returns six exporters when the folder condition holds and four otherwise.
        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }
}

/*
 * Supplies the host with its CSV/TSV export plugin, giving its name, description, version and
 * supported API range. getDocumentFileExporters creates one CSVExporter for each pairing of the
 * boolean flag with the File and Compressed styles, and adds the Folder style only in some
 * environments.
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
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is a string that carries more detail than the major number returned as the
     * maximum.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // A growable list is used because the result holds four exporters normally, or six when
        // the Folder condition holds.
        List<DocumentFileExporter> exporters = new ArrayList<>();
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.File));
        exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Compressed));
        exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Compressed));
        // Folder exporters are only offered in this mode or when running headless
        if (F.l() || Geneious.isHeadless()) {
            exporters.add(new CSVExporter(true, CSVExporter.ExportStyle.Folder));
            exporters.add(new CSVExporter(false, CSVExporter.ExportStyle.Folder));
        }
        // The list sizes the returned array itself.
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}

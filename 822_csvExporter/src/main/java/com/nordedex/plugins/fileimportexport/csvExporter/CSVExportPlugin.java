/*
 * Registers one CSV document exporter with the plugin framework inherited from the base class, and
 * reports that plugin's name, description, version and supported API range as fixed values.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class CSVExportPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "CSV file export";
    }

    @Override
    public String getDescription() {
        return "Export table values to comma separated format";
    }

    @Override
    public String getVersion() {
        return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new CSVExporter()};
    }
}

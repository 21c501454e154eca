/*
 * Registers one PHYLIP importer and one PHYLIP exporter by returning a new instance of each from
 * the plugin's importer and exporter hooks, alongside its name, description, version and API
 * bounds.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides Phylip import/export";
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum below is a string with a finer
        // dotted form.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a new importer.
        return new DocumentFileImporter[] {
                new PhylipDocumentImporter(),
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new PhylipDocumentExporter()};
    }

}

/*
 * Registers GFF support with the host application by contributing one annotation importer and one
 * GFF3 exporter, and declares the API versions the plugin works with.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GFFImportExportPlugin extends NordedexGeneiousPlugin{

    @Override
    public String getName() {
        return "GFF import/export";
    }

    @Override
    public String getDescription() {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    @Override
    public String getHelp() {
        return "";
    }

    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call returns a new importer, which accepts .gff, .gff3 and .gtf files.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new GffDocumentImporter(),
        };
    }

    /**
     * Each call returns a new GFF3 exporter.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
            new GFFFileExporter()
        };
    }
}

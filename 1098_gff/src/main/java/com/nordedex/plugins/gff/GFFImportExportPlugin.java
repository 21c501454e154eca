/*
 * Supplies Geneious with the plugin's name, description and API version bounds, and registers one
 * GFF importer and one GFF exporter through the plugin base class.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Allows Geneious to import/export files in Sanger GFF format
 */
public class GFFImportExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "GFF import/export";
    }

    public String getDescription() {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    public String getHelp() {
        return "";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer in a one-element array rather than reusing a shared
        // instance.
        return new DocumentFileImporter[]{new GffDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Likewise, each call returns a fresh single exporter.
        return new DocumentFileExporter[]{new GFFFileExporter()};
    }
}

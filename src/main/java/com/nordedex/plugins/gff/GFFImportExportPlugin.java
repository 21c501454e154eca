/*
 * Registers the GFF importer and exporter with the plugin framework and declares the plugin's
 * name, description, version and supported API range.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GFFImportExportPlugin extends NordedexGeneiousPlugin {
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

    @Override
    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    /**
     * The maximum is a whole major number, while the minimum above is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new importer instance, and the exporter method below does the same.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new GFFFileImporter() };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{ new GFFFileExporter() };
    }
}

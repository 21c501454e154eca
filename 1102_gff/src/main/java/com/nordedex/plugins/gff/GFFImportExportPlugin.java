/*
 * Registers GFF import and export with the host plugin framework by reporting its name,
 * description and API bounds, and returning one new importer and one new exporter on each request.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Import of GFF files.
 *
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
        return "2025.2.2";
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * The minimum is given as a full version string, while the maximum is only the major number 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array and importer instance rather than sharing one.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new GffDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new GFFFileExporter()
        };
    }
}

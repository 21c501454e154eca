/*
 * Gives the host fixed name, description, help and version strings for the GFF plugin, and
 * supplies one importer and one exporter, each built anew on every call.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin for importing & exporting Sanger GFF files.
 *
 */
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
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * Only the major number is given here, while the minimum is a dotted string whose major part
     * is also 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    /**
     * Nothing is cached, so each call returns a separate importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new GffDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new GFFFileExporter()
        };
    }
}

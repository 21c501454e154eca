/*
 * Registers a plugin that adds GFF file support, supplying one importer and one exporter along
 * with its name, description, version and supported API range.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GFFImportExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "GFF import/export";
    }

    public String getDescription() {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    /**
     * No help text is supplied; an empty string is returned.
     */
    public String getHelp() {
        return "";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a fresh importer instance rather than reusing a shared one.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new GffDocumentImporter() };
    }

    /**
     * The single exporter is also newly created on each call.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new GFFFileExporter() };
    }

}

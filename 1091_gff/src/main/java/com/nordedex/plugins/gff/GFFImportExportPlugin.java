/*
 * Registers GFF support with the host as one importer, GffDocumentImporter, and one exporter,
 * GFFFileExporter, along with the plugin's name, description and API version range.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GFFImportExportPlugin extends NordedexGeneiousPlugin {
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
        return "5.4.4";
    }

    public String getMinimumApiVersion() {
        return "4.44";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds fresh importer and exporter instances, so no state is shared between
     * callers.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new GffDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new GFFFileExporter()};
    }

}

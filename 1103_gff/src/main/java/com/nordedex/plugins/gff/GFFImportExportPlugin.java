/*
 * Describes a GFF import/export plugin to its host framework: name, description, version, the
 * supported API range, and one importer and one exporter for GFF files.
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
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API is a dotted string, while the maximum is a bare major number, 4.
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance rather than reusing one.
        return new DocumentFileImporter[] {new GffDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new GFFFileExporter()};
    }
}

/*
 * Declares a plugin that adds one GFF importer and one GFF exporter, and reports its name,
 * description, version and the host API range it supports.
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

    public String getDescription() {
        return "Adds support for importing/exporting Sanger GFF files";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is given as a dotted string, while the maximum below is a bare major number,
        // 4.
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer instance.
        return new DocumentFileImporter[]{
                new GffDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new GFFFileExporter()
        };
    }
}

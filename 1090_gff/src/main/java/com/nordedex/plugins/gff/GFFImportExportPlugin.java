/*
 * Registers GFF support with the host plugin framework. The plugin describes itself through fixed
 * name, description, help, version and API-range values, and hands the framework one importer that
 * parses GFF feature lines into sequence annotations and one exporter that writes annotations back
 * out as GFF lines.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Imports/exports Sanger GFF files.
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
        return "5.5.4";
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new importer is built on every call, so no parser state is shared between calls.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new GffDocumentImporter() };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new GFFFileExporter() };
    }
}

/*
 * Registers with the plugin host a plugin that supplies two file importers, one file exporter and
 * one document operation, alongside its name, description and API version bounds.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class TextImporterPlugin extends GeneiousPlugin {

    public TextImporterPlugin() {
    }

    public String getName() {
        return "Text Document Importer";
    }

    public String getDescription() {
        return "Import simple text files.";
    }

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Acme Software Inc.";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is returned as a string while the maximum above is an int, so the two bounds are
     * typed differently.
     */
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds new importer instances, with text placed before HTML in the returned
        // array.
        return new DocumentFileImporter[]{new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TextDocumentExporter()};
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new NewTextDocumentOperation()};
    }

}

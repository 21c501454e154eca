/*
 * Registers a plugin with the host platform, giving its name, description, author, version and API
 * range, and building two file importers, one exporter and one document operation.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class TextImporterPlugin extends GeneiousPlugin {

    public String getName() {
        return "Text Document Importer";
    }

    public String getDescription() {
        return "Import simple text files.";
    }

    public String getHelp() {
        // No help text is offered; this returns null rather than an empty string.
        return null;
    }

    public String getAuthors() {
        return "Example Software Ltd.";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum bound is a string with a finer-grained version, while the maximum is a plain
        // integer major version.
        return "4.202522";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds new instances, with the plain-text importer listed before the HTML one.
        return new DocumentFileImporter[] {new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new TextDocumentExporter()};
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new NewTextDocumentOperation() };
    }
}

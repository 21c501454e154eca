/*
 * Describes this plugin to its host: a fixed name, description, authors, version and supported API
 * range, plus two file importers (plain text and HTML), one text exporter and one operation that
 * creates new text documents. Each getter builds fresh instances on every call.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class TextImporterPlugin extends GeneiousPlugin {

    @Override
    public String getName() {
        return "Text Document Importer";
    }

    @Override
    public String getDescription() {
        return "Import simple text files.";
    }

    @Override
    public String getHelp() {
        // Returning null means the plugin supplies no help text.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Sample Plugin Works";
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is given as a major version number, while the lower bound below is a
        // version string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new TextDocumentExporter() };
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new NewTextDocumentOperation() };
    }
}

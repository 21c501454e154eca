/*
 * Describes the plugin to its host through fixed text values and hands over two importers, one
 * exporter and one document operation; each array getter builds fresh instances on every call, so
 * no state is shared between calls.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class TextImporterPlugin extends GeneiousPlugin{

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
        // Returns null instead of help text, so this plugin supplies no help content.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Software Inc.";
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an int holding only the major API version, while the minimum is a
        // finer-grained string; both refer to major version 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The text importer comes before the HTML importer in this array.
        return new DocumentFileImporter[] {new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new TextDocumentExporter()};
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new NewTextDocumentOperation()};
    }
}

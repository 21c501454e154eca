/*
 * Describes a plugin to the host application by returning display text, version bounds and a fresh
 * set of importers, an exporter and a document operation from each getter.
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
        // No help text is supplied, so null is returned instead of a string.
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a dotted string, unlike the integer maximum above.
        return "4.202513";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array with new importer instances is built on every call, with the text importer
        // listed before the HTML one.
        return new DocumentFileImporter[]{
                new TextDocumentImporter(),
                new HtmlDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TextDocumentExporter()};
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new NewTextDocumentOperation()};
    }
}

/*
 * Declares a plugin by overriding the GeneiousPlugin methods with fixed name, description, author,
 * version and API-range values. It also hands out two file importers (plain text and HTML), one
 * text exporter and one operation for creating a new text document. Every factory method builds
 * new instances on each call, and the class keeps no state.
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
        // Help is null, not an empty string.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Sample Plugins Inc.";
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The text importer comes before the HTML importer in the returned array; each call
        // creates both objects again.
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

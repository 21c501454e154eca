/*
 * Declares a plugin for the host application that offers two file importers (plain text and HTML),
 * one text exporter and one operation for creating new text documents. The remaining methods
 * supply its name, description, authors, version and supported API range.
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
        // Returns null, so the plugin supplies no help text.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Software Group";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // Paired with the minimum below: the maximum is an int major version, while the minimum is
        // a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds new importer instances on each call rather than reusing cached ones.
        return new DocumentFileImporter[]{new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new TextDocumentExporter()
        };
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new NewTextDocumentOperation()
        };
    }
}

/*
 * Declares the plugin and lists its contributions: two importers (text and HTML), one text
 * exporter and the new-text-document command. The other methods return fixed descriptive text and
 * the API version bounds.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

@SuppressWarnings("UnusedDeclaration")
public class TextImporterPlugin extends GeneiousPlugin {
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
        return "Acme Plugins";
    }

    public String getVersion() {
        return "2027.0.2";
    }

    /**
     * The maximum is a bare major number, while the minimum below is a dotted string. Both start
     * with 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A fresh importer instance is built on every call.
        return new DocumentFileImporter[]{new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TextDocumentExporter()};
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new NewTextDocumentOperation()};
    }
}

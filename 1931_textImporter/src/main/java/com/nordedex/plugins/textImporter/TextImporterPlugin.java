/*
 * Describes a plugin to its host by returning fixed strings for its name, description, authors and
 * version and the API range it supports. It also supplies two importers, one exporter and one
 * document operation. Each getter builds new instances on every call, so nothing is shared between
 * calls.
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
        return null;
    }

    public String getAuthors() {
        return "Example Software Company";
    }

    public String getVersion() {
        return "11.0.5";
    }

    /**
     * The maximum API level is a bare integer, while the minimum is a string carrying a
     * finer-grained part after the dot.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The text importer comes before the HTML importer in the returned array.
        return new DocumentFileImporter[] {
                new TextDocumentImporter(),
                new HtmlDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new TextDocumentExporter() };
    }

    @Override
    public DocumentOperation[] getDocumentOperations(){
        return new DocumentOperation[]{new NewTextDocumentOperation()};
    }

}

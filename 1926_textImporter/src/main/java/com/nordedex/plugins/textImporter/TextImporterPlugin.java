/*
 * Registers a text-handling plugin with the Geneious host. The name, description, authors and
 * version getters return fixed strings, two methods give the supported API range, and the
 * remaining three hand the host its file importers, file exporter and document operation. Every
 * array getter builds new instances on each call, so no state is shared between calls.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class TextImporterPlugin extends GeneiousPlugin{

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
        return "Example Software";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Two importers are offered, one for plain text and one for HTML, while only plain text
        // has an exporter below.
        return new DocumentFileImporter[] { new TextDocumentImporter(),
                                            new HtmlDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new TextDocumentExporter() };
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new NewTextDocumentOperation()
        };
    }

}

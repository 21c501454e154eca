/*
 * Declares the plugin's name, description, authors, version and supported API range, and lists
 * what it contributes: two file importers, one file exporter and one document operation. Each
 * contribution getter builds new instances on every call rather than keeping shared ones.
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
        // No help text is supplied; this returns null rather than an empty string.
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The plain-text importer comes before the HTML importer in the returned array.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new TextDocumentImporter(),
            new HtmlDocumentImporter(),
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
            new TextDocumentExporter(),
        };
    }

    /**
     * The single operation creates a blank text document.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new NewTextDocumentOperation()
        };
    }
}

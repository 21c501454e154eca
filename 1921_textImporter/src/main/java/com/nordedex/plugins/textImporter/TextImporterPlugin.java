/*
 * Describes the plugin to its host: fixed name, description, author and version strings, a
 * supported API version range, and the components it contributes (two file importers, one exporter
 * and one document operation). Each component getter builds new instances on every call.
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
        // Returns null, so no help text is supplied.
        return null;
    }

    public String getAuthors() {
        return "Example Plugin Authors";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a string, while the maximum is an int.
     */
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TextDocumentExporter()};
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new NewTextDocumentOperation()};
    }
}

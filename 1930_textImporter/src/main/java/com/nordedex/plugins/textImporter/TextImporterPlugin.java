/*
 * Registers a plugin that supplies two file importers, one file exporter and one document
 * operation, along with descriptive text and the range of API versions it accepts. Each getter
 * builds new instances on every call, so nothing is shared between calls.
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
        return "Example Labs";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The array holds the text importer first and the HTML importer second.
        return new DocumentFileImporter[]{new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Only one exporter is offered.
        return new DocumentFileExporter[]{new TextDocumentExporter()};
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new NewTextDocumentOperation()};
    }

}

/*
 * Describes a plugin to the host framework: fixed name, description, author, version and API-range
 * values, plus the components it contributes, which are two file importers, one file exporter and
 * one document operation. Each component getter builds new instances on every call, so callers
 * never share importer, exporter or operation objects between calls.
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
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Software Inc.";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The array holds the text importer first and the HTML importer second.
        return new DocumentFileImporter[] {
                new TextDocumentImporter(),
                new HtmlDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new TextDocumentExporter()
        };
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Only one operation is contributed, which is the one that creates new text documents.
        return new DocumentOperation[] {
                new NewTextDocumentOperation()
        };
    }
}

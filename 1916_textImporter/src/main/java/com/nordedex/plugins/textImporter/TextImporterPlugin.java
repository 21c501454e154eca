/*
 * Registers the plugin's components with the host: a plain-text importer and an HTML importer, one
 * text exporter, and the new-text-document operation. The other overrides supply descriptive
 * metadata and the supported API range, with the maximum given as a major number and the minimum
 * as a string.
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
        return "Example Labs";
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds new importer instances, with the plain-text importer listed before the
        // HTML one.
        return new DocumentFileImporter[] {
                new TextDocumentImporter(),
                new HtmlDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Only one exporter is registered, and a fresh instance is created on each call.
        return new DocumentFileExporter[] {
                new TextDocumentExporter()
        };
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The operation that creates blank text documents is the only one registered, and it is
        // created anew on each call.
        return new DocumentOperation[] {
                new NewTextDocumentOperation()
        };
    }
}

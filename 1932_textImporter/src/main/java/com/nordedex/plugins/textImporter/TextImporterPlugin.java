/*
 * Describes the plugin to its host through fixed metadata strings and version bounds, and builds
 * fresh instances of two file importers, one exporter and one document operation whenever the host
 * asks for them.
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
        return "2026.1.3";
    }

    /**
     * The upper bound is an int while the lower bound is a String, and both begin with major
     * version 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array and new importer objects are built on every call, in this order.
        return new DocumentFileImporter[] {new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new TextDocumentExporter()};
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new NewTextDocumentOperation()};
    }
}

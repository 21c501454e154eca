/*
 * Describes a plugin to its host with fixed name, description, author and version strings, and
 * supplies the plugin's two file importers, one text exporter and one document operation as arrays
 * built fresh on each call.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Plugin for importing and exporting text files.
 */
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
        // No help text is supplied; the method returns null.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Software";
    }

    @Override
    public String getVersion() {
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is given as a string, while the maximum above is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The text importer is listed before the HTML importer, and new instances are built on
        // every call.
        return new DocumentFileImporter[]{new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TextDocumentExporter()};
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A single operation, created anew on each call.
        return new DocumentOperation[]{new NewTextDocumentOperation()};
    }


}

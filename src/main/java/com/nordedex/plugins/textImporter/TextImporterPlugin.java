/*
 * Describes a text-import plugin to the host: fixed name, description, author and version strings,
 * the API version bounds it accepts, and the factories the host calls to obtain its two importers,
 * one exporter and one document operation.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * A simple text importer
 */
public class TextImporterPlugin extends GeneiousPlugin {

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "Text Document Importer";
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Import simple text files.";
    }

    /**
     * {@inheritDoc}
     */
    public String getHelp() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getAuthors() {
        return "Example Labs";
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "11.1.5";
    }

    /**
     * The upper API bound is an int while the lower bound is a String.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds fresh importer instances, so nothing is shared between callers; the
        // text importer is listed before the HTML one.
        return new DocumentFileImporter[]{new TextDocumentImporter(), new HtmlDocumentImporter()};
    }
    
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TextDocumentExporter()};
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // One operation, created new on each call.
        return new DocumentOperation[] { new NewTextDocumentOperation()};
    }
}

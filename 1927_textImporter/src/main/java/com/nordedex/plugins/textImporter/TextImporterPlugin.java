/*
 * Declares a Geneious plugin that gives the host its display name, description, authors, version
 * and supported API range. It also supplies one document importer and one document exporter.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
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
        return "Sample Labs Co.";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new importer, so callers never share an instance
        // through this method.
        return new DocumentFileImporter[] { new TextDocumentImporter() };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Like the importer method, each call returns a new single-element array with a new
        // exporter.
        return new DocumentFileExporter[] { new TextDocumentExporter() };
    }
}

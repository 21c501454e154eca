/*
 * Registers the text importer and a matching exporter with the host, and declares the plugin's
 * name, description, authors, version and supported API range. The host gets each converter
 * through one of the two factory methods.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Plugin class for the <code>TextDocument</code> importer.
 */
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
        return "Example Software Ltd.";
    }

    public String getVersion() {
        return "9.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer instance, and the returned array always holds exactly
        // one element; the exporter method below follows the same pattern.
        return new DocumentFileImporter[] {
                new TextDocumentImporter(),
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new TextDocumentExporter(),
        };
    }
}

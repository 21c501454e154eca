/*
 * Describes a plugin to its host: name, description, authors and version metadata, the API version
 * range it accepts, and the import, export and document operation handlers it contributes, each
 * built fresh whenever the host calls the getter.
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
        // Returns null rather than help text.
        return null;
    }

    public String getAuthors() {
        return "Example Software Co.";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    /**
     * The upper bound is an int, while the lower bound below is a string with a finer-grained
     * version.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Two importers are offered, one for plain text and one for HTML.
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
        // Contributes one operation that creates a new text document.
        return new DocumentOperation[] { new NewTextDocumentOperation() };
    }
}

/*
 * Registers a plugin with the host application by giving its descriptive text, its supported API
 * version range and the importers, exporter and document operation it adds; each array getter
 * builds new instances on every call.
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
        return "Example Labs Inc.";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Unlike the integer maximum above, the minimum is given as a string with a fractional part.
     */
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Two importers are offered, plain text first and then HTML.
        return new DocumentFileImporter[] {new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new TextDocumentExporter()};
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The only operation offered creates a new text document.
        return new DocumentOperation[] {
                new NewTextDocumentOperation()
        };
    }
}

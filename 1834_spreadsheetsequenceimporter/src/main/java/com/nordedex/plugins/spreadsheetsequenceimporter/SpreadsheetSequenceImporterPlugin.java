/*
 * Describes a plugin to the host by its name, description, version and supported API range, and
 * hands over a single spreadsheet sequence importer as its only file importer.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SpreadsheetSequenceImporterPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "Spreadsheet Sequence Importer";
    }

    public String getDescription() {
        return "Imports sequences of various types as csv or tsv format";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer array and instance rather than reusing one.
        return new DocumentFileImporter[] {new SpreadsheetSequenceImporter()};
    }

}

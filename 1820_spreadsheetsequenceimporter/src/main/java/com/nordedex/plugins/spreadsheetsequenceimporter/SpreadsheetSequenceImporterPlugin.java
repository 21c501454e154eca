/*
 * Describes the plugin to its host with a name, description, version and supported API range, and
 * supplies one spreadsheet sequence importer as its only file importer.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SpreadsheetSequenceImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Spreadsheet Sequence Importer";
    }

    public String getDescription() {
        return "Imports sequences of various types as csv or tsv format";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer inside a new one-element array.
        return new DocumentFileImporter[]{new SpreadsheetSequenceImporter()};
    }
}

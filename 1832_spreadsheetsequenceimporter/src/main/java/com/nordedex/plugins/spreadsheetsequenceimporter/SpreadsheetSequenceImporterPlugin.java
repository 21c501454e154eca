/*
 * Registers a plugin with the host application, giving its display name, description, version and
 * API version bounds, and exposing one sequence importer.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SpreadsheetSequenceImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Spreadsheet Sequence Importer";
    }

    @Override
    public String getDescription() {
        return "Imports sequences of various types as csv or tsv format";
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare integer, while the minimum below is a dotted string.
        return 4;
    }
    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer inside a one-element array.
        return new DocumentFileImporter[]{new SpreadsheetSequenceImporter()};
    }
}

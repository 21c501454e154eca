/*
 * Registers a plugin that gives the host its name, description and API version bounds, and
 * supplies one file importer, a SpreadsheetSequenceImporter, for reading sequence files.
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance, so no importer state is shared between callers
        // of this method.
        return new DocumentFileImporter[]{new SpreadsheetSequenceImporter()};
    }
}

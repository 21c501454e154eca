/*
 * Registers a plugin that offers a single spreadsheet sequence importer to the host, along with
 * its display name, description, version and the API version range it supports.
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
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance rather than returning a cached one.
        return new DocumentFileImporter[]{ new SpreadsheetSequenceImporter()};
    }
}

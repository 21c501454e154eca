/*
 * Registers the spreadsheet importer with the host application, naming and describing the plugin
 * and declaring the API range it supports.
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
        return "9.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Supplies a single SpreadsheetSequenceImporter, the only file importer this plugin
        // exposes.
        return new DocumentFileImporter[]{ new SpreadsheetSequenceImporter() };
    }
}

/*
 * Describes the spreadsheet sequence importer plugin to the host application (its name,
 * description, version and supported API range) and hands it one importer that reads csv or tsv
 * sequence files.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Spreadsheet Importer Plugin for geneious
 *
 */
public class SpreadsheetSequenceImporterPlugin extends NordedexGeneiousPlugin { 

    public String getName() {
        return "Spreadsheet Sequence Importer";
    }

    public String getDescription() {
        return "Imports sequences of various types as csv or tsv format";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a string, unlike the integer maximum above.
        return "4.202004";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new one-element array holding a new importer instance.
        return new DocumentFileImporter[] {
                new SpreadsheetSequenceImporter()
        };
    }
}

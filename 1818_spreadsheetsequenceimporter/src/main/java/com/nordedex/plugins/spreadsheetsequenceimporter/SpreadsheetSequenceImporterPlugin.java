/*
 * Registers the spreadsheet sequence importer with the host plugin framework and supplies the
 * plugin's display name, description, version and supported API range.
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

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array holding one importer instance on each call.
        return new DocumentFileImporter[] {
                new SpreadsheetSequenceImporter()
        };
    }
}

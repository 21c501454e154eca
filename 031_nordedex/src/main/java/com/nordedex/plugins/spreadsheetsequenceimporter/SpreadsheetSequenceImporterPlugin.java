/*
 * Registers the importer with the plugin framework: besides its name, description, version and
 * supported API range, it supplies one SpreadsheetSequenceImporter, created anew on each
 * getDocumentFileImporters call.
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
        return "5.6.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new SpreadsheetSequenceImporter()
        };
    }
}

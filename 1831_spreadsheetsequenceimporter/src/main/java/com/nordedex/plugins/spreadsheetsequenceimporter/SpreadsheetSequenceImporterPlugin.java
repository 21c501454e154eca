/*
 * Describes the plugin to the host application and hands it one spreadsheet sequence importer.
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
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is a bare major number, while the minimum below is a dotted
        // string; both name major version 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer in a one-element array.
        return new DocumentFileImporter[]{new SpreadsheetSequenceImporter()};
    }
}

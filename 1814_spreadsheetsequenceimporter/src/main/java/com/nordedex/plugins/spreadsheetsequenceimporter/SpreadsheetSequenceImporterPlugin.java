/*
 * Registers the plugin with the host application: it gives a display name, a description and a
 * version, bounds the API versions it works with, and hands back one SpreadsheetSequenceImporter
 * as its only file importer.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class SpreadsheetSequenceImporterPlugin extends NordedexGeneiousPlugin {

    public String getName()
    {
        return "Spreadsheet Sequence Importer";
    }

    public String getDescription()
    {
        return "Imports sequences of various types as csv or tsv format";
    }

    public String getVersion()
    {
        return "5.5.4";
    }


    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.54";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[]{new SpreadsheetSequenceImporter()};
    }
}

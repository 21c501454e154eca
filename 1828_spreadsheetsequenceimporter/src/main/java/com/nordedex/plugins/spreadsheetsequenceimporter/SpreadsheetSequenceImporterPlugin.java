/*
 * Declares a plugin whose metadata methods return fixed text and API bounds, and whose one file
 * importer is a SpreadsheetSequenceImporter returned in an array.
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
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a string, while the maximum is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, so separate calls never share one instance.
        return new DocumentFileImporter[]{
                new SpreadsheetSequenceImporter()
        };
    }
}

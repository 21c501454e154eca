/*
 * Describes a plugin to the host with a display name, description, version and API version bounds,
 * and offers one SpreadsheetSequenceImporter as its only document file importer.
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

    public String getVersion() {
        return "11.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    /**
     * Each call builds a new array holding a new importer instance, so callers do not share one
     * importer object between calls.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new SpreadsheetSequenceImporter()};
    }

}

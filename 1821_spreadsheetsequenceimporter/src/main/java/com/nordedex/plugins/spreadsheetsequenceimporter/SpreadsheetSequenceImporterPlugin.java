/*
 * Plugin descriptor that supplies a name, description, version and API bounds, and offers one
 * SpreadsheetSequenceImporter as its only file importer.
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
        return "5.5.7";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Unlike the integer maximum above, the minimum bound is a string that carries a minor part.
     */
    public String getMinimumApiVersion() {
        return "4.57";
    }

    /**
     * Each call builds a new importer, so callers never share one instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new SpreadsheetSequenceImporter()};
    }
}

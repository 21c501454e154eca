/*
 * Supplies the host plugin framework with this plugin's name, description, version, supported API
 * range and the single spreadsheet sequence importer it contributes.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Registering the SpreadsheetSequenceImporter in the class files as a DocumentFileImporter
 *
 */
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
        return "2026.0.2";
    }

    /**
     * The upper bound is an integer major API version, while the lower bound below is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * Creates a new importer on every call and returns it as the array's only element.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters(){
        final DocumentFileImporter spreadSheetSequenceImporter = new SpreadsheetSequenceImporter();
        return new DocumentFileImporter[] {
                spreadSheetSequenceImporter
        };
    }
}

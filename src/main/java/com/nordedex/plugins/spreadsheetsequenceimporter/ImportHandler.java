package com.nordedex.plugins.spreadsheetsequenceimporter;

import java.util.List;

/**
 * Default handler that ignores every value and option; subclasses override only the hooks they
 * need.
 */
public class ImportHandler {

    /**
     * Does nothing here; called per cell value with its augmented column names.
     */
    public void handleValue(List<String> augmentedColumnNames, String value) {

    }

    /**
     * Will be called with the final options to be used.  This allows an ImportHandler to store details on the
     * import before it is carried out.
     *
     * @param options The final options selected for the import.
     */
    public void applyOptions(ImportOptions options) {
    }
}

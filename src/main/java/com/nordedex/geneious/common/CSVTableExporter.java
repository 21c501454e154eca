package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import javax.swing.JTable;

/**
 * Exports tables as CSV files; see {@link TableExportActions}.
 */
public final class CSVTableExporter {
    private CSVTableExporter() {
    }

    /**
     * @return an action that saves the table as a CSV file, offering the file name "Table"
     */
    public static GeneiousAction createExportAction(JTable table) {
        return TableExportActions.createExportAction(table, "Table");
    }
}

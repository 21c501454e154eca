package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Actions that save the contents of a table as a CSV file.
 */
public final class TableExportActions {
    private TableExportActions() {
    }

    /**
     * Creates an action that asks for a file and writes the table to it as comma separated values: a header
     * row of column names, then the rows, both in the order shown. Cells of an {@link ExportableTableModel}
     * are written in their exportable form.
     *
     * @param table           the table to export; may be null if the action is only used for its name and icon
     * @param defaultFileName the file name offered, without extension
     */
    public static GeneiousAction createExportAction(final JTable table, final String defaultFileName) {
        return new GeneiousAction("Export Table...", "Save the contents of this table as a CSV file", IconUtilities.getIcons("export16.png")) {
            public void actionPerformed(ActionEvent e) {
                File file = FileUtilities.getUserSelectedSaveFile("Export Table", defaultFileName, "csv", "CSV (comma separated values)");
                if (file == null) {
                    return;
                }
                try {
                    FileUtilities.writeTextToFile(file, toCsv(table));
                } catch (IOException ex) {
                    Dialogs.showMessageDialog("Could not export the table to " + file.getName() + ": " + ex.getMessage(),
                            "Export Failed", null, Dialogs.DialogIcon.WARNING);
                }
            }
        };
    }

    /**
     * @return the table as comma separated values, one line per row after a header line of column names
     */
    static String toCsv(JTable table) {
        StringBuilder csv = new StringBuilder();
        int columnCount = table.getColumnCount();
        for (int column = 0; column < columnCount; column++) {
            if (column > 0) {
                csv.append(',');
            }
            csv.append(csvField(table.getColumnName(column)));
        }
        csv.append('\n');
        TableModel model = table.getModel();
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int column = 0; column < columnCount; column++) {
                if (column > 0) {
                    csv.append(',');
                }
                csv.append(csvField(cellText(table, model, row, column)));
            }
            csv.append('\n');
        }
        return csv.toString();
    }

    /**
     * @return the text of the cell at the view row and column
     */
    static String cellText(JTable table, TableModel model, int row, int column) {
        if (model instanceof ExportableTableModel) {
            return ((ExportableTableModel) model).getExportableValue(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
        }
        Object value = table.getValueAt(row, column);
        return value == null ? "" : value.toString();
    }

    /**
     * Quotes the text if it holds a comma, quote or line break, doubling any quotes.
     */
    private static String csvField(String text) {
        if (text == null) {
            return "";
        }
        if (text.indexOf(',') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
            return text;
        }
        return '"' + text.replace("\"", "\"\"") + '"';
    }
}

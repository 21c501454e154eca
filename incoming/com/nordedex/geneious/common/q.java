package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Obfuscated table helper: {@link #a(JTable)} makes the action that copies a table's selected rows.
 */
public final class q {
    private q() {
    }

    /**
     * @return an action that puts the selected rows of the table on the clipboard as tab separated text,
     * after a header line of column names
     */
    public static GeneiousAction a(final JTable table) {
        return new GeneiousAction("Copy", "Copy the selected rows") {
            public void actionPerformed(ActionEvent e) {
                StringBuilder text = new StringBuilder();
                int columnCount = table.getColumnCount();
                for (int column = 0; column < columnCount; column++) {
                    text.append(column > 0 ? "\t" : "").append(table.getColumnName(column));
                }
                text.append('\n');
                TableModel model = table.getModel();
                for (int row : table.getSelectedRows()) {
                    for (int column = 0; column < columnCount; column++) {
                        text.append(column > 0 ? "\t" : "").append(TableExportActions.cellText(table, model, row, column));
                    }
                    text.append('\n');
                }
                StringSelection selection = new StringSelection(text.toString());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            }
        };
    }
}

/*
 * Shows the user a table of per-row constraint failures and lets them stop the import.
 * showInvalidities builds an Options panel that holds the label plus a three-column table from
 * createInvalidityTable, wrapped by wrapInScrollPane, and shows it as a dialog. Dismissing the
 * dialog throws DocumentOperationException.Canceled. While a test is running no dialog appears;
 * the label and list go to the static failureListener instead, if one is set. An empty list
 * returns at once, so the table builder never receives one.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ConstraintFailures {

    /**
     * One failing cell: its 0-based spreadsheet row, the raw text found there and a message
     * explaining the failure.
     */
    public static class Invalidity {
        // 0 indexed
        public final int row;
        public final String value;
        public final String description;

        public Invalidity(int row, String value, String description) {
            this.row = row;
            this.value = value;
            this.description = description;
        }
    }

    /**
     * Only read when TestGeneious.isRunningTest() is true; while it is null, failures raised
     * during a test are dropped without any report.
     */
    static FailureListener failureListener = null;
    interface FailureListener {
        void onFailure(FailureReport report);
    }

    /**
     * Carries the same label and list reference that showInvalidities received, so a test listener
     * can inspect exactly what would have been displayed.
     */
    static class FailureReport {
        public final String label;
        public final List<Invalidity> invalidities;

        FailureReport(String label, List<Invalidity> invalidities) {
            this.label = label;
            this.invalidities = invalidities;
        }
    }

    public static void showInvalidities(final String label, final List<Invalidity> invalidities) throws DocumentOperationException.Canceled {
        // Needed because createInvalidityTable throws IllegalArgumentException on an empty list.
        if (invalidities.size() == 0) {
            return;
        }
        Options options = new Options() {
            {
                this.addLabel(label, false, true);
                CustomComponent customComponent = addCustomComponent(wrapInScrollPane(createInvalidityTable(invalidities)));
                customComponent.setSpanningComponent(true);
            }
        };
        // In tests nothing can be cancelled, so this branch always returns normally.
        if (TestGeneious.isRunningTest()) {
            if (failureListener != null) {
                failureListener.onFailure(new FailureReport(label, invalidities));
            }
        }
        else if (!Dialogs.showOptionsDialog(options, "Meta-Data Constraints Failed", false, null)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    public static JScrollPane wrapInScrollPane(final JTable table){
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setViewportView(table);
        // The listener sits on the scroll pane, so a click on empty space outside the table's
        // cells clears the selection.
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
        return scrollPane;
    }

    /**
     * The model reads the list on every call rather than copying it, so row k of the table is
     * always element k of the list.
     */
    public static JTable createInvalidityTable(final List<Invalidity> invalidity) {
        if(invalidity.isEmpty()){
            throw new IllegalArgumentException("Provided empty list for the table");
        }
        final JTable table = new GTable();
        table.setModel(new AbstractTableModel() {
            public int getRowCount() {
                return invalidity.size();
            }

            public int getColumnCount() {
                return 3;
            }

            @Override
            public String getColumnName(int columnIndex) {
                if (columnIndex == 0) {
                    return "Row";
                } else if (columnIndex == 1) {
                    return "Value";
                } else if (columnIndex == 2) {
                    return "Description";
                }
                return null;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                Object result = null;
                Invalidity inv = invalidity.get(rowIndex);
                if (columnIndex == 0) {
                    // Invalidity.row is 0-based, so an entry with row 0 appears as 1 in the table.
                    result = inv.row + 1;
                } else if (columnIndex == 1) {
                    result = inv.value;
                } else if (columnIndex == 2) {
                    result = inv.description;
                }
                return result;
            }
        });
        table.getTableHeader().setReorderingAllowed(false);
        // With auto-resize off, the preferred widths below are kept and the scroll pane adds a
        // horizontal scroll bar instead of squeezing the columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Must have at least as many entries as getColumnCount returns (3), or the loop below runs
        // past the array.
        int[] columnWidths = new int[]{100, 100, 100};
        for (int i = 0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
        }
        return table;
    }
}

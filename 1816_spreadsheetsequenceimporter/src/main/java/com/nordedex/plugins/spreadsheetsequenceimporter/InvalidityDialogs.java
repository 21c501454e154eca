/*
 * Shows the rows that failed meta-data constraints. showConstraintFailure builds an Options panel
 * holding the label and a three-column table of Invalidity entries, made by createInvalidityTable
 * and wrapped by wrapInScrollPane, then shows it as a dialog. If the user cancels, it throws
 * Canceled. When running under tests no dialog appears; instead the shared static failureListener,
 * if set, receives a ConstraintFailure carrying the same label and list.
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
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

public class InvalidityDialogs {

    /**
     * Carries the label and invalidities of one failed check to the failure listener when running
     * under tests.
     */
    static class ConstraintFailure {
        public final String label;
        public final List<Invalidity> invalidities;

        ConstraintFailure(String label, List<Invalidity> invalidities) {
            this.label = label;
            this.invalidities = invalidities;
        }
    }

    interface FailureListener {
        void onFailure(ConstraintFailure notify);
    }

    public static class Invalidity {
        /**
         * Zero-based here, but the table's Row column shows it one higher.
         */
        public final int rowIndex; // zero-based
        public final String value;
        public final String description;

        public Invalidity(int rowIndex, String value, String description) {
            this.rowIndex = rowIndex;
            this.value = value;
            this.description = description;
        }
    }


    /**
     * Shared by every call; while it is null, failures raised under tests are dropped without any
     * notice.
     */
    static FailureListener failureListener = null;


    public static void showConstraintFailure(final String label, final List<Invalidity> invalidities) throws DocumentOperationException.Canceled {
        // An empty list returns before anything is built, which also keeps createInvalidityTable
        // from throwing on it.
        if(invalidities.size() == 0) {
            return;
        }

        // The instance initializer adds the label and the spanning table; the panel is built even
        // under tests, where it is never shown.
        Options o = new Options(){
            {
                addLabel(label, false, true);
                addCustomComponent(InvalidityDialogs.wrapInScrollPane(InvalidityDialogs.createInvalidityTable(invalidities))).setSpanningComponent(true);
            }
        };
        if(TestGeneious.isRunningTest()) {
            if(failureListener != null) failureListener.onFailure(new ConstraintFailure(label, invalidities));
        } else if(!Dialogs.showOptionsDialog(o, "Meta-Data Constraints Failed", false, null)) {
            throw new DocumentOperationException.Canceled();
        }
    }



    public static JScrollPane wrapInScrollPane(final JTable table) {
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setViewportView(table);
        // The listener is on the scroll pane, so clicks on its empty area outside the table clear
        // the table's selection.
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
        return scrollPane;
    }

    /**
     * The model reads the given list directly on each call, so the row count follows the list's
     * current size.
     */
    public static JTable createInvalidityTable(final List<Invalidity> invalidities) {
        if(invalidities.isEmpty()) {
            throw new IllegalArgumentException("Provided empty list for the table");
        }
        JTable table = new GTable();

        table.setModel(new AbstractTableModel() {

            public int getRowCount() {
                return invalidities.size();
            }

            public int getColumnCount() {
                return 3;
            }

            public String getColumnName(int columnIndex) {
                String name = null;
                if(columnIndex == 0) {
                    name = "Row";
                } else if(columnIndex == 1) {
                    name = "Value";
                } else if(columnIndex == 2) {
                    name = "Description";
                }
                return name;
            }

            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                Object result = null;
                Invalidity invalidity = invalidities.get(rowIndex);
                if (columnIndex == 0) {
                    // Converts to one-based for display, e.g. a stored 0 shows as 1.
                    result = invalidity.rowIndex + 1;
                } else if (columnIndex == 1) {
                    result = invalidity.value;
                } else if (columnIndex == 2) {
                    result = invalidity.description;
                }
                return result;
            }
        });
        table.getTableHeader().setReorderingAllowed(false);

        // With auto-resize off the preferred widths below are kept, and the horizontal scroll bar
        // appears when they overflow.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One width per column; the array must stay as long as getColumnCount's 3.
        int[] columnWidths = new int[]{100, 100, 100,};
        for (int j=0; j<table.getColumnCount(); j++) {
            table.getColumnModel().getColumn(j).setPreferredWidth(columnWidths[j]);
        }

        return table;
    }


}

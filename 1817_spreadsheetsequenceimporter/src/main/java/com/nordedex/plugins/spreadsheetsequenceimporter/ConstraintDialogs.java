/*
 * Shows a table of per-row constraint violations to the user, or hands them to a static listener
 * when running under tests. showViolations builds an Options panel whose custom component is
 * createTable's table wrapped by wrapInScrollPane, then either opens an options dialog or notifies
 * listener. Each Invalidity becomes one table row with columns Row, Value and Description, and a
 * cancelled dialog surfaces as DocumentOperationException.Canceled.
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

public class ConstraintDialogs {

    /**
     * One rejected cell: the row index as the caller stored it, the offending value and a readable
     * reason, shown in that column order by createTable.
     */
    public static class Invalidity {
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
     * Displays constraint violations in a dialog and throws exceptions if the user cancels.
     * While running tests the violations are passed to the listener instead.
     *
     * @param title The label shown above the table of violations
     * @param violations The violations to display
     * @throws DocumentOperationException.Canceled if the user cancelled
     */
    public static void showViolations(String title, final List<Invalidity> violations) throws DocumentOperationException.Canceled {
        // An empty list returns before any UI is built, which also keeps createTable from throwing
        // on empty input.
        if (violations.size() == 0) return;
        Options options = new Options() {{
            addLabel(title, false, true);
            addCustomComponent(wrapInScrollPane(createTable(violations))).setSpanningComponent(true);
        }};

        // In tests no dialog opens; if listener is null the violations are dropped and the method
        // returns normally.
        if(TestGeneious.isRunningTest()) {
            if(listener != null) {
                listener.violationsFound(new ConstraintViolations(title, violations));
            }
        } else {
            // A false result from the dialog is treated as a cancel and aborts the operation with
            // Canceled.
            if(!Dialogs.showOptionsDialog(
                    options, "Meta-Data Constraints Failed", false, null
            )) {
                throw new DocumentOperationException.Canceled();
            }
        }

    }

    public static JScrollPane wrapInScrollPane(final JTable table) {
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setViewportView(table);
        // A click that the scroll pane itself receives, rather than the table, clears the table's
        // selection.
        scrollPane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
        return scrollPane;
    }

    public static JTable createTable(final List<Invalidity> invalidities) {
        // An empty list is rejected here; showViolations avoids this by returning early.
        if(invalidities.isEmpty()) {
            throw new IllegalArgumentException("Provided empty list for the table");
        }
        JTable table = new GTable();
        table.setModel(new AbstractTableModel(){
            public int getRowCount(){return invalidities.size();}
            public int getColumnCount(){return 3;}
            public String getColumnName(int column) {
                return column == 0 ? "Row" : column == 1 ? "Value" : column == 2 ? "Description" : null;
            }
            public Class<?> getColumnClass(int columnIndex) {return String.class;}
            public Object getValueAt(int rowIndex, int columnIndex){
                Invalidity invalidity = invalidities.get(rowIndex);
                Object o;
                if(columnIndex == 0) {
                    // Shows row plus one, so an Invalidity with row 4 appears as 5.
                    o = invalidity.row + 1;
                } else if(columnIndex == 1) {
                    o = invalidity.value;
                } else if(columnIndex == 2) {
                    o = invalidity.description;
                } else {
                    o = null;
                }
                return o;
            }
        });

        table.getTableHeader().setReorderingAllowed(false);
        // Columns keep their preferred widths instead of being squeezed to fit, so the scroll pane
        // shows a horizontal bar when the table is wider.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One width per model column; the array must stay as long as the count getColumnCount
        // returns.
        int widths[] = new int[]{100, 100, 100};
        for(int i = 0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);

        }
        return table;
    }

    /**
     * Package-private so code in this package can install a capture hook; showViolations reads it
     * only in test runs.
     */
    static ViolationListener listener = null;

    /**
     * Test-side record of one showViolations call, holding its title and the same list instance
     * that was passed in.
     */
    static class ConstraintViolations {
        public final String label;
        public final List<Invalidity> invalidities;

        ConstraintViolations(String label, List<Invalidity> invalidities) {
            this.label = label;
            this.invalidities = invalidities;
        }
    }

    interface ViolationListener {
        void violationsFound(ConstraintViolations violations);
    }
}

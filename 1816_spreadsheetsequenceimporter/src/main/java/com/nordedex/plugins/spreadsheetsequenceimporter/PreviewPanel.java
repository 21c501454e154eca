/*
 * Shows a list of parsed rows as a read-only table of strings inside a scroll pane, which callers
 * get from getComponent. The table model reads straight from the given list, and the headerRow
 * flag decides whether the first row supplies the column names or is shown as ordinary data.
 * setHeaderRow changes that flag and then refreshes the table, so the row count, row indexes and
 * column names are worked out again.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.common.RenderingUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Creates a simple representation of the data parsed from the imported file.
 */
class PreviewPanel {
    private JScrollPane scrollPane;
    private JTable table;
    /**
     * When true, the first row serves only as column names, so the model reports one row fewer and
     * shifts each row index down by one.
     */
    private boolean headerRow = false;

    public PreviewPanel(final List<List<String>> rowsAsTable) {
        // An empty list is rejected up front, so the model can always take its column count from
        // the first row.
        if(rowsAsTable.isEmpty()) {
            throw new IllegalArgumentException("Provided empty list for the preview");
        }

        table = new JTable() {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // Asks for room for every row, plus the header and the horizontal scroll bar, so
                // all rows stay visible even though the vertical bar is never shown.
                return new Dimension(table.getPreferredSize().width, table.getPreferredSize().height + table.getTableHeader().getPreferredSize().height + scrollPane.getHorizontalScrollBar().getPreferredSize().height);
            }
        };
        RenderingUtilities.a(table);
        AbstractTableModel model = new AbstractTableModel() {
            public int getRowCount() {
                // For example, 5 rows with a header row give 4 data rows; without one, all 5 are
                // shown.
                return headerRow ? rowsAsTable.size() - 1 : rowsAsTable.size();
            }

            public int getColumnCount() {
                // The column count is the size of the first row, whether or not that row is a
                // header.
                return rowsAsTable.isEmpty() ? 0 : rowsAsTable.get(0).size();
            }

            @Override
            public String getColumnName(int column) {
                // Without a header row, every column gets a blank name.
                if(headerRow) {
                    return rowsAsTable.get(0).get(column);
                } else {
                    return "";
                }
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                // With a header row, displayed row 0 reads list row 1, which skips the header.
                return rowsAsTable.get(headerRow ? rowIndex + 1 : rowIndex).get(columnIndex);
            }
        };
        table.setModel(model);
        table.getTableHeader().setReorderingAllowed(false);
        // Auto-resize is off and each column prefers 100 pixels, so a wide file scrolls sideways
        // instead of squeezing its columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for(int i=0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(100);
        }

        scrollPane = new JScrollPane(table);
        // The horizontal bar is always shown, which matches the bar height added in the viewport
        // size above.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        // Caps the preferred width of the pane at 800 pixels and keeps its natural height.
        scrollPane.setPreferredSize(new Dimension(Math.min(scrollPane.getPreferredSize().width, 800), scrollPane.getPreferredSize().height));

        // A click that reaches the scroll pane, not a table cell, clears any selected cells.
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
    }

    public void setHeaderRow(boolean headerRow) {
        this.headerRow = headerRow;
        refreshTable();
    }

    public JComponent getComponent() {
        return scrollPane;
    }

    /**
     * Each listener first gets a plain change event, and then fireTableStructureChanged rebuilds
     * the columns, so the header names and the row offset follow the new flag.
     */
    private void refreshTable() {
        final AbstractTableModel model = (AbstractTableModel) table.getModel();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                TableModelListener[] tableModelListeners = model.getTableModelListeners();
                for (TableModelListener tableModelListener : tableModelListeners) {
                    tableModelListener.tableChanged(new TableModelEvent(model));
                }
                model.fireTableStructureChanged();
            }
        });
    }
}

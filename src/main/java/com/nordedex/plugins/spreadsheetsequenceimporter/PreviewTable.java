/*
 * Shows parsed spreadsheet rows in a Swing table inside a scroll pane as a preview. The table
 * model reads the caller's list directly, and the shared firstRowIsHeader flag decides whether row
 * 0 appears as column titles or as data. setFirstRowIsHeader changes that flag, then refresh tells
 * the table to rebuild its rows and headers through ThreadUtilities.invokeNowOrWait.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

class PreviewTable {
    private JTable table;
    private JScrollPane scrollPane;
    private boolean firstRowIsHeader = false;

    public PreviewTable(final List<List<String>> rowsAsTable) {
        // An empty list is refused because the model takes its column count and header names from
        // row 0.
        if(rowsAsTable.isEmpty()) {
            throw new IllegalArgumentException("Provided empty list for the preview");
        }

        table = new JTable() {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // Sizes the viewport to fit every row plus the header and the horizontal scroll
                // bar, which is always shown, because the vertical bar never is.
                return new Dimension(table.getPreferredSize().width,
                        table.getPreferredSize().height +
                        table.getTableHeader().getPreferredSize().height +
                        scrollPane.getHorizontalScrollBar().getPreferredSize().height);
            }
        };
        AbstractTableModel model = new AbstractTableModel() {
            public int getRowCount() {
                // With a header, row 0 is hidden from the data, so three input rows show as two.
                return firstRowIsHeader ? rowsAsTable.size() - 1 : rowsAsTable.size();
            }

            public int getColumnCount() {
                // Assumes each row has as many values as the first one.
                return rowsAsTable.isEmpty() ? 0 : rowsAsTable.get(0).size();
            }

            @Override
            public String getColumnName(int columnIndex) {
                return firstRowIsHeader ? rowsAsTable.get(0).get(columnIndex) : "";
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                // With a header, table row 0 reads input row 1.
                return rowsAsTable.get(firstRowIsHeader ? rowIndex + 1 : rowIndex).get(columnIndex);
            }
        };
        table.setModel(model);
        table.getTableHeader().setReorderingAllowed(false);
        // Auto-resize is off so each column keeps its 100-pixel width and wide tables scroll
        // sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i = 0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(100);
        }

        scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
    }

    public void setFirstRowIsHeader(boolean firstRowIsHeader) {
        this.firstRowIsHeader = firstRowIsHeader;
        refresh();
    }

    public JComponent getComponent() {
        return scrollPane;
    }

    private void refresh() {
        final AbstractTableModel model = (AbstractTableModel) table.getModel();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                for (TableModelListener listener : model.getTableModelListeners()) {
                    listener.tableChanged(new TableModelEvent(model));
                }
                // A structure change makes the table rebuild its columns, so getColumnName is read
                // again.
                model.fireTableStructureChanged();
            }
        });
    }
}

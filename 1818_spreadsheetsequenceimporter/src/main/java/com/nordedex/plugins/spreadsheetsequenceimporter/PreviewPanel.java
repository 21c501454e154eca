/*
 * Shows a read-only preview of parsed spreadsheet rows in a horizontally scrolling table with no
 * vertical scrollbar. The constructor builds a JTable whose anonymous model reads directly from
 * the supplied rows. The firstRowIsHeader flag decides whether row 0 supplies the column names or
 * counts as data. setFirstRowIsHeader changes that flag and notifies the table so that headers and
 * row count are read again, and getComponent returns the wrapping scroll pane.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.TableUtilities;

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

class PreviewPanel {

    private JTable table;
    private JScrollPane scrollPane;

    /**
     * The model reads this on every call, so changing it has no visible effect until listeners are
     * notified.
     */
    private boolean firstRowIsHeader = false;

    public PreviewPanel(final List<List<String>> rowsAsTable) {

        // Rejecting an empty list means row 0 always exists for the column count and header names.
        if(rowsAsTable.isEmpty()) {
            throw new IllegalArgumentException("Provided empty list for the preview");
        }


        table = new JTable() {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // The height adds the table rows, the header and the horizontal scrollbar so that
                // every row fits without the vertical scrollbar, which is disabled below.
                return new Dimension(table.getPreferredSize().width,
                        table.getPreferredSize().height + table.getTableHeader().getPreferredSize().height + scrollPane.getHorizontalScrollBar().getPreferredSize().height);
            }
        };

        TableUtilities.setupTable(table);
        final AbstractTableModel model = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                // With a header, 10 source rows give 9 data rows.
                return firstRowIsHeader ? rowsAsTable.size() - 1 : rowsAsTable.size();
            }

            @Override
            public int getColumnCount() {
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

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                // when the first row is the header, data rows start one row later
                return rowsAsTable.get(firstRowIsHeader ? rowIndex + 1 : rowIndex).get(columnIndex);
            }
        };
        table.setModel(model);
        table.getTableHeader().setReorderingAllowed(false);

        // With auto-resize off, each column keeps its 100 pixels, so 12 columns need 1200 pixels
        // and scroll horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for(int i = 0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(100);
        }

        scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        // Caps the width at 800 pixels and keeps the computed height.
        scrollPane.setPreferredSize(new Dimension(Math.min(scrollPane.getPreferredSize().width, 800), scrollPane.getPreferredSize().height));

        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
    }

    public void setFirstRowIsHeader(boolean firstRowIsHeader) {
        this.firstRowIsHeader = firstRowIsHeader;
        notifyTableStructureChanged();
    }

    public JComponent getComponent() {
        return scrollPane;
    }

    private void notifyTableStructureChanged() {
        final AbstractTableModel model = (AbstractTableModel) table.getModel();
        // Each listener first gets a plain change event and then the structure-changed event,
        // which makes column names come from the current flag.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                for(TableModelListener l : model.getTableModelListeners()) {
                    l.tableChanged(new TableModelEvent(model));
                }
                model.fireTableStructureChanged();
            }
        });
    }
}

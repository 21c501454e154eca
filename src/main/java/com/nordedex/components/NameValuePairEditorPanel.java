/*
 * Shows the caller's list of name/value pairs in a two-column table and writes edits straight back
 * into that same list. The table model reads the list on every call, so each change to it is
 * followed by a table event. Pairs are immutable, so a cell edit replaces the whole pair with a
 * new one.
 */
package com.nordedex.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A two-column table editing a list of name/value pairs in place. Edited pairs are replaced by new
 * pairs in the list; unless read-only, rows can also be added and removed.
 */
public class NameValuePairEditorPanel extends JPanel {
    /**
     * Not copied: the caller's list is changed in place and must allow add, remove and set while
     * editing is possible.
     */
    private final List<NameValuePair> values;
    private final boolean readOnly;
    private final PairTableModel model = new PairTableModel();

    public NameValuePairEditorPanel(List<NameValuePair> values, int visibleRows, boolean readOnly) {
        super(new BorderLayout());
        this.values = values;
        this.readOnly = readOnly;
        final JTable table = new JTable(model);
        // Keeps the default width and sizes the height to show visibleRows rows.
        table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width, visibleRows * table.getRowHeight()));
        add(new JScrollPane(table), BorderLayout.CENTER);
        if (!readOnly) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton addButton = new JButton("Add");
            addButton.addActionListener(e -> {
                NameValuePairEditorPanel.this.values.add(new NameValuePair("", ""));
                int row = NameValuePairEditorPanel.this.values.size() - 1;
                // Fired before selecting so the table already knows the new last row exists.
                model.fireTableRowsInserted(row, row);
                table.getSelectionModel().setSelectionInterval(row, row);
            });
            JButton removeButton = new JButton("Remove");
            removeButton.addActionListener(e -> {
                // Canceling first stops an open editor writing its value into a row that has moved
                // or been removed.
                if (table.isEditing()) {
                    table.getCellEditor().cancelCellEditing();
                }
                int[] rows = table.getSelectedRows();
                // Removing from the highest index down keeps earlier indexes valid; for selected
                // rows 1 and 3, row 3 goes first, then row 1.
                for (int i = rows.length - 1; i >= 0; i--) {
                    NameValuePairEditorPanel.this.values.remove(rows[i]);
                }
                model.fireTableDataChanged();
            });
            buttons.add(addButton);
            buttons.add(removeButton);
            add(buttons, BorderLayout.SOUTH);
        }
    }

    private class PairTableModel extends AbstractTableModel {
        public int getRowCount() {
            return values.size();
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Name" : "Value";
        }

        public Object getValueAt(int row, int column) {
            NameValuePair pair = values.get(row);
            return column == 0 ? pair.getName() : pair.getValue();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Every cell is editable unless the panel is read-only.
            return !readOnly;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            NameValuePair old = values.get(row);
            // A null edit is stored as an empty string.
            String text = value == null ? "" : value.toString();
            values.set(row, column == 0 ? new NameValuePair(text, old.getValue()) : new NameValuePair(old.getName(), text));
            fireTableCellUpdated(row, column);
        }
    }
}

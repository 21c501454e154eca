package com.nordedex.plugins.batchRename;

import com.nordedex.utilities.TableUtilities;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A GUI for previewing the old names and what they will be changed to.
 * Used by the Batch Rename preview options.
 */
public class NamePreviewTable {
    private JTable table;
    private JScrollPane scrollPane;

    /**
     * Constructor for the NamePreviewTable
     * @param oldNames A list of old names
     * @param newNames A list of new names (must be the same size as oldNames)
     */
    public NamePreviewTable(final List<? extends CharSequence> oldNames, final List<? extends CharSequence> newNames) {
        // Rows pair old and new names by index, so the two lists must be the same length.
        if (oldNames.size() != newNames.size()) {
            throw new IllegalArgumentException("old names and new names must be same size");
        }
        this.table = new JTable() {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // The viewport asks for the whole table plus its header and a horizontal
                // scrollbar's height, so every row is visible without vertical scrolling. This
                // refers to scrollPane, which is assigned later, so it relies on not being called
                // before the constructor finishes.
                return new Dimension(table.getPreferredSize().width,
                        table.getPreferredSize().height + table.getTableHeader().getPreferredSize().height + scrollPane.getHorizontalScrollBar().getPreferredSize().height);
            }
        };
        TableUtilities.configureTable(table);

        // The column widths start at 250 each and are then resized together with the table.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        AbstractTableModel tableModel = new AbstractTableModel() {

            public int getRowCount() {
                return oldNames.size();
            }

            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int column) {
                return column == 0 ? "Old name" : column == 1 ? "New name" : "";
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                // Column 0 holds the old name and column 1 the new name; any other column shows
                // empty text.
                return columnIndex == 0 ? oldNames.get(rowIndex) : columnIndex == 1 ? newNames.get(rowIndex) : "";
            }

        };
        table.setModel(tableModel);
        // Column reordering is turned off so the old name always stays on the left.
        table.getTableHeader().setReorderingAllowed(false);
        for (int i=0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(250);
        }
        scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The listener is on the scroll pane, so it fires only for clicks outside the table rows.
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {

                // If a user clicks in empty table area, deselect everything
                table.clearSelection();
            }
        });
    }

    /**
     * Get the JComponent for displaying the old names and the new names
     * @return JComponent
     */
    public JComponent getView() {
        return scrollPane;
    }
}

package com.nordedex.components;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Keeps the sort column and direction chosen by clicking a table's header. It does not sort
 * anything itself: the owner is told of each change and sorts the rows.
 */
public class TableSortController implements TableSorter {

    private final JTable table;
    private final Runnable sortChanged;
    private int sortColumn = -1;
    private boolean descending;
    private boolean sorting;

    /**
     * @param table       the table whose header clicks choose the sort
     * @param sortChanged run after the user changes the sort column or direction
     * @param sorting     true if a sort is under way, which disables the table
     */
    public TableSortController(JTable table, Runnable sortChanged, boolean sorting) {
        this.table = table;
        this.sortChanged = sortChanged;
        setSorting(sorting);
        final JTableHeader header = table.getTableHeader();
        if (header != null) {
            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (TableSortController.this.sorting || e.getButton() != MouseEvent.BUTTON1) {
                        return;
                    }
                    int viewColumn = header.columnAtPoint(e.getPoint());
                    if (viewColumn < 0) {
                        return;
                    }
                    int column = TableSortController.this.table.convertColumnIndexToModel(viewColumn);
                    if (column == sortColumn) {
                        descending = !descending;
                    } else {
                        sortColumn = column;
                        descending = false;
                    }
                    header.repaint();
                    TableSortController.this.sortChanged.run();
                }
            });
        }
    }

    /**
     * @return the model index of the sort column, or -1 if the table is not sorted
     */
    public int getSortColumn() {
        return sortColumn;
    }

    public boolean isDescending() {
        return descending;
    }

    public void setSortColumn(int column) {
        sortColumn = column;
        repaintHeader();
    }

    public void setSortDescending(boolean descending) {
        this.descending = descending;
        repaintHeader();
    }

    /**
     * While a sort runs the table is disabled so that it can't be used or re-sorted.
     */
    public void setSorting(boolean sorting) {
        this.sorting = sorting;
        table.setEnabled(!sorting);
    }

    /**
     * Copies this controller's sort column and direction to another controller (without telling its owner).
     */
    public void syncTo(TableSortController other) {
        other.sortColumn = sortColumn;
        other.descending = descending;
        other.repaintHeader();
    }

    private void repaintHeader() {
        if (table.getTableHeader() != null) {
            table.getTableHeader().repaint();
        }
    }
}

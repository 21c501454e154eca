package com.nordedex.components;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Tracks which column a table is sorted by. Clicking a column header sorts by that column, or
 * reverses the order if it is already the sorting column, and then runs the sort callback. Header
 * clicks are ignored while the table is being rebuilt.
 */
public class TableSortingManager {
    private final JTable table;
    private final Runnable sortChanged;
    private final boolean reversedByDefault;
    private int sortingColumn = -1;
    private boolean sortReversed;
    private boolean rebuilding = false;

    /**
     * @param table             the table whose header is watched
     * @param sortChanged       run after the user changes the sorting
     * @param reversedByDefault whether a newly chosen column starts in reverse order
     */
    public TableSortingManager(final JTable table, Runnable sortChanged, boolean reversedByDefault) {
        this.table = table;
        this.sortChanged = sortChanged;
        this.reversedByDefault = reversedByDefault;
        this.sortReversed = reversedByDefault;
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (rebuilding || e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                int viewColumn = table.getTableHeader().columnAtPoint(e.getPoint());
                if (viewColumn < 0) {
                    return;
                }
                headerClicked(table.convertColumnIndexToModel(viewColumn));
            }
        });
    }

    private void headerClicked(int modelColumn) {
        if (modelColumn == sortingColumn) {
            sortReversed = !sortReversed;
        } else {
            sortingColumn = modelColumn;
            sortReversed = reversedByDefault;
        }
        table.getTableHeader().repaint();
        sortChanged.run();
    }

    /**
     * @return the model index of the sorting column, or -1 if none
     */
    public int getSortingColumn() {
        return sortingColumn;
    }

    public void setSortingColumn(int sortingColumn) {
        this.sortingColumn = sortingColumn;
        table.getTableHeader().repaint();
    }

    public boolean isSortReversed() {
        return sortReversed;
    }

    public void setSortReversed(boolean sortReversed) {
        this.sortReversed = sortReversed;
        table.getTableHeader().repaint();
    }

    public void setRebuilding(boolean rebuilding) {
        this.rebuilding = rebuilding;
    }
}

package com.nordedex.components;

/**
 * Something that sorts a table on one column, in either direction.
 */
public interface TableSorter {

    /**
     * @param column the model index of the column to sort on, or -1 for no sorting
     */
    void setSortColumn(int column);

    void setSortDescending(boolean descending);
}

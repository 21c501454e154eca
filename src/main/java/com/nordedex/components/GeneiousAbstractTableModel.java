package com.nordedex.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model with one row per object of a list; subclasses give the columns and each cell from its row's
 * object, and may say how the table is sorted at first.
 *
 * @param <T> the type of the row objects
 */
public abstract class GeneiousAbstractTableModel<T> extends AbstractTableModel {

    private final String name;
    private final List<T> rows;

    /**
     * @param name names the table (e.g. for its saved settings)
     * @param rows the row objects, in order
     */
    public GeneiousAbstractTableModel(String name, List<T> rows) {
        this.name = name;
        this.rows = new ArrayList<T>(rows);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the value shown in the given column for a row
     */
    protected abstract Object getValueAt(T rowObject, int columnIndex);

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getValueAt(rows.get(rowIndex), columnIndex);
    }

    /**
     * @return the column the table is sorted by at first
     */
    public int getDefaultSortingColumn() {
        return 0;
    }

    /**
     * @return for each column, whether sorting by it starts with the highest values
     */
    public boolean[] getColumnsToSortReverseByDefault() {
        return new boolean[getColumnCount()];
    }
}

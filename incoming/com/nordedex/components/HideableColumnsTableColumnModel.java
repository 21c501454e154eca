package com.nordedex.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * A table column model whose columns can be hidden and shown again. The inherited methods see only
 * the visible columns; the methods with an <code>onlyVisible</code> flag can also see hidden ones.
 * A column shown again returns to its position among all columns.
 */
public class HideableColumnsTableColumnModel extends DefaultTableColumnModel {

    /**
     * Every column, visible or hidden, in display order.
     */
    public final List<TableColumn> allTableColumns = new ArrayList<TableColumn>();

    @Override
    public void addColumn(TableColumn column) {
        allTableColumns.add(column);
        super.addColumn(column);
    }

    @Override
    public void removeColumn(TableColumn column) {
        allTableColumns.remove(column);
        super.removeColumn(column);
    }

    /**
     * Moves a visible column, keeping the order of all columns in step.
     */
    @Override
    public void moveColumn(int columnIndex, int newIndex) {
        if (columnIndex < 0 || columnIndex >= getColumnCount() || newIndex < 0 || newIndex >= getColumnCount()) {
            throw new IllegalArgumentException("moveColumn() - Index out of range");
        }
        if (columnIndex != newIndex) {
            TableColumn moving = tableColumns.get(columnIndex);
            TableColumn target = tableColumns.get(newIndex);
            int targetIndex = allTableColumns.indexOf(target);
            allTableColumns.remove(moving);
            allTableColumns.add(targetIndex, moving);
        }
        super.moveColumn(columnIndex, newIndex);
    }

    public boolean isColumnVisible(TableColumn column) {
        return tableColumns.contains(column);
    }

    /**
     * Shows or hides a column of this model.
     */
    public void setColumnVisible(TableColumn column, boolean visible) {
        if (!visible) {
            if (tableColumns.contains(column)) {
                super.removeColumn(column);
            }
            return;
        }
        if (tableColumns.contains(column) || !allTableColumns.contains(column)) {
            return;
        }
        // Place it after the nearest visible column that precedes it among all columns.
        int visibleIndex = 0;
        for (TableColumn c : allTableColumns) {
            if (c == column) {
                break;
            }
            if (tableColumns.contains(c)) {
                visibleIndex++;
            }
        }
        super.addColumn(column);
        super.moveColumn(tableColumns.size() - 1, visibleIndex);
    }

    public void setAllColumnsVisible() {
        for (TableColumn column : new ArrayList<TableColumn>(allTableColumns)) {
            setColumnVisible(column, true);
        }
    }

    /**
     * @param onlyVisible true to count only visible columns, false to count all columns
     */
    public int getColumnCount(boolean onlyVisible) {
        return onlyVisible ? tableColumns.size() : allTableColumns.size();
    }

    /**
     * @param onlyVisible true to index the visible columns, false to index all columns
     */
    public TableColumn getColumn(int columnIndex, boolean onlyVisible) {
        return onlyVisible ? tableColumns.get(columnIndex) : allTableColumns.get(columnIndex);
    }

    /**
     * @param onlyVisible true for the visible columns only, false for all columns
     */
    public Enumeration<TableColumn> getColumns(boolean onlyVisible) {
        return onlyVisible ? Collections.enumeration(new ArrayList<TableColumn>(tableColumns)) : Collections.enumeration(new ArrayList<TableColumn>(allTableColumns));
    }

    /**
     * @param modelIndex index of the column in the table model
     * @return the column, visible or hidden, that shows that model column, or null if there is none
     */
    public TableColumn getColumnByModelIndex(int modelIndex) {
        for (TableColumn column : allTableColumns) {
            if (column.getModelIndex() == modelIndex) {
                return column;
            }
        }
        return null;
    }
}

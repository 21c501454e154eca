/*
 * Presents the rows of another TableModel reordered by one column, without copying any cell data.
 * A cached array maps each view row to a model row. That cache is dropped whenever the wrapped
 * model fires an event or the sort changes, and it is rebuilt on the next lookup. Header clicks go
 * through setSortingStatus, which records the column and direction and fires a data change. The
 * JTable then re-reads cells through getValueAt. Cell reads, edits and writes all pass through
 * modelIndex; column names and classes pass straight through.
 */
package com.nordedex.iseek.gui.xjam;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted on one column. Clicking a column
 * header cycles that column through ascending, descending and unsorted. Row indices of this model
 * are view indices; {@link #modelIndex(int)} gives the row of the underlying model.
 */
public class TableSorter extends AbstractTableModel {
    /**
     * ASCENDING and DESCENDING pick the plain or the reversed comparator in getViewToModel.
     */
    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    private final TableModel tableModel;
    /**
     * A model column index, or -1 when nothing is sorted; setSortingStatus resets it to -1
     * whenever the status becomes NOT_SORTED.
     */
    private int sortingColumn = -1;
    private int sortingStatus = NOT_SORTED;
    /**
     * Position is the view row and value is the model row; null means it must be rebuilt on the
     * next lookup.
     */
    private int[] viewToModel;

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
        // Any change may alter the row count or the sorted values, so the order is dropped. The
        // event's row numbers are not converted to view rows; the sorter fires a whole-table
        // change instead.
        tableModel.addTableModelListener(e -> {
            viewToModel = null;
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                fireTableStructureChanged();
            } else {
                fireTableDataChanged();
            }
        });
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    /**
     * Lets the user sort by clicking the header's columns.
     */
    public void setTableHeader(final JTableHeader header) {
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JTable table = header.getTable();
                int viewColumn = header.columnAtPoint(e.getPoint());
                // The header may not be attached to a table yet, and columnAtPoint gives -1 for a
                // click outside every column.
                if (table == null || viewColumn < 0) {
                    return;
                }
                // The sort state is kept in model column indices, so it survives the user dragging
                // columns around.
                int column = table.convertColumnIndexToModel(viewColumn);
                // A column other than the current one counts as unsorted, so its first click sorts
                // ascending. Example: column 2 is ascending and the user clicks column 3, which
                // gives ascending on 3; clicking 3 twice more gives descending, then unsorted.
                int status = column == sortingColumn ? sortingStatus : NOT_SORTED;
                // ascending -> descending -> not sorted -> ascending
                int next = status == ASCENDING ? DESCENDING : status == DESCENDING ? NOT_SORTED : ASCENDING;
                setSortingStatus(column, next);
            }
        });
    }

    /**
     * @param status {@link #ASCENDING}, {@link #DESCENDING} or {@link #NOT_SORTED}
     */
    public void setSortingStatus(int column, int status) {
        sortingColumn = status == NOT_SORTED ? -1 : column;
        sortingStatus = status;
        // The cache is cleared before the event fires, so listeners that read values already see
        // the new order.
        viewToModel = null;
        fireTableDataChanged();
    }

    /**
     * @return the row of the underlying model shown at the view row
     */
    public int modelIndex(int viewIndex) {
        // A view index at or beyond the row count throws ArrayIndexOutOfBoundsException.
        return getViewToModel()[viewIndex];
    }

    private int[] getViewToModel() {
        if (viewToModel == null) {
            int rows = tableModel.getRowCount();
            // Starts as the identity order, so the unsorted state shows rows in model order.
            List<Integer> order = new ArrayList<Integer>(rows);
            for (int i = 0; i < rows; i++) {
                order.add(i);
            }
            if (sortingColumn >= 0 && sortingStatus != NOT_SORTED) {
                // Values are fetched from the wrapped model on every comparison. List.sort is
                // stable, so rows with equal values keep their model order.
                Comparator<Integer> comparator = (a, b) -> compareValues(tableModel.getValueAt(a, sortingColumn), tableModel.getValueAt(b, sortingColumn));
                order.sort(sortingStatus == ASCENDING ? comparator : comparator.reversed());
            }
            int[] map = new int[rows];
            for (int i = 0; i < rows; i++) {
                map[i] = order.get(i);
            }
            viewToModel = map;
        }
        return viewToModel;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        // Null sorts before any value, and two nulls are equal; in descending order the reversed
        // comparator puts nulls last.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // compareTo is used only when b is an instance of a's class; otherwise the text forms are
        // compared ignoring case. For example, Integer 10 against Long 9 compares "10" with "9",
        // which puts 10 first.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        tableModel.setValueAt(value, modelIndex(row), column);
    }
}

package com.nordedex.components;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Sets up a table for showing results: sorting by its columns, and a scroll pane around it.
 */
public final class bN {

    private bN() {
    }

    /**
     * Lets the user sort the table by clicking column headers, numbers sorted as numbers. A
     * {@link GeneiousAbstractTableModel} gives the column sorted by at first, and which columns sort with the
     * highest values first.
     *
     * @param comparator compares the cells of every column; null to compare numbers as numbers and other
     *                   values as text
     */
    public static void a(JTable table, Comparator<Object> comparator) {
        TableModel model = table.getModel();
        final boolean[] reversed = model instanceof GeneiousAbstractTableModel
                ? ((GeneiousAbstractTableModel<?>) model).getColumnsToSortReverseByDefault() : new boolean[model.getColumnCount()];
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(model) {
            @Override
            public void toggleSortOrder(int column) {
                if (getSortKeys().isEmpty() || getSortKeys().get(0).getColumn() != column) {
                    setSortKeys(Collections.singletonList(new RowSorter.SortKey(column,
                            column < reversed.length && reversed[column] ? SortOrder.DESCENDING : SortOrder.ASCENDING)));
                } else {
                    super.toggleSortOrder(column);
                }
            }
        };
        Comparator<Object> cellComparator = comparator != null ? comparator : new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                Double d1 = toNumber(o1);
                Double d2 = toNumber(o2);
                if (d1 != null && d2 != null) {
                    return d1.compareTo(d2);
                }
                return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
            }
        };
        for (int i = 0; i < model.getColumnCount(); i++) {
            sorter.setComparator(i, cellComparator);
        }
        table.setRowSorter(sorter);
        if (model instanceof GeneiousAbstractTableModel && model.getColumnCount() > 0) {
            sorter.toggleSortOrder(((GeneiousAbstractTableModel<?>) model).getDefaultSortingColumn());
        }
    }

    /**
     * @return the table in a scroll pane
     */
    public static JComponent a(JTable table) {
        return new JScrollPane(table);
    }

    private static Double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value.toString().trim().replace("%", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

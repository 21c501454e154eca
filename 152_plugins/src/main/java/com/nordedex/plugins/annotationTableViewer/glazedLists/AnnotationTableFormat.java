/*
 * Maps AnnotationRow objects onto table columns for Glazed Lists. Column names come in insertion
 * order from the set given to setColumnNames, and every column has class String. Each cell is
 * looked up in the row by its column name, with null shown as an empty string, and every column
 * sorts with the comparator from ColumnComparators.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists;

import ca.odell.glazedlists.gui.AdvancedTableFormat;

import com.shared.util.ColumnComparators;

import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Defines the format of the Table (class, and labels of columns).
 */
@SuppressWarnings({"ClassWithTooManyMethods"})
public class AnnotationTableFormat implements AdvancedTableFormat<AnnotationRow> {

    // Starts empty, so the table has no columns until setColumnNames is called.
    private String[] columnNames = new String[0];

    public void setColumnNames(LinkedHashSet<String> names) {
        columnNames = names.toArray(new String[names.size()]);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Object getValue(AnnotationRow annotationRow, int column) {
        String value = annotationRow.getValue(columnNames[column]);
        return value == null ? "" : value;
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    public Comparator getColumnComparator(int column) {
        return ColumnComparators.getComparator();
    }

    @Override
    public Object getColumnValue(Object o, int i) {
        return getValue((AnnotationRow)o, i);
    }
}

/*
 * Adapts AnnotationRow objects to table columns for a Glazed Lists table. Column names and their
 * order come from the given set. Each cell holds the row's attribute stored under that column's
 * name. Sorting compares integers for four numeric columns and uses case-insensitive text order
 * for all others.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.gui.AdvancedTableFormat;

import java.util.Comparator;
import java.util.LinkedHashSet;

public class AnnotationTableFormat implements AdvancedTableFormat<AnnotationRow> {
    private final LinkedHashSet<String> columnNames;
    private final String[] columnNameArray;

    public AnnotationTableFormat(LinkedHashSet<String> columnNames) {
        this.columnNames = columnNames;
        // The array copy gives index-based lookup by column number, and its order is the set's
        // iteration order, so a LinkedHashSet's insertion order becomes the column order.
        columnNameArray = columnNames.toArray(new String[columnNames.size()]);
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int column) {
        return columnNameArray[column];
    }

    public Object getColumnValue(AnnotationRow rowObject, int column) {
        String attribute = rowObject.getAttribute(columnNameArray[column]);
        // A row without this attribute shows an empty cell, so callers never receive null from
        // this method.
        return attribute == null ? "" : attribute;
    }

    public Class getColumnClass(int column) {
        return String.class;
    }

    public Comparator getColumnComparator(int column) {
        String name = getColumnName(column);
        // For "9" and "10", parsing gives 9 < 10, so the result is negative; case-insensitive
        // string order would put "10" first.
        if(name.equals("Minimum") || name.equals("Maximum") || name.equals("Length") || name.equals("# Intervals")) {
            return new Comparator() { // need to sort minimum, maximum, length and interval count as ints, not as Strings
                public int compare(Object o1, Object o2) {
                    return Integer.valueOf(Integer.parseInt((String)o1)).compareTo(Integer.parseInt((String)o2));
                }
            };
        } else {
            return String.CASE_INSENSITIVE_ORDER;
        }
    }
}

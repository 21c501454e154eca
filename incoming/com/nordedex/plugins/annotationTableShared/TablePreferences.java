package com.nordedex.plugins.annotationTableShared;

import java.util.Map;

/**
 * The saved layout of a table: visible columns, column order, sort column and column widths.
 */
public interface TablePreferences {

    String getPreference(String key);

    void setPreference(String key, String value);

    String getVisibleColumns();

    void setVisibleColumns(String visibleColumns);

    String getColumnOrder();

    void setColumnOrder(String columnOrder);

    /** @return the saved sort column name, or null if none */
    String getSortColumn();

    Boolean isSortReversed();

    void setSortColumn(String sortColumn, boolean isReversed);

    /** @return column name to width; empty if none saved */
    Map<String, Integer> getColumnWidths();

    void setColumnWidths(Map<String, Integer> columnWidths);
}

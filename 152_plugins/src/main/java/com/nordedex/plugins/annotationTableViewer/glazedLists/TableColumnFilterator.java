/*
 * Supplies text-filter strings for an AnnotationRow by reading the row's value for each column
 * header in the hideable column model, so a text filter searches the columns the model lists.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists;

import ca.odell.glazedlists.TextFilterator;

import com.nordedex.components.HideableColumnsTableColumnModel;

import java.util.Enumeration;
import java.util.List;

import javax.swing.table.TableColumn;

public class TableColumnFilterator implements TextFilterator<AnnotationRow> {
    private final HideableColumnsTableColumnModel columnModel;

    public TableColumnFilterator(HideableColumnsTableColumnModel columns) {
        this.columnModel = columns;
    }

    public void addColumnValues(List<String> baseList, AnnotationRow element) {
        Enumeration columnEnum = columnModel.getColumns( true );
        while (columnEnum.hasMoreElements()) {
            TableColumn column = (TableColumn) columnEnum.nextElement();
            // Header text serves as the key into the row's values; a value is null when the row
            // has no entry for that column.
            baseList.add(element.getValue(column.getHeaderValue().toString()));
        }
    }

    @Override
    public void getFilterStrings(List list, Object o) {
        addColumnValues(list, (AnnotationRow)o);
    }
}

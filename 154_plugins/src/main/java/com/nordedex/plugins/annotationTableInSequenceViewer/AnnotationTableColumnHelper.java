/*
 * Static helpers that link a saved SortState with an AnnotationSummary. applySortOrder sets the
 * sorter's column and direction, getVisibleColumnCodes picks which column codes are shown, and
 * configureColumns passes the width work to AnnotationTableColumnUtils. Column positions come from
 * the summary's indexOfColumn, so the sorter's indices follow the summary's column order.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.components.TableSorter;
import com.nordedex.plugins.annotationTableInSequenceViewer.settings.SortState;
import com.nordedex.plugins.annotationTableShared.AnnotationTableColumnUtils;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

public class AnnotationTableColumnHelper {
    private AnnotationTableColumnHelper() {
    }

    public static void applySortOrder(TableSorter sorter, SortState sortState, AnnotationSummary columnNames) {
        String sortCode = sortState.getSortColumnCode();
        if (sortCode != null) {
            boolean descending = sortState.isSortDescending();
            // A saved code that is missing from the current columns gives -1 from indexOfColumn,
            // and that value is passed to the sorter as is.
            sorter.setSortColumn(columnNames.indexOfColumn(sortCode));
            sorter.setSortDescending(descending);
        }
        else {
            // With no saved sort column, the START column is sorted descending if present.
            // Otherwise the sorter is left untouched.
            Integer startIndex = columnNames.indexOfColumn(AnnotationTableConstants.SpecialColumn.START.getCode());
            if (startIndex != -1) {
                sorter.setSortColumn(startIndex);
                sorter.setSortDescending(true);
            }
        }
    }

    /**
     * Returns the list of columns to show, ordered in the order that they should appear
     */
    public static List<String> getVisibleColumnCodes(SortState sortState, AnnotationSummary columnNames) {
        List<String> visibleColumns = new ArrayList<String>();
        List<String> configuredColumnCodes = sortState.getColumnCodes();
        // With saved codes, the output follows the summary's column order, not the saved order,
        // and saved codes the summary lacks are dropped. For example, saved [note, Name] with the
        // summary ordering Name before note gives [Name, note].
        if (configuredColumnCodes != null) {
            for (String columnCode : columnNames.getColumnNames()) {
                if(configuredColumnCodes.contains(columnCode)) {
                    visibleColumns.add(columnCode);
                }
            }
        }
        else {
            // Default layout: every special column, minus those
            // AnnotationTableColumnUtils.getSpecialColumns returns for this summary. Type columns
            // are then appended, skipping any already in the list.
            for (AnnotationTableConstants.SpecialColumn specialColumn : AnnotationTableConstants.specialColumns) {
                visibleColumns.add(specialColumn.getCode());
            }
            visibleColumns.removeAll(AnnotationTableColumnUtils.getSpecialColumns(columnNames));
            for (String type : AnnotationTableColumnUtils.getTypeColumns(columnNames)) {
                if(!visibleColumns.contains(type)) {
                    visibleColumns.add(type);
                }
            }
        }
        return visibleColumns;
    }

    /**
     * Configures the columns of the supplied JTable using the supplied {@link HideableColumnsTableColumnModel}
     * 
     * @param table
     *  the table whose columns will be configured
     * @param columnModel
     *  the {@link HideableColumnsTableColumnModel} that defines the visible columns
     */
    public static void configureColumns(JTable table, HideableColumnsTableColumnModel columnModel, SortState sortState) {
        AnnotationTableColumnUtils.applyColumnWidths(table, columnModel, null, sortState);
    }
}

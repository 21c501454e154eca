package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.plugins.annotationTableShared.AnnotationTableColumns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

/**
 * Keeps the table's column visibility and order in step with the viewer's column preferences.
 */
public class ColumnVisibilityManager {
    private AnnotationTableInSequenceViewer viewer;

    private List<String> visibleColumns;


    ColumnVisibilityManager(AnnotationTableInSequenceViewer viewer) {
        this.viewer = viewer;

        installListeners();

    }
    private void installListeners() {
        AnnotationTableColumns.installPreferenceListener(viewer.getColumnModel(), viewer.getColumnPreferences());
        
        viewer.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) {
            }

            public void columnRemoved(TableColumnModelEvent e) {
            }

            public void columnMoved(TableColumnModelEvent tableColumnModelEvent) {
                // Moves with equal from and to indices change nothing. Skipping them avoids
                // rewriting the saved order for no change.
                if (tableColumnModelEvent.getFromIndex() == tableColumnModelEvent.getToIndex()) {
                    return;
                }

                viewer.getColumnPreferences().setColumnOrder(getCurrentColumnOrder());
            }

            public void columnMarginChanged(ChangeEvent changeEvent) {
            }

            public void columnSelectionChanged(ListSelectionEvent listSelectionEvent) {
            }
        });
    }

    /**
     * Must run before getVisibleColumns or setVisibleColumns, which use the list built here.
     * Visibility is set first so that settings and saved order apply to the final column set. The
     * sorter is updated last.
     */
    public void reloadColumns() {
        visibleColumns = ColumnSettings.getVisibleColumns(viewer.getColumnPreferences(), viewer.getAnnotationsSummary());
        // The always-visible column is added even when preferences omit it, so it can never be
        // hidden.
        if(!visibleColumns.contains(AnnotationTableInSequenceViewer.ALWAYS_VISIBLE_COLUMN.getCode())) {
            visibleColumns.add(AnnotationTableInSequenceViewer.ALWAYS_VISIBLE_COLUMN.getCode());
        }

        updateColumnVisibility(visibleColumns);
        ColumnSettings.applyColumnSettings(viewer.getTable(), viewer.getColumnModel(), viewer.getColumnPreferences());
        setColumnOrder(viewer.getColumnPreferences().getColumnOrder());
        ColumnSettings.updateRowSorter(viewer.getRowSorter(), viewer.getColumnPreferences(), viewer.getAnnotationsSummary());
    }

    /**
     * @return A list of all the columns codes which can be shown or hidden
     */
    public List<String> getAllColumnCodes() {
        return viewer.getAnnotationsSummary().getColumnCodes();
    }
    /**
     * @return A list of <code>String</code> keys of columns which are currently visible.
     */
    public List<String> getVisibleColumns() {
        // A read-only view of the live list, so it reflects later changes made by
        // setVisibleColumns.
        return Collections.unmodifiableList(visibleColumns);
    }

    /**
     * @param columns A collection of <code>String</code> column codes which should be visible.  Columns not in this list
     * will be hidden.
     */
    public void setVisibleColumns(Collection<String> columns) {
        // The list is replaced in place, so views already handed out by getVisibleColumns see the
        // new set. It also saves the set to preferences and refreshes the sorter.
        visibleColumns.clear();
        visibleColumns.addAll(columns);
        updateColumnVisibility(visibleColumns);
        viewer.getColumnPreferences().setVisibleColumns(visibleColumns);
        ColumnSettings.updateRowSorter(viewer.getRowSorter(), viewer.getColumnPreferences(), viewer.getAnnotationsSummary());
    }

    /**
     * @param columnCode the code of a column for which the name is required
     * @return the current name of said column
     */
    public String getColumnName(String columnCode) {
        return viewer.getTableModel().getNameForColumnCode(columnCode);
    }

    /**
     * @return A list containing all columns currently displayed, by the column code/identifer
     */
    public List<String> getCurrentColumnOrder() {
        Enumeration<TableColumn> columns = viewer.getColumnModel().getColumns();
        List<String> columnCodes = new ArrayList<String>();
        while (columns.hasMoreElements()) {
            TableColumn next = columns.nextElement();
            // Column identifiers are expected to be String column codes; any other type fails this
            // cast.
            columnCodes.add((String)next.getIdentifier());
        }
        return columnCodes;
    }

    /**
     * @param codes a list of column codes specifying the target column order.  If null, this method does nothing.
     */
    public void setColumnOrder(List<String> codes) {
        if(codes != null) {
            AnnotationTableColumns.setColumnOrder(viewer.getColumnModel(), codes);
        }
    }

    private void updateColumnVisibility(List<String> visibleColumns) {
        for (TableColumn column : Collections.list(viewer.getColumnModel().getColumns(false))) {
            // The always-visible column is left alone whether or not it is in the list.
            if (column.getIdentifier().equals(AnnotationTableInSequenceViewer.ALWAYS_VISIBLE_COLUMN.getCode())) {
                continue;
            }

            viewer.getColumnModel().setColumnVisible(column, visibleColumns.contains(column.getIdentifier()));
        }
    }
}

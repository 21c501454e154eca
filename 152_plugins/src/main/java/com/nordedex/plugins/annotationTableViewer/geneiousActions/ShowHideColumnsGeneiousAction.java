/*
 * Implements the "Columns" submenu, which shows and hides annotation table columns and saves
 * column order and visibility to preferences as comma-separated Base64 header names. init restores
 * the saved sort and then clears it, makes all columns visible, and restores the saved order. It
 * then listens for column moves to save the order, applies widths and sort, and applies the saved
 * or default visible set. Finally it builds "Show All", "Show None", a divider and one check item
 * per column, sorted by header text ignoring case. Each visibility change saves the visible list
 * and refreshes the matcher editor. setVisibleColumns is also called from the single-value
 * filter's "Show One" items; init must run first.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.AnnotationTableColumns;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationTextMatcherEditor;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.TableComparatorChooserDev;
import com.nordedex.plugins.annotationTableViewer.AnnotationTablePreferences;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

public class ShowHideColumnsGeneiousAction extends GeneiousAction.SubMenu {

    /**
     * Menu items in display order; setVisibleColumns and the Show All/Show None actions scan it to
     * update check marks.
     */
    private final ArrayList<GeneiousAction> showHideColumnsPopupMenuGeneiousActions = new ArrayList<GeneiousAction>();
    private HideableColumnsTableColumnModel hideableColumnsTableColumnModel;
    private AnnotationTablePreferences annotationTablePreferences;
    /**
     * Headers shown when no saved visible-column list exists or it cannot be decoded.
     */
    private static final Set<String> defaultVisibleColumns = new HashSet<String>(Arrays.asList(
            AnnotationTableViewer.TYPE_COLUMN, AnnotationTableViewer.NAME_COLUMN, AnnotationTableViewer.DOCUMENT_COLUMN, AnnotationTableViewer.MINIMUM_COLUMN, AnnotationTableViewer.MAXIMUM_COLUMN, AnnotationTableViewer.LENGTH_COLUMN, AnnotationTableViewer.DIRECTION_COLUMN, AnnotationTableViewer.INTERVALS_COLUMN));


    public ShowHideColumnsGeneiousAction() {
        super(new GeneiousActionOptions("Columns", "Show/hide columns", com.nordedex.geneious.publicapi.utilities.IconUtilities.getIconsFromPrefix("headerPopup")),
                Collections.<GeneiousAction>emptyList());
        setEnabled(false);
    }

    public void init(final JTable table,
                     final HideableColumnsTableColumnModel hideableColumnsTableColumnModel,
                     final TableComparatorChooserDev<AnnotationRow> tableComparatorChooser,
                     final AnnotationTextMatcherEditor<AnnotationRow> annotationTableMatcherEditor,
                     final AnnotationTablePreferences annotationTablePreferences,
                     final Map<String, Integer> longestStringInColumn) {
        this.hideableColumnsTableColumnModel = hideableColumnsTableColumnModel;
        this.annotationTablePreferences = annotationTablePreferences;

        // A saved sort is replayed as clicks: one click means ascending and two mean descending.
        // Then a comparator for that column is appended at position 0 with the same direction.
        AnnotationTableColumns.ColumnSortState columnSortFromPrefs = AnnotationTableColumns.findSortState(hideableColumnsTableColumnModel, annotationTablePreferences);
        if (columnSortFromPrefs != null) {
            int columnIndex = columnSortFromPrefs.columnIndex;
            boolean descending = columnSortFromPrefs.descending;
            tableComparatorChooser.setClickedColumn(columnIndex);
            tableComparatorChooser.setClickCount(descending ? 2 : 1);
            tableComparatorChooser.appendComparator(columnIndex, 0, descending);
        }

        // Runs after findSortState has read the saved sort; moving it earlier would lose that
        // sort.
        annotationTablePreferences.setSortColumn(null, true); //remove from the prefs now it has been consumed

        // Every column is made visible before the order is restored; visibility is narrowed again
        // later by setVisibleColumns.
        hideableColumnsTableColumnModel.setAllColumnsVisible();

        String columnOrderFromPrefs = annotationTablePreferences.getColumnOrder();

        if (columnOrderFromPrefs != null) {
            List<String> columnOrder = new ArrayList<String>();
            // If decoding fails, the saved order is replaced with an empty string.
            // restoreColumnOrder still runs, with the empty list.
            try {
                columnOrder = columnsFromBase64String(columnOrderFromPrefs);
            } catch (IllegalArgumentException e) {
                Logs.fine("couldn't decode columnOrderFromPrefs string: " + columnOrderFromPrefs + ". Removing from prefs");
                annotationTablePreferences.setColumnOrder("");
            }
            AnnotationTableColumns.restoreColumnOrder(hideableColumnsTableColumnModel, columnOrder);
        }

        hideableColumnsTableColumnModel.addColumnModelListener(new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) {}
            public void columnRemoved(TableColumnModelEvent e) {}

            public void columnMoved(TableColumnModelEvent e) {
                // Moves whose source and target index are equal are ignored. Otherwise the order
                // of all columns, hidden ones included (false), is saved.
                if (e.getFromIndex() == e.getToIndex()) return;
                String valueToPutInPrefs = columnsAsBase64String(false, hideableColumnsTableColumnModel);
                annotationTablePreferences.setColumnOrder(valueToPutInPrefs);
            }
            public void columnMarginChanged(ChangeEvent e) {}
            public void columnSelectionChanged(ListSelectionEvent e) {}
        });

        AnnotationTableColumns.applyColumnWidths(table, hideableColumnsTableColumnModel, longestStringInColumn, annotationTablePreferences);

        AnnotationTableColumns.applyColumnSort(hideableColumnsTableColumnModel, annotationTablePreferences);

        // Falls back to the default set when there is no saved list or when it cannot be decoded.
        Set<String> defaultVisibleColumnsToUse = defaultVisibleColumns;
        String visibleColumnsFromPrefs = annotationTablePreferences.getVisibleColumns();
        if (visibleColumnsFromPrefs != null) {
            try {
                defaultVisibleColumnsToUse = new HashSet<String>(columnsFromBase64String(visibleColumnsFromPrefs));
            } catch (IllegalArgumentException e) {
                Logs.fine("couldn't decode visibleColumnsFromPrefs string: \"" + visibleColumnsFromPrefs + "\". Removing from prefs");
            }
        }
        // No menu items exist yet, so only the table columns and the preference are updated here.
        // The check marks are set when the items are built below.
        setVisibleColumns(defaultVisibleColumnsToUse);

        GeneiousAction showAllAction = new GeneiousAction("Show All") {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (GeneiousAction popupMenuGeneiousAction : showHideColumnsPopupMenuGeneiousActions) {
                    if (popupMenuGeneiousAction instanceof ToggleAction) {
                        ((ToggleAction) popupMenuGeneiousAction).setSelected(true);
                    }
                }
                hideableColumnsTableColumnModel.setAllColumnsVisible();
                annotationTablePreferences.setVisibleColumns(columnsAsBase64String(true, hideableColumnsTableColumnModel));
                annotationTableMatcherEditor.refresh();
            }
        };
        showHideColumnsPopupMenuGeneiousActions.add(showAllAction);

        GeneiousAction showNoneAction = new GeneiousAction("Show None") {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (GeneiousAction popupMenuGeneiousAction : showHideColumnsPopupMenuGeneiousActions) {
                    if (popupMenuGeneiousAction instanceof ToggleAction) {
                        ((ToggleAction) popupMenuGeneiousAction).setSelected(false);
                    }
                }
                // Includes hidden columns, so every column ends up hidden.
                Enumeration<TableColumn> tableColumns = hideableColumnsTableColumnModel.getColumns(false);
                while (tableColumns.hasMoreElements()) {
                    TableColumn tableColumn = tableColumns.nextElement();
                    hideableColumnsTableColumnModel.setColumnVisible(tableColumn, false);
                }
                // Saving the visible columns after hiding all of them stores an empty list.
                annotationTablePreferences.setVisibleColumns(columnsAsBase64String(true, hideableColumnsTableColumnModel));
                annotationTableMatcherEditor.refresh();
            }
        };
        showHideColumnsPopupMenuGeneiousActions.add(showNoneAction);

        showHideColumnsPopupMenuGeneiousActions.add(new GeneiousAction.Divider());
        List<TableColumn> listOfColumns = Collections.list(hideableColumnsTableColumnModel.getColumns(false));
        // Menu order follows header text, ignoring case, not the column order in the table. For
        // example, "Document", "length" and "Name" appear in that order.
        Collections.sort(listOfColumns, new Comparator<TableColumn>() {
            @Override
            public int compare(TableColumn o1, TableColumn o2) {
                return o1.getHeaderValue().toString().compareToIgnoreCase(o2.getHeaderValue().toString());
            }
        });
        for (final TableColumn tableColumn : listOfColumns) {
            final String headerName = tableColumn.getHeaderValue().toString();

            GeneiousActionOptions options = new GeneiousActionOptions(headerName);
            GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(options) {
                public void actionToggled(ActionEvent e, boolean isSelected) {
                    // Each toggle changes only its own column, then saves the full visible list
                    // and refreshes the matcher editor.
                    hideableColumnsTableColumnModel.setColumnVisible(tableColumn, isSelected);
                    annotationTablePreferences.setVisibleColumns(columnsAsBase64String(true, hideableColumnsTableColumnModel));
                    annotationTableMatcherEditor.refresh();
                }
            };
            // The starting check mark reflects the visibility just set by setVisibleColumns.
            action.setSelected(hideableColumnsTableColumnModel.isColumnVisible(tableColumn));
            showHideColumnsPopupMenuGeneiousActions.add(action);
        }

        setSubMenuActions(showHideColumnsPopupMenuGeneiousActions);
        setEnabled(true);
    }

    /**
     * Matches columns by exact header text. For example, {"Name", "Type"} shows those two columns
     * and hides all others, and names that match no header are ignored. Check items are updated by
     * name, and the result is saved, but the matcher editor is not refreshed here.
     */
    void setVisibleColumns(Set<String> visbileColumns) {
        Enumeration<TableColumn> tableColumns = hideableColumnsTableColumnModel.getColumns(false);
        while (tableColumns.hasMoreElements()) {
            TableColumn tableColumn = tableColumns.nextElement();
            if (visbileColumns.contains(tableColumn.getHeaderValue().toString())) {
                hideableColumnsTableColumnModel.setColumnVisible(tableColumn, true);
            } else {
                hideableColumnsTableColumnModel.setColumnVisible(tableColumn, false);
            }
        }
        for (GeneiousAction popupMenuGeneiousAction : showHideColumnsPopupMenuGeneiousActions) {
            boolean shouldBeSelected = visbileColumns.contains(popupMenuGeneiousAction.getName());
            if (popupMenuGeneiousAction instanceof ToggleAction) {
                ((ToggleAction) popupMenuGeneiousAction).setSelected(shouldBeSelected);
            }
        }
        annotationTablePreferences.setVisibleColumns(columnsAsBase64String(true, hideableColumnsTableColumnModel));
    }


    /**
     * Each header is encoded from its bytes in the platform default charset. The Base64 alphabet
     * has no comma, so headers that contain commas still split back correctly. visbileOnly true
     * lists only visible columns; false lists all columns in model order.
     */
    private String columnsAsBase64String(boolean visbileOnly, HideableColumnsTableColumnModel hideableColumnsTableColumnModel) {
        List<String> columnHeaderNames = new ArrayList<String>();
        Enumeration<TableColumn> tableColumns = hideableColumnsTableColumnModel.getColumns(visbileOnly);
        while (tableColumns.hasMoreElements()) {
            TableColumn tableColumn = tableColumns.nextElement();
            String columnHeaderName = tableColumn.getHeaderValue().toString();
            columnHeaderNames.add(new String(Base64Coder.encode(columnHeaderName.getBytes())));
        }
        return com.nordedex.geneious.publicapi.utilities.StringUtilities.join(",", columnHeaderNames);
    }

    //Will throw IllegalArgumentException if it cannot decode the string
    private List<String> columnsFromBase64String(String columnsEncodedAsCommaSeperatedBase64String) throws IllegalArgumentException {
        // Reverses columnsAsBase64String: splits on commas and decodes each piece with the
        // platform default charset, keeping the order.
        List<String> result = new ArrayList<String>();
        String[] base64Strings = columnsEncodedAsCommaSeperatedBase64String.split(",");
        for (String base64String : base64Strings) {
            char[] base64chars = base64String.toCharArray();
            byte[] bytes = Base64Coder.decode(base64chars);
            String sortColumnTitleString = new String(bytes);
            result.add(sortColumnTitleString);
        }
        return result;
    }
}

/*
 * Builds the "Columns" submenu that shows and hides annotation table columns, and keeps the sort
 * column, the column order and the visible columns in preferences. The constructor restores the
 * saved sort, then the order, then the visibility. Only after the order is restored does it attach
 * the listener that saves moves, so the restore itself is not written back. Column lists are
 * stored as the Base64 of each header joined with commas; a stored string that cannot be decoded
 * is logged and replaced by "". Each column toggle, and the Show All and Show None entries, change
 * the column model, rewrite the visible-column preference and refresh the matcher editor.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTablePreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import unnamed.FilterMatcherEditor;
import unnamed.AnnotationRow;

public class ShowHideColumnsGeneiousAction extends GeneiousAction.SubMenu {

    /**
     * Submenu entries in display order: Show All, Show None, a divider, then one toggle per column
     * sorted by header ignoring case. setVisibleColumns and the Show All and Show None actions
     * walk this list and act only on the ToggleAction entries.
     */
    private final ArrayList<GeneiousAction> showHideColumnsPopupMenuGeneiousActions = new ArrayList<GeneiousAction>();

    private final HideableColumnsTableColumnModel hideableColumnsTableColumnModel;

    /**
     * Headers shown when no visible-column preference is stored, or when the stored one fails to
     * decode.
     */
    private static final Set<String> defaultVisibleColumns = new HashSet<String>(Arrays.asList("Type", "Name", "Sequence", "Minimum", "Maximum", "Length", "# Intervals", "Direction"));

    public ShowHideColumnsGeneiousAction(final HideableColumnsTableColumnModel columnModel, final TableComparatorChooser<AnnotationRow> comparatorChooser,
                                  final FilterMatcherEditor<AnnotationRow> annotationTableMatcherEditor, final AnnotationTablePreferences preferences) {
        super(new GeneiousActionOptions("Columns", "Show/hide columns", IconUtilities.getIcons("header16.png")), Collections.<GeneiousAction>emptyList());
        this.hideableColumnsTableColumnModel = columnModel;

        // If no header in the full column list (false includes hidden columns) matches the saved
        // name, columnIndex stays 0 and the table sorts by the first column.
        String sortColumnFromPrefs = preferences.getSortColumn();
        if (sortColumnFromPrefs != null) {
            boolean isReverse = preferences.isSortReversed();

            //look up the sort column by its header name
            int columnIndex = 0;
            for (int i = 0; i < columnModel.getColumnCount(false); i++) {
                TableColumn tableColumn = columnModel.getColumn(i, false);
                if (tableColumn.getHeaderValue().toString().equals(sortColumnFromPrefs)) {
                    columnIndex = i;
                    break;
                }
            }
            // Clearing first makes the restored column the only sort key instead of an extra one
            // appended to any existing sort.
            comparatorChooser.clearComparator();
            comparatorChooser.appendComparator(columnIndex, 0, isReverse);
        }

        // Stores each user sort by header name, not index, so it can be found again after columns
        // are reordered. The chooser's model index is mapped back to its header through
        // getColumnByModelIndex.
        comparatorChooser.addSortActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<Integer> sortingColumns = comparatorChooser.getSortingColumns();
                assert sortingColumns.size() == 1;
                int column = sortingColumns.get(0);
                String headerValue = columnModel.getColumnByModelIndex(column).getHeaderValue().toString();
                boolean reverse = comparatorChooser.isColumnReverse(column);
                preferences.setSortColumn(headerValue, reverse);
            }
        });

        // All columns are shown first; the saved visibility is applied later by setVisibleColumns.
        columnModel.setAllColumnsVisible();

        String columnOrderFromPrefs = preferences.getColumnOrder();
        if (columnOrderFromPrefs != null) {
            List<String> columnNames = new ArrayList<String>();
            try {
                // On a decode failure columnNames stays empty, so no column is moved.
                columnNames = columnsFromBase64String(columnOrderFromPrefs);
            } catch (IllegalArgumentException e) {
                Logs.fine("couldn't decode columnOrderFromPrefs string: " + columnOrderFromPrefs + ". Removing from prefs");
                preferences.setColumnOrder("");
            }

            //keep only saved names that still match a column
            List<String> actualColumnNames = new ArrayList<String>();
            // Drops saved names that no longer match any header. For example, saved Name, Old,
            // Type with no Old column becomes Name, Type.
            for (String columnName : columnNames) {
                Enumeration<TableColumn> columns = columnModel.getColumns(false);
                while (columns.hasMoreElements()) {
                    TableColumn tableColumn = columns.nextElement();
                    if (tableColumn.getHeaderValue().toString().equals(columnName)) {
                        actualColumnNames.add(columnName);
                        break;
                    }
                }
            }

            assert actualColumnNames.size() <= columnModel.getColumnCount(false);
            // Moves each saved name into slot i in turn, so the first i+1 slots match the list
            // after step i, and unlisted columns follow in their previous relative order. For
            // example, A,B,C with saved C,A: C moves from 2 to 0 giving C,A,B, then A is already
            // at 1.
            for (int i = 0; i < actualColumnNames.size(); i++) {
                String columnName = actualColumnNames.get(i);
                for (int j = 0; j < columnModel.getColumnCount(false); j++) {
                    TableColumn tableColumn = columnModel.getColumn(j, false);
                    if (tableColumn.getHeaderValue().toString().equals(columnName)) {
                        columnModel.moveColumn(j, i);
                        break;
                    }
                }
            }
        }

        //only add this after we've set the column order from prefs.
        columnModel.addColumnModelListener(new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) {}

            public void columnRemoved(TableColumnModelEvent e) {}

            // Moves reported with equal from and to indexes are ignored, so no preference is
            // written for them.
            public void columnMoved(TableColumnModelEvent e) {
                if (e.getFromIndex() == e.getToIndex()) {
                    return; //column didn't actually move
                }
                // Despite the variable name, false includes hidden columns, so their saved
                // positions survive while they are hidden.
                String visiblePropertyNames = columnsAsBase64String(false, columnModel);
                preferences.setColumnOrder(visiblePropertyNames);
            }

            public void columnMarginChanged(ChangeEvent e) {}

            public void columnSelectionChanged(ListSelectionEvent e) {}
        });

        // The shared static default set is only read through contains, so it is never modified.
        Set<String> visibleProperties = ShowHideColumnsGeneiousAction.defaultVisibleColumns;
        String visiblePropertiesFromPrefs = preferences.getVisibleColumns();
        if (visiblePropertiesFromPrefs != null) {
            try {
                List<String> visiblePropertiesList = columnsFromBase64String(visiblePropertiesFromPrefs);
                visibleProperties = new HashSet<String>(visiblePropertiesList);
            } catch (IllegalArgumentException e) {
                Logs.fine("couldn't decode visibleColumnsFromPrefs string: \"" + visiblePropertiesFromPrefs + "\". Removing from prefs");
                preferences.setVisibleColumns("");
            }
        }

        // The menu list is still empty here, so this call only changes the column model; the
        // toggles built below read their state back from the model.
        setVisibleColumns(visibleProperties);

        // Selects every toggle, shows every column, and stores the visible list, which now holds
        // every header.
        GeneiousAction showAllAction = new GeneiousAction("Show All") {
            public void actionPerformed(ActionEvent e) {
                for (GeneiousAction showHideColumnsPopupMenuGeneiousAction : showHideColumnsPopupMenuGeneiousActions) {
                    if (showHideColumnsPopupMenuGeneiousAction instanceof ToggleAction) {
                        ((ToggleAction) showHideColumnsPopupMenuGeneiousAction).setSelected(true);
                    }
                }
                columnModel.setAllColumnsVisible();
                preferences.setVisibleColumns(columnsAsBase64String(true, columnModel));
                annotationTableMatcherEditor.refresh();
            }
        };
        showHideColumnsPopupMenuGeneiousActions.add(showAllAction);

        GeneiousAction showNoneAction = new GeneiousAction("Show None") {
            public void actionPerformed(ActionEvent e) {
                for (GeneiousAction showHideColumnsPopupMenuGeneiousAction : showHideColumnsPopupMenuGeneiousActions) {
                    if (showHideColumnsPopupMenuGeneiousAction instanceof ToggleAction) {
                        ((ToggleAction) showHideColumnsPopupMenuGeneiousAction).setSelected(false);
                    }
                }
                // Walks the full list (false) so that every column is hidden, and the stored
                // visible list becomes empty.
                Enumeration<TableColumn> columns = columnModel.getColumns(false);
                while (columns.hasMoreElements()) {
                    TableColumn column = columns.nextElement();
                    columnModel.setColumnVisible(column, false);
                }

                preferences.setVisibleColumns(columnsAsBase64String(true, columnModel));

                annotationTableMatcherEditor.refresh();
            }
        };
        showHideColumnsPopupMenuGeneiousActions.add(showNoneAction);

        showHideColumnsPopupMenuGeneiousActions.add(new Divider());

        // Toggle entries are ordered alphabetically ignoring case, independent of the table's
        // column order.
        List<TableColumn> list = Collections.list(columnModel.getColumns(false));
        Collections.sort(list, new Comparator<TableColumn>() {
            public int compare(TableColumn o1, TableColumn o2) {
                return o1.getHeaderValue().toString().compareToIgnoreCase(o2.getHeaderValue().toString());
            }
        });

        for (final TableColumn tableColumn : list) {
            String columnName = tableColumn.getHeaderValue().toString();
            GeneiousActionOptions generiousActionOptions = new GeneiousActionOptions(columnName);
            // Each toggle captures its own TableColumn. After the model changes, it stores only
            // the currently visible headers (true) and refreshes the filter.
            ToggleAction geneiousAction = new ToggleAction(generiousActionOptions) {
                public void actionToggled(ActionEvent e, boolean value) {
                    columnModel.setColumnVisible(tableColumn, value);
                    preferences.setVisibleColumns(columnsAsBase64String(true, columnModel));
                    annotationTableMatcherEditor.refresh();
                }
            };
            // The initial check state comes from the model, which setVisibleColumns has already
            // updated.
            geneiousAction.setSelected(columnModel.isColumnVisible(tableColumn));
            showHideColumnsPopupMenuGeneiousActions.add(geneiousAction);
        }

        // The complete entry list replaces the empty list that was passed to the super
        // constructor.
        setSubMenuActions(showHideColumnsPopupMenuGeneiousActions);
    }

    /**
     * Shows each column whose header is in the set and hides every other one, then checks each
     * toggle whose action name is in the set. This works because each toggle is named with its
     * column header.
     */
    void setVisibleColumns(Set<String> visibleProperties) {
        Enumeration<TableColumn> columns = hideableColumnsTableColumnModel.getColumns(false);
        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            if(visibleProperties.contains(column.getHeaderValue().toString())) {
                hideableColumnsTableColumnModel.setColumnVisible(column, true);
            } else {
                hideableColumnsTableColumnModel.setColumnVisible(column, false);
            }
        }

        //and now the popup action menu too
        for (GeneiousAction showHideColumnsPopupMenuGeneiousAction : showHideColumnsPopupMenuGeneiousActions) {
            boolean visible = visibleProperties.contains(showHideColumnsPopupMenuGeneiousAction.getName());
            if (showHideColumnsPopupMenuGeneiousAction instanceof ToggleAction) {
                ((ToggleAction) showHideColumnsPopupMenuGeneiousAction).setSelected(visible);
            }
        }
    }

    /**
     * Encodes each header separately, so a comma inside a header cannot break the later split,
     * since Base64 output has no commas. For example, Type and Name give "VHlwZQ==,TmFtZQ==".
     */
    private String columnsAsBase64String(boolean onlyVisibleColumns, HideableColumnsTableColumnModel visibleColumns) {
        List<String> columns = new ArrayList<String>();
        Enumeration<TableColumn> tableColumns = visibleColumns.getColumns(onlyVisibleColumns);
        while(tableColumns.hasMoreElements()) {
            String columnName = tableColumns.nextElement().getHeaderValue().toString();
            columns.add(new String(Base64Coder.encode(columnName.getBytes())));
        }
        return StringUtilities.join(",", columns);
    }
    
    /**
     * Splits on commas and decodes each piece back into a header. Callers treat an
     * IllegalArgumentException as an unreadable preference and clear it.
     */
    private List<String> columnsFromBase64String(String columnsString) throws IllegalArgumentException {
        List<String> toReturn = new ArrayList<String>();
        String[] columns = columnsString.split(",");
        for(String column : columns) {
            byte[] decode = Base64Coder.decode(column.toCharArray());
            toReturn.add(new String(decode));
        }
        return toReturn;
    }

}

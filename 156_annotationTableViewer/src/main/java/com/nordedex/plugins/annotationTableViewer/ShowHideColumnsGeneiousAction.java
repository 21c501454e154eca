/*
 * Builds the "Columns" submenu and keeps the sort column, column order and column visibility in
 * Preferences. The constructor runs in a fixed order. It restores the sort and then listens for
 * sort changes. It shows all columns, replays the saved order, and only then listens for column
 * moves. Next it applies the saved visible set, or a default set, and finally builds "Show All",
 * "Show None" and one toggle per column in name order. Column lists are stored as Base64-encoded
 * names joined by commas, and the two helpers at the end encode and decode them.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

class ShowHideColumnsGeneiousAction extends GeneiousAction.SubMenu {
    ShowHideColumnsGeneiousAction(final HideableColumnsTableColumnModel columnModel, final TableComparatorChooser<AnnotationRow> comparatorChooser, final Preferences preferences, final String preferencesKeyForVisibleColumns, final String preferencesKeyForColumnOrder, final String preferencesKeyForSortColumn) {
        super(new GeneiousActionOptions("Columns", "Show/hide columns", IconUtilities.getIcons("header16.png")), Collections.<GeneiousAction>emptyList());

        // The reverse flag is stored under a second key derived from the sort-column key.
        final String preferencesKeyForSortReversed = preferencesKeyForSortColumn + ".Reversed";
        String sortColumnNameFromPrefs = preferences.get(preferencesKeyForSortColumn, null);
        if(sortColumnNameFromPrefs != null) {

            boolean sortReversedFromPrefs = preferences.getBoolean(preferencesKeyForSortReversed, false);
            // If no column carries the saved name, sorting falls back to index 0.
            int indexOfColumnToSortByToRestore = 0;
            for(int length = 0; length < columnModel.allTableColumns.size(); length++) {
                TableColumn column = columnModel.getColumn(length, false);
                if(column.getHeaderValue().toString().equals(sortColumnNameFromPrefs)) {
                    indexOfColumnToSortByToRestore = length;
                    break;
                }
            }
            // Clearing first leaves exactly one sort column. appendComparator uses the column's
            // first comparator (index 0) with the saved direction.
            comparatorChooser.clearComparator();
            comparatorChooser.appendComparator(indexOfColumnToSortByToRestore, 0, sortReversedFromPrefs);
        }
        comparatorChooser.addSortActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The reported sort columns are model indices, so getColumnByModelIndex maps the
                // index back to its header name.
                List<Integer> sortingColumns = comparatorChooser.getSortingColumns();
                assert sortingColumns.size() == 1; // only single column sorting is expected here
                int sortColumnIndex = sortingColumns.get(0);
                String sortColumnName = columnModel.getColumnByModelIndex(sortColumnIndex).getHeaderValue().toString();
                boolean isReverse = comparatorChooser.isColumnReverse(sortColumnIndex);
                // Saving the name rather than the index lets a later restore find the column by
                // its header.
                preferences.put(preferencesKeyForSortColumn, sortColumnName);
                preferences.putBoolean(preferencesKeyForSortReversed, isReverse);
            }
        });

        // initial config
        columnModel.setAllColumnsVisible();

        // At this point every column has just been made visible, so the positions passed to
        // moveColumn below cover the whole column list.
        String orderedVisibleColumnsStringFromPrefs = preferences.get(preferencesKeyForColumnOrder, null);
        if(orderedVisibleColumnsStringFromPrefs != null) {
            // Starts empty, so a value that fails to decode leaves nothing to reorder.
            List<String> orderedVisibleColumnsFromPrefs = new ArrayList<String>();
            try {
                orderedVisibleColumnsFromPrefs = columnsFromBase64String(orderedVisibleColumnsStringFromPrefs);
            } catch (IllegalArgumentException e) {
                // A value that cannot be decoded is removed, so it is not tried again next time.
                Logs.fine("couldn't decode columnOrderFromPrefs string: " + orderedVisibleColumnsStringFromPrefs + ". Removing from prefs");
                preferences.remove(preferencesKeyForColumnOrder);
            }
            
            // Keeps only saved names that still match a column header, so columns that no longer
            // exist are skipped.
            ArrayList<String> tempOrderedVisibleColumnsFromPrefs = new ArrayList<String>();
            for(String name : orderedVisibleColumnsFromPrefs) {
                for(TableColumn tableColumn : columnModel.allTableColumns) {
                    if(tableColumn.getHeaderValue().toString().equals(name)) {
                        tempOrderedVisibleColumnsFromPrefs.add(name);
                        break;
                    }
                }
            }
            orderedVisibleColumnsFromPrefs = tempOrderedVisibleColumnsFromPrefs;

            assert orderedVisibleColumnsFromPrefs.size() <= columnModel.allTableColumns.size(); // should have found all columns from prefs in allTableColumns

            // Moves each saved name to its position in turn. Example: saved [B, A] and current [A,
            // B, C]. For i=0, B is found at 1 and moved to 0, giving [B, A, C]. For i=1, A is
            // found at 1 and moved to 1, so nothing changes. Columns that are not in the saved
            // list end up after the restored ones.
            for(int i = 0; i < orderedVisibleColumnsFromPrefs.size(); i++) {
                String nameToMoveToPosition = orderedVisibleColumnsFromPrefs.get(i);
                for(int j = 0; j < columnModel.allTableColumns.size(); j++) {
                    TableColumn column = columnModel.getColumn(j, false);
                    String columnName = column.getHeaderValue().toString();
                    if(columnName.equals(nameToMoveToPosition)) {
                        columnModel.moveColumn(j, i);
                        break;
                    }
                }
            }
        }
        // Registered after the restoring moves above, so those moves do not write the order back
        // to preferences.
        columnModel.addColumnModelListener(new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) {
            }

            public void columnRemoved(TableColumnModelEvent e) {
            }

            public void columnMoved(TableColumnModelEvent e) {
                // A move event whose source and target index are the same changes nothing, so
                // nothing is saved for it.
                if(e.getFromIndex() == e.getToIndex()) {
                    return;
                }
                //order should include non-visible columns
                String columnsDelimitedWithCommas = columnsAsBase64String(false, columnModel);
                preferences.put(preferencesKeyForColumnOrder, columnsDelimitedWithCommas);
            }

            public void columnMarginChanged(ChangeEvent e) {
            }

            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });

        String columnsToShowStringFromPrefs = preferences.get(preferencesKeyForVisibleColumns, null);
        // Stays empty if decoding fails. In that case the string is set to null and the default
        // branch below runs.
        List<String> namesOfColumnsToShow = new ArrayList<String>();
        if(columnsToShowStringFromPrefs != null) {
            try {
                namesOfColumnsToShow = columnsFromBase64String(columnsToShowStringFromPrefs);
            } catch (IllegalArgumentException e) {
                Logs.fine("couldn't decode visibleColumnsFromPrefs string: \"" + columnsToShowStringFromPrefs + "\". Removing from prefs");
                preferences.remove(preferencesKeyForVisibleColumns);
                // Clearing the string sends control into the default-visibility branch below.
                columnsToShowStringFromPrefs = null;
            }
        }
        // Without a usable saved value, only these eight named columns are shown and every other
        // column is hidden.
        if(columnsToShowStringFromPrefs == null) {
            // the following columns are shown by default
            for (TableColumn visibleColumn : columnModel.allTableColumns) {
                final String columnName = visibleColumn.getHeaderValue().toString();
                if (
                        columnName.equals("Type") ||
                                columnName.equals("Name") ||
                                columnName.equals("Sequence") ||
                                columnName.equals("Minimum") ||
                                columnName.equals("Maximum") ||
                                columnName.equals("Length") ||
                                columnName.equals("# Intervals") ||
                                columnName.equals("Direction") 
                        ) {
                    columnModel.setColumnVisible(visibleColumn, true);
                } else {
                    columnModel.setColumnVisible(visibleColumn, false);
                }
            }
        } else {
            // Columns named in the saved list are shown and all others are hidden. Saved names
            // that match no column have no effect.
            for (TableColumn visibleColumn : columnModel.allTableColumns) {
                if(namesOfColumnsToShow.contains(visibleColumn.getHeaderValue().toString())) {
                    columnModel.setColumnVisible(visibleColumn, true);
                } else {
                    columnModel.setColumnVisible(visibleColumn, false);
                }
            }
        }


        final ArrayList<GeneiousAction> showHideColumnsPopupMenuGeneiousActions = new ArrayList<GeneiousAction>();

        // Checks every column toggle, shows all columns, then saves the visible list.
        showHideColumnsPopupMenuGeneiousActions.add(new GeneiousAction("Show All") {
            public void actionPerformed(ActionEvent e) {
                for(GeneiousAction action : showHideColumnsPopupMenuGeneiousActions) {
                    if(action instanceof ToggleAction) {
                        ((ToggleAction) action).setSelected(true);
                    }
                }
                columnModel.setAllColumnsVisible();
                // Only visible columns are saved here, in their current display order. The order
                // key keeps the full list separately.
                preferences.put(preferencesKeyForVisibleColumns, columnsAsBase64String(true, columnModel));
            }
        });
        showHideColumnsPopupMenuGeneiousActions.add(new GeneiousAction("Show None") {
            public void actionPerformed(ActionEvent e) {
                for(GeneiousAction action : showHideColumnsPopupMenuGeneiousActions) {
                    if(action instanceof ToggleAction) {
                        ((ToggleAction) action).setSelected(false);
                    }
                }
                // Hides every column one by one, then saves the now-empty visible list.
                for (TableColumn column : columnModel.allTableColumns) {
                    columnModel.setColumnVisible(column, false);
                }
                preferences.put(preferencesKeyForVisibleColumns, columnsAsBase64String(true, columnModel));
            }
        });
        showHideColumnsPopupMenuGeneiousActions.add(new GeneiousAction.Divider());
        Vector<TableColumn> tableColumnVector = columnModel.allTableColumns;
        // A sorted copy orders the menu entries alphabetically without reordering the model's own
        // column vector.
        ArrayList<TableColumn> tableColumns = new ArrayList<TableColumn>(tableColumnVector);
        Collections.sort(tableColumns, new Comparator<TableColumn>() {
            public int compare(TableColumn o1, TableColumn o2) {
                return o1.getHeaderValue().toString().compareToIgnoreCase(o2.getHeaderValue().toString());
            }
        });
        for (final TableColumn tableColumn : tableColumns) {
            String columnName = tableColumn.getHeaderValue().toString();
            ToggleAction toggleAction = new ToggleAction(new GeneiousActionOptions(columnName)) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    // Switches just this column's visibility, then saves the full visible list
                    // again.
                    columnModel.setColumnVisible(tableColumn, selected);
                    preferences.put(preferencesKeyForVisibleColumns, columnsAsBase64String(true, columnModel));
                }
            };
            // The check state matches the visibility restored above.
            toggleAction.setSelected(columnModel.isColumnVisible(tableColumn));
            showHideColumnsPopupMenuGeneiousActions.add(toggleAction);
        }

        setSubMenuActions(showHideColumnsPopupMenuGeneiousActions);
    }

    /**
     * Encodes each column name as Base64 and joins the results with commas. Base64 text has no
     * commas, so a name such as "a,b" still splits back into one entry. Passing false includes
     * hidden columns, which the column-order preference uses.
     */
    private String columnsAsBase64String(boolean visibleColumnsOnly, HideableColumnsTableColumnModel columnModel) {
        List<String> toBeJoined = new ArrayList<String>();
        for(Enumeration columns = columnModel.getColumns(visibleColumnsOnly); columns.hasMoreElements();) {
            TableColumn nextElement = (TableColumn) columns.nextElement();
            String columnName = nextElement.getHeaderValue().toString();
            String utf8Value = columnName;
            String base64String = new String(Base64Coder.encode(utf8Value.getBytes()));
            toBeJoined.add(base64String);
        }
        return StringUtilities.join(",", toBeJoined);
    }

    /**
     * Reverses columnsAsBase64String: splits on commas and decodes each piece. A malformed piece
     * surfaces as the declared IllegalArgumentException, which both callers catch; each then
     * removes its preference.
     */
    private List<String> columnsFromBase64String(String colmns) throws IllegalArgumentException{
        ArrayList<String> columns = new ArrayList<String>();
        String[] split = colmns.split(",");
        for(String s : split) {
            byte[] bytes = Base64Coder.decode(s.toCharArray());
            String columnName = new String(bytes);
            columns.add(columnName);
        }
        return columns;
    }
}

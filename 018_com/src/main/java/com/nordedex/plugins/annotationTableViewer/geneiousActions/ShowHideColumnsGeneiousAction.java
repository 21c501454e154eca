/*
 * Builds the Columns submenu of the annotation table and restores and saves the column layout.
 * init must run before the submenu is enabled. It restores, in order, the sort column and
 * direction, the column order, each column's preferred width and the set of visible columns. It
 * then builds Show All, Show None and one toggle per column. Listeners added in init save the
 * order of all columns when one moves, and the width map when any preferred width changes. Each
 * toggle, Show All and Show None saves the visible names and calls a() on the matcher editor.
 * Names are saved as Base64 pieces joined by commas, so a comma inside a name does not split it.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableViewer.e;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.TableComparatorChooserDev;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import unnamed.bO;
import unnamed.fB;
import unnamed.fU;

public class ShowHideColumnsGeneiousAction extends GeneiousAction.SubMenu {

    private final ArrayList<GeneiousAction> showHideColumnsPopupMenuGeneiousActions = new ArrayList<GeneiousAction>();
    private HideableColumnsTableColumnModel hideableColumnsTableColumnModel;
    private e annotationTablePreferences;
    /**
     * Cap in pixels for computed default widths only; a saved user width can exceed it.
     */
    private static final int MAX_COLUMN_WIDTH = 200;
    /**
     * Fixed width in characters for known headers. When an entry exists, it replaces the width
     * taken from columnMinWidths, whether larger or smaller.
     */
    private static final Map<String, Integer> columnMaxWidths = new HashMap<String, Integer>();
    /**
     * Header name to pixel width. It is loaded in init and updated by each column's width
     * listener.
     */
    private Map<String, Integer> userResizedColumnWidths;

    static {
        columnMaxWidths.put("Document Name", 14);
        columnMaxWidths.put("Sequence Name", 14);
        columnMaxWidths.put("Track Name", 14);
        columnMaxWidths.put("Name", 14);
        columnMaxWidths.put("Type", 14);
        columnMaxWidths.put("Sequence", 10);
        columnMaxWidths.put("Minimum", 9);
        columnMaxWidths.put("Maximum", 9);
        columnMaxWidths.put("Length", 9);
        columnMaxWidths.put("Min (with gaps)", 13);
        columnMaxWidths.put("Max (with gaps)", 13);
        columnMaxWidths.put("Length (with gaps)", 15);
        columnMaxWidths.put("Min (original sequence)", 14);
        columnMaxWidths.put("Max (original sequence)", 14);
        columnMaxWidths.put("# Intervals", 8);
        columnMaxWidths.put("Direction", 8);
    }


    public ShowHideColumnsGeneiousAction() {
        super(new GeneiousActionOptions("Columns", "Show/hide columns", IconUtilities.getIcons("header16.png")), Collections.<GeneiousAction>emptyList());
        // Stays disabled until init has built the menu items.
        setEnabled(false);
    }

    /**
     * @param columnMinWidths
     */
    public void init(final HideableColumnsTableColumnModel hideableColumnsTableColumnModel, final TableComparatorChooserDev<fU> sequenceAnnotationIntervalTableComparatorChooser, final fB<fU> annotationTableMatcherEditor, final e annotationTablePreferences, Map<String, Integer> columnMinWidths) {
        this.hideableColumnsTableColumnModel = hideableColumnsTableColumnModel;
        this.annotationTablePreferences = annotationTablePreferences;

        // A non-empty saved column name restores sorting. If no header among all columns matches
        // the name, columnNumber stays 0 and the first column is used.
        String columnNameFromPrefs = annotationTablePreferences.d();
        if (columnNameFromPrefs != null && columnNameFromPrefs.length() > 0) {
            boolean compareAscending = annotationTablePreferences.a();

            int columnNumber = 0;
            for (int i = 0; i < hideableColumnsTableColumnModel.getColumnCount(false); i++) {
                if (hideableColumnsTableColumnModel.getColumn(i, false).getHeaderValue().toString().equals(columnNameFromPrefs)) {
                    columnNumber = i;
                    break;
                }
            }

            sequenceAnnotationIntervalTableComparatorChooser.setClickedColumn(columnNumber);
            // Click count 2 is set when compareAscending is true, otherwise 1, and a comparator
            // for the same column is appended with that flag.
            sequenceAnnotationIntervalTableComparatorChooser.setClickCount(compareAscending ? 2 : 1);

            sequenceAnnotationIntervalTableComparatorChooser.appendComparator(columnNumber, 0, compareAscending);
        }
        annotationTablePreferences.a(null, true);


        // Every column is visible while order and widths are restored; setVisibleColumns near the
        // end of init then applies the saved visibility.
        hideableColumnsTableColumnModel.setAllColumnsVisible();

        String columnOrderString = annotationTablePreferences.c();
        if (columnOrderString != null) {
            List<String> columnOrderFromPrefs = new ArrayList<String>();
            try {
                // If decoding fails, the order list stays empty, so no columns move, and the saved
                // order string is replaced with an empty one.
                columnOrderFromPrefs = columnsFromBase64String(columnOrderString);
            } catch (IllegalArgumentException e) {
                bO.b("couldn't decode columnOrderFromPrefs string: " + columnOrderString + ". Removing from prefs");
                annotationTablePreferences.c("");
            }

            // Keeps only saved names that still exist among all columns, in saved order: saved
            // [Length, Old, Name] gives [Length, Name].
            List<String> fullyValidColumnsOrder = new ArrayList<String>();
            for (String columnName : columnOrderFromPrefs) {
                Enumeration<TableColumn> columns = hideableColumnsTableColumnModel.getColumns(false);
                while (columns.hasMoreElements()) {
                    TableColumn tableColumn = columns.nextElement();
                    if (tableColumn.getHeaderValue().toString().equals(columnName)) {
                        fullyValidColumnsOrder.add(columnName);
                        break;
                    }
                }
            }
            assert fullyValidColumnsOrder.size() <= hideableColumnsTableColumnModel.getColumnCount(false);
            // Each kept name is moved to position i in turn. Saved columns therefore come first in
            // saved order, and columns absent from the saved list follow.
            for (int i = 0; i < fullyValidColumnsOrder.size(); i++) {
                String columnName = fullyValidColumnsOrder.get(i);

                for (int j = 0; j < hideableColumnsTableColumnModel.getColumnCount(false); j++) {
                    if (hideableColumnsTableColumnModel.getColumn(j, false).getHeaderValue().toString().equals(columnName)) {
                        hideableColumnsTableColumnModel.moveColumn(j, i);
                        break;
                    }
                }
            }
        }
        hideableColumnsTableColumnModel.addColumnModelListener(new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) {
            }

            public void columnRemoved(TableColumnModelEvent e) {
            }

            public void columnSelectionChanged(ListSelectionEvent e) {
            }

            public void columnMoved(TableColumnModelEvent e) {
                // A move to the same index leaves the order unchanged, so nothing is saved.
                if (e.getFromIndex() == e.getToIndex()) {
                    return;
                }
                // Passing false encodes all columns, hidden ones included, so order is kept for
                // columns shown later. Visibility is saved separately through b_2.
                String visibleColumnsString = columnsAsBase64String(false, hideableColumnsTableColumnModel);
                annotationTablePreferences.c(visibleColumnsString);
            }

            public void columnMarginChanged(ChangeEvent e) {
            }
        });

        // For each column, the width in characters starts from columnMinWidths, raised to at least
        // the header length. A columnMaxWidths entry overrides it. Pixels are 10 + 8 per
        // character, capped at 200, and a saved user width overrides all of this. Examples: a
        // 6-character header such as "Strand" with no entries gives 58; "Direction" uses 8, giving
        // 74; a 30-character header gives 250, capped to 200.
        userResizedColumnWidths = annotationTablePreferences.a_2();
        Enumeration<TableColumn> tableColumns = hideableColumnsTableColumnModel.getColumns(false);
        while (tableColumns.hasMoreElements()) {
            final TableColumn column = tableColumns.nextElement();
            String columnName = column.getHeaderValue().toString();
            Integer columnWidth = columnMinWidths.get(columnName);
            // A missing minimum, or one shorter than the header, falls back to the header length
            // so the title fits.
            if (columnWidth == null || columnWidth < columnName.length()) {
                columnWidth = columnName.length();
            }
            if (columnMaxWidths.containsKey(columnName)) {
                columnWidth = columnMaxWidths.get(columnName);
            }
            // approximate pixel width: padding plus 8 pixels per character
            int width = 10 + (columnWidth * 8);
            if (width > MAX_COLUMN_WIDTH) {
                width = MAX_COLUMN_WIDTH;
            }
            if (userResizedColumnWidths.containsKey(columnName)) {
                width = userResizedColumnWidths.get(columnName);
            }
            column.setPreferredWidth(width);
            // The listener is added after setPreferredWidth, so the restored width is not recorded
            // as a resize. Every later change is stored under the header name, and the whole map
            // is passed to a(...).
            column.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("preferredWidth".equals(evt.getPropertyName())) {
                        userResizedColumnWidths.put((String) column.getHeaderValue(), (Integer) evt.getNewValue());
                        annotationTablePreferences.a(userResizedColumnWidths);
                    }
                }
            });
        }



        // The default set applies when b() returns null or when its string fails to decode.
        Set<String> visibleColumns = defaultVisibleColumns;
        @SuppressWarnings({ "deprecation" })
        String visibleColumnsString = annotationTablePreferences.b();
        if(visibleColumnsString != null) {
            try {
                visibleColumns = new HashSet<String>(columnsFromBase64String(visibleColumnsString));
            } catch (IllegalArgumentException e) {
                bO.b("couldn't decode visibleColumnsFromPrefs string: \"" + visibleColumnsString + "\". Removing from prefs");
            }
        }
        // The menu list holds no toggles yet at this point. The per-column toggles created below
        // take their tick from isColumnVisible instead.
        setVisibleColumns(visibleColumns);

        GeneiousAction showAllGeneiousAction = new GeneiousAction("Show All") {
            public void actionPerformed(ActionEvent e) {
                for (GeneiousAction showHideColumnsPopupMenuGeneiousAction : showHideColumnsPopupMenuGeneiousActions) {
                    if (showHideColumnsPopupMenuGeneiousAction instanceof ToggleAction) {
                        ((ToggleAction) showHideColumnsPopupMenuGeneiousAction).setSelected(true);
                    }
                }

                // Like each toggle, Show All saves the visible names and then calls a() on the
                // matcher editor.
                hideableColumnsTableColumnModel.setAllColumnsVisible();
                String visibleColumnsString = columnsAsBase64String(true, hideableColumnsTableColumnModel);
                annotationTablePreferences.b_2(visibleColumnsString);

                annotationTableMatcherEditor.a();
            }
        };

        showHideColumnsPopupMenuGeneiousActions.add(showAllGeneiousAction);
        GeneiousAction selectNoneGeneiousAction = new GeneiousAction("Show None") {
            public void actionPerformed(ActionEvent e) {
                for (GeneiousAction showHideColumnsPopupMenuGeneiousAction : showHideColumnsPopupMenuGeneiousActions) {
                    if (showHideColumnsPopupMenuGeneiousAction instanceof ToggleAction) {
                        ((ToggleAction) showHideColumnsPopupMenuGeneiousAction).setSelected(false);
                    }
                }


                // Hides every column, iterating over all of them with getColumns(false).
                Enumeration<TableColumn> columns = hideableColumnsTableColumnModel.getColumns(false);
                while (columns.hasMoreElements()) {
                    TableColumn tableColumn = columns.nextElement();
                    hideableColumnsTableColumnModel.setColumnVisible(tableColumn, false);
                }
                String visibleColumnsString = columnsAsBase64String(true, hideableColumnsTableColumnModel);
                annotationTablePreferences.b_2(visibleColumnsString);
                annotationTableMatcherEditor.a();
            }
        };

        showHideColumnsPopupMenuGeneiousActions.add(selectNoneGeneiousAction);

        showHideColumnsPopupMenuGeneiousActions.add(new GeneiousAction.Divider());

        // The toggles are listed alphabetically, ignoring case, regardless of the table's column
        // order.
        List<TableColumn> asList = Collections.list(hideableColumnsTableColumnModel.getColumns(false));
        Collections.sort(asList, new Comparator<TableColumn>() {
            public int compare(TableColumn c1, TableColumn c2) {
                return c1.getHeaderValue().toString().compareToIgnoreCase(c2.getHeaderValue().toString());
            }
        });
        for (final TableColumn tableColumn : asList) {
            String columnName = tableColumn.getHeaderValue().toString();
            GeneiousActionOptions annotationSuffixDisplayOptions = new GeneiousActionOptions(columnName);
            ToggleAction annotationXDealringTextToggleAction = new ToggleAction(annotationSuffixDisplayOptions) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    hideableColumnsTableColumnModel.setColumnVisible(tableColumn, selected);
                    String visibleColumnsString = columnsAsBase64String(true, hideableColumnsTableColumnModel);
                    annotationTablePreferences.b_2(visibleColumnsString);
                    annotationTableMatcherEditor.a();
                }
            };
            // The initial tick reflects the visibility already applied by setVisibleColumns.
            annotationXDealringTextToggleAction.setSelected(hideableColumnsTableColumnModel.isColumnVisible(tableColumn));
            showHideColumnsPopupMenuGeneiousActions.add(annotationXDealringTextToggleAction);
        }

        setSubMenuActions(showHideColumnsPopupMenuGeneiousActions);
        setEnabled(true);
    }

    /**
     * Used when no visible-column string is returned or when it cannot be decoded.
     */
    private static final Set<String> defaultVisibleColumns = new HashSet<String>(Arrays.asList("Type", "Name", "Sequence", "Minimum", "Maximum", "Length", "# Intervals", "Direction"));

    @SuppressWarnings({ "WeakerAccess" })
    void setVisibleColumns(Set<String> visibleColumnNames) {
        Enumeration<TableColumn> columns = hideableColumnsTableColumnModel.getColumns(false);
        while (columns.hasMoreElements()) {
            TableColumn tableColumn = columns.nextElement();
            String columnName = tableColumn.getHeaderValue().toString();
            if (visibleColumnNames.contains(columnName)) {
                hideableColumnsTableColumnModel.setColumnVisible(tableColumn, true);
            } else {
                hideableColumnsTableColumnModel.setColumnVisible(tableColumn, false);
            }
        }
        for (GeneiousAction popupMenuGeneiousAction : showHideColumnsPopupMenuGeneiousActions) {
            boolean selectable = visibleColumnNames.contains(popupMenuGeneiousAction.getName());
            if (popupMenuGeneiousAction instanceof ToggleAction) {
                ToggleAction toggleAction = (ToggleAction) popupMenuGeneiousAction;
                toggleAction.setSelected(selectable);
            }                
        }
        String visibleColumnsString = columnsAsBase64String(true, hideableColumnsTableColumnModel);
        annotationTablePreferences.b_2(visibleColumnsString);
    }


    /**
     * With onlyVisible false, all columns are listed; with true, only visible ones. Each header is
     * Base64-encoded from name.getBytes() in the platform default charset, and the pieces are
     * joined with commas, which Base64 output never contains.
     */
    private String columnsAsBase64String(boolean onlyVisible, HideableColumnsTableColumnModel columnModel) {
        ArrayList<String> columnsBase64 = new ArrayList<String>();
        Enumeration<TableColumn> visibleColumns = columnModel.getColumns(onlyVisible);
        while (visibleColumns.hasMoreElements()) {
            TableColumn tableColumn = visibleColumns.nextElement();
            String name = tableColumn.getHeaderValue().toString();
            columnsBase64.add(new String(Base64Coder.encode(name.getBytes())));
        }

        return StringUtilities.join(",", columnsBase64);
    }

    @SuppressWarnings({ "UnusedDeclaration" })
    private List<String> columnsFromBase64String(String columnsAsString) throws IllegalArgumentException {
        List<String> columnNames = new ArrayList<String>();
        for (String columnBase64 : columnsAsString.split(",")) {
            //noinspection ConstantConditions
            byte[] decodedColumnName = Base64Coder.decode(columnBase64.toCharArray());
            columnNames.add(new String(decodedColumnName));
        }
        return columnNames;
    }

}

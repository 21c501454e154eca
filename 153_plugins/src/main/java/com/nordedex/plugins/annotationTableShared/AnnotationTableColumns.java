package com.nordedex.plugins.annotationTableShared;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationTableSelection;
import com.nordedex.utilities.TextMetrics;

import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class AnnotationTableColumns {

    /**
     * Change the column order of the table so that it matches the order specified by <code>columnKeys</code>. Assumes
     * that all {@link TableColumn}s of <code>columnModel</code> have identifiers.
     *
     * @param columnModel the table model to move over
     * @param columnKeys a list of column keys to order the table's column by.
     */
    public static void restoreColumnOrder(HideableColumnsTableColumnModel columnModel, List<String> columnKeys) {
        // Duplicates are dropped while keeping the first occurrence of each key, so ["A","B","A"]
        // becomes ["A","B"]; a duplicate would otherwise be moved twice and push an earlier column
        // out of place.
        List<String> distinctColumnKeys = new ArrayList<String>(new LinkedHashSet<String>(columnKeys));
        if (distinctColumnKeys.size() != columnKeys.size()) {
            // This should not happen normally
            assert false : "Somehow we got duplicate column keys: " + columnKeys;
            columnKeys = distinctColumnKeys;
        }
        // Remember which columns are visible now, because every column has to be shown before
        // moving, and the visible set is restored at the end.
        List<TableColumn> visibleColumns = Collections.list(columnModel.getColumns(true));
        columnModel.setAllColumnsVisible();
        List<Object> columnsOrder = new ArrayList<Object>();
        // Only keys that match an existing column are collected, so unknown keys are skipped and
        // columnsOrder never holds more entries than there are columns.
        for (String key : columnKeys) {
            Enumeration columns = columnModel.getColumns(false);
            while (columns.hasMoreElements()) {
                TableColumn column = (TableColumn)columns.nextElement();
                assert column.getIdentifier().getClass().isAssignableFrom(key.getClass());
                if(column.getIdentifier().equals(key)) {
                    columnsOrder.add(key);
                    break;
                }
            }
        }
        assert columnsOrder.size() <= columnModel.getColumnCount(false);
        // Each matched key is moved into position i in turn, so the first columnsOrder.size()
        // columns end up in key order and the rest keep their previous relative order after them.
        for (int i = 0; i < columnsOrder.size(); i++) {
            String key = (String)columnsOrder.get(i);
            for (int j = 0; j < columnModel.getColumnCount(false); j++) {
                TableColumn column = columnModel.getColumn(j, false);
                if (column.getIdentifier().toString().equals(key)) {
                    try {
                        columnModel.moveColumn(j, i);
                    } catch (IllegalArgumentException e) {
                        // The rethrown exception carries the indexes and all three column counts,
                        // so a bad move can be traced to the hidden/visible state at that moment.
                        throw new IllegalArgumentException(e.getMessage() + " i=" + i + " j=" + j + " getColumnCount=" +
                                columnModel.getColumnCount() + " getColumnCount(false)=" +
                                columnModel.getColumnCount(false) + " getColumnCount(true)=" +
                                columnModel.getColumnCount(true) + " columnsOrder=" + columnsOrder.size() + " columnKeys=" +
                                columnKeys.size() + ": " + columnKeys, e);
                    }
                    break;
                }
            }
        }

        // Visibility is restored by column identity, so a column keeps its shown or hidden state
        // even after it has moved.
        for (TableColumn column : Collections.list(columnModel.getColumns(false))) {
            columnModel.setColumnVisible(column, visibleColumns.contains(column));
        }
    }

    /**
     * Applies column widths to the table columns a sensible manner.  For columns whose width has been saved, the saved
     * width will be applied. For columns which have no saved config, the column width will be set so that the column
     * heading is fully displayed.
     *
     * @param table table whose columns to update
     * @param columnModel columns to update
     * @param defaultWidths default widths in characters by column name, may be null
     * @param settings settings storing the saved column widths
     */
    public static void applyColumnWidths(final JTable table, HideableColumnsTableColumnModel columnModel,
                                       Map<String, Integer> defaultWidths, TableColumnSettings settings)
    {
        Map<String, Integer> savedWidths = settings.getColumnWidths();
        Enumeration<TableColumn> columnEnumeration = columnModel.getColumns(false);
        while (columnEnumeration.hasMoreElements()) {
            TableColumn column = columnEnumeration.nextElement();
            String name = column.getHeaderValue().toString();

            // use the default width if it is at least as long as the column name, otherwise fit the heading
            Integer tagColumnWidth = defaultWidths == null ? null : defaultWidths.get(name);
            int width;
            // A default width counts as characters and is used only when it fits the heading; 20
            // characters gives 10 + 20 * 8 = 170 pixels.
            if (tagColumnWidth != null && tagColumnWidth >= name.length()) {
                width = 10 + tagColumnWidth * 8;
            } else {
                // Otherwise the heading text is measured in the header font, with 12 pixels of
                // padding.
                JTableHeader tableHeader = table.getTableHeader();
                width = 12 + (int)TextMetrics.getTextBounds(name, tableHeader.getFont(), (Graphics2D)tableHeader.getGraphics()).width;
            }

            // smallest and biggest columns
            if (width < AnnotationTableConstants.MIN_COLUMN_WIDTH) {
                width = AnnotationTableConstants.MIN_COLUMN_WIDTH;
            }
            if (AnnotationTableConstants.FIXED_COLUMN_WIDTHS.containsKey(name)) {
                width = AnnotationTableConstants.FIXED_COLUMN_WIDTHS.get(name);
            }
            if (width > AnnotationTableConstants.MAX_COLUMN_WIDTH) {
                width = AnnotationTableConstants.MAX_COLUMN_WIDTH;
            }

            // and finally if it was saved in the settings, user takes it
            if (savedWidths.containsKey(name)) {
                width = savedWidths.get(name);
            }

            column.setPreferredWidth(width);
        }
    }

    /**
     * Tracks column widths as the user resizes each column.  The widths are stored in <code>settings</code> so they
     * can be re-applied when the table is reloaded.
     *
     * @param columnModel columns which need to be tracked
     * @param settings settings used to save column widths
     */
    public static void trackColumnWidths(final HideableColumnsTableColumnModel columnModel,
                                         final TableColumnSettings settings)
    {
        // The listeners below write into this same map and then store it back whole through
        // settings.
        final Map<String, Integer> widths = settings.getColumnWidths();
        Enumeration<TableColumn> columnEnumeration = columnModel.getColumns(false);
        final Runnable saveWidths = new Runnable() {
            @Override
            public void run() {
                settings.setColumnWidths(widths);
            }
        };
        while (columnEnumeration.hasMoreElements()) {
            final TableColumn column = columnEnumeration.nextElement();
            column.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Changes to hidden columns are ignored, so hiding a column does not overwrite
                    // the width saved for it.
                    if ("preferredWidth".equals(evt.getPropertyName()) && columnModel.isColumnVisible(column)) {
                        widths.put((String)column.getHeaderValue(), (Integer)evt.getNewValue());
                        // The save is queued through CallSoon instead of being done here, so the
                        // many width events from one drag lead to deferred saves rather than a
                        // settings write on every event.
                        CallSoon.add(saveWidths, 0L, true);
                    }
                }
            });
        }
    }

    /**
     * Indicates a column position and whether or not it should be flagged as different in an annotation table
     */
    public static class ColumnLocation {
        public final int index;
        public final boolean flagged;

        /**
         * @param index The column index
         * @param flagged Whether the column is a "different" column
         */
        public ColumnLocation(int index, boolean flagged) {
            this.index = index;
            this.flagged = flagged;
        }
    }

    /**
     * Finds the column corresponding to the currently selected column in the table model of an annotation
     * table
     * @param columnModel the column of an AnnotationTable
     * @param settings the current settings used to preset the annotation table
     * @return The location to the scroll to. Note that the index may be 0 if the selected column was not found in the
     * model. Null if no column is selected.
     */
    public static ColumnLocation findColumnLocation(HideableColumnsTableColumnModel columnModel, TableColumnSettings settings) {
        String selectedColumnId = settings.getSelectedColumnId();
        if(selectedColumnId != null && selectedColumnId.length() > 0) {
            boolean differentColumn = settings.isSelectedColumnDifferent();
            // If no column matches the selected id, index 0 is returned instead of null.
            int selectedColumn = 0;
            for (int i=0; i<columnModel.getColumnCount(false); i++) {
                TableColumn fullColumnList = columnModel.getColumn(i, false);
                String identifier;
                // The identifier is cast to String when present; the header text is used only for
                // columns without an identifier.
                if(fullColumnList.getIdentifier() != null) {
                    identifier = (String)fullColumnList.getIdentifier();
                }
                else {
                    identifier = fullColumnList.getHeaderValue().toString();
                }
                if(identifier.equals(selectedColumnId)) {
                    selectedColumn = i;
                    break;
                }
            }
            return new ColumnLocation(selectedColumn, differentColumn);
        }
        return null;
    }

    /**
     * @param selection the selected annotation types, sequence names and track names
     * @return A set of column names to be shown by default
     */
    public static Set<String> getDefaultColumnKeys(AnnotationTableSelection selection) {
        // A TreeSet keeps the keys sorted and drops duplicates.
        Set<String> columnKeys = new TreeSet<String>();
        columnKeys.add(AnnotationTableConstants.SpecialColumn.DOCUMENT_NAME.getCode());
        // Type, sequence name and track name columns are added only when exactly one value is
        // selected, so with zero or several values they are left out.
        if (selection.getTypes().size() == 1) {
            columnKeys.add(AnnotationTableConstants.SpecialColumn.TYPE.getCode());
        }
        if (selection.getSequenceNames().size() == 1) {
            columnKeys.add(AnnotationTableConstants.SpecialColumn.SEQUENCE_NAME.getCode());
        }
        if (selection.getTrackNames().size() == 1) {
            columnKeys.add(AnnotationTableConstants.SpecialColumn.TRACK_NAME.getCode());
        }
        // With no selected types this stays true, so the interval-count column is shown for an
        // empty selection.
        boolean allTypesHaveIntervals = true;
        for (String type : selection.getTypes()) {
            allTypesHaveIntervals &= AnnotationTableConstants.MULTIPLE_INTERVAL_TYPES.contains(type);
        }
        boolean showNumOfIntervals = allTypesHaveIntervals || selection.hasMultipleIntervals();
        if(showNumOfIntervals) {
            columnKeys.add(AnnotationTableConstants.SpecialColumn.NUMBER_OF_INTERVALS.getCode());
        }
        if (selection.hasDirection()) {
            columnKeys.add(AnnotationTableConstants.SpecialColumn.DIRECTION.getCode());
        }
        return columnKeys;
    }

    /**
     * Returns extra column keys for certain selected annotation types; every type present adds its
     * whole group of keys, and keys from several groups are merged in sorted order.
     */
    public static Set<String> getOptionalColumnKeys(AnnotationTableSelection selection) {
        Set<String> columnKeys = new TreeSet<String>();
        if (selection.getTypes().contains("Polymorphism")) {
            columnKeys.addAll(Arrays.asList("Polymorphism Type",
                    "Change",
                    "CDS Position",
                    AnnotationTableConstants.SpecialColumn.LENGTH.getCode(),
                    "Variant Frequency",
                    "Coverage",
                    "Variant P-Value (approximate)",
                    "Codon Change",
                    "Amino Acid Change",
                    "Protein Effect",
                    "Gene",
                    "Product"));
        }
        if (selection.getTypes().contains("Expression Difference")) {
            columnKeys.addAll(Arrays.asList("Differential Expression Log2 Ratio",
                    "Differential Expression p-value",
                    "Differential Expression Absolute Confidence",
                    "Differential Expression Confidence"));
        }
        if (selection.getTypes().contains("Expression Level")) {
            columnKeys.addAll(Arrays.asList("RPKM",
                    "TPM",
                    "Raw Read Count",
                    "Raw Transcript Count"));
        }
        if (selection.getTypes().contains("CRISPR")) {
            columnKeys.addAll(Arrays.asList("Specificity Score",
                    "Zhang (2013) Specificity Score",
                    "Cpf1 Specificity Score",
                    "# Off-target Sites",
                    "Doench (2014) Activity Score",
                    "Target Sequence",
                    "Protospacer Adjacent Motif (PAM)"));
        }
        return columnKeys;

    }
}

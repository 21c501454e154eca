package com.nordedex.plugins.annotationTableShared;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationSummary;
import com.nordedex.utilities.TextUtilities;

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

public class ColumnModelUtilities {

    /**
     * Moves each column named in columnKeys to the position of its key in that list, then restores
     * the visibility each column had before the call. Keys with no matching column are dropped,
     * and columns not named in columnKeys keep whatever positions are left after the moves.
     */
    public static void restoreColumnOrder(HideableColumnsTableColumnModel headerModel, List<String> columnKeys) {
        //1) remove duplicate column keys without altering order
        List<String> newList = new ArrayList<String>(new LinkedHashSet(columnKeys));
        if (newList.size() != columnKeys.size()) {
            assert false : "Somehow we got duplicate column keys: " + columnKeys;
            columnKeys = newList;
        }

        //2) remember which columns are currently visible
        List<TableColumn> oldVisible = Collections.list(headerModel.getColumns(true));

        // 3) ensure all columns are visible before we reorder
        headerModel.setAllColumnsVisible();

        //4) now we restore the order of the columns
        //TODO: this code does not order any columns that aren't in columnKeys
        //whenever it finds the column that goes in position i, it moves it there

        List<String> columnsOrder = new ArrayList<String>();
        // Filters columnKeys down to keys that match an existing column, so that index i in
        // columnsOrder is always a valid target position when the moves run.
        for (String key : columnKeys) {
            //find an existing column with the right key
            Enumeration<TableColumn> columns = headerModel.getColumns(false);
            while (columns.hasMoreElements()) {
                TableColumn column = columns.nextElement();
                assert column.getIdentifier().getClass().isAssignableFrom(key.getClass());
                if (column.getIdentifier().equals(key)) {
                    columnsOrder.add(key);
                    break;
                }
            }
        }
        assert columnsOrder.size() <= headerModel.getColumnCount(false);
        // Moving one column at a time to index i leaves positions 0 to i-1 already settled. For
        // example, with keys [B, A] and columns [A, B, C], B moves to 0 giving [B, A, C], and A is
        // then found at 1 and stays there.
        for (int i = 0; i < columnsOrder.size(); i++) {
            String colKey = columnsOrder.get(i);
            int j = 0;
            while (j < headerModel.getColumnCount(false)) {
                TableColumn jColumn = headerModel.getColumn(j, false);
                if (jColumn.getIdentifier().toString().equals(colKey)) {
                    try {
                        headerModel.moveColumn(j, i);
                    } catch (IllegalArgumentException e) {
                        // The message is rethrown with the indices and the three column counts so
                        // that a bad move can be diagnosed. The original exception is kept as the
                        // cause.
                        throw new IllegalArgumentException(e.getMessage() + " i=" + i + " j=" + j +
                                " getColumnCount=" + headerModel.getColumnCount() +
                                " getColumnCount(false)=" + headerModel.getColumnCount(false) +
                                " getColumnCount(true)=" + headerModel.getColumnCount(true) +
                                " columnsOrder=" + columnsOrder.size() + " columnKeys=" + columnKeys.size() + ": " + columnKeys, e);
                    }
                    break;
                }
                j++;
            }
        }

        //TODO: Also, if all this fails, hide the unordered columns? (never show new columns?)

        // 5) now we restore the visible columns
        List<TableColumn> newVisible = Collections.list(headerModel.getColumns(false));
        // Visibility is restored only after all the moves, because the moves run on the full
        // column list (getColumns(false)). Columns that did not exist in oldVisible end up hidden.
        for (TableColumn column : newVisible) {
            headerModel.setColumnVisible(column, oldVisible.contains(column));
        }

    }


    /**
     * Work out default sizes for columns
     *
     * @param table    The table being sized - note the graphics for the header copmonent (if used!) will be retrieved from this
     * @param columns  Model for the columns
     * @param suffices Number of digits in the value field (if absent, the width is calculated from the field name)
     */
    public static void sizeColumns(JTable table, HideableColumnsTableColumnModel columns, Map<String, Integer> suffices, ColumnSettings columnSettings) {
        final Map<String, Integer> widths = columnSettings.getColumnWidths();


        Enumeration<TableColumn> columnList = columns.getColumns(false);
        while (columnList.hasMoreElements()) {
            TableColumn column = columnList.nextElement();
            String fieldName = column.getHeaderValue().toString();
            Integer suffixLength = suffices == null ? null : suffices.get(fieldName); //Can we optimise this when the identifier is the field name?
            int defaultWidth;
            // The digit count is used only when it is at least as long as the header text. For
            // example, 12 digits gives 10 + 12*8 = 106 pixels. A shorter digit count falls back to
            // the measured header width.
            if (suffixLength != null && suffixLength >= fieldName.length()) {
                defaultWidth = 10 + suffixLength * 8;
            } else {
                JTableHeader tableHeader = table.getTableHeader();
                // getGraphics can return null when the header has not been displayed yet. The
                // shown code passes that result straight to measureString.
                defaultWidth = 12 + (int) TextUtilities.measureString(fieldName, tableHeader.getFont(), (Graphics2D) tableHeader.getGraphics()).width;
            }
            if (defaultWidth < 60) {
                defaultWidth = 60;
            }
            if (AnnotationTableConstants.columnWidths.containsKey(fieldName)) {
                defaultWidth = AnnotationTableConstants.columnWidths.get(fieldName);
            }

            // cap the default width
            if (defaultWidth > 200) {
                defaultWidth = 200;
            }

            if (widths.containsKey(fieldName)) {
                defaultWidth = widths.get(fieldName);
            }
            column.setPreferredWidth(defaultWidth);

        }

    }


    /**
     * Add listeners to all columns in the columns object to update the column settings
     * every time a column is resized
     *
     * @param columns The table whose columns need resize listeners attaching
     * @param columnSettings The column settings that such listeners affect
     */
    public static void trackColumnWidths(final HideableColumnsTableColumnModel columns, final ColumnSettings columnSettings) {
        final Map<String, Integer> widths = columnSettings.getColumnWidths();

        Enumeration<TableColumn> enumeration = columns.getColumns(false);
        while (enumeration.hasMoreElements()) {
            final TableColumn column = enumeration.nextElement();
            PropertyChangeListener listener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    if ("preferredWidth".equals(e.getPropertyName())) {
                        // The cast assumes the header value is a String. sizeColumns uses
                        // toString() for the same key, so the two lookups only agree when the
                        // header really is a String.
                        String fieldName = (String) column.getHeaderValue();
                        widths.put(fieldName, (Integer) e.getNewValue());
                        columnSettings.setColumnWidths(widths);
                    }
                }
            };
            column.addPropertyChangeListener(listener);
        }
    }

    /**
     * Pairs a column index with a flag. findSelectedColumn uses the flag for the sort direction,
     * where true means ascending.
     */
    public static class ColumnIndexFlag {
        public final int index;
        public final boolean flag;

        public ColumnIndexFlag(int index, boolean flag) {
            this.index = index;
            this.flag = flag;
        }
    }

    /**
     * This finds the sort column - since the user may have sorted the table
     * by a different column last time, this is restored from the column settings
     */
    public static ColumnIndexFlag findSelectedColumn(HideableColumnsTableColumnModel columns, ColumnSettings columnSettings) {
        String columnName = columnSettings.getSelectedColumnName();
        if (columnName != null && columnName.length() > 0) {
            // Recover the information about the last column selected.

            boolean ascending = columnSettings.isSelectedColumnAscending();

            // find out which index that's likely to be in the cached columnModel
            int index = 0;
            for (int i = 0; i < columns.getColumnCount(false); i++) {
                String identifierString;
                TableColumn column = columns.getColumn(i, false);
                if (column.getIdentifier() != null) {
                    // The identifier is cast to String, so a non-String identifier would throw a
                    // ClassCastException here.
                    identifierString = (String) column.getIdentifier();
                } else {
                    identifierString = column.getHeaderValue().toString();
                }
                if (identifierString.equals(columnName)) {
                    index = i;
                    break;
                }
            }
            return new ColumnIndexFlag(index, ascending);
        } else {
            return null;
        }
    }


    /**
     * Sorts out a list of columns that are special but not annotation type specific and thus must be added
     * The objective here is to make sure the Document name and annotation type columns will be present
     *
     * @param listOfTypes The summary of the annotations currently selected
     * @return A set of special columns that must be added to the set
     */
    public static Set<String> getRequiredSpecialColumns(AnnotationSummary listOfTypes) {
        // A TreeSet is used, so the returned codes come back sorted and with no duplicates rather
        // than in the order they were added.
        Set<String> columnsToAdd = new TreeSet<String>();

        columnsToAdd.add(AnnotationTableConstants.SpecialColumn.DOCUMENT_NAME.getCode());


        // Each of these columns is added only when exactly one distinct value is present. An empty
        // summary adds none of them.
        if (listOfTypes.getAnnotationNames().size() == 1) {
            columnsToAdd.add(AnnotationTableConstants.SpecialColumn.TYPE.getCode());
        }


        if (listOfTypes.getSequenceNames().size() == 1) {
            columnsToAdd.add(AnnotationTableConstants.SpecialColumn.SEQUENCE_NAME.getCode());
        }

        if (listOfTypes.getTrackNames().size() == 1) {
            columnsToAdd.add(AnnotationTableConstants.SpecialColumn.TRACK_NAME.getCode());
        }

        boolean fitsSingleType = true;
        // fitsSingleType starts true, so an empty list of annotation names also adds the
        // interval-count column.
        for (String name : listOfTypes.getAnnotationNames()) {
            fitsSingleType &= AnnotationTableConstants.annotationTypes.contains(name);
        }

        if (fitsSingleType || listOfTypes.isSingleInterval()) {
            columnsToAdd.add(AnnotationTableConstants.SpecialColumn.NUMBER_OF_INTERVALS.getCode());
        }

        if (listOfTypes.isAllLeftToRight()) {
            columnsToAdd.add(AnnotationTableConstants.SpecialColumn.DIRECTION.getCode());
        }
        return columnsToAdd;
    }

    public static Set<String> getDefaultColumnsForAnnotationTypes(AnnotationSummary listOfTypes) {
        Set<String> columnsToAdd = new TreeSet<String>();
        if (listOfTypes.getAnnotationNames().contains("Polymorphism")) {
            columnsToAdd.addAll(Arrays.asList("Polymorphism Type", "Change", "CDS Position", AnnotationTableConstants.SpecialColumn.LENGTH.getCode(), "Variant Frequency", "Coverage", "Variant P-Value (approximate)", "Codon Change", "Amino Acid Change", "Protein Effect", "Gene", "Product"));
        }
        if (listOfTypes.getAnnotationNames().contains("Expression Difference")) {
            columnsToAdd.addAll(Arrays.asList("Differential Expression Ratio", "Differential Expression Absolute Confidence"));
        }
        if (listOfTypes.getAnnotationNames().contains("Expression Level")) {
            columnsToAdd.addAll(Arrays.asList("RPKM", "TPM", "Raw Read Count", "Raw Transcript Count"));
        }
        if (listOfTypes.getAnnotationNames().contains("CRISPR")) {
            columnsToAdd.addAll(Arrays.asList("CRISPR Score", "# Off-target Sites"));
        }
        return columnsToAdd;
    }

}

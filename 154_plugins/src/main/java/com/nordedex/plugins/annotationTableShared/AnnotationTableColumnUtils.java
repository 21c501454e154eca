/*
 * Lays out the annotation table's columns from stored table preferences and picks which column
 * codes suit the annotations being shown. Column order is restored by moving matching columns of
 * the hideable-column model to the front in saved order and then putting the earlier visibility
 * back. Widths come from a character-count hint or measured header text, then constant defaults,
 * then saved widths. A resize listener on each column writes dragged widths into the map taken
 * from the preferences and schedules a save through CallSoon. The sort column is read from the
 * same preferences, and two builders derive column-code sets from an AnnotationSummary.
 */
package com.nordedex.plugins.annotationTableShared;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationSummary;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants.SpecialColumn;
import com.nordedex.utilities.PrimerColumnCodes;
import com.nordedex.utilities.TextMetrics;

import java.awt.Font;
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

import static com.nordedex.plugins.annotationTableShared.AnnotationTableConstants.SpecialColumn.*;

/**
 * All members are static; the only state outliving a call is the width map, the saver and the
 * listeners that saveColumnWidthsOnResize attaches to the columns.
 */
public class AnnotationTableColumnUtils {

    /**
     * Reorders the model so that columns named in columnKeys come first, in that order, with
     * unnamed columns after them; keys with no matching column are dropped, e.g. keys [B, X, A]
     * over columns A, B, C give B, A, C.
     */
    public static void restoreColumnOrder(HideableColumnsTableColumnModel columnModel, List<String> columnKeys) {
        // LinkedHashSet keeps the first occurrence of each key in its original order, so [A, B, A]
        // becomes [A, B]; with assertions enabled a duplicate fails at the assert instead.
        List<String> newColumnKeys = new ArrayList<String>(new LinkedHashSet<String>(columnKeys));
        if(newColumnKeys.size() != columnKeys.size()) {
            assert false : "Somehow we got duplicate column keys: " + columnKeys;
            columnKeys = newColumnKeys; // clear out the dupes!
        }
        // The columns from getColumns(true) are the ones made visible again at the end; everything
        // is shown first so that hidden columns can be found and moved too.
        List<TableColumn> visibleColumns = Collections.list(columnModel.getColumns(true));
        columnModel.setAllColumnsVisible();
        ArrayList<String> columnsOrder = new ArrayList<String>();
        //Add all the column keys that match an existing column
        for (String columnKey : columnKeys) {
            // The break stops at the first match, so columnsOrder lists each matching key once, in
            // columnKeys order.
            Enumeration<TableColumn> columnEnumeration = columnModel.getColumns(false);
            while (columnEnumeration.hasMoreElements()) {
                TableColumn column = columnEnumeration.nextElement();
                assert column.getIdentifier().getClass().isAssignableFrom(columnKey.getClass());
                if (column.getIdentifier().equals(columnKey)) {
                    columnsOrder.add(columnKey);
                    break;
                }
            }
        }

        assert columnsOrder.size() <= columnModel.getColumnCount(false);

        // Moving the match to index i builds the order front to back; keys are unique, so a column
        // already placed before i is never matched again or moved. Tracing [B, A] over A, B, C: B
        // moves from 1 to 0 giving B, A, C, then A is already at 1.
        for (int i = 0; i < columnsOrder.size(); i++) {
            String columnKey = columnsOrder.get(i);
            for (int j = 0; j < columnModel.getColumnCount(false); j++) {
                String identifier = columnModel.getColumn(j, false).getIdentifier().toString();
                if (identifier.equals(columnKey)) {
                    try {
                        columnModel.moveColumn(j, i);
                        break;
                    } catch(IllegalArgumentException e) {
                        // Rethrows with the indices, the model's counts and the requested keys in
                        // the message, keeping the original exception as the cause.
                        throw new IllegalArgumentException(e.getMessage() + " i=" + i + " j=" + j + " getColumnCount=" + columnModel.getColumnCount() + " getColumnCount(false)=" + columnModel.getColumnCount(false) + " getColumnCount(true)=" + columnModel.getColumnCount(true) + " columnsOrder=" + columnsOrder.size() + " columnKeys=" + columnKeys.size() + ": " + columnKeys, e);
                    }
                }
            }
        }
        // Reapplies the snapshot taken before the reorder; any column not in it ends up hidden.
        for (TableColumn tableColumn : Collections.list(columnModel.getColumns(false))) {
            columnModel.setColumnVisible(tableColumn, visibleColumns.contains(tableColumn));
        }
    }

    /**
     * Later rules override earlier ones: a hint or measured width, raised to MIN_COLUMN_WIDTH,
     * replaced by a constant default if one exists, capped at MAX_COLUMN_WIDTH, and finally
     * replaced by a width saved in prefs, which is not clamped. Columns are keyed by header text.
     */
    public static void applyColumnWidths(JTable table, HideableColumnsTableColumnModel columnModel, Map<String, Integer> columnWidthMap, final TablePreferences prefs) {
        Map<String, Integer> itemWidths = prefs.getColumnWidths();

        Enumeration<TableColumn> columns = columnModel.getColumns(false);
        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            String columnName = column.getHeaderValue().toString();
            Integer characterSize = ((columnWidthMap == null) ? null : columnWidthMap.get(columnName));
            int width;
            // The hint is used only if it is at least the header's length, e.g. a hint of 20 gives
            // 10 + 20*8 = 170 pixels; a shorter hint or none falls back to measuring the header
            // text.
            if(characterSize != null && characterSize >= columnName.length()) {
                // estimate 8 pixels per character
                width = 10 + characterSize*8;
            } else {
                JTableHeader header = table.getTableHeader();
                Font font = header.getFont();
                Graphics2D graphics = (Graphics2D) header.getGraphics();
                // Measured header text width plus 12 pixels of padding.
                width = 12+(int) TextMetrics.getTextBounds(columnName, font, graphics).width;
            }
            if(width < AnnotationTableConstants.MIN_COLUMN_WIDTH) {
                width = AnnotationTableConstants.MIN_COLUMN_WIDTH;
            }
            // The default is applied after the minimum check, so defaults are limited only by the
            // maximum.
            if(AnnotationTableConstants.DEFAULT_COLUMN_WIDTHS.containsKey(columnName)) {
                width = AnnotationTableConstants.DEFAULT_COLUMN_WIDTHS.get(columnName);
            }
            if(width > AnnotationTableConstants.MAX_COLUMN_WIDTH) {
                width = AnnotationTableConstants.MAX_COLUMN_WIDTH;
            }
            // Saved widths come last and bypass both limits, so a width the user dragged is
            // restored as is.
            if(itemWidths.containsKey(columnName)) {
                width = itemWidths.get(columnName);
            }
            column.setPreferredWidth(width);
        }
    }

    /**
     * Only columns present at this call get a listener. Every listener shares one map, which
     * starts as the saved widths, and one saver, so each save writes the latest width of every
     * column recorded so far.
     */
    public static void saveColumnWidthsOnResize(final HideableColumnsTableColumnModel columnModel, final TablePreferences prefs) {
        final Map<String, Integer> itemWidths = prefs.getColumnWidths();
        Enumeration<TableColumn> columns = columnModel.getColumns(false);
        // The same Runnable instance is handed to CallSoon on every event, rather than a new one
        // per event.
        final Runnable saver = new Runnable() {
            public void run() {
                prefs.setColumnWidths(itemWidths);
            }
        };
        while (columns.hasMoreElements()) {
            final TableColumn column = columns.nextElement();
            column.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only preferredWidth changes of visible columns are recorded; the key is the
                    // header value, matching the lookup in applyColumnWidths.
                    if("preferredWidth".equals(evt.getPropertyName()) && columnModel.isColumnVisible(column)) {
                        itemWidths.put((String)column.getHeaderValue(), (Integer)evt.getNewValue());
                        //if a user is dragging then MANY of these updates will be fired
                        CallSoon.add(saver, 0, true);
                    }
                }
            });

        }
    }

    /**
     * Immutable result of findSortColumn: a column index in the model's column order and the
     * stored reversed flag.
     */
    public static class SortState {
        public final int column;
        public final boolean reversed;

        public SortState(int column, boolean reversed) {
            this.column = column;
            this.reversed = reversed;
        }
    }

    /**
     * Returns null when no sort column is stored or it is empty. Otherwise the stored name is
     * matched against each column's identifier, or its header text when the identifier is null,
     * and the first match wins; if nothing matches the index stays 0, so the first column is used.
     */
    public static SortState findSortColumn(HideableColumnsTableColumnModel columnModel, TablePreferences prefs) {

        String sortColumn = prefs.getSortColumn();
        if(sortColumn != null && sortColumn.length() > 0) {
            boolean reverseSort = prefs.isSortReversed();
            int column = 0;
            for (int i = 0; i < columnModel.getColumnCount(false); i++) {
                String str;
                TableColumn vc = columnModel.getColumn(i, false);
                if(vc.getIdentifier() != null) {
                    str = (String)vc.getIdentifier();
                } else {
                    str = vc.getHeaderValue().toString();
                }
                if(str.equals(sortColumn)) {
                    column = i;
                    break;
                }
            }
            return new SortState(column, reverseSort);
        } else {
            return null;
        }
    }

    /**
     * Special columns have a special column type as defined in the enum {@link com.nordedex.plugins.annotationTableShared.AnnotationTableConstants.SpecialColumn}
     */
    public static Set<String> getSpecialColumns(AnnotationSummary summary) {
        // A TreeSet keeps the codes sorted and without duplicates; the document-name code is added
        // in every case.
        Set<String> specialColumns = new TreeSet<String>();
        specialColumns.add(SpecialColumn.DOCUMENT_NAME.getCode());
        // Only add the type column if there is only one type
        if (summary.getAnnotationTypes().size() == 1) {
            specialColumns.add(TYPE.getCode());
        }
        // Only add the sequence name column if there is only one sequence name
        if (summary.getSequenceNames().size() == 1) {
            specialColumns.add(SEQUENCE_NAME.getCode());
        }
        // Only add the track name column if there is only one track name
        if (summary.getTrackNames().size() == 1) {
            specialColumns.add(TRACK_NAME.getCode());
        }
        // Both flags start true, so with no annotation types at all the interval-count and length
        // columns are both added.
        boolean allKnowTypes = true;
        boolean allPrimers = true;
        for (String type : summary.getAnnotationTypes()) {
            allKnowTypes &= AnnotationTableConstants.KNOWN_ANNOTATION_TYPES.contains(type);
            allPrimers &= "primer_bind".equals(type) || "primer_bind_reverse".equals(type);
        }
        // The interval-count column is added when every type is a known one or every annotation
        // has a single interval.
        if (allKnowTypes || summary.getAllSingleInterval()) {
            specialColumns.add(NUMBER_OF_INTERVALS.getCode());
        }
        // Only add the direction column if all annotations are left to right
        if (summary.getAllLeftToRight()) {
            specialColumns.add(DIRECTION.getCode());
        }
        // Only add the length column if all annotations are primers
        if (allPrimers) {
            specialColumns.add(LENGTH.getCode());
        }
        return specialColumns;
    }

    /**
     * Binding-region and with-extension primer columns; getTypeColumns removes these when
     * summary.getHasPrimers() is false.
     */
    private static final List<String> reversePrimerOnlyColumns = Arrays.asList(
            GC_BINDING_REGION.getCode(),
            TM_BINDING_REGION.getCode(),
            PrimerColumnCodes.GC_WITH_EXTENSION,
            PrimerColumnCodes.TM_WITH_EXTENSION,
            HAIRPIN_TM.getCode(),
            PrimerColumnCodes.HAIRPIN_WITH_EXTENSION,
            SELF_DIMER_TM.getCode(),
            PrimerColumnCodes.SELF_DIMER_WITH_EXTENSION
    );

    /**
     * Plain primer metric columns; getTypeColumns removes these when summary.getHasPrimers() is
     * true, keeping the list above.
     */
    private static final List<String> forwardPrimerOnlyColumns = Arrays.asList(
            PrimerColumnCodes.GC,
            PrimerColumnCodes.TM,
            PrimerColumnCodes.HAIRPIN,
            PrimerColumnCodes.SELF_DIMER
    );

    /**
     * Columns specific to the type of annotation being displayed (normal annotations, primers, etc).
     */
    public static Set<String> getTypeColumns(AnnotationSummary summary) {
        // Each recognised annotation type adds its group of names to a sorted set, so a name
        // shared by two groups, such as the off-target count in the CRISPR and primer groups,
        // appears once.
        Set<String> columns = new TreeSet<String>();

        if(summary.getAnnotationTypes().contains("Polymorphism")) {
            columns.addAll(Arrays.asList(new String[]{
                "Polymorphism Type",
                "Change",
                "CDS Position",
                LENGTH.getCode(),
                "Variant Frequency",
                "Coverage",
                "Variant P-Value (approximate)",
                "Codon Change",
                "Amino Acid Change",
                "Protein Effect",
                "Gene",
                "Product"
            }));
        }

        if(summary.getAnnotationTypes().contains("Expression Difference")) {
            columns.addAll(Arrays.asList(new String[]{
                "Differential Expression Log2 Ratio",
                "Differential Expression p-value",
                "Differential Expression Absolute Confidence",
                "Differential Expression Confidence"
            }));
        }
        if(summary.getAnnotationTypes().contains("Expression Level")) {
            columns.addAll(Arrays.asList(new String[]{"RPKM", "TPM", "Raw Read Count", "Raw Transcript Count"}));
        }
        if(summary.getAnnotationTypes().contains("CRISPR")) {
            columns.addAll(Arrays.asList(new String[]{
                "Specificity Score",
                "Zhang (2013) Specificity Score",
                "# Local Off-target Sites",
                "Doench (2014) Activity Score",
                "Doench (2016) Activity Score",
                "Doench (2016) Python Version",
                "Doench (2016) Algorithm Version",
                "Target Sequence",
                "Protospacer Adjacent Motif (PAM)",
                "Enzyme",
                "SpCas9"
            }));
        }
        // Either primer type turns on the primer group; which half of the metric columns survives
        // depends only on getHasPrimers, not on which primer type is present.
        if(summary.getAnnotationTypes().contains("primer_bind") || summary.getAnnotationTypes().contains("primer_bind_reverse")) {
            columns.addAll(Arrays.asList(
                    SpecialColumn.SEQUENCE_WITH_EXTENSION.getCode(),
                    SpecialColumn.LENGTH_WITH_EXTENSION.getCode(),
                    PrimerColumnCodes.GC,
                    GC_BINDING_REGION.getCode(),
                    PrimerColumnCodes.GC_WITH_EXTENSION,
                    PrimerColumnCodes.TM,
                    TM_BINDING_REGION.getCode(),
                    PrimerColumnCodes.TM_WITH_EXTENSION,
                    PrimerColumnCodes.HAIRPIN,
                    HAIRPIN_TM.getCode(),
                    PrimerColumnCodes.HAIRPIN_WITH_EXTENSION,
                    PrimerColumnCodes.SELF_DIMER,
                    SELF_DIMER_TM.getCode(),
                    PrimerColumnCodes.SELF_DIMER_WITH_EXTENSION,
                    "# Local Off-target Sites"
            ));

            // keep only one of the two groups of primer columns
            if (summary.getHasPrimers()) {
                columns.removeAll(forwardPrimerOnlyColumns);
            } else {
                columns.removeAll(reversePrimerOnlyColumns);
            }
        }


        // Empty when none of the listed types is present.
        return columns;
    }


}

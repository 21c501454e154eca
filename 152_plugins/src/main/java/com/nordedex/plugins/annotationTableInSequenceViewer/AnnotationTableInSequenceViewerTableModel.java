/*
 * Presents a list of sequence annotations as a Swing table, one row per annotation and one column
 * per code in the shared AnnotationsSummary. Each cell goes through the static getColumnValue.
 * That method passes special columns to their SpecialColumn and builds every other column from the
 * annotation's qualifiers with that name. Values for display are wrapped in HTML and have numbers
 * comma-formatted, while export values are plain text. Special columns that finish calculating
 * later report back through a listener, which fires the registered repaint listeners.
 * setDummyAnnotations can swap the rows for placeholder wrappers, which then render as empty
 * strings.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.geneious.common.ExportableTableModel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.PropertyRetrieverAndEditor;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.SequenceAnnotationWrapper;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants.SpecialColumn;
import com.nordedex.plugins.annotationTableViewer.DummySequenceAnnotationWrapper;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class AnnotationTableInSequenceViewerTableModel extends AbstractTableModel implements ExportableTableModel {

    private final PropertyRetrieverAndEditor propertyRetriever;
    private final AnnotationsSummary summary;
    private List<? extends SequenceAnnotationWrapper> annotations;
    private final boolean forExporting;

    /**
     * Builds an export-only model: it shares the source's summary, retriever and list reference,
     * but forExporting is fixed to true, so getValueAt yields export values instead of HTML
     * display values.
     */
    public AnnotationTableInSequenceViewerTableModel(AnnotationTableInSequenceViewerTableModel modelToCopy) {
        propertyRetriever = modelToCopy.propertyRetriever;
        summary = modelToCopy.summary;
        annotations = modelToCopy.annotations;
        forExporting = true;
    }

    public AnnotationTableInSequenceViewerTableModel(AnnotationsSummary summary, PropertyRetrieverAndEditor propertyRetriever, List<? extends SequenceAnnotationWrapper> annotations) {
        this.propertyRetriever = propertyRetriever;
        this.summary = summary;
        this.annotations = annotations;
        forExporting = false;
    }

    @Override
    public int getRowCount() {
        return annotations.size();
    }

    @Override
    public int getColumnCount() {
        return summary.getColumnCodes().size();
    }

    /**
     * Passed to special columns as their completion callback. It reads repaintListeners only when
     * objectChanged runs, so declaring it above that field is fine.
     */
    private final SimpleListener columnValueCalculated = new SimpleListener() {
        @Override
        public void objectChanged() {
            repaintListeners.fire();
        }
    };
    private final SimpleListenerManager repaintListeners = new SimpleListenerManager();

    public void addRepaintListener(SimpleListener simpleListener) {
        repaintListeners.add(simpleListener);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A negative column index logs a warning and yields null, so no list lookup is attempted.
        if(columnIndex < 0) {
            Logs.warning("getValueAt(int, int) called with columnIndex " + columnIndex + ", overriding to 0 instead.");
            return null;
        }
        SequenceAnnotationWrapper qualifiers = annotations.get(rowIndex);
        String columnCode = summary.getColumnCodes().get(columnIndex);
        Object value = getColumnValue(qualifiers, propertyRetriever, columnCode, columnValueCalculated);
        return commaFormatLong(value);
    }
    /**
     * Always asks for export values with no completion listener, whatever forExporting holds, and
     * then strips any HTML tags left in the result's string form.
     */
    public String getExportableValue(int rowIndex, int columnIndex) {
        SequenceAnnotationWrapper annotationWrapper = annotations.get(rowIndex);
        String columnCode = summary.getColumnCodes().get(columnIndex);
        SpecialColumn actualColumn = SpecialColumn.getColumnForCode(columnCode);

        return StringUtilities.stripHtmlTags(getColumnValue(annotationWrapper, propertyRetriever, columnCode, actualColumn, null, ValueReason.ForExporting).toString(), true);
    }

    /**
     * Returns -1 when the summary has no sequence column, because it relies on List.indexOf.
     */
    public int getSequenceColumnIndex() {
        return summary.getColumnCodes().indexOf(SpecialColumn.SEQUENCE.getCode());
    }

    /**
     * Only a trailing sign is set aside before parsing. For example "1234+" becomes suffix "+" and
     * body "1234", which is parsed, comma-formatted and given the "+" back. Inputs "-", "abc" and
     * "12a" come back unchanged: the first is empty once its sign is removed, the second fails the
     * first-character check, and the third throws NumberFormatException.
     */
    private static Object commaFormatLong(Object value) {
        if(value instanceof Long) {
            return StringUtilities.commaFormat((Long)value);
        }
        if(value instanceof Integer) {
            return StringUtilities.commaFormat((Integer)value);
        }
        if(!(value instanceof String)) {
            return value;
        }
        String valueStr = (String)value;
        String suffix = "";
        if(valueStr.endsWith("+") || valueStr.endsWith("-")) {
            suffix = valueStr.substring(valueStr.length() - 1);
            valueStr = valueStr.substring(0, valueStr.length() - 1);
        }
        if(valueStr.length() == 0) {
            return value;
        }
        char firstChar = valueStr.charAt(0);
        if(firstChar != '+' && firstChar != '-' && (firstChar < '0' || firstChar > '9')) {
            return value;
        }
        try {
            long asLong = Long.parseLong(valueStr);
            return StringUtilities.commaFormat(asLong) + suffix;
        }
        catch(NumberFormatException e) {
            return value;
        }
    }

    public String getNameForColumnCode(String columnCode) {
        SpecialColumn special = SpecialColumn.getColumnForCode(columnCode);
        if (special != null) {
            return special.getName();
        }
        return columnCode;
    }
    @Override
    public String getColumnName(int column) {
        String columnCode = summary.getColumnCodes().get(column);
        return getNameForColumnCode(columnCode);
    }

    /**
     * Chooses export or display values depending on whether this model was built by the copy
     * constructor.
     */
    private Object getColumnValue(SequenceAnnotationWrapper annotation, PropertyRetrieverAndEditor propertyRetriever, String columnCode, SimpleListener calculationCompleteListener) {
        return getColumnValue(annotation, propertyRetriever, columnCode, SpecialColumn.getColumnForCode(columnCode), calculationCompleteListener, forExporting ? ValueReason.ForExporting : ValueReason.ForDisplay);
    }

    public enum ValueReason {
        ForDisplay,
        ForExporting,
        ForSorting
    }

    /**
     * Sorting returns only the first qualifier whose name matches columnCode, with tags stripped
     * if it starts with "<html>". Display and export join every matching qualifier with "; ", so
     * two "note" qualifiers "a" and "b" export as "a; b". When nothing matches, the result is "".
     */
    public static Object getColumnValue(SequenceAnnotationWrapper annotation, PropertyRetrieverAndEditor propertyRetriever, String columnCode, SpecialColumn possibleSpecialColumn, SimpleListener calculationCompleteListener, ValueReason valueReason) {
        if(annotation instanceof DummySequenceAnnotationWrapper) {
            return "";
        }

        if(possibleSpecialColumn != null) {
            return possibleSpecialColumn.getValue(annotation, propertyRetriever, calculationCompleteListener, valueReason == ValueReason.ForExporting);
        }

        if(valueReason == ValueReason.ForSorting) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(qualifier.getName().equals(columnCode)) {
                    String value = qualifier.getValue();
                    if(value.startsWith("<html>")) {
                        value = StringUtilities.stripHtmlTags(value, true);
                    }
                    return value;
                }
            }
        }
        else {
            List<SequenceAnnotationQualifier> qualifiers = annotation.getQualifiers().stream().filter(q -> q.getName().equals(columnCode)).collect(Collectors.toList());
            if (!qualifiers.isEmpty()) {

                if (valueReason == ValueReason.ForExporting) {
                    return qualifiers.stream().map(q -> q.isValueHtml() ?
                            StringUtilities.stripHtmlTags(q.getValue(), false) :
                            q.getDisplayedValue(false)
                    ).collect(Collectors.joining("; "));
                } else {
                    // Wrapping in <html><nobr> lets the cell renderer show the joined values as
                    // HTML without line breaks.
                    return "<html>" + "<nobr>" + qualifiers.stream().map(q -> commaFormatLong(q.getDisplayedValue(true))
                    ).map(String::valueOf).collect(Collectors.joining("; ")) + "</nobr>" + "</html>";
                }
            }
        }

        return "";
    }

    /**
     * The replacement list must be the same size so that row count and row indices stay valid for
     * the table and its sorter.
     */
    public void setDummyAnnotations(List<DummySequenceAnnotationWrapper> dummyWrappers) {
        if(dummyWrappers.size() != annotations.size()) {
            throw new IllegalArgumentException("new list size=" + dummyWrappers.size() + " but expected " + annotations.size());
        }
        annotations = dummyWrappers;
    }
}

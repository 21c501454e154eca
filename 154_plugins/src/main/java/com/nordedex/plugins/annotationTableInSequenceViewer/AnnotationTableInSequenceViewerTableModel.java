/*
 * Swing table model with one row per annotation wrapper and one column per code from
 * AnnotationSummary.getColumnNames. Cell values come from the static getColumnValue. Special
 * columns compute their own values; any other code collects every qualifier whose name equals the
 * code. Display values are wrapped in HTML with integer-like text comma formatted, while export
 * values have HTML stripped. The copy constructor builds an exporting model that shares the
 * source's summary, retriever and annotation list. Listeners added through addRepaintListener are
 * fired whenever a special column reports a finished calculation.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.geneious.common.ExportableTableModel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants;
import com.nordedex.plugins.annotationTableViewer.DummySequenceAnnotationWrapper;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class AnnotationTableInSequenceViewerTableModel extends AbstractTableModel implements ExportableTableModel {
    private final SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever;
    private final AnnotationSummary summary;
    private List<? extends SequenceViewerExtension.SequenceAnnotationWrapper> annotations;
    /**
     * Set once per instance. It decides whether the private getColumnValue asks for ForExporting
     * or ForDisplay values.
     */
    private final boolean forExporting;

    public AnnotationTableInSequenceViewerTableModel(AnnotationTableInSequenceViewerTableModel modelToCopy) {
        this.propertyRetriever = modelToCopy.propertyRetriever;
        this.summary = modelToCopy.summary;
        // The field takes the same list reference, so both models see one list until either calls
        // setDummyAnnotations.
        this.annotations = modelToCopy.annotations;
        forExporting = true;
    }

    public AnnotationTableInSequenceViewerTableModel(AnnotationSummary annotationsSummary, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, List<? extends SequenceViewerExtension.SequenceAnnotationWrapper> annotations) {
        this.propertyRetriever = propertyRetriever;
        this.summary = annotationsSummary;
        this.annotations = annotations;
        forExporting = false;
    }

    @Override
    public int getRowCount() {
        return annotations.size();
    }

    @Override
    public int getColumnCount() {
        return summary.getColumnNames().size();
    }

    /**
     * Passed to special columns as their completion listener from getValueAt. When a special
     * column reports a finished calculation, it fires every registered repaint listener.
     */
    private final SimpleListener columnValueCalculated = new SimpleListener() {
        @Override
        public void objectChanged() {
            repaintListeners.fire();
        }
    };

    private SimpleListenerManager repaintListeners = new SimpleListenerManager();
    public void addRepaintListener(SimpleListener listener) {
        repaintListeners.add(listener);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A negative column index logs a warning and returns null before any list lookup.
        if(columnIndex < 0) {
            Logs.warning("getValueAt(int, int) called with columnIndex " + columnIndex + ", overriding to 0 instead.");
            return null;
        }
        SequenceViewerExtension.SequenceAnnotationWrapper wrapper = annotations.get(rowIndex);
        String s = summary.getColumnNames().get(columnIndex);
        return commaFormatLong(getColumnValue(wrapper, propertyRetriever, s, columnValueCalculated));
    }

    public String getExportableValue(int rowIndex, int columnIndex) {
        SequenceViewerExtension.SequenceAnnotationWrapper wrapper = annotations.get(rowIndex);
        String s = summary.getColumnNames().get(columnIndex);
        AnnotationTableConstants.SpecialColumn columnForCode = AnnotationTableConstants.SpecialColumn.getColumnForCode(s);
        // Always asks for ForExporting values with no completion listener, whatever forExporting
        // holds, then strips HTML from the text form of the result.
        return StringUtilities.stripHtmlTags(getColumnValue(wrapper, propertyRetriever, s, columnForCode, null, ValueReason.ForExporting).toString(), true);
    }

    public int getSequenceColumnIndex() {
        return summary.getColumnNames().indexOf(AnnotationTableConstants.SpecialColumn.SEQUENCE.getCode());
    }

    /**
     * Formats Long and Integer values with commaFormat. A String is formatted only if it parses as
     * a long, optionally followed by a trailing '+' or '-' that is put back afterwards: "12345+"
     * becomes commaFormat(12345) + "+". Empty strings, a lone "-", text like "gene" and values
     * like "12.5" come back unchanged.
     */
    private static Object commaFormatLong(Object value) {
        if(value instanceof Long) {
            return StringUtilities.commaFormat((Long)value);
        }
        if(value instanceof Integer) {
            return StringUtilities.commaFormat(((Integer)value).intValue());
        }
        if(!(value instanceof String)) {
            return value;
        }
        String s = (String)value;
        String s1 = "";
        if(s.endsWith("+") || s.endsWith("-")) {
            s1 = s.substring(s.length() - 1);
            s = s.substring(0, s.length() - 1);
        }
        if(s.length() == 0) {
            return value;
        }
        char charAt = s.charAt(0);
        // Checking the first character first avoids a parse attempt and exception for most
        // ordinary text.
        if(charAt != '+' && charAt != '-' && (charAt < '0' || charAt > '9')) {
            return value;
        }
        try {
            return StringUtilities.commaFormat(Long.parseLong(s)) + s1;
        } catch(NumberFormatException nfe) {
            return value;
        }
    }

    public String getNameForColumnCode(String columnCode) {
        AnnotationTableConstants.SpecialColumn columnForCode = AnnotationTableConstants.SpecialColumn.getColumnForCode(columnCode);
        // Special column codes map to their display name; qualifier codes serve directly as
        // headers.
        if (columnForCode != null) {
            return columnForCode.getName();
        } else {
            return columnCode;
        }
    }

    @Override
    public String getColumnName(int column) {
        return getNameForColumnCode(summary.getColumnNames().get(column));
    }

    private Object getColumnValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, String columnCode, SimpleListener calculationCompleteListener) {
        // Resolves the special column from the code on each call and picks the reason from
        // forExporting.
        return getColumnValue(annotation, propertyRetriever, columnCode, AnnotationTableConstants.SpecialColumn.getColumnForCode(columnCode), calculationCompleteListener, forExporting? ValueReason.ForExporting : ValueReason.ForDisplay);
    }

    /** Describes the context in which the value will be used. */
    public enum ValueReason {
        ForDisplay,
        ForExporting,
        ForSorting
    }

    public static Object getColumnValue(
            SequenceViewerExtension.SequenceAnnotationWrapper annotation,
            SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever,
            String columnCode,
            AnnotationTableConstants.SpecialColumn possibleSpecialColumn,
            SimpleListener calculationCompleteListener,
            ValueReason valueReason)
    {
        // Dummy wrappers give an empty string for every column, special ones included, because
        // this check runs first.
        if(annotation instanceof DummySequenceAnnotationWrapper) {
            return "";
        }

        if(possibleSpecialColumn != null) {
            return possibleSpecialColumn.getValue(annotation, propertyRetriever, calculationCompleteListener, valueReason == ValueReason.ForExporting);
        }
        // For sorting, only the first qualifier with a matching name counts, and HTML is stripped
        // only when its value starts with "<html>".
        if (valueReason == ValueReason.ForSorting) {
                for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                    if(qualifier.getName().equals(columnCode)) {
                        String value = qualifier.getValue();
                        if(value.startsWith("<html>")) {
                            value = StringUtilities.stripHtmlTags(value, true);
                        }
                        return value;
                    }
                }
        } else {
                // For display and export, every qualifier with the matching name is joined with ";
                // ". Two "note" qualifiers "a" and "b" show as "<html><nobr>a; b</nobr></html>",
                // and export as "a; b".
                List<SequenceAnnotationQualifier> matchingQualifiers = annotation.getQualifiers().stream().filter(q -> q.getName().equals(columnCode)).collect(Collectors.toList());
                if(!matchingQualifiers.isEmpty()) {
                    if(valueReason == ValueReason.ForExporting) {
                        return matchingQualifiers.stream().map(q -> q.isValueHtml() ? StringUtilities.stripHtmlTags(q.getValue(), false) : q.getDisplayedValue(false)).collect(Collectors.joining("; "));
                    }
                    return "<html><nobr>" + matchingQualifiers.stream().map(q -> String.valueOf(commaFormatLong(q.getDisplayedValue(true)))).collect(Collectors.joining("; ")) + "</nobr></html>";
                }
        }
        // Returns an empty string when no qualifier matches, including a sort on a code that no
        // qualifier has.
        return "";
    }

    public void setDummyAnnotations(List<DummySequenceAnnotationWrapper> annotations) {
        // The replacement must match the current row count, or an IllegalArgumentException is
        // thrown and the list is kept.
        if (annotations.size() != this.annotations.size()) {
            throw new IllegalArgumentException("new list size=" + annotations.size() + " but expected " + this.annotations.size());
        }
        this.annotations = annotations;
    }
}

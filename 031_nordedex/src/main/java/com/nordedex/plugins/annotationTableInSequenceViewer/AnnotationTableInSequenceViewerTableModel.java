/*
 * Serves annotations to a Swing table, one row per annotation wrapper and one column per code in
 * the ColumnSummary's column code list. Each cell is found by getColumnValue, which hands built-in
 * column codes to AnnotationTableConstants.SpecialColumn and matches every other code against the
 * annotation's qualifier names. The result then passes through commaFormatLong so that numbers
 * display with comma grouping. setDummyAnnotations swaps in a new row list of the same length, so
 * the row count stays the same.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants;
import com.nordedex.plugins.annotationTableViewer.DummySequenceAnnotationWrapper;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class AnnotationTableInSequenceViewerTableModel extends AbstractTableModel {

    private SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever;
    private ColumnSummary summary;
    /**
     * Row source, indexed directly by getValueAt; it is replaced only through setDummyAnnotations.
     */
    private List<? extends SequenceViewerExtension.SequenceAnnotationWrapper> annotations;

    public AnnotationTableInSequenceViewerTableModel(ColumnSummary summary, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, List<? extends SequenceViewerExtension.SequenceAnnotationWrapper> annotations) {
        this.propertyRetriever = propertyRetriever;
        this.summary = summary;
        this.annotations = annotations;
    }

    public int getRowCount() {
        return annotations.size();
    }

    public int getColumnCount() {
        return summary.getColumnCodes().size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        SequenceViewerExtension.SequenceAnnotationWrapper annotation = annotations.get(rowIndex);
        String column = summary.getColumnCodes().get(columnIndex);
        // Column codes are looked up again on every call, so the summary's code list decides
        // column order at read time.
        return commaFormatLong(getColumnValue(annotation, propertyRetriever, column));
    }

    /**
     * Long and Integer values are comma formatted; a string is formatted only if it parses wholly
     * as a long, e.g. "12345" becomes commaFormat(12345L), while "12a" or "-" throws
     * NumberFormatException inside and comes back unchanged. Any other type is returned as is.
     */
    private static Object commaFormatLong(Object value) {
        if(value instanceof Long) {
            return StringUtilities.commaFormat((Long)value);
        } else if(value instanceof Integer) {
            return StringUtilities.commaFormat((Integer)value);
        } else if(value instanceof String) {
            String stringValue = (String)value;
            // The empty string that getColumnValue returns for missing values must stop here,
            // because charAt(0) would throw on it.
            if(stringValue.length() == 0) {
                return value;
            }
            char firstCharacter = stringValue.charAt(0);
            // Only a sign or a digit at the start triggers a parse attempt, so ordinary text never
            // goes through the exception path.
            if(firstCharacter == '+' || firstCharacter == '-' || (firstCharacter >= '0' && firstCharacter <= '9')) {
                try {
                    return StringUtilities.commaFormat(Long.parseLong(stringValue));
                } catch (NumberFormatException e) {
                    return value;
                }
            }
            return value;
        } else {
            return value;
        }
    }

    /**
     * Built-in codes map to their display name; a qualifier code is shown as its own name.
     */
    public String getNameForColumnCode(String columnCode) {
        AnnotationTableConstants.SpecialColumn column = AnnotationTableConstants.SpecialColumn.getColumnForCode(columnCode);
        if(column != null) {
            return column.getName();
        }
        return columnCode;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return getNameForColumnCode(summary.getColumnCodes().get(columnIndex));
    }

    /**
     * Built-in columns take precedence over a qualifier with the same name. Among qualifiers the
     * first whose name equals the code wins, and later duplicates are ignored; no match gives "".
     */
    public static Object getColumnValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, String column) {
        // Check the special built-in columns
        AnnotationTableConstants.SpecialColumn specialColumn = AnnotationTableConstants.SpecialColumn.getColumnForCode(column);
        if(specialColumn != null) {
            return specialColumn.getValue(annotation, propertyRetriever);
        }

        // Otherwise it is a qualifier
        for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            if(q.getName().equals(column)) {
                return q.getValue();
            }
        }
        return "";
    }


    /**
     * The replacement must match the current row count, e.g. 3 new rows against 4 existing throws
     * IllegalArgumentException "new list size=3 but expected 4"; on success the list reference is
     * swapped without copying.
     */
    public void setDummyAnnotations(List<DummySequenceAnnotationWrapper> newDummyAnnotations) {
        if(newDummyAnnotations.size() != annotations.size()) {
            throw new IllegalArgumentException("new list size="+newDummyAnnotations.size()+" but expected "+annotations.size());
        }
        annotations = newDummyAnnotations;
    }
}

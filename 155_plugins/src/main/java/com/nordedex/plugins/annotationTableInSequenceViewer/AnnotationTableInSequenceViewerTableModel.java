/*
 * Adapts the annotation list to a Swing table: each annotation is one row, and the columns are the
 * column codes of a shared AnnotationSummary. Each cell is looked up through the column code,
 * either from a special column or from the first qualifier with that name, and is then shaped for
 * display or export. Special columns receive a listener that passes their notifications on to the
 * registered repaint listeners. Numbers, and strings that parse as a long, are comma-formatted
 * before JTable sees them.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants;
import com.nordedex.plugins.annotationTableViewer.DummySequenceAnnotationWrapper;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugUtilities;

/**
 * presents the list of annotations to the JTable
 */
public class AnnotationTableInSequenceViewerTableModel extends AbstractTableModel {

    private final SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever;

    private final AnnotationSummary summary;

    private List<? extends SequenceViewerExtension.SequenceAnnotationWrapper> annotations;
    private final boolean forExporting;

    /**
     * The copy shares the other model's summary, retriever and annotation list but always produces
     * export values: HTML is stripped instead of wrapped.
     */
    public AnnotationTableInSequenceViewerTableModel(AnnotationTableInSequenceViewerTableModel other) {
        this.propertyRetriever = other.propertyRetriever;
        this.summary = other.summary;
        this.annotations = other.annotations;
        this.forExporting = true;
    }

    public AnnotationTableInSequenceViewerTableModel(AnnotationSummary summary, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, List<? extends SequenceViewerExtension.SequenceAnnotationWrapper> annotations) {
        this.propertyRetriever = propertyRetriever;
        this.summary = summary;
        this.annotations = annotations;
        this.forExporting = false;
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
     * Passed to special columns when they compute a value; each time it fires, all listeners added
     * through addRepaintListener are fired.
     */
    private SimpleListener columnValueCalculated = new SimpleListener() {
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
        // A negative column index yields null instead of an exception.
        if(columnIndex < 0) {
            DebugUtilities.warning("getValueAt(int, int) called with columnIndex "+columnIndex+", overriding to 0 instead.");
            return null;
        }
        SequenceViewerExtension.SequenceAnnotationWrapper annotation = annotations.get(rowIndex);
        String columnCode = summary.getColumnCodes().get(columnIndex);
        Object value = getColumnValue(annotation, propertyRetriever, columnCode, columnValueCalculated);
        value = commaFormatLong(value);
        return value;
    }

    public int getSequenceColumnIndex() {
        // Gives -1 when the column codes do not include the special SEQUENCE column.
        return summary.getColumnCodes().indexOf(AnnotationTableConstants.SpecialColumn.SEQUENCE.getCode());
    }

    /**
     * Integer and Long are formatted directly; a String is formatted only if it parses as a long,
     * so "1234567" is formatted but "12abc" or "1.5" stays unchanged.
     */
    private static Object commaFormatLong(Object value) {
        if(value instanceof Long) {
            return StringUtilities.commaFormat(((Long) value).longValue());
        }else if(value instanceof Integer) {
            return StringUtilities.commaFormat(((Integer)value).intValue());
        }else if (value instanceof String) {
            String str = (String) value;
            if(str.length() != 0) {
                char firstChar = str.charAt(0);
                boolean startsWithPlus =  firstChar == '+';
                boolean startsWithNegative =  (firstChar == '-');
                boolean startsWithDigit = (firstChar >= '0') && (firstChar <= '9');
                // Checking the first character avoids a thrown NumberFormatException for most text
                // values; "+5" passes because Long.parseLong accepts a leading plus sign.
                if(startsWithPlus || startsWithNegative || startsWithDigit) {
                    //strings that look like longs get comma separators too
                    try {
                        long v = Long.parseLong(str);
                        return StringUtilities.commaFormat(v);
                    }catch(NumberFormatException ex) {
                        //not a long; keep the original value
                    }
                }
            }
        }
        return value;
    }

    /**
     * Qualifier columns have no special name, so the qualifier name itself becomes the header.
     */
    public String getNameForColumnCode(String columnCode) {
        AnnotationTableConstants.SpecialColumn specialColumn = AnnotationTableConstants.SpecialColumn.getColumnForCode(columnCode);
        if(specialColumn != null) {
            return specialColumn.getName();
        }else {
            return columnCode;
        }
    }
    @Override
    public String getColumnName(int column) {
        String columnCode = summary.getColumnCodes().get(column);
        return getNameForColumnCode(columnCode);
    }

    private Object getColumnValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, String columnCode, SimpleListener repaintListener) {
        AnnotationTableConstants.SpecialColumn specialColumn = AnnotationTableConstants.SpecialColumn.getColumnForCode(columnCode);
        ValueReason reason;
        if(forExporting) {
            reason = ValueReason.ForExporting;
        }else {
            reason = ValueReason.ForDisplay;
        }
        return getColumnValue(annotation, propertyRetriever, columnCode, specialColumn, repaintListener, reason);
    }

    public enum ValueReason {
        ForDisplay,
        ForExporting,
        ForSorting
    }

    /**
     * For qualifier columns the first qualifier whose name equals the column code wins, and an
     * annotation without one gives "". Export gives plain text (stripped HTML or the displayed
     * value with false), sorting gives the raw value, stripping tags only when it begins with
     * "<html>", and display wraps the displayed value in html and nobr tags so the cell renders as
     * HTML on one line. ForSorting never comes from this model's own getValueAt.
     */
    public static Object getColumnValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, String columnCode, AnnotationTableConstants.SpecialColumn specialColumn, SimpleListener repaintListener, ValueReason valueReason) {
        if(specialColumn != null) {
            return specialColumn.getValue(annotation, propertyRetriever, repaintListener, valueReason == ValueReason.ForExporting);
        }else {
            for(SequenceAnnotationQualifier qualifier:annotation.getQualifiers()) {
                if(qualifier.getName().equals(columnCode)) {
                    if(valueReason == ValueReason.ForExporting) {
                        if(qualifier.isValueHtml()) {
                            return StringUtilities.stripHtmlTags(qualifier.getValue(), false);
                        }else {
                            return qualifier.getDisplayedValue(false);
                        }
                    }else if(valueReason == ValueReason.ForSorting) {
                        String value = qualifier.getValue();
                        if(value.startsWith("<html>")) {
                            value = StringUtilities.stripHtmlTags(value, true);
                        }
                        return value;
                    }else {
                        return "<html><nobr>"+qualifier.getDisplayedValue(true)+"</nobr></html>";
                    }
                }
            }
        }
        return "";
    }

    /**
     * The row count must not change, so a list of another size is rejected; on success the model
     * keeps the given list reference as its rows.
     */
    public void setDummyAnnotations(List<DummySequenceAnnotationWrapper> annotations) {
        if(annotations.size() != this.annotations.size()) {
            throw new IllegalArgumentException("new list size="+annotations.size()+" but expected "+this.annotations.size());
        }
        this.annotations = annotations;
    }
}

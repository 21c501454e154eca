/*
 * Wraps one qualifier for display, or stands in for a qualifier name that carries multiple values.
 * Exactly one of the two fields is set, chosen by the constructor used, and getName and toString
 * branch on that.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

public class QualifierItem {
    private SequenceAnnotationQualifier qualifier;
    private String multipleValuesName;

    public QualifierItem(SequenceAnnotationQualifier qualifier) {
        this.qualifier = qualifier;
    }
    public QualifierItem(String multipeValuesName) {
        this.multipleValuesName = multipeValuesName;
    }

    public SequenceAnnotationQualifier getQualifier() {
        return qualifier;
    }

    public String getMultipleValuesName() {
        return multipleValuesName;
    }

    /**
     * The multiple-values name takes priority; with neither set this would dereference a null
     * qualifier.
     */
    public String getName() {
        return multipleValuesName != null ? multipleValuesName : qualifier.getName();
    }

    @Override
    public String toString() {
        if(multipleValuesName != null) {
            // Returned as HTML so the label can show "Multiple Values" in gray.
            return "<html>" + multipleValuesName + ": <font color='gray'>Multiple Values</font></html>";
        } else {
            return qualifier.getName() + ": " + qualifier.getDisplayedValue(false);
        }
    }
}

/*
 * Wraps either one annotation qualifier or a label standing for several differing values, and
 * gives each a display name and a list text.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

/**
 * Holds either a {@link SequenceAnnotationQualifier} OR a String that it uses to
 * indicate multiple different values.
 */
public class QualifierValue {
    private SequenceAnnotationQualifier qualifier;
    private String multipleValues;

    public QualifierValue(SequenceAnnotationQualifier qualifier) {
        this.qualifier = qualifier;
    }

    public QualifierValue(String multipleValues) {
        this.multipleValues = multipleValues;
    }

    public SequenceAnnotationQualifier getQualifier() {
        return qualifier;
    }

    public String getMultipleValues() {
        return multipleValues;
    }

    /**
     * A non-null multiple-values label takes precedence; otherwise the qualifier's name is used.
     */
    public String getDisplayName() {
        return multipleValues != null ? multipleValues : qualifier.getName();
    }

    @Override
    public String toString() {
        // The multiple-values form is HTML with "Multiple Values" in grey. The single form is the
        // qualifier's name followed by its displayed value.
        if(multipleValues != null) {
            return "<html>"+multipleValues+": <font color='gray'>Multiple Values</font></html>";
        }
        else {
            return qualifier.getName()+": "+qualifier.getDisplayedValue(false);
        }
    }
}

/*
 * Wraps either a single qualifier or a multiple-values string for display. Each constructor sets
 * only one of the two fields, and getDisplayName and toString check multipleValues first to choose
 * the representation.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationPropertySource;

/**
 * A class that contains information necessary to display a SequenceAnnotationQualifier or multiple values if
 * multiple annotations are being edited
 */
public class QualifierDisplayItem {
    private SequenceAnnotationQualifier qualifier;
    private String multipleValues;

    public QualifierDisplayItem(SequenceAnnotationQualifier qualifier) {
        this.qualifier = qualifier;
    }

    public QualifierDisplayItem(String multipleValues) {
        this.multipleValues = multipleValues;
    }

    public SequenceAnnotationQualifier getQualifier() {
        return qualifier;
    }

    public String getMultipleValues() {
        return multipleValues;
    }

    public String getDisplayName() {
        return multipleValues != null ? multipleValues : qualifier.getName();
    }

    @Override
    public String toString() {
        // There are three label forms: an HTML label with a grey "Multiple Values" suffix, an HTML
        // label describing the property source a copied value came from, or plain "name: value"
        // text when no property source matches.
        if(multipleValues != null) {
            return buildHtmlLabel(multipleValues, "Multiple Values");
        }else {
            AnnotationPropertySource source = AnnotationPropertySource.findSource(qualifier.getValue());
            if (source != null) {
                return buildHtmlLabel(qualifier.getName(), source.describeCopy(qualifier.getValue()));
            }
            return qualifier.getName() + ": " + qualifier.getDisplayedValue(false);
        }
    }


    /**
     * Both parts are HTML-escaped so that names or values containing characters like < or & don't
     * break the label markup.
     */
    private static String buildHtmlLabel(String displayName, String value) {
        return "<html>" + StringUtilities.escapeHtmlCharacters(displayName) + ": <font color='gray'>" + StringUtilities.escapeHtmlCharacters(value) + "</font></html>";
    }
}

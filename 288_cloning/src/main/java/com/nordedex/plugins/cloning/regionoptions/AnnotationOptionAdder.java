/*
 * Builds a combo-box option for picking one annotation, with one value per annotation in list
 * order. AnnotationOptionValue keeps the annotation it was built from so callers can read the
 * chosen annotation back. When there are fewer than two annotations no option is added and null is
 * returned.
 */
package com.nordedex.plugins.cloning.regionoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds an option to select an annotation.
 */
class AnnotationOptionAdder {

    /**
     * Creates an "annotation" combo box option with one value per annotation, returns the built up option.
     *
     * @return the annotation option or null if there are fewer than two annotations
     */
    static Options.ComboBoxOption<AnnotationOptionValue> addAnnotationOption(
            Options options, List<SequenceAnnotation> annotations
    ) {
        // Values are built before the size check, so an empty or single-annotation list adds
        // nothing to the options and yields null.
        List<AnnotationOptionValue> annotationOptionValues = createAnnotationValues(annotations);
        if (annotationOptionValues.size() < 2) {
            return null;
        }
        return options.addComboBoxOption(
                "annotation", "", annotationOptionValues, annotationOptionValues.get(0)
        );
    }

    /**
     * The list position is passed as a counter so that annotations with the same name still get
     * distinct value names.
     */
    private static List<AnnotationOptionValue> createAnnotationValues(List<SequenceAnnotation> annotations) {
        List<AnnotationOptionValue> values = new ArrayList<AnnotationOptionValue>();

        for (SequenceAnnotation annotation : annotations) {
            // Because the counter is the current size, it runs 0, 1, 2 and so on; two annotations
            // both named "lacZ" become "lacZ0" and "lacZ1".
            values.add(new AnnotationOptionValue(
                    annotation, values.size()
            ));
        }
        return values;
    }

    static class AnnotationOptionValue extends Options.OptionValue {
        private final SequenceAnnotation annotation;

        AnnotationOptionValue(SequenceAnnotation annotation, int counterForUniqueness) {
            // The value name is the annotation name plus the counter, and the label is the name,
            // or "(no name)" when the name is blank after trimming. The description lists the
            // intervals.
            super(
                    annotation.getName() + counterForUniqueness, annotation.getName().trim().isEmpty() ?
                            "(no name)" :
                            annotation.getName(), describeIntervals(
                            annotation
                    )
            );
            this.annotation = annotation;
        }

        SequenceAnnotation getAnnotation() {
            return this.annotation;
        }

        /**
         * Joins the intervals with ", " and wraps them in parentheses.
         */
        private static String describeIntervals(SequenceAnnotation annotation) {
            return "(" + StringUtilities.join(
                    ", ", annotation.getIntervals()
            ) + ")";
        }
    }
}

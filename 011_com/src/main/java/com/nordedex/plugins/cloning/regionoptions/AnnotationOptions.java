package com.nordedex.plugins.cloning.regionoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

class AnnotationOptions {
    /**
     * Builds a combo box over sequence annotations. Each annotation is wrapped in an option value
     * that is labelled with the annotation's name and described by its intervals, and
     * getAnnotation later returns the chosen annotation.
     */
    static Options.ComboBoxOption<AnnotationOptionValue> createAnnotationOption(Options options, List<SequenceAnnotation> annotations) {
        List<AnnotationOptionValue> annotationValues = toOptionValues(annotations);
        // With fewer than two annotations, no combo box is added and null is returned. Otherwise
        // the first annotation is the default.
        if (annotationValues.size() < 2) return null;
        return options.addComboBoxOption("annotation", "",
                annotationValues, annotationValues.get(0));

    }


    private static List<AnnotationOptionValue> toOptionValues(List<SequenceAnnotation> allowedAnnotations) {
        List<AnnotationOptionValue> values = new ArrayList<AnnotationOptionValue>();
        for (SequenceAnnotation anno : allowedAnnotations) {
            values.add(new AnnotationOptionValue(anno));
        }
        return values;
    }


    static class AnnotationOptionValue extends Options.OptionValue {
        private final SequenceAnnotation annotation;

        AnnotationOptionValue(SequenceAnnotation anno) {
            super(anno.getName(), anno.getName(), getOptionValueDescription(anno));
            this.annotation = anno;
        }

        SequenceAnnotation getAnnotation() {
            return annotation;
        }

        private static String getOptionValueDescription(SequenceAnnotation anno) {
            // Joins the intervals with commas inside parentheses.
            return "(" + StringUtilities.join(", ", anno.getIntervals()) + ")";
        }
    }
}

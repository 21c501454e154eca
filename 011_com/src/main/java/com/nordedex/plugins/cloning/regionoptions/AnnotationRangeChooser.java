/*
 * Offers a radio choice between an annotation, a typed base range and, optionally, the entire
 * sequence, and exposes the Swing button for each choice. The constructor fixes the candidate
 * values. attachRadioOption must then add the radio option to an Options instance before
 * dependents or buttons are used. Absent choices are held as null.
 */
package com.nordedex.plugins.cloning.regionoptions;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import javax.swing.AbstractButton;

class AnnotationRangeChooser {
    /**
     * Null until attachRadioOption runs, and stays null when only one choice exists.
     */
    private Options.RadioOption<Options.OptionValue> radioOption;
    private Options.OptionValue annotationValue;
    private Options.OptionValue rangeValue;
    private Options.OptionValue entireValue;
    private List<Options.OptionValue> possibleChoices;

    AnnotationRangeChooser(List<SequenceAnnotation> allowedAnnotations, boolean allowEntireSequence) {
        String annotationLabel = describeAnnotations(allowedAnnotations);
        initOptionValues(annotationLabel, allowEntireSequence);
    }

    Options.RadioOption<Options.OptionValue> attachRadioOption(Options options) {
        radioOption = createRadioOption(options);
        return radioOption;
    }

    /**
     * Needs attachRadioOption to have produced a radio option first, because this method does no
     * null check of its own.
     */
    void addAnnotationDependent(Options.Option annotation) {
        radioOption.addDependent(annotationValue, annotation, true);
    }

    void addRangeDependent(Options.Option range) {
        if(radioOption != null) {
            radioOption.addDependent(rangeValue, range, true);
        }
    }

    AbstractButton getAnnotationButton() {
        return getButton(annotationValue);
    }

    AbstractButton getRangeButton() {
        return getButton(rangeValue);
    }

    AbstractButton getEntireButton() {
        return getButton(entireValue);
    }
    /**
     * Maps a value to its button by the value's index in possibleChoices, which is the same list
     * and order given to the radio option. Returns null for an absent choice or when no radio
     * option exists.
     */
    private AbstractButton getButton(Options.OptionValue val) {
        return val == null || radioOption == null ?
                null : radioOption.getRadioButtons().get(possibleChoices.indexOf(val));
    }

    private Options.RadioOption<Options.OptionValue> createRadioOption(Options options) {
        // A single choice needs no radio option, so null is returned. For example, with no
        // annotations and the entire sequence disallowed, only the range choice remains.
        return possibleChoices.size() > 1 ? addRadioOption(options, possibleChoices) : null;
    }

    private void initOptionValues(String annotationLabel, boolean allowEntireSequence) {
        annotationValue = annotationLabel == null ? null : createAnnotationValue(annotationLabel);
        rangeValue = createRangeValue();
        entireValue = allowEntireSequence ?
                new Options.OptionValue("entire", "Entire sequence") : null;
        // The order here sets the button order, and its first element becomes the radio option's
        // default: annotation, then range, then entire sequence.
        this.possibleChoices = new NullIgnoringList<Options.OptionValue>(annotationValue, rangeValue, entireValue);

    }

    private static Options.RadioOption<Options.OptionValue> addRadioOption(Options options, List<Options.OptionValue> choices) {
        return options.addRadioOption("annoOrRange", "", choices,
                choices.get(0), Options.Alignment.VERTICAL_ALIGN);
    }

    private static Options.OptionValue createRangeValue() {
        return new Options.OptionValue("useRange", "Bases:");
    }

    private static Options.OptionValue createAnnotationValue(String annotationLabel) {
        return new Options.OptionValue("useAnno", annotationLabel);
    }

    private static String describeAnnotations(List<SequenceAnnotation> allowedAnnotations) {
        // Returns null when there are no annotations, which removes the annotation choice. A
        // single annotation is named in quotes; several share the generic "Annotation:" label.
        int annotationCount = allowedAnnotations.size();
        if(annotationCount == 0) {
            return null;
        }
        else if (annotationCount == 1) {
            return getSingleLabel(allowedAnnotations);
        }
        else {
            return getMultipleLabel();
        }
    }

    static String getMultipleLabel() {
        return "Annotation:";
    }

    static String getSingleLabel(List<SequenceAnnotation> allowedAnnotations) {
        SequenceAnnotation anno = allowedAnnotations.get(0);
        return "Annotation \"" + anno.getName() + "\"";
    }
}

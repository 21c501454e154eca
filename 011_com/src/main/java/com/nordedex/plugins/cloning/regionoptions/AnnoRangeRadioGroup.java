/*
 * Builds the radio choice among using an annotation, a typed base range, or the entire sequence
 * for a region option. The constructor decides which choices exist: an annotation choice only if
 * annotations matched, and an entire-sequence choice only if allowed. addRadioOption must be
 * called next, and it adds a radio option only when there are at least two choices. The dependent
 * and button methods then link options and widgets to that radio. When there is no radio, the
 * button getters return null.
 */
package com.nordedex.plugins.cloning.regionoptions;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import javax.swing.AbstractButton;

class AnnoRangeRadioGroup {

    private Options.OptionValue annotationValue;
    private Options.OptionValue rangeValue;
    private Options.OptionValue entireValue;
    /**
     * Holds only the choices that exist, so the index of a choice here matches the index of its
     * radio button.
     */
    private List<Options.OptionValue> values;
    private Options.RadioOption<Options.OptionValue> radioOption;

    /**
     * If no annotations match, there is no annotation choice. The label names the annotation when
     * only one matches, and is generic when several match.
     */
    AnnoRangeRadioGroup(List<SequenceAnnotation> matchingAnnotations, boolean allowEntire) {

        String annoLabel = getAnnotationLabel(matchingAnnotations);
        initValues(annoLabel, allowEntire);
    }

    Options.RadioOption<Options.OptionValue> addRadioOption(Options options) {
        radioOption = createRadioIfMultiple(options);
        return radioOption;
    }

    void addAnnotationDependent(Options.Option option) {
        // Used only when an annotation choice exists, and therefore only when the radio has been
        // created.
        radioOption.addDependent(annotationValue, option, true);
    }

    void addRangeDependent(Options.Option option) {
        // When there is no radio, the range option has no dependency and stays enabled.
        if (radioOption != null) {
            radioOption.addDependent(rangeValue, option, true);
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
     * Looks up the button at the choice's index in values. Returns null if the choice does not
     * exist or if no radio was created.
     */
    private AbstractButton getButton(Options.OptionValue annotationValue) {
        return (annotationValue != null) ?
        (radioOption != null ? radioOption.getRadioButtons().get(values.indexOf(annotationValue)) : null):
        null;
    }

    private Options.RadioOption<Options.OptionValue> createRadioIfMultiple(Options options) {
        // With one choice (the range only) no radio is shown, because there is nothing to pick.
        return (values.size() > 1) ? addRadio(options, values) : null;
    }

    private void initValues(String annoLabel, boolean allowEntire) {
        annotationValue = annoLabel == null ? null : createAnnotationValue(annoLabel);
        rangeValue = createRangeValue();
        entireValue = allowEntire ? new Options.OptionValue("entire", "Entire sequence"): null;
        Options.OptionValue[] comp = {annotationValue, rangeValue, entireValue};
        values = new NullIgnoringList(comp);
    }

    private static Options.RadioOption<Options.OptionValue> addRadio(Options options, List<Options.OptionValue> values) {
        // The first remaining choice is the default: the annotation choice when it exists,
        // otherwise the range choice.
        Options.RadioOption<Options.OptionValue> radioOption = options.addRadioOption("annoOrRange", "", values, values.get(0),
                Options.Alignment.VERTICAL_ALIGN);
        return radioOption;
    }

    private static Options.OptionValue createRangeValue() {
        return new Options.OptionValue("useRange", "Bases:");
    }

    private static Options.OptionValue createAnnotationValue(String annoLabel) {
        return new Options.OptionValue("useAnno", annoLabel);
    }


    private static String getAnnotationLabel(List<SequenceAnnotation> matchingAnnotations) {
        int size = matchingAnnotations.size();
        // Returns null for no annotations and a label naming the only annotation for one. For more
        // than one it returns the generic label, because a separate combo box then picks the
        // annotation.
        return size == 0 ? null : size == 1 ? getSingleAnnotationLabel(matchingAnnotations) : getGenericAnnotationLabel();
    }


    static String getGenericAnnotationLabel() {
        return "Annotation:";
    }


    static String getSingleAnnotationLabel(List<SequenceAnnotation> matchingAnnotations) {
        SequenceAnnotation annotation = matchingAnnotations.get(0);
        return "Annotation \"" + annotation.getName() + "\"";
    }
}

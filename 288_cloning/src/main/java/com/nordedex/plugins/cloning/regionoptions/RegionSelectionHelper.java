/*
 * Holds the radio choices between annotation, base range and entire sequence, and hands out their
 * buttons. The constructor builds only the values that apply: an annotation value when annotations
 * exist, always a range value, and an entire value when allowed. setupRadioOption then adds the
 * radio option, but only if more than one choice exists. It must be called before the bind methods
 * or getButton are of use. Bound options are attached as dependents of their choice, and buttons
 * are looked up by each value's position in the choice list.
 */
package com.nordedex.plugins.cloning.regionoptions;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import javax.swing.AbstractButton;

/**
 * Manages the radio option that chooses between an annotation, a base range and the entire sequence.
 */
class RegionSelectionHelper {
    /**
     * Each choice value is null when that choice is not offered; rangeValue is always set.
     */
    private Options.OptionValue annotationValue;
    private Options.OptionValue rangeValue;
    private Options.OptionValue entireValue;
    private List<Options.OptionValue> choices;
    /**
     * Stays null until setupRadioOption runs, and also after it when there is only one choice.
     */
    private Options.RadioOption<Options.OptionValue> radioOption;

    RegionSelectionHelper(List<SequenceAnnotation> annotations, boolean allowEntire) {
        String name = describeSource(annotations);

        initValues(
                name, allowEntire
        );
    }

    Options.RadioOption<Options.OptionValue> setupRadioOption(Options options) {
        radioOption = createRadioOption(options);
        return radioOption;
    }

    void bindAnnotationOption(Options.Option annotationOption) {
        // Does not check for a missing radio option; callers only bind when an annotation combo
        // exists, which guarantees one.
        radioOption.addDependent(annotationValue, annotationOption, true);
    }

    void bindRangeOption(Options.Option rangeOption) {
        if (radioOption != null) {
            radioOption.addDependent(rangeValue, rangeOption, true);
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

    private AbstractButton getButton(Options.OptionValue optionValue) {
        // Returns null for an absent choice or when there is no radio option. Otherwise it assumes
        // the buttons follow the order of the choices list that created them.
        return (optionValue == null || radioOption == null) ?
                null :
                radioOption.getRadioButtons().get(
                        choices.indexOf(optionValue)
                );
    }

    /**
     * Only creates the radio option when there is more than one choice.
     */
    private Options.RadioOption<Options.OptionValue> createRadioOption(Options options) {
        return choices.size() > 1 ? addRadioOption(
                options, choices
        ) : null;
    }


    private void initValues(String name, boolean allowEntire) {

        // A null name means there are no annotations, so no annotation choice is offered.
        annotationValue = (name == null) ?
                null :
                createAnnotationValue(
                        name
                );
        rangeValue = createRangeValue();
        entireValue = allowEntire ? createEntireValue() : null;

        // Order is annotation, range, entire, and the first entry becomes the radio default.
        choices = new NullIgnoringList(new Options.OptionValue[]{
                annotationValue, rangeValue, entireValue
        });
    }

    private static Options.RadioOption<Options.OptionValue> addRadioOption(
            Options options, List<Options.OptionValue> values
    ) {
        // The default is values.get(0): the annotation choice when any annotation exists,
        // otherwise base range.
        return options.addRadioOption(
                "annoOrRange", "", values, values.get(0),
                Options.Alignment.VERTICAL_ALIGN
        );
    }

    private static Options.OptionValue createEntireValue() {
        return new Options.OptionValue("entire", "Entire sequence");
    }

    private static Options.OptionValue createRangeValue() {
        return new Options.OptionValue("useRange", "Bases:");
    }

    private static Options.OptionValue createAnnotationValue(String name) {
        return new Options.OptionValue("useAnno", name);
    }


    private static String describeSource(List<SequenceAnnotation> annotations) {
        // No annotations give null. One annotation gives a label naming it, such as Annotation
        // "lacZ". Several give the generic "Annotation:", with the combo box doing the selecting.
        int numAnnos = annotations.size();

        if (numAnnos == 0) {
            return null;
        }
        if (numAnnos == 1) {
            return describeAnnotation(
                    annotations
            );
        } else {
            return getAnnotationLabel();
        }
    }

    static String getAnnotationLabel() {
        return "Annotation:";
    }

    static String describeAnnotation(List<SequenceAnnotation> annotations) {
        SequenceAnnotation annotation = annotations.get(0);
        return "Annotation \""
                + annotation.getName() + "\"";
    }
}

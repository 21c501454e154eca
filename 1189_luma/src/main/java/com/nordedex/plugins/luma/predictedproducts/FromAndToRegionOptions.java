/*
 * Options for choosing a From and a To annotation and computing the predicted product between
 * them. The constructor builds combo box values from the annotation names and types, adding a
 * signal peptide entry when such annotations exist and a placeholder when none do. computeInterval
 * reads the selections back and passes them, with readable descriptions, to
 * RegionGeometry.regionBetweenTwoAnnotations. The static helpers also supply the From list and the
 * descriptions for the stop codon options.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.util.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.swing.JLabel;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public class FromAndToRegionOptions extends Options implements ComputeInterval {
    /**
     * Its empty name is what computeInterval tests to detect that no real annotation was available
     * to select.
     */
    private static final OptionValue NO_ANNOTATIONS_PLACEHOLDER = new OptionValue("", "(no annotations)");

    public FromAndToRegionOptions(Element e) throws XMLSerializationException {
        super(e);
    }

    public FromAndToRegionOptions(List<String> annotationNames, List<String> annotationTypes){
        super(FromAndToRegionOptions.class);
        // Wrapping in orPlaceholder makes sure each combo box has at least one entry.
        List<OptionValue> fromOptionValues = orPlaceholder(buildOptionsForFrom(annotationNames, annotationTypes));
        List<OptionValue> toOptionValues = orPlaceholder(buildOptionsForTo(annotationNames));
        OptionsFragments.addFromAnnotationRow(this, fromOptionValues);
        OptionsFragments.addToAnnotationRow(this, toOptionValues);
    }

    /**
     * Shared with AnnotationToStopCodonProductOptions so both modes offer the same From list.
     */
    static List<OptionValue> fromComboValues(List<String> annotationNames, List<String> annotationTypes) {
        return orPlaceholder(buildOptionsForFrom(annotationNames, annotationTypes));
    }

    private static List<OptionValue> buildOptionsForFrom(List<String> annotationNames, List<String> annotationTypes) {
        List<OptionValue> options = new ArrayList<>();
        List<OptionValue> optionValuesForNames = buildOptionValuesForNames(annotationNames);
        // The signal peptide entry is offered only in the From list, and only when some annotation
        // has the sig_peptide type.
        if (annotationTypes.contains("sig_peptide")) {
            options.add(OptionsFragments.SIGNAL_PEPTIDE_OPTION_VALUE);
            // The divider separates the signal peptide entry from the name entries, so it is added
            // only when name entries follow. Example: names "" and "GFP" with the type sig_peptide
            // give the signal peptide entry, the divider, then _name_GFP.
            if (!optionValuesForNames.isEmpty()) {
                options.add(new OptionValue("divider", "", null, false));
            }
        }
        options.addAll(optionValuesForNames);
        return options;
    }

    private static List<OptionValue> buildOptionsForTo(List<String> annotationNames) {
        return buildOptionValuesForNames(annotationNames);
    }

    private static List<OptionValue> orPlaceholder(List<OptionValue> options) {
        return options.isEmpty() ? List.of(NO_ANNOTATIONS_PLACEHOLDER) : options;
    }

    private static List<OptionValue> buildOptionValuesForNames(List<String> annotationNames) {
        List<OptionValue> options = new ArrayList<>();
        for (String name : annotationNames) {
            // Blank names are skipped, since they would produce entries with no label.
            if (name.isBlank()) {
                continue;
            }
            // The _name_ prefix marks the value as a name selector, which descriptionOfSelector
            // recognizes.
            options.add(new OptionValue("_name_" + name, name));
        }
        return options;
    }
    @Override
    public Either<String, ? extends ExtractedRegion> computeInterval(SequenceDocument sequence, @Nullable GeneticCode overrideGeneticCode, @Nullable GeneticCode defaultGeneticCode) {
        String fromSelector = getValueAsString("fromAnnotationSelector");
        String toSelector = getValueAsString("toAnnotationSelector");

        // If either side shows the placeholder, no product can be bounded, so a failure is
        // returned before any geometry runs.
        if(fromSelector.isEmpty() || toSelector.isEmpty()) {
            return Either.failure("no matching annotations were found for the selected From/To annotation types.");
        }

        // Each flag is true only when START was chosen for that side.
        boolean fromMeasuredFromStart = getValueAsString("fromStartOrEnd").equals(OptionsFragments.START.getName());
        boolean toMeasuredFromStart = getValueAsString("toStartOrEnd").equals(OptionsFragments.START.getName());

        return RegionGeometry.regionBetweenTwoAnnotations(
                sequence, overrideGeneticCode, defaultGeneticCode,
                fromSelector, descriptionOfSelector("fromAnnotationSelector"), fromMeasuredFromStart,
                toSelector, descriptionOfSelector("toAnnotationSelector"), toMeasuredFromStart
        );
    }

    private String descriptionOfSelector(String optionName) {
        return descriptionOfSelector((OptionValue) getValue(optionName));
    }

    /**
     * Turns a selected value into a phrase that is appended to messages. Example: the value
     * _name_GFP with label GFP gives " with the name 'GFP'", and a _type_ value gives the type
     * form. A null value, or a name with neither prefix such as the empty placeholder, gives an
     * empty string, because the map step returning null leaves the Optional empty.
     */
    static String descriptionOfSelector(OptionValue value) {
        return Optional.ofNullable(value).map(selectorValue -> {
            String formatString;
            if(selectorValue.getName().startsWith("_name_")) {
                formatString = " with the name '%s'";
            } else if(selectorValue.getName().startsWith("_type_")) {
                formatString = " with the type '%s'";
            } else {
                return null;
            }
            return formatString.formatted(selectorValue.getLabel());
        }).orElse("");
    }

    /**
     * A label option whose text is shown in the secondary text color.
     */
    static class HintLabelOption extends LabelOption {
        HintLabelOption(String name, String text) {
            super(name, text);
        }

        @SuppressWarnings("unused")
        protected HintLabelOption(Element e) throws XMLSerializationException {
            super(e);
        }

        @Override
        protected JLabel createComponent() {
            // Shows the option value as the label text, drawn in the theme's secondary text color
            // so it reads as a hint.
            GLabel label = new GLabel(getValue(), true);
            label.setForeground(UI.General.getTextSecondaryColor());
            return label;
        }
    }
}

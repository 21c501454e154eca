/*
 * Defines one product as the region between a From annotation and a To annotation, each taken at
 * its start or its end. The constructor fills the two selectors from the annotation names and
 * types, substituting a "(no annotations)" placeholder with an empty name when a list is empty.
 * predict reads the selections back and hands them to RegionExtractor.extractBetween.
 * describeSelector turns a selection into a phrase for messages. The name prefixes "_name_" and
 * "_type_" are what tell the two kinds of entry apart.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.util.RegionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.swing.JLabel;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public class FromAndToRegionOptions extends Options implements ProductPredictor {
    /**
     * Has an empty name, and predict treats an empty selection as nothing to extract.
     */
    private static final OptionValue noAnnotationsValue = new OptionValue("", "(no annotations)");

    public FromAndToRegionOptions(Element element) throws XMLSerializationException {
        super(element);
    }

    public FromAndToRegionOptions(List<String> annotationNames, List<String> annotationTypes) {
        super(FromAndToRegionOptions.class);
        // The From list can include the signal peptide type entry; the To list offers only names.
        final List<OptionValue> annotationValues = defaultIfEmpty(buildAnnotationValues(annotationNames, annotationTypes));
        final List<OptionValue> nameValues = defaultIfEmpty(buildNameValues(annotationNames));
        OptionsFragments.addFromFields(this, annotationValues);
        OptionsFragments.addToFields(this, nameValues);
    }

    /**
     * Used by the stop-codon options so their From list is built the same way as here.
     */
    static List<OptionValue> buildValues(List<String> names, List<String> types) {
        return defaultIfEmpty(buildAnnotationValues(names, types));
    }

    /**
     * For example, names ["A", " "] and types ["sig_peptide"] give [Signal Peptide, divider,
     * _name_A]. The divider is added only when both the type entry and at least one name are
     * present.
     */
    private static List<OptionValue> buildAnnotationValues(List<String> names, List<String> types) {
        List<OptionValue> values = new ArrayList<>();
        List<OptionValue> nameValues = toNameValues(names);
        if (types.contains("sig_peptide")) {
            values.add(OptionsFragments.SIG_PEPTIDE_OPTION);
            if (!nameValues.isEmpty()) {
                values.add(new OptionValue("divider", "", null, false));
            }
        }
        values.addAll(nameValues);
        return values;
    }

    private static List<OptionValue> buildNameValues(List<String> names) {
        return toNameValues(names);
    }

    private static List<OptionValue> defaultIfEmpty(List<OptionValue> annotationValues) {
        return annotationValues.isEmpty() ? List.of(noAnnotationsValue) : annotationValues;
    }

    /**
     * Blank names are skipped. The "_name_" prefix is what lets describeSelector tell a name from
     * a type.
     */
    private static List<OptionValue> toNameValues(List<String> names) {
        List<OptionValue> nameValues = new ArrayList<>();
        for (String name : names) {
            if (name.isBlank()) continue;
            nameValues.add(new OptionValue("_name_" + name, name));
        }
        return nameValues;
    }

    @Override
    public RegionResult<String, ? extends PredictedProduct> predict(SequenceDocument sequence, @Nullable GeneticCode cdsTable, @Nullable GeneticCode documentTable) {
        String start = getValueAsString(OptionsFragments.FROM_ANNOTATION_SELECTOR);
        String end = getValueAsString(OptionsFragments.TO_ANNOTATION_SELECTOR);
        // An empty value on either side means the placeholder is selected, so it fails before any
        // extraction.
        if (start.isEmpty() || end.isEmpty()) {
            return RegionResult.failure("no matching annotations were found for the selected From/To annotation types.");
        }
        // Both flags compare against START_OPTION: endOfEnd is true when the To combo shows
        // "start".
        boolean startOfStart = getValueAsString(OptionsFragments.FROM_START_OR_END).equals(OptionsFragments.START_OPTION.getName());
        boolean endOfEnd = getValueAsString(OptionsFragments.TO_START_OR_END).equals(OptionsFragments.START_OPTION.getName());


        return RegionExtractor.extractBetween(
                sequence, cdsTable, documentTable,
                start, selectorLabel(OptionsFragments.FROM_ANNOTATION_SELECTOR), startOfStart,
                end, selectorLabel(OptionsFragments.TO_ANNOTATION_SELECTOR), endOfEnd
        );
    }


    private String selectorLabel(String optionName) {
        return describeSelector((OptionValue) getValue(optionName));
    }

    /**
     * For example, "_name_NS1" labelled "NS1" gives " with the name 'NS1'", and
     * "_type_sig_peptide" gives " with the type 'Signal Peptide'". Any other prefix, or a null
     * selection, gives "", because the null from map leaves the Optional empty and orElse supplies
     * "".
     */
    static String describeSelector(OptionValue selectedOption) {
        return Optional.ofNullable(selectedOption).map(option -> {
            String formatString;
            if (option.getName().startsWith("_name_")) {
                formatString = " with the name '%s'";
            } else if (option.getName().startsWith("_type_")) {
                formatString = " with the type '%s'";
            } else {
                return null;
            }

            return formatString.formatted(option.getLabel());
        }).orElse("");
    }

    /**
     * Label drawn in the secondary text colour; used for the occurrence hints next to the
     * selectors.
     */
    static class HintLabelOption extends LabelOption {

        HintLabelOption(String name, String label) {
            super(name, label);
        }

        protected HintLabelOption(Element element) throws XMLSerializationException {
            super(element);
        }

        @Override
        protected JLabel createComponent() {
            GLabel textLabel = new GLabel((String) getValue(), true);
            textLabel.setForeground(UI.General.getTextSecondaryColor());
            return textLabel;
        }
    }
}

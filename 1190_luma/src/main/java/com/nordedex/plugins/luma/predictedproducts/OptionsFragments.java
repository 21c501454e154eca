/*
 * Shared builders for the From and To rows of the product options. The option names defined here
 * are read back by the predictors through getValueAsString, so a renamed constant changes both the
 * row built and the value read back. The hint labels describe which occurrence each side uses, or
 * that the region ends at a stop codon.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.jdom.Element;

public class OptionsFragments {

    public static final String FROM_START_OR_END = "fromStartOrEnd";
    public static final String FROM_ANNOTATION_SELECTOR = "fromAnnotationSelector";
    public static final String TO_START_OR_END = "toStartOrEnd";
    public static final String TO_ANNOTATION_SELECTOR = "toAnnotationSelector";

    /**
     * The "_type_" prefix makes describeSelector produce a "with the type" phrase.
     */
    private static final String SIG_PEPTIDE_TYPE = "_type_sig_peptide";
    public static final Options.OptionValue SIG_PEPTIDE_OPTION = new Options.OptionValue(SIG_PEPTIDE_TYPE, "Signal Peptide");
    /**
     * Package-visible because the predictors compare the combo values against its name.
     */
    static final Options.OptionValue START_OPTION = new Options.OptionValue("start", "start");
    private static final Options.OptionValue END_OPTION = new Options.OptionValue("end", "end");
    private static final List<Options.OptionValue> START_END_VALUES = List.of(START_OPTION, END_OPTION);
    /**
     * Top padding in pixels used by TopAlignedLabelOption.
     */
    private static final int defaultSize = 3;


    /**
     * annotationValues must be non-empty because its first entry is the default; callers pass
     * lists through defaultIfEmpty. The row defaults to "start" and is labelled first occurrence.
     */
    public static void addFromFields(Options options, List<Options.OptionValue> annotationValues) {
        options.beginAlignHorizontally("From", false);
        options.addComboBoxOption(FROM_START_OR_END, "", START_END_VALUES, START_OPTION);
        options.addComboBoxOption(FROM_ANNOTATION_SELECTOR, "of ", annotationValues, annotationValues.get(0));
        options.addCustomOption(new FromAndToRegionOptions.HintLabelOption("fromOccurrenceHint", "(first occurrence)"));
        options.endAlignHorizontally();
    }

    /**
     * Same shape as the From row, but defaults to "end" and is labelled last occurrence.
     */
    public static void addToFields(Options options, List<Options.OptionValue> annotationValues) {
        options.beginAlignHorizontally("To", false);
        options.addComboBoxOption(TO_START_OR_END, "", START_END_VALUES, END_OPTION);
        options.addComboBoxOption(TO_ANNOTATION_SELECTOR, "of ", annotationValues, annotationValues.get(0));
        options.addCustomOption(new FromAndToRegionOptions.HintLabelOption("toOccurrenceHint", "(last occurrence)"));
        options.endAlignHorizontally();
    }

    /**
     * Has no selector, only a hint, so the stop-codon predictor reads nothing from the To side.
     */
    public static void addToStopCodonHint(Options options) {
        options.beginAlignHorizontally("To", false);
        options.addCustomOption(new TopAlignedLabelOption("toStopCodonHint", "<html>next <b>stop codon</b></html>"));
        options.endAlignHorizontally();
    }

    /**
     * A label aligned to the top, so that hint labels line up with their
     * sibling components in an align horizontally row.
     */
    private static class TopAlignedLabelOption extends Options.LabelOption{
        protected TopAlignedLabelOption(Element e) throws XMLSerializationException {
            super(e);
        }

        /**
         * The label text becomes the option's value, which createComponent reads back.
         */
        protected TopAlignedLabelOption(String name, String label) {
            super(name, label);
        }

        @Override
        protected JLabel createComponent() {
            JLabel textLabel = new JLabel((String)getValue());

            textLabel.setVerticalAlignment(JLabel.TOP);
            // Pushes text down to align with the centre of the combo boxes.
            textLabel.setBorder(BorderFactory.createEmptyBorder(defaultSize, 0, 0, 0));
            return textLabel;
        }

    }
}

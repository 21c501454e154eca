package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.jdom.Element;

/**
 * Option rows which occur in multiple Options classes.
 * Each row is wrapped in its own {@link Options#beginAlignHorizontally(String, boolean)} /
 * {@link Options#endAlignHorizontally()} block.
 */
public class OptionsFragments {
    /**
     * These keys are the option names the rows register; other classes read the selected values
     * back using them, so renaming a key breaks those lookups.
     */
    public static final String
            FROM_START_OR_END = "fromStartOrEnd",
            FROM_ANNOTATION_SELECTOR = "fromAnnotationSelector",
            TO_START_OR_END = "toStartOrEnd",
            TO_ANNOTATION_SELECTOR = "toAnnotationSelector";
    /**
     * The leading underscore keeps this value apart from plain annotation names offered in the
     * same selector.
     */
    private static final String SIGNAL_PEPTIDE_BY_TYPE = "_type_sig_peptide";
    public static final Options.OptionValue SIGNAL_PEPTIDE_OPTION_VALUE =
            new Options.OptionValue(SIGNAL_PEPTIDE_BY_TYPE, "Signal Peptide");

    static final Options.OptionValue START = new Options.OptionValue("start", "start");
    private static final Options.OptionValue END = new Options.OptionValue("end", "end");
    private static final List<Options.OptionValue> START_OR_END_OPTIONS = List.of(START, END);

    /**
     * Top padding for labels, in pixels, so a top-aligned label lines up with the text inside the
     * neighbouring combo boxes.
     */
    private static final int ROW_LABEL_TOP_INSET = 3; // pixels

    /**
     * Prepares a form row describing the retrieval of a region
     * from the start or end of an annotation.
     *
     * @param fromAnnotationOptionValues For a prefix "From start/end of ..."
     */
    public static void addFromAnnotationRow(
            Options options,
            List<Options.OptionValue> fromAnnotationOptionValues
    ) {
        // The combo boxes and hint must be added between begin and end so they render on a single
        // "From" row.
        options.beginAlignHorizontally("From", false);

        options.addComboBoxOption(
                FROM_START_OR_END, "",
                START_OR_END_OPTIONS, START
        );
        options.addComboBoxOption(
                FROM_ANNOTATION_SELECTOR, "of ",
                fromAnnotationOptionValues, fromAnnotationOptionValues.get(0)
        );
        options.addCustomOption(new FromAndToRegionOptions.HintLabelOption(
                "fromOccurrenceHint", "(first occurrence)"
        ));

        options.endAlignHorizontally();
    }

    /**
     * Prepares a form row describing a region ending
     * at the start or end of an annotation.
     *
     * @param toAnnotationOptionValues For a prefix "To start/end of ..."
     */
    public static void addToAnnotationRow(
            Options options,
            List<Options.OptionValue> toAnnotationOptionValues
    ) {
        options.beginAlignHorizontally("To", false);

        options.addComboBoxOption(
                TO_START_OR_END, "",
                START_OR_END_OPTIONS, END
        );
        options.addComboBoxOption(
                TO_ANNOTATION_SELECTOR, "of ",
                toAnnotationOptionValues, toAnnotationOptionValues.get(0)
        );
        options.addCustomOption(new FromAndToRegionOptions.HintLabelOption(
                "toOccurrenceHint", "(last occurrence)"
        ));

        options.endAlignHorizontally();
    }

    public static void addStopCodonLabel(Options options) {
        // Takes the place of the "To" annotation row when a product ends at the next stop codon
        // instead of at an annotation.
        options.beginAlignHorizontally("To", false);
        //noinspection HtmlDeprecatedTag
        options.addCustomOption(new TopAlignedLabelOption("toStopCodonHint", "<html>next <b>stop codon</b></html>"));
        options.endAlignHorizontally();
    }

    private static class TopAlignedLabelOption extends Options.LabelOption {
        protected TopAlignedLabelOption(Element element) throws XMLSerializationException {
            super(element);
        }

        protected TopAlignedLabelOption(String name, String label) {
            super(name, label);
        }

        @Override
        protected JLabel createComponent() {
            final JLabel label = new JLabel((String) getValue());

            // A plain JLabel centres vertically; top alignment plus the inset keeps it level with
            // the row label.
            label.setVerticalAlignment(JLabel.TOP);
            label.setBorder(BorderFactory.createEmptyBorder(ROW_LABEL_TOP_INSET, 0, 0, 0));

            return label;
        }
    }
}

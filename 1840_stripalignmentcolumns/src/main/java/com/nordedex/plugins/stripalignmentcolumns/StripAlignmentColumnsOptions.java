/*
 * Builds the options that choose which alignment columns to strip, and turns the user's choice
 * into a WhatToStripOptionValue for the operation. For nucleotide or unknown sequence types, a
 * top-level radio picks either the per-value criteria, stripping every third column, or stripping
 * two columns per codon. Each codon mode has a start-column combo whose label is parsed as the
 * frame number. getWhatToStrip uses which combo is enabled to decide the mode, and
 * getMaximumExtractions gives the operation its annotation cap. Two nested value classes implement
 * the codon tests with modular arithmetic on 0-based column indices.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;

import org.virion.jam.util.SimpleListener;

/**
 * Options for a DocumentOperation to remove columns from an alignment
 */
public class StripAlignmentColumnsOptions extends Options {

    /**
     * Holds the per-value criteria; it lives inside the nested parentOptions rather than on this
     * object directly.
     */
    private final RadioOption<WhatToStripOptionValue> whatToStripOption;
    /**
     * Both combos are null when no top-level strip-type radio exists, and getWhatToStrip checks
     * for that.
     */
    private final ComboBoxOption<OptionValue> startColumnOption;
    private final ComboBoxOption<OptionValue> secondAndThirdStartColumnOption;

    private final BooleanOption maximumExtractionsEnabledOption;
    private final IntegerOption maximumExtractionsOption;

    /**
     * A single shared instance, because the change listener compares the selected value with it by
     * identity.
     */
    private static final OptionValue ALL_CONTAINING_OPTION_VALUE = new OptionValue("allContaining", "Strip all columns containing:");
    private static final int DEFAULT_MAXIMUM_EXTRACTIONS = 100000;

    StripAlignmentColumnsOptions(SequenceType sequenceType){
        super(StripAlignmentColumnsOptions.class);
        // A nested container for the whatToStrip radio and its dependents, given a 30-pixel left
        // border so it sits indented under the top-level choice.
        final Options parentOptions = new Options(this.getClass()) {
                @Override
                protected JPanel createPanel() {
                    final JPanel panel = super.createPanel();
                    panel.setBorder(new EmptyBorder(0, 30, 0, 0));
                    return panel;
                }
            };
        addChildOptions("whatToStripParentOptions", "", "", parentOptions);
        final RadioOption<OptionValue> stripTypeOption;

        // A null type, as passed from getGeneralOptions, gets the same three strip types as
        // nucleotide.
        if(sequenceType == SequenceType.NUCLEOTIDE || sequenceType == null) {
            OptionValue column3OptionValue = new OptionValue("column", "Strip every third column");
            OptionValue column23OptionValue = new OptionValue("secondAndThirdColumn", "Strip two adjacent columns per codon");
            List<OptionValue> stripTypeOptionValues = Arrays.asList(ALL_CONTAINING_OPTION_VALUE, column3OptionValue, column23OptionValue);
            stripTypeOption = addRadioOption("stripType", "", stripTypeOptionValues, stripTypeOptionValues.get(0), Alignment.VERTICAL_ALIGN);
        }
        else {
            // For any other type there is no top-level radio, so getWhatToStrip always falls
            // through to whatToStripOption.
            stripTypeOption = null;
        }

        List<WhatToStripOptionValue> whatToStripValues = WhatToStripOptionValue.getAllOptions(sequenceType);
        // The first value returned by getAllOptions is the default selection.
        whatToStripOption = parentOptions.addRadioOption("whatToStrip", "", whatToStripValues, whatToStripValues.get(0), Alignment.VERTICAL_ALIGN);
        whatToStripOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        for(WhatToStripOptionValue value : whatToStripValues) {
            final Options options = value.getOptions();
            if(options != null) {
                // A value's own sub-options are added only when it has any, and are tied to that
                // value with addDependent.
                parentOptions.addChildOptions("dependentOptions" + whatToStripOption.getName(), "", "", options);
                whatToStripOption.addDependent(value, options, true);
            }
        }

        if(stripTypeOption != null) {
            // parentOptions depends on the first strip type; the listener below also enables it
            // only while that value is selected.
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(0), parentOptions, true);
            stripTypeOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    parentOptions.setEnabled(stripTypeOption.getValue() == ALL_CONTAINING_OPTION_VALUE);
                }
            });

            // getWhatToStrip parses these labels with Integer.parseInt as the frame, so they must
            // stay numeric.
            List<OptionValue> startFromValues = Arrays.asList(new OptionValue("first", "1"),
                    new OptionValue("second", "2"),
                    new OptionValue("third", "3"));
            // Every-third mode defaults to frame 3, while the two-column mode below defaults to
            // frame 2.
            startColumnOption = addComboBoxOption("column",
                    "Start with column", startFromValues, startFromValues.get(2));
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(1), startColumnOption, true);

            secondAndThirdStartColumnOption = addComboBoxOption("startColumnWhenStrippingSecondAndThird",
                    "Start with column", startFromValues, startFromValues.get(1));
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(2), secondAndThirdStartColumnOption, true);
        }
        else {
            startColumnOption = null;
            secondAndThirdStartColumnOption = null;
        }

        // Puts the checkbox and the integer field on one row.
        beginAlignHorizontally("", false);
        maximumExtractionsEnabledOption = addBooleanOption("enableMaximumExtractionsOption",
                "Don't preserve original numbering if stripping more than", true);
        maximumExtractionsEnabledOption.setAdvanced(true);
        // Accepts 1 up to Integer.MAX_VALUE, defaulting to 100000, and is a dependent of the
        // checkbox above.
        maximumExtractionsOption = addIntegerOption("maximumExtractionsOption", "", DEFAULT_MAXIMUM_EXTRACTIONS, 1, Integer.MAX_VALUE);
        maximumExtractionsOption.setUnits(" sequence regions");
        maximumExtractionsOption.setDescription("<html>Don't preserve original nucleotide/amino acid numbering in alignments " +
                "when stripping more than this number of sequence regions.<br/><br/>" +
                "Increasing this will result in a longer time being taken to strip the columns, " +
                "as well as increased memory to view and generate the document.</html>");
        maximumExtractionsEnabledOption.addDependent(maximumExtractionsOption, true);
        maximumExtractionsOption.setAdvanced(true);
        endAlignHorizontally();
    }

    WhatToStripOptionValue getWhatToStrip() {
        // A combo counts as chosen only while enabled, i.e. while its strip type is selected; for
        // example, every-third with "3" gives ColumnOptionValue(3).
        if(startColumnOption != null && startColumnOption.isEnabled()) {
            return new ColumnOptionValue(Integer.parseInt(startColumnOption.getValue().getLabel()));
        }
        if(secondAndThirdStartColumnOption != null && secondAndThirdStartColumnOption.isEnabled()) {
            return new SecondAndThirdColumnOptionValue(Integer.parseInt(secondAndThirdStartColumnOption.getValue().getLabel()));
        }
        return whatToStripOption.getValue();
    }

    /**
     * @return The maximum number of annotations to create when stripping columns. If this number is exceeded
     * regions will be created but annotations won't be created to preserve the original numbering.  <code>null</code>
     * indicates that there is no maximum.
     */
    @Nullable
    Integer getMaximumExtractions() {
        // Returns null when the checkbox is off; performOperation then creates annotations however
        // many regions there are.
        return !maximumExtractionsEnabledOption.getValue() ? null : maximumExtractionsOption.getValue();
    }

    private static class ColumnOptionValue extends WhatToStripOptionValue {
        private int frame;

        ColumnOptionValue(int frame) {
            super("", "", "");
            this.frame = frame;
        }

        @Override
        ColumnStripCriterion createCriterion(SequenceAlignmentDocument alignment, Cancelable cancelable) {
            // Built with an empty description, so it carries no column wording of its own.
            return new ColumnStripCriterion("") {
                @Override
                boolean isStripped(int column) throws DocumentOperationException {
                    // Frame f strips 0-based columns f-1, f+2, f+5 and so on; frame 3 strips 2, 5,
                    // 8 (1-based 3, 6, 9). Earlier columns give a negative remainder and are kept.
                    return (column - (frame - 1)) % 3 == 0;
                }
            };
        }

        @Override
        String getColumnLabel() {
            return "Columns at codon position 3 in frame " + frame;
        }
    }

    private static class SecondAndThirdColumnOptionValue extends WhatToStripOptionValue {

        private int frame;

        SecondAndThirdColumnOptionValue(int frame) {
            super("", "", "");
            this.frame = frame;
        }

        @Override
        ColumnStripCriterion createCriterion(SequenceAlignmentDocument alignment, Cancelable cancelable) {
            return new ColumnStripCriterion("") {
                @Override
                boolean isStripped(int column) throws DocumentOperationException {
                     // Adding 3 keeps position non-negative, since frame-1 is at most 2. For frame
                     // 2, position is column+2, so columns 1-2 and 4-5 are stripped while 0 and 3
                     // are kept, i.e. 1-based columns 2 and 3 of each triplet.
                     int position = (column - (frame - 1) + 3);
                     return position % 3 == 0 || position % 3 == 1;
                }
            };
        }

        @Override
        String getColumnLabel() {
            return "Columns at codon positions 2 and 3 in frame " + frame;
        }
    }
}

/*
 * Builds the options panel for the strip operation and turns the user's choice into a
 * WhatToStripOptionValue. Nucleotide alignments get an extra radio pair that switches between the
 * list of content-based choices and a combo box that picks the frame for stripping every third
 * column. Other sequence types show only the content-based list, and both the radio pair and the
 * combo stay null.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class StripAlignmentColumnsOptions extends Options {
    private final RadioOption<OptionValue> stripType;
    private final RadioOption<WhatToStripOptionValue> whatToStrip;
    private final ComboBoxOption<Options.OptionValue> column;

    StripAlignmentColumnsOptions(SequenceType sequenceType) {
        super(StripAlignmentColumnsOptions.class);

        if(sequenceType == SequenceType.NUCLEOTIDE) {
            List<OptionValue> stripTypeOptions = Arrays.asList(
                    new OptionValue("allContaining", "Strip all columns containing:"),
                    new OptionValue("column", "Strip every third column")
            );
            stripType = addRadioOption("stripType", "", stripTypeOptions, stripTypeOptions.get(0), Alignment.VERTICAL_ALIGN);
        } else {
            stripType = null;
        }

        List<WhatToStripOptionValue> optionValues = WhatToStripOptionValue.getOptionsFor(sequenceType);
        whatToStrip = addRadioOption("whatToStrip", "", optionValues, optionValues.get(0), Alignment.VERTICAL_ALIGN);
        if(stripType != null) {
            // The content list depends on the first radio value and the combo box on the second;
            // getWhatToStrip checks column.isEnabled() to tell which one is in effect.
            stripType.addDependent(stripType.getPossibleOptionValues().get(0), whatToStrip, true);

            List<OptionValue> columnOptions = Arrays.asList(new OptionValue("first", "1"), new OptionValue("second", "2"), new OptionValue("third", "3"));
            column = addComboBoxOption("column", "Start with column", columnOptions, columnOptions.get(2));
            stripType.addDependent(stripType.getPossibleOptionValues().get(1), column, true);
        } else {
            column = null;
        }
    }

    /**
     * The combo label, "1" to "3", is parsed as the frame; without the nucleotide radio pair the
     * list choice is returned directly.
     */
    WhatToStripOptionValue getWhatToStrip() {
        if(column != null && column.isEnabled()) {
            return new ColumnOptionValue(Integer.parseInt(column.getValue().getLabel()));
        }
        return whatToStrip.getValue();
    }

    private static class ColumnOptionValue extends WhatToStripOptionValue {
        private int column;

        ColumnOptionValue(int column) {
            super("", "", "");
            this.column = column;
        }

        @Override
        StripFilter createFilter(final SequenceAlignmentDocument alignment) {

            return new StripFilter("") {
                @Override
                boolean shouldStrip(int i) throws DocumentOperationException {
                    // Strips i when i minus (column-1) is a multiple of 3, so frame 1 strips 0, 3,
                    // 6 and frame 3 strips 2, 5, 8. Java's % keeps the sign, so for frame 3 at i=0
                    // the remainder is -2 and column 0 is kept.
                    return (i - (column - 1))%3 == 0;
                }
            };
        }

        @Override
        String describe() {
            return "Columns at codon position 3 in frame " + column;
        }
    }
}

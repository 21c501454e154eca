/*
 * Builds the option panel for the strip. The what-to-strip radio values from getAvailableStrips
 * sit in parentOptions, indented on the left, with any dependent options shown to their right. For
 * nucleotide alignments a top-level radio chooses between that list and stripping every third
 * column. A listener enables one side and disables the other, and a combo sets the starting
 * column. getWhatToStrip reads this state and returns the value that performOperation builds its
 * filter from.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.SequenceType;

import org.virion.jam.util.SimpleListener;

/**
 * Options for the Strip Alignment Columns plugin
 *
 */
public class StripAlignmentColumnsOptions extends Options {
    /**
     * Null unless the alignment is nucleotide, as is columnOption.
     */
    private final RadioOption<OptionValue> stripTypeOption;
    private final RadioOption<WhatToStripOptionValue> whatToStripOption;
    private final ComboBoxOption<OptionValue> columnOption;
    private final OptionValue allContainingOption = new OptionValue("allContaining", "Strip all columns containing:");
    private OptionValue everyThirdOption = new OptionValue("column", "Strip every third column");

    StripAlignmentColumnsOptions(SequenceType sequenceType) {
        super(StripAlignmentColumnsOptions.class);
        final Options parentOptions = new Options(this.getClass()) {
            // indent the nested options by 30 pixels on the left
            @Override
            protected JPanel createPanel() {
                JPanel toReturn = super.createPanel();
                toReturn.setBorder(new EmptyBorder(0, 30, 0, 0));
                return toReturn;
            }
        };
        addChildOptions("whatToStripParentOptions", "", "", parentOptions);

        if (sequenceType == SequenceType.NUCLEOTIDE) {
            List<OptionValue> stripTypes = Arrays.asList(allContainingOption, everyThirdOption);
            stripTypeOption = addRadioOption("stripType", "", stripTypes, stripTypes.get(0), Alignment.VERTICAL_ALIGN);
        } else {
            stripTypeOption = null;
        }
        // The first value, NoDisagreements, is the default selection.
        List<WhatToStripOptionValue> optionValueList = WhatToStripOptionValue.getAvailableStrips(sequenceType);
        whatToStripOption = parentOptions.addRadioOption("whatToStrip", "", optionValueList, optionValueList.get(0), Alignment.VERTICAL_ALIGN);
        //we want to put the dependent options (user specifiable extra rows) on the right
        whatToStripOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        // Only values that return dependent options get a child panel, tied to that radio value.
        for (WhatToStripOptionValue optionValue : optionValueList) {
            Options dependentOptions = optionValue.getDependentOptions();
            if (dependentOptions != null) {
                parentOptions.addChildOptions("dependentOptions" + whatToStripOption.getName(), "", "", dependentOptions);
                whatToStripOption.addDependent(optionValue, dependentOptions, true);
            }
        }

        if (stripTypeOption != null) {
            //enable the options that belong to the selected strip type
            stripTypeOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    parentOptions.setEnabled(stripTypeOption.getValue() == allContainingOption);
                    columnOption.setEnabled(stripTypeOption.getValue() == everyThirdOption);
                }
            });

            //this makes parentOptions enabled/disabled when allContainingOption is selected/deselected
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(0), parentOptions, true);

            List<OptionValue> columns = Arrays.asList(
                    new OptionValue("first", "1"),
                    new OptionValue("second", "2"),
                    new OptionValue("third", "3")
            );
            // Labels "1" to "3" are parsed by getWhatToStrip as the codon frame; "3" is the
            // default.
            columnOption = addComboBoxOption("column", "Start with column", columns, columns.get(2));
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(1), columnOption, true);
        } else {
            columnOption = null;
        }
    }

    /**
     * The combo's enabled state marks every-third-column mode and picks between a new
     * ColumnOptionValue and the radio selection. For non-nucleotide alignments the radio value is
     * always returned.
     */
    WhatToStripOptionValue getWhatToStrip() {
        if (columnOption != null && columnOption.isEnabled()) {
            return new ColumnOptionValue(Integer.parseInt(columnOption.getValue().getLabel()));
        }
        return whatToStripOption.getValue();
    }

    /**
     * Not shown in the radio list; it is built on demand from the combo and has an empty name and
     * label, so describeStrip is overridden.
     */
    private static class ColumnOptionValue extends WhatToStripOptionValue {
        private int codonFrame;

        ColumnOptionValue(int codonFrame) {
            super("", "", "");
            this.codonFrame = codonFrame;
        }

        @Override
        ColumnFilter createFilter(SequenceAlignmentDocument alignment) {
            return new ColumnFilter("") {

                @Override
                boolean isStripped(int column) throws DocumentOperationException {
                    // Strips 0-based columns frame-1, frame+2 and so on; for example, frame 3
                    // strips columns 2, 5, 8 (1-based 3, 6, 9). Earlier columns give a negative
                    // remainder rather than 0, so they are kept.
                    return (column - (codonFrame - 1)) % 3 == 0;
                }
            };
        }

        @Override
        String describeStrip() {
            return "Columns at codon position 3 in frame " + codonFrame;
        }
    }
}

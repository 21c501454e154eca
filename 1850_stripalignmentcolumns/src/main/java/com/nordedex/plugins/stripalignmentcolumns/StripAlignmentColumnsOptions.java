/*
 * Builds the options panel that picks which columns to strip and turns the selection into a
 * WhatToStripOptionValue. For nucleotide or unknown types, a top radio offers three choices, each
 * enabling its own controls: strip by content, strip every third column, or strip two adjacent
 * columns per codon. Other types show only the content choices. getWhatToStrip checks the two
 * frame combos first and falls back to the content radio, so each combo must be disabled while its
 * choice is not selected. The two private value classes build position-based matchers from a
 * 1-based frame number.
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
import jebl.util.Cancelable;

import org.virion.jam.util.SimpleListener;

public class StripAlignmentColumnsOptions extends Options {
    private final RadioOption<WhatToStripOptionValue> whatToStripOption;
    private final ComboBoxOption<OptionValue> columnOption;
    private final ComboBoxOption<OptionValue> startColumnOption;

    /**
     * Shared instance so the change listener can test the selection by identity.
     */
    private static final OptionValue ALL_CONTAINING = new OptionValue("allContaining", "Strip all columns containing:");

    StripAlignmentColumnsOptions(SequenceType type) {
        super(StripAlignmentColumnsOptions.class);


        // Holds the content choices in a panel indented 30 pixels from the left.
        final Options parentOptions = new Options(getClass()) {
            @Override
            protected JPanel createPanel() {
                JPanel panel = super.createPanel();
                panel.setBorder(new EmptyBorder(0, 30, 0, 0));
                return panel;
            }
        };
        addChildOptions("whatToStripParentOptions", "", "", parentOptions);

        final RadioOption<OptionValue> stripTypeOption;
        // A null type, as from the general options, is treated like nucleotide and gets the codon
        // choices.
        if(type == SequenceType.NUCLEOTIDE || type == null) {
            OptionValue column = new OptionValue("column", "Strip every third column");
            OptionValue second = new OptionValue("secondAndThirdColumn", "Strip two adjacent columns per codon");
            List<OptionValue> options = Arrays.asList(ALL_CONTAINING, column, second);
            stripTypeOption = addRadioOption("stripType", "", options, options.get(0), Alignment.VERTICAL_ALIGN);
        }
        else {
            stripTypeOption = null;
        }

        // The first listed value is the default.
        List<WhatToStripOptionValue> options = WhatToStripOptionValue.getOptionValues(type);
        whatToStripOption = parentOptions.addRadioOption("whatToStrip", "", options, options.get(0), Alignment.VERTICAL_ALIGN);
        whatToStripOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // Values without extra settings return null and get no dependent panel.
        for (WhatToStripOptionValue value : options) {
            Options dependentOptions = value.getDependentOptions();
            if(dependentOptions != null) {
                parentOptions.addChildOptions("dependentOptions" + whatToStripOption.getName(), "", "", dependentOptions);
                whatToStripOption.addDependent(value, dependentOptions, true);
            }
        }

        // Only nucleotide or unknown types reach this branch; otherwise both combos stay null and
        // getWhatToStrip skips them.
        if(stripTypeOption != null) {
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(0), parentOptions, true);
            stripTypeOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Compares by identity with ALL_CONTAINING, so the content choices are enabled
                    // only while the first strip-type choice is selected.
                    parentOptions.setEnabled(stripTypeOption.getValue() == ALL_CONTAINING);
                }
            });

            // The labels "1" to "3" are parsed as the frame number in getWhatToStrip; the
            // every-third-column combo defaults to 3 and the two-column combo to 2.
            List<OptionValue> frames = Arrays.asList(new OptionValue("first", "1"), new OptionValue("second", "2"), new OptionValue("third", "3"));
            columnOption = addComboBoxOption("column", "Start with column", frames, frames.get(2));
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(1), columnOption, true);

            startColumnOption = addComboBoxOption("startColumnWhenStrippingSecondAndThird", "Start with column", frames, frames.get(1));
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(2), startColumnOption, true);
        }
        else {
            columnOption = null;
            startColumnOption = null;
        }
    }

    /**
     * A combo counts only while it is enabled, which ties it to its strip-type choice; with
     * neither enabled, the content radio's value is returned.
     */
    WhatToStripOptionValue getWhatToStrip() {
        if(columnOption != null && columnOption.isEnabled()) {
            return new ColumnOptionValue(Integer.parseInt(columnOption.getValue().getLabel()));
        }
        if(startColumnOption != null && startColumnOption.isEnabled()) {
            return new SecondAndThirdColumnOptionValue(Integer.parseInt(startColumnOption.getValue().getLabel()));
        }
        return whatToStripOption.getValue();
    }

    /**
     * Strips one column per codon: frame f selects the 0-based columns f-1, f+2, f+5 and so on.
     */
    private static class ColumnOptionValue extends WhatToStripOptionValue {
        private int frame;
        ColumnOptionValue(int openorf) {
            super("", "", "");
            this.frame = openorf;
        }

        @Override
        ColumnMatcher createColumnMatcher(SequenceAlignmentDocument documents, Cancelable cancelable) {
            return new ColumnMatcher("") {
                @Override
                boolean matches(int column) throws DocumentOperationException {
                    // For frame 3 this matches 0-based columns 2, 5 and 8, the 3rd, 6th and 9th;
                    // earlier columns give a negative remainder and never match.
                    return ((column - (frame - 1)) % 3 == 0);
                }
            };
        }

        @Override
        String getDescription() {
            return "Columns at codon position 3 in frame " + frame;
        }
    }

    /**
     * Strips two adjacent columns per codon, starting at 1-based column startColumn, and keeps
     * every third column.
     */
    private static class SecondAndThirdColumnOptionValue extends WhatToStripOptionValue {
        private int startColumn;

        SecondAndThirdColumnOptionValue(int startColumn) {
            super("", "", "");
            this.startColumn = startColumn;
        }

        @Override
        ColumnMatcher createColumnMatcher(SequenceAlignmentDocument documents, Cancelable cancelable) {
            return new ColumnMatcher("") {
                @Override
                boolean matches(int column) throws DocumentOperationException {
                    // Adding 3 keeps newColumn positive for column 0 with frames 1 to 3. With
                    // startColumn 2, columns 0 to 3 map to 2, 3, 4 and 5, so 0-based columns 1 and
                    // 2 are stripped while 0 and 3 are kept.
                    int newColumn = column - (startColumn - 1) + 3;
                    return (newColumn % 3 == 0) || (newColumn % 3 == 1); // shift column so that we can take a mod and check for remainder
                }
            };
        }

        @Override
        String getDescription() {
            return "Columns at codon positions 2 and 3 in frame " + startColumn;
        }
    }
}

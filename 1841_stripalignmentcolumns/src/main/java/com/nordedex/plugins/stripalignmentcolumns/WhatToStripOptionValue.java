/*
 * Defines the strip choices offered as radio values; each turns an alignment into a ColumnFilter
 * and can describe itself for the result. NoDisagreements, TransitionsOnly and GapsOnly build one
 * derived sequence through consensusOf and classify each column by its state via stateAt.
 * PercentageOfGaps and AtLeastOneGap instead scan every row once when the filter is created,
 * counting or flagging '-' characters while ignoring positions covered by annotations of type
 * "trimmed". PercentageOfGaps also supplies its own threshold control as dependent options.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSpinner;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

abstract class WhatToStripOptionValue extends Options.OptionValue {

    WhatToStripOptionValue(String name, String label, String description) {
        super(name, label, description);
    }

    /**
     * Called once per run; the returned filter does its per-alignment work at construction and
     * then answers isStripped for each column.
     */
    abstract ColumnFilter createFilter(SequenceAlignmentDocument alignment);

    /**
     * Null means no extra controls; StripAlignmentColumnsOptions places non-null ones next to this
     * value's radio button.
     */
    Options getDependentOptions() {
        return null;
    }

    /**
     * The list order is the radio order, and the first entry is the default. Nucleotide alignments
     * get five choices and others get four, because TransitionsOnly is left out.
     */
    static List<WhatToStripOptionValue> getAvailableStrips(SequenceType sequenceType) {
        List<WhatToStripOptionValue> toReturn = new ArrayList<WhatToStripOptionValue>();
        toReturn.add(new NoDisagreements(sequenceType));
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            toReturn.add(new TransitionsOnly(sequenceType));
        }
        toReturn.add(new GapsOnly(sequenceType));
        toReturn.add(new PercentageOfGaps());
        toReturn.add(new AtLeastOneGap(sequenceType));
        return toReturn;
    }

    /**
     * Any type other than amino acid, including nucleotide, is called bases.
     */
    private static String residueLabel(SequenceType sequenceType) {
        return sequenceType == SequenceType.AMINO_ACID ? "residues" : "bases";
    }

    /**
     * Used as the start of the new alignment's description; subclasses may override it.
     */
    String describeStrip() {
        return "Columns with " + getLabel();
    }

    static class NoDisagreements extends WhatToStripOptionValue {

        NoDisagreements(SequenceType sequenceType) {
            super("noDisagreements",
                    "Identical " + residueLabel(sequenceType),
                    "<html>Strips all columns that are identical" +
                            " (those columns containing the same " + residueLabel(sequenceType) + " or columns consisting entirely of gaps.). <br>" +
                            "Trimmed regions in sequences are ignored when deciding whether or not to strip a column, so a column containing disagreements that are only " +
                            "in trimmed regions will be stripped." +
                            "</html>");
        }

        @Override
        ColumnFilter createFilter(final SequenceAlignmentDocument alignment) {
            return new ColumnFilter("no disagreements") {
                // Built once when the filter is created, not once per column.
                private final SequenceDocument consensus = consensusOf(alignment);

                @Override
                public boolean isStripped(int column) throws DocumentOperationException {
                    State state = stateAt(consensus, column);
                    // Stripped when the consensus character maps to a gap or to an unambiguous
                    // state; an ambiguous state keeps the column.
                    return state.isGap() || !state.isAmbiguous();
                }
            };
        }
    }

    static class TransitionsOnly extends WhatToStripOptionValue {

        TransitionsOnly(SequenceType sequenceType) {
            super("transitionsOnly",
                    "Identical " + residueLabel(sequenceType) + " or transitions only",
                    "<html>Strips all columns that contain only transitions. Also strips identical columns. " +
                            "Columns containing transversions or indels will be preserved. <br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column, so a column containing " +
                            "disagreements or transversions that are only in trimmed regions will be stripped.</html>");
        }

        @Override
        ColumnFilter createFilter(final SequenceAlignmentDocument alignment) {
            return new ColumnFilter("only transitions or agreements") {

                private final SequenceDocument consensus = consensusOf(alignment);

                @Override
                boolean isStripped(int column) throws DocumentOperationException {
                    State state = stateAt(consensus, column);
                    // A consensus of A, G or R (A or G) counts as purine-only, and C, T or Y (C or
                    // T) as pyrimidine-only, so such columns are stripped, as are gap columns; any
                    // other state keeps the column.
                    return (state.isGap() || purines.contains(state) || pyrimidines.contains(state));
                }

                // Field initializers run when the anonymous filter is constructed, so both lists
                // are ready before isStripped is called.
                private List<NucleotideState> pyrimidines = Arrays.asList(Nucleotides.C_STATE, Nucleotides.T_STATE, Nucleotides.Y_STATE);
                private List<NucleotideState> purines = Arrays.asList(Nucleotides.A_STATE, Nucleotides.G_STATE, Nucleotides.R_STATE);
            };
        }
    }

    static class PercentageOfGaps extends WhatToStripOptionValue {

        /**
         * The instance initializer assigns the outer gapPercentOption while gapOptions is being
         * built.
         */
        private Options gapOptions = new Options() {
            {
                // Whole percent from 0 to 100, default 0.
                gapPercentOption = addIntegerOption("percentageOfGapsOption", "At least ", 0, 0, 100);
                gapPercentOption.setUnits("% gaps");
            }

            // Shrinks the spinner to its minimum size before the panel is built.
            @Override
            protected JPanel createPanel() {
                ((JSpinner) gapPercentOption.getComponent()).setPreferredSize(((JSpinner) gapPercentOption.getComponent()).getMinimumSize());
                return super.createPanel();
            }
        };

        /**
         * Has no initializer, so the value set while gapOptions is constructed above is kept;
         * giving it one would overwrite that value.
         */
        private Options.IntegerOption gapPercentOption;

        PercentageOfGaps() {
            super("percentageOfGaps",
                    "",
                    "<html>Strips all columns containing at least this percentage of gaps (inclusive). " +
                            "Columns containing less than this percentage of gaps will be preserved. <br>" +
                            "Trimmed regions in sequences are ignored when deciding whether or not to strip a column so a column containing only gaps and " +
                            "trimmed annotations will be stripped.</html>");
            // Requests a compact horizontal layout for the percentage control.
            gapOptions.setHorizontallyCompact(true);
        }

        @Override
        Options getDependentOptions() {
            return gapOptions;
        }

        @Override
        ColumnFilter createFilter(final SequenceAlignmentDocument alignment) {
            // The label captures the percentage at creation, but isStripped reads the option
            // afresh on each call.
            return new ColumnFilter("at least " + gapPercentOption.getValue() + "% gaps") {

                private int sequenceCount = alignment.getNumberOfSequences();
                // One count per column, sized from the first sequence; the loop below requires
                // every row to have that length.
                private int[] gapCounts = new int[alignment.getSequence(0).getSequenceLength()];
                {
                    for(int seq = 0; seq < alignment.getNumberOfSequences(); seq++) {
                        CharSequence sequence = alignment.getSequence(seq).getCharSequence();
                        // 0-based mask of the positions covered by this row's trimmed annotations.
                        boolean[] trimmed = getTrimmedMask(SequenceUtilities.getAnnotationsOfType(alignment.getSequence(seq).getSequenceAnnotations(), "trimmed"), sequence.length());

                        for(int base = 0; base < sequence.length(); base++) {
                            // Only '-' characters outside trimmed regions count as gaps.
                            gapCounts[base] += (!trimmed[base] && sequence.charAt(base) == '-' ? 1 : 0);
                        }
                    }
                }

                @Override
                boolean isStripped(int column) throws DocumentOperationException {
                    // Gaps as a percentage of all rows, with trimmed rows still in the
                    // denominator. For example, 3 gaps in 10 rows is 30.0, which is stripped at a
                    // 30 threshold but kept at 31. A threshold of 0 strips every column.
                    return (gapCounts[column] * 100.0 / sequenceCount) >= gapPercentOption.getValue().intValue();
                }
            };
        }
    }

    /**
     * Converts 1-based inclusive annotation intervals to a 0-based mask, clamping each interval to
     * 1..length; for example, interval 3-5 with length 4 marks indexes 2 and 3. Overlapping
     * intervals are harmless.
     */
    static boolean[] getTrimmedMask(List<SequenceAnnotation> trimmed, int length) {
        boolean[] toReturn = new boolean[length];
        for(SequenceAnnotation annotation : trimmed) {
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                for(int i = Math.max(1, interval.getMinimumIndex()); i <= Math.min(length, interval.getMaximumIndex()); i++) {
                    toReturn[i - 1] = true;
                }
            }
        }
        return toReturn;
    }

    static class GapsOnly extends WhatToStripOptionValue {

        GapsOnly(SequenceType sequenceType) {
            super("gapsOnly",
                    "Gaps only",
                    "<html>Strips all columns containing only gaps. " +
                            "Columns containing gaps as well as " + residueLabel(sequenceType) + " will be preserved. <br>" +
                            "Trimmed regions in sequences are ignored when deciding whether or not to strip a column so a column containing only gaps and " +
                            "trimmed annotations will be stripped.</html>");
        }

        @Override
        ColumnFilter createFilter(final SequenceAlignmentDocument alignment) {
            return new ColumnFilter("nothing but gaps") {
                private final SequenceDocument consensus = consensusOf(alignment);

                @Override
                boolean isStripped(int column) throws DocumentOperationException {
                    // Stripped only when the consensus character maps to a gap state.
                    return stateAt(consensus, column).isGap();
                }
            };
        }
    }

     static class AtLeastOneGap extends WhatToStripOptionValue {

        AtLeastOneGap(SequenceType sequenceType) {
            super("atLeastOneGap",
                    "At least one gap",
                    "<html>Strips all columns containing at least one gap. <br>" +
                            "Trimmed regions in sequences are ignored when deciding whether or not to strip a column so a column containing gaps only in " +
                            "trimmed regions will not be stripped.</html>");
        }

        @Override
        ColumnFilter createFilter(final SequenceAlignmentDocument alignment) {
            return new ColumnFilter("at least one gap") {

                // True for a column once any row has an untrimmed gap there; filled by the
                // initializer below.
                private boolean[] gapFlags = new boolean[alignment.getSequence(0).getSequenceLength()];
                {
                    for (int seq = 0; seq < alignment.getNumberOfSequences(); seq++) {
                        CharSequence sequence = alignment.getSequence(seq).getCharSequence();
                        boolean[] trimmed = new boolean[sequence.length()];
                        for (SequenceAnnotation anno : SequenceUtilities.getAnnotationsOfType(alignment.getSequence(seq).getSequenceAnnotations(), "trimmed")) {
                            for (SequenceAnnotationInterval interval : anno.getIntervals()) {
                                // Converts the 1-based annotation interval into 0-based indexes of
                                // this row's mask.
                                for(int i=Math.max(1, interval.getMinimumIndex()); i<=interval.getMaximumIndex(); i++){
                                    trimmed[i-1] = true;
                                }
                            }
                        }
                        for(int c=0; c<sequence.length(); c++){
                            // OR-accumulates across rows, so a single untrimmed '-' in any row
                            // flags the column.
                            gapFlags[c] |= (!trimmed[c] && sequence.charAt(c) == '-');
                        }
                    }
                }

                @Override
                boolean isStripped(int column) throws DocumentOperationException {
                    return this.gapFlags[column];
                }
            };
        }
    }
}

/*
 * Supplies the user-selectable strip rules for an alignment, each an OptionValue that builds a
 * ColumnStripCriterion answering, column by column, whether that column is stripped. getAllOptions
 * assembles the list in display order and offers the transitions rule only for nucleotide or
 * unknown (null) sequence types. The identical, transitions and gaps-only rules classify the State
 * that stateAt reads from the consensusOf result. The percentage, at-least-one-gap and ambiguity
 * rules instead scan every sequence once while the criterion is built, filling a per-column array
 * and checking the Cancelable after each sequence. The gap rules ignore characters inside
 * "trimmed" annotation ranges.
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

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.Cancelable;

abstract class WhatToStripOptionValue extends Options.OptionValue {
    WhatToStripOptionValue(String name, String label, String description) {
        super(name, label, description);
    }

    /**
     * Called when the operation runs; the scanning rules do all their work while building the
     * criterion, so their isStripped is a plain array lookup.
     */
    abstract ColumnStripCriterion createCriterion(SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException;

    /**
     * Extra settings shown with this choice; null means it has none, and in this file only
     * PercentageOfGaps overrides it.
     */
    Options getOptions() {
        return null;
    }

    static List<WhatToStripOptionValue> getAllOptions(SequenceType sequenceType) {
        List<WhatToStripOptionValue> options = new ArrayList<WhatToStripOptionValue>();
        options.add(new NoDisagreements(sequenceType));
        // A null type stands for an alignment whose type is not known yet and gets every rule,
        // including transitions; amino-acid alignments never get it.
        if(sequenceType == SequenceType.NUCLEOTIDE || sequenceType == null) {
            options.add(new TransitionsOnly(sequenceType));
        }
        options.add(new GapsOnly(sequenceType));
        options.add(new PercentageOfGaps());
        options.add(new AtLeastOneGap(sequenceType));
        options.add(new AtLeastOneAmbiguity(sequenceType));
        return options;
    }

    private static String getResidueName(SequenceType sequenceType) {
        if(sequenceType == null) {
            return "residues or bases";
        }
        return sequenceType == SequenceType.AMINO_ACID ? "residues" : "bases";
    }

    /**
     * For example, GapsOnly yields "Columns with Gaps only".
     */
    String getColumnLabel() {
        return "Columns with "+getLabel();
    }

    static class NoDisagreements extends WhatToStripOptionValue {
        NoDisagreements(SequenceType sequenceType) {
            super("noDisagreements", "Identical " + getResidueName(sequenceType), "<html>" +
                    "Strips all columns that are identical (those columns containing the same " + getResidueName(sequenceType) + " or columns consisting entirely of gaps.). " +
                    "<br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column, " +
                    "so a column containing disagreements that are only in trimmed regions will be stripped." +
                    "</html>");
        }

        @Override
        ColumnStripCriterion createCriterion(final SequenceAlignmentDocument document1, Cancelable cancelable) throws DocumentOperationException {
            return new ColumnStripCriterion("no disagreements") {
                private final SequenceDocument consensus = consensusOf(document1);

                @Override
                public boolean isStripped(int columnIndex) throws DocumentOperationException {
                    State state = stateAt(consensus, columnIndex);
                    // Stripped when the state at this column is a gap or is unambiguous, so only
                    // an ambiguous state keeps the column.
                    return state.isGap() || !state.isAmbiguous();
                }
            };
        }
    }

    /**
     * Strategy for striping columns that contain no transversions or indels.
     */
    static class TransitionsOnly extends WhatToStripOptionValue {
        TransitionsOnly(SequenceType sequenceType) {
            super("transitionsOnly", "Identical " + getResidueName(sequenceType) + " or transitions only",
                    "<html>Strips all columns that contain only transitions. Also strips identical columns. " +
                    "Columns containing transversions or indels will be preserved. " +
                    "<br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column, " +
                    "so a column containing disagreements or transversions that are only in trimmed regions will be stripped.</html>");
        }

        @Override
        ColumnStripCriterion createCriterion(final SequenceAlignmentDocument document1, Cancelable cancelable) throws DocumentOperationException {
            return new ColumnStripCriterion("only transitions or agreements") {
                private final SequenceDocument consensus = consensusOf(document1);

                @Override
                boolean isStripped(int columnIndex) throws DocumentOperationException {
                    State state = stateAt(consensus, columnIndex);
                    // Stripped when the state is a gap or stays within one of the two base
                    // classes; any state outside both lists keeps the column.
                    return state.isGap() || purines.contains(state) || pyrimidines.contains(state);
                }
                // Each list holds two bases plus the ambiguity code covering both, so a state of Y
                // (C or T) or R (A or G) still counts as transitions only.
                private List<NucleotideState> pyrimidines = Arrays.asList(Nucleotides.C_STATE, Nucleotides.T_STATE, Nucleotides.Y_STATE);
                private List<NucleotideState> purines = Arrays.asList(Nucleotides.A_STATE, Nucleotides.G_STATE, Nucleotides.R_STATE);
            };
        }
    }

    static class PercentageOfGaps extends WhatToStripOptionValue {
        /**
         * The instance initializer assigns percentageOption; the field declared below has no
         * initializer, so it keeps that value, and adding "= null" there would wipe it.
         */
        private Options options = new Options() {
            {
                // The range is 0 to 100 with a default of 0. Because the test is inclusive, a
                // setting of 0 strips every column.
                percentageOption = addIntegerOption("percentageOfGapsOption", "", 0, 0, 100);
                percentageOption.setUnits("% gaps");
            }

            @Override
            protected JPanel createPanel() {
                // Keep the spinner at its minimum size
                ((JSpinner)percentageOption.getComponent()).setPreferredSize(((JSpinner)percentageOption.getComponent()).getMinimumSize());
                return super.createPanel();
            }
        };
        private Options.IntegerOption percentageOption;

        PercentageOfGaps() {
            super("percentageOfGaps", "At least",
                    "<html>Strips all columns containing at least this percentage of gaps (inclusive). Columns containing less than this percentage of gaps will be preserved. " +
                            "<br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column " +
                            "so a column containing only gaps and trimmed annotations will be stripped.</html>");
            options.setHorizontallyCompact(true);
        }

        @Override
        Options getOptions() {
            return options;
        }

        @Override
        ColumnStripCriterion createCriterion(final SequenceAlignmentDocument document1, final Cancelable cancelable) throws DocumentOperationException.Canceled {
            // The description captures the percentage when the criterion is created, but
            // isStripped rereads the option on every call.
            return new ColumnStripCriterion("at least "+percentageOption.getValue()+"% gaps") {

                private int sequenceCount = document1.getNumberOfSequences();
                // Sized from the first sequence's length, because index j of every sequence is
                // used to index this array.
                private int[] gapCounts = new int[document1.getSequence(0).getSequenceLength()];
                {   // Init
                    for (int i = 0; i < document1.getNumberOfSequences(); i++) {
                        CharSequence seq = document1.getSequence(i).getCharSequence();
                        boolean[] trimmed = markTrimmed(SequenceUtilities.getAnnotationsOfType(document1.getSequence(i).getSequenceAnnotations(), "trimmed"), seq.length());
                        for (int j = 0; j < seq.length(); j++) {
                            // Counts a '-' only outside trimmed ranges; the conditional binds as
                            // (trimmed or not a dash) ? 0 : 1.
                            gapCounts[j] += trimmed[j] || seq.charAt(j) != '-' ? 0 : 1;
                        }

                        // Cancellation is checked once per sequence, not per column.
                        if(cancelable.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                @Override
                boolean isStripped(int columnIndex) throws DocumentOperationException {
                    // The 100.0 forces floating-point division. For example, 3 gaps in 8 sequences
                    // gives 37.5, which meets a setting of 37 but not 38.
                    return gapCounts[columnIndex] * 100.0 / sequenceCount >= percentageOption.getValue();
                }

            };
        }
    }

    /**
     * Converts 1-based inclusive annotation intervals into a 0-based flag array, clamping each
     * interval to 1..length. For example, interval 3-5 on length 4 sets indices 2 and 3.
     */
    static boolean[] markTrimmed(List<SequenceAnnotation> trimmedAnnotations, int length) {
        boolean[] trimmed = new boolean[length];
        for (SequenceAnnotation trimmedAnnotation : trimmedAnnotations) {
            for (SequenceAnnotationInterval trimmedInterval : trimmedAnnotation.getIntervals()) {
                for (int i = Math.max(1, trimmedInterval.getMinimumIndex()); i <= Math.min(length, trimmedInterval.getMaximumIndex()); i++) {
                    trimmed[i - 1] = true;
                }
            }
        }
        return trimmed;
    }

    static class GapsOnly extends WhatToStripOptionValue {
        GapsOnly(SequenceType sequenceType) {
            super("gapsOnly", "Gaps only",
                    "<html>Strips all columns containing only gaps. Columns containing gaps as well as " + getResidueName(sequenceType) + " will be preserved. " +
                            "<br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column " +
                            "so a column containing only gaps and trimmed annotations will be stripped.</html>");
        }

        @Override
        ColumnStripCriterion createCriterion(final SequenceAlignmentDocument document1, Cancelable cancelable) throws DocumentOperationException {
            return new ColumnStripCriterion("nothing but gaps") {
                private final SequenceDocument consensus = consensusOf(document1);

                @Override
                boolean isStripped(int columnIndex) throws DocumentOperationException {
                    // Any non-gap state at this column, ambiguous or not, keeps the column.
                    return stateAt(consensus, columnIndex).isGap();
                }
            };
        }
    }

    static class AtLeastOneGap extends WhatToStripOptionValue {
        AtLeastOneGap(SequenceType sequenceType) {
            super("atLeastOneGap", "At least one gap",
                    "<html>Strips all columns containing at least one gap. " +
                            "<br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column " +
                            "so a column containing gaps only in trimmed regions will not be stripped.</html>");
        }

        @Override
        ColumnStripCriterion createCriterion(final SequenceAlignmentDocument document1, final Cancelable cancelable) throws DocumentOperationException.Canceled {
            return new ColumnStripCriterion("at least one gap") {
                // One flag per column, set once any sequence has an untrimmed '-' there and never
                // cleared afterwards.
                private boolean[] hasGap = new boolean[document1.getSequence(0).getSequenceLength()];
                
                {   // Init
                    for (int i = 0; i < document1.getNumberOfSequences(); i++) {
                        CharSequence seq = document1.getSequence(i).getCharSequence();

                        // Uses the same 1-based clamping as markTrimmed, done inline.
                        boolean[] trimmed = new boolean[seq.length()];

                        for (SequenceAnnotation trimmedAnnotation : SequenceUtilities.getAnnotationsOfType(document1.getSequence(i).getSequenceAnnotations(), "trimmed")) {
                            for(SequenceAnnotationInterval trimmedInterval : trimmedAnnotation.getIntervals()) {
                                for(int j = Math.max(1, trimmedInterval.getMinimumIndex()); j <= Math.min(seq.length(), trimmedInterval.getMaximumIndex()); j++) {
                                    trimmed[j - 1] = true;
                                }
                            }
                        }
                        for (int j = 0; j < seq.length(); j++) {
                            // OR-accumulates across sequences. A '-' inside a trimmed range
                            // contributes false, so a column whose gaps all lie in trimmed regions
                            // is kept.
                            hasGap[j] |= trimmed[j] || seq.charAt(j) != '-' ? false : true;
                        }

                        if (cancelable.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                @Override
                boolean isStripped(int columnIndex) throws DocumentOperationException {
                    return hasGap[columnIndex];
                }
            };
        }
    }

    static class AtLeastOneAmbiguity extends WhatToStripOptionValue {

        /**
         * The sequence type used to look up the state of each character.
         */
        private SequenceType sequenceType;

        AtLeastOneAmbiguity(SequenceType sequenceType) {
            super("atLeastOneAmbiguity", "At least one ambiguity",
                    "<html>" +
                            "Strips all columns containing at least one ambiguity.</html>");
            this.sequenceType = sequenceType;
        }

        @Override
        ColumnStripCriterion createCriterion(final SequenceAlignmentDocument document1, final Cancelable cancelable) throws DocumentOperationException.Canceled {
            return new ColumnStripCriterion("at least one ambiguity") {
                private boolean[] ambiguous = new boolean[document1.getSequence(0).getSequenceLength()];

                {   // Init
                    // This check runs when the criterion is built, so a list made for an unknown
                    // type can be shown to the user but never executed.
                    if (sequenceType == null) {
                        throw new IllegalStateException("sequenceType should not be null for options that are actually used when running an operation");
                    }

                    for (int i = 0; i < document1.getNumberOfSequences(); i++) {
                        CharSequence seq = document1.getSequence(i).getCharSequence();
                        for (int j = 0; j < seq.length(); j++) {
                            State state;
                            if (sequenceType == SequenceType.NUCLEOTIDE) {
                                state = Nucleotides.getState(seq.charAt(j));
                            } else {
                                state = AminoAcids.getState(seq.charAt(j));
                            }
                            // Gaps and characters with no state in the alphabet are skipped, so
                            // neither can mark a column.
                            if(state == null || state.isGap()) { // null indicates an invalid state
                                continue;
                            }

                            // Once any sequence has an ambiguous state at j, the flag stays true.
                            // Unlike the gap rules, this rule does not consult trimmed
                            // annotations.
                            ambiguous[j] |= !state.isAmbiguous() ? false : true;
                        }
                        if (cancelable.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                @Override
                boolean isStripped(int columnIndex) throws DocumentOperationException {
                    return ambiguous[columnIndex];
                }
            };
        }
    }
}

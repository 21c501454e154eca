/*
 * Defines the choices a user can pick for which alignment sites to mask or strip, and builds a
 * SiteFilter for each choice. createOptions picks the choices that suit a sequence type, and
 * getLabelFor and getLongDescription supply their display text. Calling createFilter on a chosen
 * option builds its filter. Most filters scan every sequence once while they are constructed and
 * fill a per-column array, so accepts only reads that array. The TransitionsOnly and GapsOnly
 * filters instead build a consensus sequence and probe it column by column. Scans check the
 * Cancelable after each sequence.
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

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.Cancelable;

/**
 * Options for deciding which sites to strip from an alignment
 */
abstract class WhatToStripOptionValue extends Options.OptionValue {

    /**
     * Longer explanation text, held apart from the short description passed to the superclass.
     */
    private final String longDescription;

    /**
     * Uses an empty short description and keeps only the long one.
     */
    WhatToStripOptionValue(String name, String label, String longDescription) {
        this(name, label, "", longDescription);
    }

    WhatToStripOptionValue(String name, String label, String description, String longDescription) {
        super(name, label, description);
        this.longDescription = longDescription;
    }

    /**
     * Default label ignores the alignment; PercentageOfGaps overrides this to show its threshold.
     */
    public String getLabelFor(SequenceAlignmentDocument alignment) {
        return getLabel();
    }

    /**
     * Returns a filter for the specified alignment.
     *
     * @param alignment The alignment which will be filtered
     * @param canceled  To check for cancellation
     * @return a filter for the alignment
     * @throws DocumentOperationException if something goes wrong
     */
    abstract SiteFilter createFilter(SequenceAlignmentDocument alignment, Cancelable canceled) throws DocumentOperationException;

    /**
     * Get a list of strip options for the specified alignment.
     *
     * @param sequenceType The sequenceType of the alignment, used for labelling and for choosing the available options.
     *                     This can be null if unknown.
     */
    static List<WhatToStripOptionValue> createOptions(SequenceType sequenceType) {
        // The order of additions is the order the choices are listed. A nucleotide or null type
        // yields all six options, and an amino-acid type yields five because the purine/pyrimidine
        // test is left out.
        List<WhatToStripOptionValue> options = new ArrayList<WhatToStripOptionValue>();

        options.add(new NoDisagreements(sequenceType));
        if (sequenceType == SequenceType.NUCLEOTIDE || sequenceType == null) {
            options.add(new TransitionsOnly());
        }
        options.add(new GapsOnly(sequenceType));
        options.add(new PercentageOfGaps());
        options.add(new AtLeastOneGap());
        options.add(new AtLeastOneAmbiguity(sequenceType));

        return options;
    }

    /**
     * Picks the noun for labels: null gives "residues or bases", AMINO_ACID gives "residues", and
     * every other type gives "bases". For a nucleotide alignment this makes the label "Identical
     * bases".
     */
    private static String getResidueName(SequenceType sequenceType) {
        return sequenceType == null ? "residues or bases" : sequenceType == SequenceType.AMINO_ACID ? "residues" : "bases";
    }

    public String getLongDescription() {
        return longDescription;
    }

    static class NoDisagreements extends WhatToStripOptionValue {

        NoDisagreements(SequenceType sequenceType) {
            super("noDisagreements", "Identical " + getResidueName(sequenceType),
                    "Masks or strips all sites that are constant (those sites containing the same residues or sites consisting entirely of gaps).");
        }

        @Override
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, Cancelable canceled) throws DocumentOperationException {
            return new SiteFilter("no disagreements") {
                // Per column, true until a second distinct non-gap code is seen; the array is
                // sized from sequence 0's length.
                private boolean[] isConstant = new boolean[alignment.getSequence(0).getSequenceLength()];

                {
                    // Every column starts as constant, so a column made only of gaps, or seen in
                    // just one sequence, stays accepted.
                    Arrays.fill(isConstant, true);
                    char[] referenceSequence = new char[alignment.getSequence(0).getSequenceLength()];
                    // Char 0 marks a column whose first non-gap code has not yet been recorded.
                    Arrays.fill(referenceSequence, (char) 0);

                    for (int sequenceIndex = 0; sequenceIndex < alignment.getNumberOfSequences(); sequenceIndex++) {
                        SequenceDocument sequence = alignment.getSequence(sequenceIndex);
                        for (int siteIndex = 0; siteIndex < sequence.getSequenceLength(); siteIndex++) {
                            State state = getStateAt(sequence, siteIndex);
                            // Gaps are skipped, and so is a code equal to the recorded one. Codes
                            // are compared by their first character, so an ambiguity code such as
                            // R differs from A here.
                            if (state.isGap() || state.getCode().charAt(0) == referenceSequence[siteIndex]) {
                                continue;
                            }
                            // The first non-gap code seen becomes the reference; any later
                            // different code makes the column non-constant. For a column reading
                            // A, -, A the filter accepts, and for A, G it rejects.
                            if (referenceSequence[siteIndex] == (char) 0) {
                                referenceSequence[siteIndex] = state.getCode().charAt(0);
                            } else {
                                isConstant[siteIndex] = false;
                            }
                        }
                    }
                }

                @Override
                public boolean accepts(int siteIndex) throws DocumentOperationException {
                    return isConstant[siteIndex];
                }
            };
        }
    }

    static class TransitionsOnly extends WhatToStripOptionValue {

        TransitionsOnly() {
            super("transitionsOnly",
                    "Pyrimidines only or purines only",
                    "<html>Masks or strips all sites that contain either only purines or only pyrimidines (i.e., " +
                    "constant sites and sites containing " +
                    "transitions). Sites containing transversions or indels will be preserved. <br>" +
                    "Trimmed regions in sequences are ignored when deciding whether or not to remove a site, so a site " +
                    "containing disagreements or transversions that are only in trimmed regions will be removed.</html>");
        }

        @Override
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, Cancelable canceled) throws DocumentOperationException {
            return new SiteFilter("only transitions or agreements") {
                // Built once when the filter is created, before any accepts call.
                private final SequenceDocument consensus = getConsensusSequence(alignment);

                @Override
                boolean accepts(int siteIndex) throws DocumentOperationException {
                    State state = getStateAt(consensus, siteIndex);
                    // Accepts when the consensus state at the column is a gap or falls in one of
                    // the two lists below.
                    return state.isGap() || purines.contains(state) || pyrimidines.contains(state);
                }

                // Field initializers run during construction, so both lists are ready before
                // accepts can be called even though they are declared after it.
                private List<NucleotideState> pyrimidines = Arrays.asList(Nucleotides.C_STATE, Nucleotides.T_STATE, Nucleotides.Y_STATE);
                private List<NucleotideState> purines = Arrays.asList(Nucleotides.A_STATE, Nucleotides.G_STATE, Nucleotides.R_STATE);

            };
        }
    }

    static class PercentageOfGaps extends WhatToStripOptionValue {
        /**
         * Not final, and accepts reads it on every call. A change after createFilter alters the
         * result but not the filter description fixed at creation.
         */
        int gapPercentage;

        PercentageOfGaps() {
            this(50);
        }

        PercentageOfGaps(int gapPercentage) {
            super("percentageOfGaps", "Gaps (%)",
                    "Masks or strips all sites containing at least the specified percentage of gaps (inclusive). Sites containing less than this percentage of gaps will be preserved.");
            // A value of 50 means a column must be at least half gaps.
            this.gapPercentage = gapPercentage;
        }

        public int getGapPercentage() {
            return gapPercentage;
        }

        @Override
        public String getLabelFor(SequenceAlignmentDocument alignment) {
            // Gives, for example, "At least 50% gaps".
            return "At least " + getGapPercentage() + "% gaps";
        }

        @Override
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, final Cancelable canceled) throws DocumentOperationException.Canceled {
            return new SiteFilter("at least " + gapPercentage + "% gaps") {
                private int numberOfSequences = alignment.getNumberOfSequences();
                // gapCount counts '-' characters per column, and residueCount counts every
                // sequence that took part at that column, gaps included; both arrays are sized
                // from sequence 0.
                private int[] gapCount = new int[alignment.getSequence(0).getSequenceLength()];
                private int[] residueCount = new int[alignment.getSequence(0).getSequenceLength()];

                {
                    for (int sequenceIndex = 0; sequenceIndex < numberOfSequences; sequenceIndex++) {
                        CharSequence sequence = alignment.getSequence(sequenceIndex).getCharSequence();
                        // Marks the positions covered by this sequence's "trimmed" annotations.
                        boolean[] isTrimmed = getAnnotatedSites(
                                SequenceUtilities.getAnnotationsOfType(alignment.getSequence(sequenceIndex).getSequenceAnnotations(), "trimmed"),
                                sequence.length()
                        );
                            int leadingGapsEnd = SequenceUtilities.getLeadingGapsLength(sequence);
                            int trailingGapsStart = SequenceUtilities.getTrailingGapsStartIndex(sequence);
                            for (int siteIndex = 0; siteIndex < sequence.length(); siteIndex++) {
                                // A position counts when the alignment is not a contig and the
                                // position is untrimmed, or when it lies between the sequence's
                                // leading and trailing gap runs. For a contig, only positions
                                // inside that span count, so end gaps add nothing.
                                if ((!isTrimmed[siteIndex] && !alignment.isContig()) || (siteIndex >= leadingGapsEnd && siteIndex < trailingGapsStart)) {
                                    gapCount[siteIndex] += sequence.charAt(siteIndex) == '-' ? 1 : 0;
                                    residueCount[siteIndex]++;
                                }
                            }

                        // Cancellation is checked once per sequence, after its columns are
                        // tallied.
                        if(canceled.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                @Override
                boolean accepts(int siteIndex) throws DocumentOperationException {
                    // Multiplying by 100.0 keeps the division in floating point: 1 gap out of 3
                    // gives 33.33, below a threshold of 34. With 2 gaps out of 4, 50.0 >= 50
                    // accepts. A column with no counted sequences gives 0/0.0, which is NaN, and
                    // NaN >= anything is false, so that column is rejected.
                    return (gapCount[siteIndex] * 100.0 / residueCount[siteIndex]) >= gapPercentage;
                }
            };
        }
    }

    /**
     * Turns annotation intervals into a 0-based boolean mask of the given length; an empty
     * annotation list leaves every entry false.
     */
    static boolean[] getAnnotatedSites(List<SequenceAnnotation> annotations, int length) {
        boolean[] annotatedSites = new boolean[length];
        for (SequenceAnnotation annotation : annotations) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // Intervals are 1-based and inclusive, clamped to 1..length before shifting down
                // by one. With length 4, an interval from 3 to 5 marks indices 2 and 3 only.
                for (int siteIndex = Math.max(1, interval.getMinimumIndex()); siteIndex <= Math.min(length, interval.getMaximumIndex()); siteIndex++) {
                    annotatedSites[siteIndex - 1] = true;
                }
            }
        }
        return annotatedSites;
    }

    static class GapsOnly extends WhatToStripOptionValue {

        GapsOnly(SequenceType sequenceType) {
            super("gapsOnly", "All gaps",
                    "Strips all sites containing only gaps. Sites containing gaps as well as residues will be preserved.");
        }

        @Override
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, Cancelable canceled) throws DocumentOperationException {
            return new SiteFilter("nothing but gaps") {
                private final SequenceDocument consensus = getConsensusSequence(alignment);

                @Override
                boolean accepts(int siteIndex) throws DocumentOperationException {
                    // Accepts exactly the columns whose consensus state is a gap.
                    return getStateAt(consensus, siteIndex).isGap();
                }

            };
        }
    }

    static class AtLeastOneGap extends WhatToStripOptionValue {
        AtLeastOneGap() {
            super("atLeastOneGap", "Any gaps", "Masks or strips all sites containing at least one gap.");
        }

        @Override
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, final Cancelable canceled) throws DocumentOperationException.Canceled {
            return new SiteFilter("at least one gap") {
                private boolean[] hasGap = new boolean[alignment.getSequence(0).getSequenceLength()];

                {
                    for (int sequenceIndex = 0; sequenceIndex < alignment.getNumberOfSequences(); sequenceIndex++) {
                        CharSequence sequence = alignment.getSequence(sequenceIndex).getCharSequence();
                        // Same 1-based inclusive trimmed mask as getAnnotatedSites, built inline
                        // without clamping the interval bounds.
                        boolean[] trimmed = new boolean[sequence.length()];
                        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(alignment.getSequence(sequenceIndex).getSequenceAnnotations(), "trimmed")) {
                            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                                for (int siteIndex = interval.getMinimumIndex(); siteIndex <= interval.getMaximumIndex(); siteIndex++) {
                                    trimmed[siteIndex - 1] = true;
                                }
                            }
                        }
                        
                        for (int siteIndex = 0; siteIndex < sequence.length(); siteIndex++) {
                            // OR-ing across sequences makes a column true once any sequence has an
                            // untrimmed '-' there, and it stays true afterwards.
                            hasGap[siteIndex] |= !trimmed[siteIndex] && sequence.charAt(siteIndex) == '-';
                        }
                        if(canceled.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                @Override
                boolean accepts(int siteIndex) throws DocumentOperationException {
                    return hasGap[siteIndex];
                }
            };
        }
    }

    static class AtLeastOneAmbiguity extends WhatToStripOptionValue {
        private SequenceType sequenceType;

        AtLeastOneAmbiguity(SequenceType sequenceType) {
            super("atLeastOneAmbiguity", "Ambiguities", "Strips all sites containing at least one ambiguity.");
            this.sequenceType = sequenceType;
        }

        @Override
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, final Cancelable canceled) throws DocumentOperationException.Canceled {
            return new SiteFilter("at least one ambiguity") {
                // Per-column flag set once any sequence shows an untrimmed ambiguous state at that
                // column.
                private boolean[] hasAmbiguity = new boolean[alignment.getSequence(0).getSequenceLength()];

                {
                    // createOptions accepts a null type for listing, but building this filter
                    // needs a concrete type to choose an alphabet.
                    if(sequenceType == null) {
                        throw new IllegalStateException("sequenceType should not be null for options that are actually used when running an operation");
                    }
                    for (int sequenceIndex = 0; sequenceIndex < alignment.getNumberOfSequences(); sequenceIndex++) {
                        CharSequence sequence = alignment.getSequence(sequenceIndex).getCharSequence();
                        boolean[] trimmed = new boolean[sequence.length()];
                        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(alignment.getSequence(sequenceIndex).getSequenceAnnotations(), "trimmed")) {
                            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                                for (int siteIndex = interval.getMinimumIndex(); siteIndex <= interval.getMaximumIndex(); siteIndex++) {
                                    trimmed[siteIndex - 1] = true;
                                }
                            }
                        }

                        for (int siteIndex = 0; siteIndex < sequence.length(); siteIndex++) {
                            if(!trimmed[siteIndex]) {
                                // NUCLEOTIDE uses the nucleotide alphabet; any other non-null type
                                // is read as amino acids.
                                State state = sequenceType == SequenceType.NUCLEOTIDE ? Nucleotides.getState(sequence.charAt(siteIndex)) : AminoAcids.getState(sequence.charAt((siteIndex)));
                                // A character with no known state gives null and is skipped. Gaps
                                // are skipped before isAmbiguous is consulted, so only real
                                // ambiguity codes mark the column.
                                if(state != null && !state.isGap() && state.isAmbiguous()) {
                                    hasAmbiguity[siteIndex] = true;
                                }
                            }
                        }
                        if(canceled.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                @Override
                boolean accepts(int siteIndex) throws DocumentOperationException {
                    return hasAmbiguity[siteIndex];
                }
            };
        }
    }
}

/*
 * Offers the choices of which alignment columns to strip and, for each choice, builds a SiteFilter
 * bound to one alignment. createOptions assembles the choices for a sequence type; a chosen
 * value's createFilter then does all the work up front, either filling per-site arrays from every
 * sequence or building a consensus, and the returned filter's isStripped only looks up that
 * precomputed result for a 0-based site. The gap and ambiguity scans skip positions covered by
 * "trimmed" annotations, whose 1-based inclusive intervals are shifted to 0-based indices. Those
 * scans poll the Cancelable after each sequence and abort with a Canceled exception.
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

abstract class WhatToStripOptionValue extends Options.OptionValue {

    /**
     * A long description containing extra details
     */
    private final String longDescription;

    /**
     * Passes an empty short description, so only the label and the long description carry text.
     */
    WhatToStripOptionValue(String name, String label, String longDescription) {
        this(name, label, "", longDescription);
    }

    WhatToStripOptionValue(String name, String label, String description, String longDescription) {
        super(name, label, description);
        this.longDescription = longDescription;
    }

    /**
     * The default description is just the label; PercentageOfGaps overrides it to include its
     * threshold.
     */
    public String describe(SequenceAlignmentDocument alignment) {
        return getLabel();
    }

    /**
     * Creates an implementation of {@link SiteFilter} for the alignment
     * @param alignment the alignment to create the filter for
     * @return the filter
     * @throws DocumentOperationException if a filter cannot be created
     */
    abstract SiteFilter createFilter(SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException;

    /**
     * The list order is the order the choices are offered in. A null type stands for a type not
     * yet known, so it gets every choice, including the nucleotide-only one.
     */
    static List<WhatToStripOptionValue> createOptions(SequenceType sequenceType) {
        List<WhatToStripOptionValue> options = new ArrayList<WhatToStripOptionValue>();
        options.add(new NoDisagreements(sequenceType));
        // Only add in transitions only for nucleotides
        if(sequenceType == SequenceType.NUCLEOTIDE || sequenceType == null) {
            options.add(new TransitionsOnly());
        }
        options.add(new GapsOnly(sequenceType));
        options.add(new PercentageOfGaps());
        options.add(new AtLeastOneGap());
        options.add(new AtLeastOneAmbiguity(sequenceType));
        return options;
    }

    /**
     * Any non-null type other than amino acid falls through to "bases".
     */
    private static String describeSequenceType(SequenceType sequenceType) {
        if(sequenceType == null) {
            return "residues or bases";
        } else if(sequenceType == SequenceType.AMINO_ACID) {
            return "residues";
        } else { // nucleotide
            return "bases";
        }
    }

    public String getLongDescription() {
        return longDescription;
    }

    static class NoDisagreements extends WhatToStripOptionValue {

        NoDisagreements(SequenceType sequenceType) {
            super("noDisagreements", "Identical " + describeSequenceType(sequenceType), "Masks or strips all sites that are constant (those sites containing the same residues or sites consisting entirely of gaps).");
        }

        @Override
        @SuppressWarnings({"NullableProblems"})
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException {
            return new SiteFilter("no disagreements") {

                private boolean[] constantSites;

                {
                    // Both arrays are sized from the first sequence, so every sequence is expected
                    // to be that long. Every site starts as constant until a second distinct state
                    // is seen.
                    constantSites = new boolean[alignment.getSequence(0).getSequenceLength()];
                    Arrays.fill(constantSites, true);
                    char[] sites = new char[alignment.getSequence(0).getSequenceLength()];
                    Arrays.fill(sites, '\0');
                    // constantSites[i] tracks whether site i is constant
                    // sites[i] = the first non-gap state seen in site i, '\0' if none has been seen yet
                    for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                        SequenceDocument sequence = alignment.getSequence(i);
                        for(int site = 0; site < sequence.getSequenceLength(); site++) {
                            State s = stateAt(sequence, site);
                            // Gaps are ignored, so a site that is all gaps, or one residue plus
                            // gaps, stays constant. Example: a column A, -, A stays constant; A, G
                            // becomes not constant when G is compared with the stored A. States
                            // are compared by the first character of their code, so an ambiguity
                            // code counts as different from a plain base.
                            if(!s.isGap() && s.getCode().charAt(0) != sites[site]) {
                                if(sites[site] == '\0')
                                    sites[site] = s.getCode().charAt(0);   // first
                                else
                                    constantSites[site] = false;    // second different, so not constant
                            }
                        }
                            
                    }
                }

                @Override
                public boolean isStripped(int i) throws DocumentOperationException {
                    return constantSites[i];
                }

            };
        }
    }

    static class TransitionsOnly extends WhatToStripOptionValue {

        TransitionsOnly() {
            super("transitionsOnly", "Pyrimidines only or purines only",
                    "<html>Masks or strips all sites that contain either only purines or only pyrimidines (i.e., constant sites and sites containing transitions). " +
                    "Sites containing transversions or indels will be preserved. <br>Trimmed regions in sequences are ignored when deciding whether or not to remove a site, so a site containing disagreements or transversions that are only in trimmed regions will be removed.</html>");
        }

        @Override
        @SuppressWarnings({"NullableProblems"})
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException {
            return new SiteFilter("only transitions or agreements") {

                private final SequenceDocument consensus;

                {
                    // The consensus is built once here, and isStripped reads one state from it per
                    // site rather than scanning every sequence again.
                    consensus = consensusOf(alignment);
                }

                @Override
                boolean isStripped(int i) throws DocumentOperationException {
                    State s = stateAt(consensus, i);
                    // Example: a site whose consensus is A, G or R (the IUPAC code for A or G) is
                    // stripped, as is one whose consensus is C, T or Y; a consensus such as M (A
                    // or C) mixes a purine and a pyrimidine and is kept. These lists are
                    // initialised when the filter is built, before isStripped can be called.
                    return s.isGap() || purineStates.contains(s) || pyrimidineStates.contains(s);
                }

                private List<NucleotideState> pyrimidineStates = Arrays.asList((NucleotideState) Nucleotides.C_STATE, Nucleotides.T_STATE, Nucleotides.Y_STATE);
                private List<NucleotideState> purineStates = Arrays.asList((NucleotideState) Nucleotides.A_STATE, Nucleotides.G_STATE, Nucleotides.R_STATE);
            };
        }
    }

    static class PercentageOfGaps extends WhatToStripOptionValue {

        /**
         * A whole-number percentage; the no-argument constructor sets it to 50.
         */
        int gapPercentage;

        PercentageOfGaps() {
            this(50);
        }

        PercentageOfGaps(int gapPercentage) {
            super("percentageOfGaps", "Gaps (%)", "Masks or strips all sites containing at least the specified percentage of gaps (inclusive). Sites containing less than this percentage of gaps will be preserved.");
            this.gapPercentage = gapPercentage;
        }

        public int getGapPercentage() {
            return gapPercentage;
        }

        @Override
        public String describe(SequenceAlignmentDocument alignment) {
            return "At least " + getGapPercentage() + "% gaps";
        }

        @Override
        @SuppressWarnings({"NullableProblems"})
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException.Canceled {
            return new SiteFilter("at least " + gapPercentage + "% gaps") {

                // gapCounts[i] counts gaps at site i and siteCounts[i] counts the sequences that
                // took part at site i; their ratio is the gap percentage tested by isStripped.
                private int sequenceCount = alignment.getNumberOfSequences();
                private int[] gapCounts;
                private int[] siteCounts;

                {
                    gapCounts = new int[alignment.getSequence(0).getSequenceLength()];
                    siteCounts = new int[alignment.getSequence(0).getSequenceLength()];
                    
                    for(int i = 0; i < sequenceCount; i++) {
                        CharSequence chars = alignment.getSequence(i).getCharSequence();
                        // Flags this sequence's trimmed positions; they only matter where they
                        // fall inside its leading or trailing gap run.
                        boolean[] isTrimmedSite = annotatedSites(SequenceUtilities.getAnnotationsOfType(alignment.getSequence(i).getSequenceAnnotations(), "trimmed"), chars.length());
                        // start is the first position after the leading gaps and end is where the
                        // trailing gaps begin, so positions outside [start, end) are terminal
                        // gaps.
                        int start = SequenceUtilities.getLeadingGapsLength(chars);
                        int end = SequenceUtilities.getTrailingGapsStartIndex(chars);

                        for(int site = 0; site < chars.length(); site++) {
                            // Sites in the terminal gaps are not counted if they are trimmed
                            // or if the alignment is a contig
                            if((isTrimmedSite[site] || alignment.isContig()) && (site < start || site >= end))
                                continue;
                            // Only '-' counts as a gap here. A skipped position adds to neither
                            // count, so it lowers the number of sequences the percentage is taken
                            // over.
                            gapCounts[site] += (chars.charAt(site) == '-') ? 1 : 0;
                            siteCounts[site]++;
                        }
                        // Cancellation is checked once per sequence, so one whole sequence is
                        // always processed before the scan can stop.
                        if(cancelable.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                @Override
                boolean isStripped(int i) throws DocumentOperationException {
                    // Computed in double arithmetic and compared inclusively. Example with the
                    // default 50: 2 gaps out of 4 counted gives 50.0 and is stripped; 1 of 4 gives
                    // 25.0 and is kept. If no sequence was counted at a site, 0/0 gives NaN, which
                    // compares false, so the site is kept.
                    return ((gapCounts[i] * 100.0) / siteCounts[i]) >= gapPercentage;
                }
            };
        }
    }

    // true for each position (zero indexed) that is covered by any of the given annotations
    // i.e, {0,0,0,0,0,1,1,1,0,0}, say, for the middle 3 annotated
    static boolean[] annotatedSites(List<SequenceAnnotation> annotations, int size) {
        // Annotation intervals are 1-based and inclusive; each is clamped to [1, size] and shifted
        // down by one. Example with size 10: an interval from 6 to 8 marks indices 5, 6 and 7, and
        // one reaching past 10 stops at index 9.
        boolean[] annotated = new boolean[size];
        for(SequenceAnnotation annotation : annotations) {
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {

                for(int site = Math.max(1, interval.getMinimumIndex()); site <= Math.min(size, interval.getMaximumIndex()); ++site) {
                    annotated[site - 1] = true;
                }
            }

        }
        return annotated;
    }

    static class GapsOnly extends WhatToStripOptionValue {

        /**
         * The sequence type is accepted only so createOptions can build every choice the same way;
         * it is not used.
         */
        GapsOnly(SequenceType sequenceType) {
            super("gapsOnly", "All gaps", "Strips all sites containing only gaps. Sites containing gaps as well as residues will be preserved.");
        }

        @Override
        @SuppressWarnings({"NullableProblems"})
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException {
            return new SiteFilter("nothing but gaps") {

                private final SequenceDocument consensus;

                {
                    consensus = consensusOf(alignment);
                }

                @Override
                boolean isStripped(int i) throws DocumentOperationException {
                    // A site is stripped only when the consensus has a gap there; any site holding
                    // residues is kept.
                    return stateAt(consensus, i).isGap();
                }
            };
        }
    }

    static class AtLeastOneGap extends WhatToStripOptionValue {

        AtLeastOneGap() {
            super("atLeastOneGap", "Any gaps", "Masks or strips all sites containing at least one gap.");
        }

        @Override
        @SuppressWarnings({"NullableProblems"})
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException.Canceled {
            return new SiteFilter("at least one gap") {

                private boolean[] hasGap = new boolean[alignment.getSequence(0).getSequenceLength()];

                {
                    for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                        CharSequence chars = alignment.getSequence(i).getCharSequence();
                        boolean[] isTrimmedSite = new boolean[chars.length()];

                        for(SequenceAnnotation trim : SequenceUtilities.getAnnotationsOfType(alignment.getSequence(i).getSequenceAnnotations(), "trimmed")) {
                            for(SequenceAnnotationInterval interval : trim.getIntervals()) {
                                // Annotation indices are 1-based, so j - 1 is the 0-based array
                                // position.
                                for(int j = interval.getMinimumIndex(); j <= interval.getMaximumIndex(); j++) {
                                    isTrimmedSite[j - 1] = true;
                                }
                            }
                        }
                        for(int j = 0; j < chars.length(); j++) {
                            // The |= keeps a site flagged once any earlier sequence had an
                            // untrimmed gap there; a gap inside a trimmed region never flags the
                            // site.
                            hasGap[j] |= !isTrimmedSite[j] && chars.charAt(j) == '-';
                        }
                        if(cancelable.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }

                    }
                }

                @Override
                boolean isStripped(int i) throws DocumentOperationException {
                    return hasGap[i];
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
        @SuppressWarnings({"NullableProblems", "ConstantConditions",})
        SiteFilter createFilter(final SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException.Canceled {
            return new SiteFilter("at least one ambiguity") {

                private boolean[] hasAmbiguity = new boolean[alignment.getSequence(0).getSequenceLength()];

                {
                    // Fails fast when the option was built without a type, since the type decides
                    // which alphabet decodes each character below.
                    if(sequenceType == null) {
                        throw new IllegalStateException("sequenceType should not be null for options that are actually used when running an operation");
                    }
                    for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                        CharSequence chars = alignment.getSequence(i).getCharSequence();
                        boolean[] isTrimmedSite = new boolean[chars.length()];

                        for(SequenceAnnotation trim : SequenceUtilities.getAnnotationsOfType(alignment.getSequence(i).getSequenceAnnotations(), "trimmed")) {
                            for(SequenceAnnotationInterval interval : trim.getIntervals()) {
                                for(int j = interval.getMinimumIndex(); j <= interval.getMaximumIndex(); j++) {
                                    isTrimmedSite[j - 1] = true;
                                }
                            }
                        }
                        for(int j = 0; j < chars.length(); j++) {
                            if(isTrimmedSite[j])
                                continue;
                            // Any type other than nucleotide is read with the amino acid alphabet.
                            State s = sequenceType == SequenceType.NUCLEOTIDE ? Nucleotides.getState(chars.charAt(j)) : AminoAcids.getState(chars.charAt(j));
                            // A character with no state in the alphabet yields null and is
                            // skipped, as are gaps; only a real ambiguity code flags the site.
                            if(s != null && !s.isGap() && s.isAmbiguous())
                                hasAmbiguity[j] = true;
                        }

                        // Checked after each sequence, as in the other scans, so a cancel takes
                        // effect between sequences.
                        if(cancelable.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }

                    }
                }

                @Override
                boolean isStripped(int i) throws DocumentOperationException {
                    // True if any sequence has an ambiguity at this site outside its trimmed
                    // regions.
                    return hasAmbiguity[i];
                }
            };
        }
    }
}

package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

public class DesignOnAlignmentUtilities {

    private DesignOnAlignmentUtilities() {
    }

    /**
     * @return A list of ints such that (result.get(0) + 1) is the index of the start of the non-gapped region,
     * and result.get(1) is the index just after the end of the non-gapped region
     */
    public static List<Integer> getGapExtents(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        Class<? extends PluginDocument> documentClass = annotatedDocument.getDocumentClass();
        if(!SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            throw new IllegalArgumentException("Requires document class to be subclass of SequenceAlignmentDocument, you gave " + documentClass);
        }
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDocument.getDocument();
        List<SequenceDocument> sequences = alignment.getSequences();
        if(sequences.isEmpty()) {
            // An alignment with no sequences gives null rather than a list, so callers must check
            // for null before using the result.
            return null;
        }
        // Starting both at -1 lets the first sequence set the values; latestStart only grows,
        // while earliestEnd is taken as-is first and then only shrinks.
        int latestStart = -1;
        int earliestEnd = -1;
        for(SequenceDocument sequence : sequences) {
            // The region kept is the one where every sequence has left its leading gaps and none
            // has entered its trailing gaps, so the extents are the maximum start and the minimum
            // end over all sequences.
            SequenceGapInformation gapInformation = new SequenceGapInformation(sequence.getCharSequence());
            latestStart = Math.max(latestStart, gapInformation.getLeadingGapsLength());
            int trailingGapsStart = gapInformation.getTrailingGapsStartIndex();
            earliestEnd = earliestEnd == -1 ? trailingGapsStart : Math.min(trailingGapsStart, earliestEnd);
        }
        return Arrays.asList(latestStart, earliestEnd);
    }

    public static boolean isEntirelyGapped(List<Integer> gapExtents) {
        int gapStartEnd = gapExtents.get(0);
        int gapEndStart = gapExtents.get(1);
        // When the latest leading-gap end is at or past the earliest trailing-gap start, no column
        // is free of end gaps in every sequence.
        return gapEndStart <= gapStartEnd;
    }

    /**
     * Multiplies the number of concrete bases each symbol can stand for, skipping '-', so "ARN"
     * gives 1 * 2 * 4 = 8 and an empty or all-gap sequence gives 1.
     */
    public static long countPossibleSequences(CharSequence sequence) {
        long count = 1;
        for (int i = 0; i < sequence.length(); i++) {
            char character = sequence.charAt(i);
            if(character == '-') {
                continue; //ignore gaps
            }
            final NucleotideState state = Nucleotides.getState(character);
            if(state == null) {
                throw new IllegalStateException("Degenerate primer contained unrecognizable character: " + character);
            }
            int possibilities = state.getCanonicalStates().size();
            // Checked before multiplying because a long that has wrapped round cannot be told
            // apart from a real product afterwards.
            if(multiplicationOverflows(count, possibilities)) {
                throw new MultiplicationOverflowArithmeticException(count, possibilities);
            }
            count *= possibilities;
        }
        return count;
    }

    /**
     * Check to see if multiplying left by right will produce overflow
     * @param left one term of the multiplication
     * @param right the other term of the multiplication
     * @return true if product of left and right is larger than will fit in a long
     */
    static boolean multiplicationOverflows(long left, long right) {
        if(left == 0 || right == 0) {
            return false; //Multiplication with zero always has result zero
        }
        if(left > 0 && right > 0) {
            //If left * right is greater than max long then it will have overflowed. MAX_VALUE / right is the maximum
            //value left can be to prevent this
            return left > Long.MAX_VALUE / right;
        }
        else if(right < 0 && left < 0) {
            //If left * right is greater than max long then it will have overflowed. MAX_VALUE / right is the minimum
            //value left can be to prevent this
            return left < Long.MAX_VALUE / right;
        }
        else if(right > 0) {
            //We know left is negative
            //If left * right is less than min long then it will have overflowed. MIN_VALUE / right is the minimum
            //value left can be to prevent this
            return left < Long.MIN_VALUE / right;
        }
        else {
            //We know right is negative
            //If left * right is less than min long then it will have overflowed. MIN_VALUE / left is the minimum
            //value right can be to prevent this
            return right < Long.MIN_VALUE / left;
        }
    }

    /**
     * Positions inside designableRegion always end any open interval there, so a gap-free run is
     * never extended across that region.
     */
    public static List<Interval> getUngappedIntervals(CharSequence degenerateSequence, final int minLengthForInterval, final Interval designableRegion) {
        // A zero minimum would make the run-length check pass on every character; a negative value
        // is not rejected.
        if(minLengthForInterval == 0) {
            throw new IllegalArgumentException("Cannot have zero value for minNonGapChars!");
        }
        List<Interval> ungappedIntervals = new NullIgnoringList<Interval>();
        GapIntervalBuilder builder = new GapIntervalBuilder();
        int numNonGaps = 0;
        int i;
        for(i = 0; i < degenerateSequence.length(); i++) {

            if(designableRegion != null && designableRegion.contains(i)) {
                ungappedIntervals.add(builder.buildInterval(i));
                continue;
            }
            char currentChar = degenerateSequence.charAt(i);
            // Only '?' counts as a gap here; '-' and every other character add to the run of
            // non-gap characters.
            if(currentChar == '?') {
                builder.markPosition(i);
                numNonGaps = 0;
            }
            else if(++numNonGaps >= minLengthForInterval) {
                // A run reaching the minimum closes the current interval at the run's first index,
                // so the interval covers only the '?' stretch before it.
                ungappedIntervals.add(builder.buildInterval(i - numNonGaps + 1));
                numNonGaps = 0;
            }
        }
        // Closes any interval still open at the end of the sequence; the list drops the null
        // returned when none is open or it is empty.
        ungappedIntervals.add(builder.buildInterval(i));
        return ungappedIntervals;
    }

    /**
     * Tracks a single open interval; pending starts true so a leading run of '?' is opened at 0
     * instead of at its first position.
     */
    private static class GapIntervalBuilder {

        //if no value is set then the interval was started with '?'
        Integer start = null;
        boolean pending = true;

        void markPosition(int position) {
            if(start == null) {
                // if start is null and pending is still set then the
                // interval was started with an '?'
                // so we start the interval with a '0'
                if(pending) {
                    start = 0;
                }
                else {
                    start = position;
                }
            }
            pending = true;
        }

        Interval buildInterval(int end) {
            if(!pending) {
                return null;
            }
            // A pending interval that was never marked begins at 0.
            Interval interval = new Interval(start == null ? 0 : start, end);
            start = null;
            pending = false;

            // Zero-length intervals come back as null so the list drops them.
            return interval.getLength() > 0 ? interval : null;
        }
    }

    /**
     *
     * @param originalPrimer The original primer that was specified by the user
     * @param alignedOriginalPrimer The original primer as it appears in the alignment that primers are being designed on
     * @param numberWins The increase in the number of primer sequences that will be susequently attempted to be designed on
     * @return The reduced primer sequence
     */
    public static String reduceDegeneracy(String originalPrimer, String alignedOriginalPrimer, int numberWins) {
        // Ambiguous sites are grouped by how many bases they stand for (2, 3 or 4) so the widest
        // are handled first.
        Map<Integer, List<AmbiguousSite>> sorted = new HashMap<Integer, List<AmbiguousSite>>();
        for(int i = 4; i >= 2; i--) {
            sorted.put(i, new ArrayList<AmbiguousSite>());
        }
        int length = originalPrimer.length();
        for(int index = 0; index < length; index ++) {
            char primerChar = alignedOriginalPrimer.charAt(index);
            NucleotideState nucleotideState = Nucleotides.getState(primerChar);

            if(nucleotideState == null) {
                throw new IllegalStateException("Primer contained non nucleotide state: " + primerChar);
            }

            // Gaps are skipped, but index still counts them, so originalPrimer and
            // alignedOriginalPrimer must share a length and positions.
            if(Nucleotides.isGap(nucleotideState)) {
                continue;
            }

            if(nucleotideState.isAmbiguous()) {
                // getCode().charAt(0) later replaces the site with its own code, so the site keeps
                // its ambiguity code; only the chosen sites are written.
                sorted.get(nucleotideState.getCanonicalStates().size()).add(new AmbiguousSite(index, nucleotideState));
            }

        }

        int totalOptions = 1;
        List<AmbiguousSite> toRemove = new ArrayList<AmbiguousSite>();
        // Sites are taken greedily, widest first, while the running product stays within
        // numberWins; with numberWins 10, one N gives 4, a second would give 16 and is skipped,
        // then an R gives 8.
        for(int size = 4; size >= 2; size--) {
            for(AmbiguousSite site : sorted.get(size)) {
                int possible = totalOptions * size;
                if(possible <= numberWins) {
                    totalOptions = possible;
                    toRemove.add(site);
                }
            }
        }

        char[] originalPrimerChars = originalPrimer.toCharArray();
        for(AmbiguousSite ambiguousnessToRemove : toRemove) {
            originalPrimerChars[ambiguousnessToRemove.index] = ambiguousnessToRemove.state.getCode().charAt(0);
        }

        return new String(originalPrimerChars);
    }

    private static class AmbiguousSite {
        final int index;
        final State state;

        private AmbiguousSite(int index, State state) {
            this.index = index;
            this.state = state;
        }
    }


    /**
     * Exception to handle where an attempted multiplication would cause numeric overflow.
     */
    public static class MultiplicationOverflowArithmeticException extends ArithmeticException {

        public MultiplicationOverflowArithmeticException(long left, long right) {
            super(createMessage(left, right));
        }

        private static String createMessage(long left, long right) {
            return "Attempted to multiply " + left + " and " + right + ", which would cause overflow.";
        }
    }
}

/*
 * Finds each place in a nucleotide sequence where an oligo binds, letting ambiguity codes in
 * either string stand for each base they cover. findMatches walks the sequence one position at a
 * time and keeps a list of PartialMatch objects. At each position it first tries to extend every
 * live match by one oligo base through extendMatches, then opens new ones through startMatch.
 * getStatesAt resolves ambiguous characters for both steps, and mismatches are allowed only inside
 * a window of oligo positions. formatRegion separately turns region options into "start,length" or
 * "from-to" text.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Matches oligos against a sequence, taking ambiguity codes into account.
 */
public class OligoMatcher {

    private OligoMatcher() {
    }

    /**
     * Returns "" for any option other than the three listed. For INCLUDED_REGION and TARGET the
     * result is "start,length": from 10 to 50 gives "10,41". When from is greater than to, the
     * region runs to the sequence end, so from 10, to 0 and length 100 give "10,91".
     * PRIMER_PRODUCT_SIZE_RANGE keeps both bounds, e.g. "100-300".
     */
    public static String formatRegion(String fromOption, Primer3Options options, int length) {
        if(!(fromOption.equals("INCLUDED_REGION") || fromOption.equals("TARGET") || fromOption.equals("PRIMER_PRODUCT_SIZE_RANGE"))) return "";
        int from = Integer.parseInt(options.getValueAsString(fromOption + "_FROM"));
        int to = Integer.parseInt(options.getValueAsString(fromOption + "_TO"));
        if(!fromOption.equals("INCLUDED_REGION") && !fromOption.equals("TARGET")) return from + "-" + to;
        if (from > to) {
            to = length;
        }
        return from + "," + (to - from + 1);
    }


    /**
     * Both strings are upper-cased so that lower-case input matches. Each result records the oligo
     * bases as resolved, with one concrete base per ambiguous oligo character, so one ambiguous
     * site can give several results over the same interval. Cancellation returns an empty list.
     */
    static List<OligoMatch> findMatches(CharSequence seq, CharSequence oligo, int maxMismatches, int minMismatchRefractoryRegion, int maxMismatchRegionPercent, ProgressListener progress) {
        seq = CharSequenceUtilities.asUpperCase(seq);
        oligo = CharSequenceUtilities.asUpperCase(oligo);

        int length = seq.length();
        int oligoLength = oligo.length();

        // Mismatches are allowed only at oligo indices from mismatchRegionStart to
        // mismatchRegionEnd inclusive. A 20-base oligo with 25 and 100 percent allows them at
        // indices 5 to 19, since integer division rounds each bound down.
        int mismatchRegionStart = Math.max(0, oligoLength * minMismatchRefractoryRegion / 100);
        int mismatchRegionEnd = oligoLength * maxMismatchRegionPercent / 100 - 1;

        Set<State> oligoStartStates = getStatesAt(oligo, 0);

        List<PartialMatch> partialMatches = new NullIgnoringList<PartialMatch>(new PartialMatch[0]);
        for (int i = 0; i < length; i++) {
            if(progress.isCanceled()) {
                return Collections.emptyList();
            }
            Set<State> seqStates = getStatesAt(seq, i);

            // Extend any existing matches
            for (PartialMatch partialMatch : new ArrayList<PartialMatch>(partialMatches)) {
                for (State seqState : seqStates) {
                    int nextOligoIndex = partialMatch.length + 1;
                    if (nextOligoIndex < oligoLength) {
                        partialMatches.remove(partialMatch);
                        partialMatches.addAll(extendMatches(partialMatch, seqState, oligo, nextOligoIndex, maxMismatches, mismatchRegionStart, mismatchRegionEnd));
                    }
                }
            }

            // Start new matches if possible (may be multiple if sequence is ambiguous)
            for (State oligoStartState : oligoStartStates) {
                for (State seqState : seqStates) {
                    partialMatches.add(startMatch(i, seqState, oligoStartState, oligoLength, maxMismatches, mismatchRegionStart));
                }
            }
        }

        List<OligoMatch> matches = new ArrayList<OligoMatch>();
        for (PartialMatch partialMatch : partialMatches) {
            // bases holds the start code plus one code per extension, so a length equal to the
            // oligo length means every position was matched. Intervals are 1-based and inclusive:
            // a start at index 4 with a 20-base oligo covers 5 to 24.
            if (partialMatch.bases.length() == oligoLength) {
                matches.add(new OligoMatch(partialMatch.bases.toString(), new SequenceAnnotationInterval(partialMatch.start + 1, partialMatch.start + oligoLength)));
            }
        }
        return matches;
    }

    /**
     * Returns one copy of partialMatch for each resolved oligo state at index. An equal state
     * always extends the match. A differing state extends it with one more mismatch only while the
     * count is below maxMismatches and index lies inside the window. States are compared by
     * reference.
     */
    private static List<PartialMatch> extendMatches(PartialMatch partialMatch, State stateToMatch,
                                                    CharSequence oligo, int index, int maxMismatches, int minIndexForMismatch,
                                                    int maxIndexForMismatch) {
        List<PartialMatch> result = new ArrayList<PartialMatch>();
        Set<State> oligoStates = getStatesAt(oligo, index);
        for (State oligoState : oligoStates) {
            String code = oligoState.getCode();
            if (oligoState == stateToMatch) {
                PartialMatch newPartialMatch = new PartialMatch(partialMatch);
                newPartialMatch.appendCode(code);
                result.add(newPartialMatch);
            } else if (partialMatch.mismatches < maxMismatches && index >= minIndexForMismatch && index <= maxIndexForMismatch) {
                PartialMatch newPartialMatch = new PartialMatch(partialMatch);
                newPartialMatch.mismatches++;
                newPartialMatch.appendCode(code);
                result.add(newPartialMatch);
            }
        }
        return result;
    }

    /**
     * Only the lower window bound is checked here, because the start is oligo index 0.
     */
    private static PartialMatch startMatch(int seqIndex, State seqState, State oligoStartState, int oligoLength, int maxMismatches, int minIndexForMismatch) {
        String code = oligoStartState.getCode();
        if (oligoStartState == seqState) {
            return new PartialMatch(seqIndex, code, oligoLength);
        } else if (maxMismatches > 0 && minIndexForMismatch == 0) { // Is one mismatch allowed at the start?
            PartialMatch partialMatch = new PartialMatch(seqIndex, code, oligoLength);
            partialMatch.mismatches++;
            return partialMatch;
        }
        return null;
    }

    /**
     * An ambiguous character yields its canonical bases, e.g. R gives A and G; any other character
     * gives its own single state.
     */
    private static Set<State> getStatesAt(CharSequence seq, int i) {
        Set<State> states = new HashSet<State>();
        NucleotideState seqState = Nucleotides.getState(seq.charAt(i));
        if (seqState.isAmbiguous()) {
            //noinspection unchecked
            states.addAll(seqState.getCanonicalStates());
        } else {
            states.add(seqState);
        }
        return states;
    }

    /**
     * length counts the codes appended after the first one, so bases holds length + 1 codes and
     * the next oligo index to match is length + 1.
     */
    private static class PartialMatch {
        int start;
        int length;
        int maxLength;

        StringBuilder bases;
        int mismatches; // How many mismatches have been accepted while building this partial match?

        PartialMatch(int start, String startCode, int maxLength) {
            this.start = start;
            this.length = 0; // Number of codes appended after the start code
            this.maxLength = maxLength;
            bases = new StringBuilder(maxLength);
            bases.append(startCode);
        }

        /**
         * Copies the builder's content so that branches made from one partial match grow
         * independently.
         */
        PartialMatch(PartialMatch toCopy) {
            start = toCopy.start;
            length = toCopy.length;
            maxLength = toCopy.maxLength;
            bases = new StringBuilder(maxLength);
            bases.append(toCopy.bases.toString());
            mismatches = toCopy.mismatches;
        }

        void appendCode(String code) {
            assert (bases.length() < maxLength);
            bases.append(code);
            length++;
        }
    }

    static class OligoMatch {
        CharSequence sequence;
        SequenceAnnotationInterval interval;

        OligoMatch(CharSequence sequence, SequenceAnnotationInterval interval) {
            this.sequence = sequence;
            this.interval = interval;
        }
    }
}

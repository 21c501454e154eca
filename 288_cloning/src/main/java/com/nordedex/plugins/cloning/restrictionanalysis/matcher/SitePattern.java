/*
 * Builds the automaton for a single restriction pattern. Each signature is a BitSet of partial
 * matches that end at the current base. Bit i, for i from 0 to length, means the first i forward
 * characters have matched. For a non-palindromic site, bits length+1 to 2·length+1 track the
 * reverse sequence in the same way. Reaching the last bit of either run is a full match in that
 * direction. scanSequence walks the built tables through a text and stops at each match.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.matcher;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.MatchDirection;
import com.nordedex.plugins.cloning.restrictionanalysis.MatchIterator;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionMatch;

import java.util.BitSet;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

public final class SitePattern extends PatternFinder<BitSet, MatchDirection> {
    private final RestrictionPattern pattern;
    private final String forwardSequence;
    private final String reverseSequence;

    private SitePattern(RestrictionPattern pattern) {
        this.pattern = pattern;
        this.forwardSequence = pattern.getForwardSequence();
        this.reverseSequence = pattern.getReverseSequence();
    }

    public static SitePattern create(RestrictionPattern pattern) {
        SitePattern result = new SitePattern(pattern);
        result.buildStates();
        return result;
    }

    /**
     * If we had reached this state then the following match information would be true
     */
    @Override
    protected MatchDirection matchInfoOf(BitSet signature) {
        // With a length-4 site, forward bits are 0 to 4 and reverse bits are 5 to 9, so a forward
        // match is bit 4 and a reverse match is bit 9. For a palindromic site the two strands are
        // the same, so the forward result is reused.
        boolean forwardMatch = signature.get(forwardSequence.length());
        boolean reverseMatch = pattern.isPalindromic() ? forwardMatch : signature.get(forwardSequence.length()+1+reverseSequence.length());
        return MatchDirection.valueOf(reverseMatch, forwardMatch);
    }

    @Override
    protected BitSet advance(BitSet signature, NucleotideState state) {
        int length = forwardSequence.length();
        BitSet result = new BitSet(signature.size());

        // Bit 0 is always set, so a new match can start at every base.
        result.set(0);
        for(int fidx = signature.nextSetBit(0); fidx >= 0 && fidx < length; fidx = signature.nextSetBit(fidx+1)) {
            // The pattern letter must cover every base the read nucleotide could be. An ambiguous
            // pattern letter accepts each base it stands for, but an ambiguous read base advances
            // only if the letter covers all of its bases.
            if(Nucleotides.getState(forwardSequence.charAt(fidx)).getCanonicalStates().containsAll(state.getCanonicalStates())) {
                result.set(fidx+1);
            }
        }


        // only perform this small part of the computation if the site is not palindromic
        if(! pattern.isPalindromic()) {
            // This is the start bit for the reverse strand and plays the same role as bit 0.
            result.set(length+1);
            for(int ridx = signature.nextSetBit(length+1); ridx >= 0 && ridx < 2*length+1; ridx = signature.nextSetBit(ridx+1)) {
                // ridx-length-1 turns the bit position into an offset in reverseSequence. For
                // example, with length 4, bit 5 is reverse character 0.
                if(SequenceUtilities.isStateAssignableFrom(Nucleotides.getState(reverseSequence.charAt(ridx-length-1)), state)) {
                    result.set(ridx+1);
                }
            }
        }

        return result;
    }

    @Override
    protected BitSet initialSignature() {
        // Sizes the set to hold one run of bits, or two runs for a non-palindromic site.
        BitSet result = new BitSet(pattern.isPalindromic() ? 1+pattern.getLength() : 2+2*pattern.getLength());
        result.set(0);
        if(! pattern.isPalindromic()) result.set(1+pattern.getLength());
        return result;
    }

    public MatchIterator scanSequence(final String text) {
        return new MatchIterator() {
            int state = startState();
            int position = 0;
            int length = text.length();

            @Override
            protected RestrictionMatch next() {
                while(true) {
                    // Unlike findMatch, gap characters are not skipped here.
                    char c = text.charAt(position++);
                    state = nextState(state, Nucleotides.getState(c));
                    MatchDirection matchInfo = getMatchInfo(state);
                    // Returns at the first match or at the end of the text, giving null when the
                    // end is reached without a match. position counts the characters consumed, so
                    // a length-4 match ending at the 10th character starts at 6.
                    if(! matchInfo.equals(MatchDirection.none) || position == length)
                        return matchInfo.equals(MatchDirection.none) ? null : new RestrictionMatch(pattern, position-pattern.getLength(), matchInfo);
                }
            }
        };
    }
}

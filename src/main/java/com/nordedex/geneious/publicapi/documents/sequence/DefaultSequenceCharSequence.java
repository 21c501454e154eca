/*
 * Represents a sequence as a count of leading gaps, an internal character sequence without those
 * end gaps, and a count of trailing gaps, so end gaps are never stored as characters. The
 * constructor merges the requested gap counts with any end gaps already held by a
 * SequenceCharSequence argument, or with those found and stripped from a plain CharSequence.
 * charAt, length, count and contains then answer end-gap positions from the two counts and hand
 * every other position to the internal sequence.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Simple implementation of {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence}
 * that keeps the end gaps as counts around an internal sequence without end gaps.
 */
class DefaultSequenceCharSequence extends SequenceCharSequence {
    private final CharSequence internalSequence;

    /**
     * internalLength caches the internal sequence's length; charAt, length and
     * getTrailingGapsStartIndex all read it.
     */
    private final int leadingGapsCount, trailingGapsCount, internalLength;

    DefaultSequenceCharSequence(int leadingGapsCount, CharSequence otherCharSequence, int trailingGapsCount, boolean skipFindingGaps) {
        if (leadingGapsCount < 0 || trailingGapsCount < 0) {
            throw new IllegalArgumentException("Expected nonnegative end gap lengths, but got "+leadingGapsCount+", "+trailingGapsCount);
        }
        CharSequence seq;
        int llg, ltg;
        if(otherCharSequence instanceof SequenceCharSequence){
            // Just add the gaps
           SequenceCharSequence s = (SequenceCharSequence)otherCharSequence;
           llg = s.getLeadingGapsLength() + leadingGapsCount;
           seq = s.getInternalCharSequence();
           ltg =  s.getTrailingGapsLength() + trailingGapsCount;
        }else{
            // When skipFindingGaps is true nothing is stripped, so any end gaps in the input stay
            // inside the internal sequence as ordinary characters; otherwise, if SequenceUtilities
            // reports 2 leading gaps and leadingGapsCount is 1, llg becomes 3.
            int origLLG = skipFindingGaps ? 0 : SequenceUtilities.getLeadingGapsLength(otherCharSequence);
            int origLTG = skipFindingGaps ? 0 : SequenceUtilities.getTrailingGapsLength(otherCharSequence);
            llg = origLLG + leadingGapsCount;
            seq = (origLLG == 0 && origLTG == 0 ? otherCharSequence : otherCharSequence.subSequence(origLLG, otherCharSequence.length()-origLTG));
            ltg = origLTG + trailingGapsCount;
        }
        internalSequence = seq;
        internalLength = internalSequence.length();
        // With an empty internal sequence every gap is counted as leading, so 2 leading and 3
        // trailing become 5 leading and 0 trailing, and getTrailingGapsStartIndex equals length().
        if(internalLength == 0) {
            llg += ltg;
            ltg = 0;
        }
        this.leadingGapsCount = llg;
        this.trailingGapsCount = ltg;
    }


    @Override
    public boolean contains(char nucleotide) {
        // Only end gaps are answered from the counts; gaps inside the internal sequence still need
        // the scan below.
        if (nucleotide == '-' &&(getLeadingGapsLength() > 0 || getTrailingGapsLength() > 0 )) {
            return true;
        }
        return CharSequenceUtilities.contains(getInternalCharSequence(), nucleotide);
    }

    @Override
    public int count(char nucleotide) {
        int toReturn = CharSequenceUtilities.count(nucleotide, getInternalCharSequence());
        if (nucleotide == '-') {
            toReturn += getLeadingGapsLength();
            toReturn += getTrailingGapsLength();
        }
        return toReturn;
    }

    @Override
    public final int getLeadingGapsLength() {
        return leadingGapsCount;
    }

    @Override
    public final int getTrailingGapsLength() {
        return trailingGapsCount;
    }

    @Override
    public final int getTrailingGapsStartIndex() {
        return leadingGapsCount + internalLength;
    }

    public final int length() {
        return leadingGapsCount + internalLength + trailingGapsCount;
    }

    @Override
    public final char charAt(int index) {
        if(index < 0) {
            throwIndexOutOfBounds(index);
        }
        if(index < leadingGapsCount) {
            return '-';
        }

        int indexOfOther = index - leadingGapsCount;
        if(indexOfOther < internalLength) {
            return internalSequence.charAt(indexOfOther);
        }

        // Indices past the internal part are trailing gaps up to length(); with 2 leading gaps,
        // internal "AC" and 1 trailing gap, index 4 returns '-' and index 5 fails this check.
        if(index >= length()) {
            throwIndexOutOfBounds(index);
        }
        return '-';
    }

    @Override
    public final CharSequence getInternalCharSequence() {
        return internalSequence;
    }
}

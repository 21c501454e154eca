package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Maps indices between a sequence with '-' gap characters and the same sequence with the gaps
 * removed. Leading and trailing gap runs are kept as two bounds, and only the span between them
 * gets lookup tables.
 */
public final class SequenceGapInformation {
    private final int nonGapBeginIndex;
    private final int trailingGapsBeginIndex;
    private final int[] ungappedIndexForGappedIndex;
    private final int[] gappedIndexForUngappedIndex;
    private final int gappedSequenceLength;

    public SequenceGapInformation(CharSequence gappedSequence) {
        nonGapBeginIndex = SequenceUtilities.getLeadingGapsLength(gappedSequence);
        trailingGapsBeginIndex = SequenceUtilities.getTrailingGapsStartIndex(gappedSequence);
        gappedSequenceLength = gappedSequence.length();
        // Non-gaps in the middle span, e.g. "--AC-G-" with leading gaps ending at 2 and trailing
        // gaps starting at 6: 4 - 1 = 3.
        int totalNonGaps = (trailingGapsBeginIndex - nonGapBeginIndex) -
                            CharSequenceUtilities.count('-', gappedSequence.subSequence(nonGapBeginIndex, trailingGapsBeginIndex));
        // No gaps at all: the tables stay null and every lookup returns its input unchanged.
        if(totalNonGaps == gappedSequenceLength) {
            ungappedIndexForGappedIndex = null;
            gappedIndexForUngappedIndex = null;
        } else {
            ungappedIndexForGappedIndex = new int[trailingGapsBeginIndex - nonGapBeginIndex];
            gappedIndexForUngappedIndex = new int[totalNonGaps];
            int numNonGaps = 0;
            for(int i = nonGapBeginIndex; i < trailingGapsBeginIndex; i++) {
                if(gappedSequence.charAt(i) != '-') {
                    gappedIndexForUngappedIndex[numNonGaps] = i;
                    numNonGaps++;
                }
                // Counts non-gaps up to and including i, so the residue at or before i has
                // ungapped index count - 1. For "AC-G" the table is 1,2,2,3 and
                // gappedIndexForUngappedIndex is 2,3,5.
                ungappedIndexForGappedIndex[i - nonGapBeginIndex] = numNonGaps;
            }
            assert numNonGaps == totalNonGaps;
        }
    }

    private boolean containsNoGaps() {
        return ungappedIndexForGappedIndex == null;
    }

    /**
     * Returns the equivalent index in the ungapped sequence to the index of this or the previous
     * index in the gapped sequence.
     * Returns: -1, negativeNumber or positiveNumber+offset
     * @param indexInGappedSequence position in the gapped sequence
     * @return -1 if the index is within the leading gaps, or the index itself if it is negative,
     * otherwise a number >= 0 is returned.
     * If the index is beyond the end of the gapped sequence, the ungapped length plus the offset beyond the end is returned.
     */
    public int getUngappedIndexOfThisOrPreviousResidue(int indexInGappedSequence) {
        if(containsNoGaps()) {
            return indexInGappedSequence;
        }
        if(indexInGappedSequence < 0) {
            return indexInGappedSequence;
        }
        if(indexInGappedSequence < nonGapBeginIndex) {
            return -1;
        }
        if(indexInGappedSequence >= gappedSequenceLength) {
            // Past the end the offset is kept, e.g. gapped length 7, ungapped length 3, index 9
            // gives 5.
            return getUngappedSequenceLength() + (indexInGappedSequence - gappedSequenceLength);
        }
        if(indexInGappedSequence >= trailingGapsBeginIndex) {
            // Trailing gaps map back to the last residue.
            return getUngappedSequenceLength() - 1;
        }
        int indexInUngappedSequence = ungappedIndexForGappedIndex[indexInGappedSequence - nonGapBeginIndex] - 1;
        assert indexInUngappedSequence >= 0;
        return indexInUngappedSequence;
    }

    /**
     * An index is a gap if it lies in the leading or trailing gaps, or in the middle of the sequence
     * where its ungapped position is the same as that of the previous index.
     * Indices outside the gapped sequence are not gaps.
     * @param indexInGappedSequence position in the gapped sequence
     * @return true if this index is in a gap.
     */
    public boolean isGap(int indexInGappedSequence) {
        if(containsNoGaps()) {
            return false;
        }
        if(indexInGappedSequence < 0 || indexInGappedSequence >= gappedSequenceLength) {
            return false;
        }
        if(indexInGappedSequence < nonGapBeginIndex || indexInGappedSequence >= trailingGapsBeginIndex) {
            return true;
        }
        // A middle gap shares its ungapped index with the position before it. The first residue
        // gets -1 from its predecessor, so it is never a gap.
        return getUngappedIndexOfThisOrPreviousResidue(indexInGappedSequence) ==
               getUngappedIndexOfThisOrPreviousResidue(indexInGappedSequence - 1);
    }

    /**
     * Returns the equivalent index in the ungapped sequence to the index of this or the next
     * index in the gapped sequence. The return value has an added one if the index is a gap.
     * @param indexInGappedSequence position in the gapped sequence
     * @return the result of {@link #getUngappedIndexOfThisOrPreviousResidue(int)}, plus one if the index is a gap.
     */
    public int getUngappedIndexOfThisOrNextResidue(int indexInGappedSequence) {
        if(containsNoGaps()) {
            return indexInGappedSequence;
        }
        int result = getUngappedIndexOfThisOrPreviousResidue(indexInGappedSequence);
        // a gap maps to the residue after it
        if(isGap(indexInGappedSequence)) {
            // In "--AC-G-", index 4 gives 1 + 1 = 2 (the G). Leading gaps give 0, and trailing
            // gaps give the ungapped length.
            result++;
        }
        return result;
    }

    /**
     * Returns the index of this nucleotide in the gapped sequence.
     * @param indexInUngappedSequence position in the sequence without gaps
     * @return the index itself if it is negative, the index in the gapped sequence otherwise.
     * If the index is not less than the number of nucleotides in the sequence, returns the gapped length plus
     * the offset beyond the ungapped length.
     */
    public int getGappedIndex(int indexInUngappedSequence) {
        if(containsNoGaps()) {
            return indexInUngappedSequence;
        }
        if(indexInUngappedSequence < 0) {
            return indexInUngappedSequence;
        }
        if(indexInUngappedSequence >= getUngappedSequenceLength()) {
            // e.g. ungapped index 4 with ungapped length 3 and gapped length 7 gives 8.
            return gappedSequenceLength + (indexInUngappedSequence - getUngappedSequenceLength());
        }
        return gappedIndexForUngappedIndex[indexInUngappedSequence];
    }

    public int getUngappedSequenceLength() {
        if(containsNoGaps()) {
            return gappedSequenceLength;
        }
        // The last table entry is the total non-gap count. An empty middle span gives 0.
        return nonGapBeginIndex == trailingGapsBeginIndex ? 0 :
                ungappedIndexForGappedIndex[trailingGapsBeginIndex - nonGapBeginIndex - 1];
    }

}

/*
 * Gives the same quality view as CompactQualityOnlyGraph, padded with leading and trailing gap
 * positions that count toward the sequence length but have no stored quality. getSequenceQuality
 * checks the index against the full length, then maps it into the qualities array by subtracting
 * the leading gap count. Example: 2 leading gaps, 3 qualities and 1 trailing gap give length 6;
 * index 3 reads qualities[1], while indices 1 and 5 are gaps.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class CompactQualityOnlyGraphWithEndGaps implements ExtendedNucleotideGraph {

    final byte[] qualities;
    final int leadingGapsLength;
    final int trailingGapsLength;

    CompactQualityOnlyGraphWithEndGaps(byte[] qualities, int leadingGapsLength, int trailingGapsLength) {
        this.qualities = qualities;
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;

        // Rejects negative gap counts, which would make getSequenceLength smaller than the number
        // of stored qualities.
        if(leadingGapsLength < 0) {
            throw new IllegalArgumentException("leadingGapsLength="+leadingGapsLength);
        }
        if(trailingGapsLength < 0) {
            throw new IllegalArgumentException("trailingGapsLength="+trailingGapsLength);
        }
    }

    public boolean hasSequenceQualities() {
        return true;
    }


    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }

    public int getTrailingGapsLength() {
        return trailingGapsLength;
    }

    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(i < 0) {
            throw new IndexOutOfBoundsException("Index="+i);
        }
        int sequenceLength = getSequenceLength();
        if(i >= sequenceLength) {
            throw new IndexOutOfBoundsException("Index=" + i + " but expected in range [0," + (sequenceLength-1) + "]");
        }
        if(i < leadingGapsLength) {
            return Integer.MIN_VALUE;   //non-gap characters should never be returned 'nicely' as MIN_VALUE
        }
        // Shifts the index into qualities coordinates; in the example, index 5 becomes 3, which is
        // past the 3 stored values.
        i -= leadingGapsLength;
        if(i >= qualities.length) {
            //we are inside the trailing gap block...
            return Integer.MIN_VALUE;   //non-gap characters should never be returned 'nicely' as MIN_VALUE
        }
        // Converts to an unsigned value, as in CompactQualityOnlyGraph.
        return (qualities[i] + 256)%256;
    }

    public int getSequenceLength() {
        return leadingGapsLength + qualities.length + trailingGapsLength;
    }

    public int getChromatogramLength() {
        return 0;
    }

    public int getChromatogramValue(int channel, int position) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException("Must not be called since hasChromatogramValues() returned false for this class");
    }

    public boolean hasChromatogramValues(int i) {
        return false;
    }

    public int getChromatogramPositionForResidue(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Must not be called since  hasChromatogramPositionsForResidues() returned false for this class");
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

}

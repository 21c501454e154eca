/*
 * Wraps a three-bit packed core with counts of leading and trailing '-' that are not stored in the
 * packed bytes. The full length and each position come from those counts plus the core. Positions
 * inside the core are decoded by the parent after subtracting the leading count.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact3BitCharSequenceWithEndGaps extends Compact3BitCharSequence {

    private final int leadingGaps;
    private final int trailingGaps;

    /**
     * @param packed The packed sequence data including leading markers as to the length
     * @param leadingGaps The number of leading gaps
     * @param trailingGaps The number of trailing gaps
     */
    Compact3BitCharSequenceWithEndGaps(byte[] packed, int leadingGaps, int trailingGaps) {
        super(packed);
        this.leadingGaps = leadingGaps;
        this.trailingGaps = trailingGaps;
    }

    Compact3BitCharSequenceWithEndGaps(CharSequence seq, int leadingGaps, int trailingGaps) {
        // The counts are still zero while super(seq) runs, so nothing the parent does while
        // building sees gaps.
        super(seq);
        this.leadingGaps = leadingGaps;
        this.trailingGaps = trailingGaps;
    }

    @Override
    public int getLeadingGapsLength() {
        return leadingGaps;
    }

    @Override
    public int getTrailingGapsLength() {
        return trailingGaps;
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // The parent's length is the core only, so this is the first index after the core.
        return leadingGaps + super.length();
    }

    @Override
    public CharSequence getInternalCharSequence() {
        // The returned core shares this object's packed array.
        return new Compact3BitCharSequence(packed);
    }

    @Override
    public int length() {
        return super.length() + leadingGaps + trailingGaps;
    }

    @Override
    public char charAt(int index) {
        // Example with 3 leading gaps, an 8-character core and 1 trailing gap: length is 12,
        // indices 0–2 and 11 give '-', and index 5 reads core index 2.
        if(index < leadingGaps) {
            if(index < 0) {
                throw new IndexOutOfBoundsException("Index=" + index);
            }
            else {
                return '-';
            }
        }

        int length = length();
        if(index >= length) {
            throw new IndexOutOfBoundsException("Index=" + index + " but length=" + length);
        }
        if(index >= length - trailingGaps) {
            return '-';
        }

        return charAtIgnoringEndGaps(index - leadingGaps);
    }

}

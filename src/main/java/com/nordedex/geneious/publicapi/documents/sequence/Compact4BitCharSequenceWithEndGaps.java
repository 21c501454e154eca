/*
 * Wraps a four-bit packed core with counts of leading and trailing '-', which are kept outside the
 * packed bytes. The total length adds both counts to the core length. charAt() gives '-' inside
 * either run and otherwise decodes the core at the index minus the leading count.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact4BitCharSequenceWithEndGaps extends Compact4BitCharSequence {

    private final int leadingGaps;
    private final int trailingGaps;

    /**
     * @param packed The packed sequence data including leading markers as to the length
     * @param leadingGaps The number of leading gaps
     * @param trailingGaps The number of trailing gaps
     */
    Compact4BitCharSequenceWithEndGaps(byte[] packed, int leadingGaps, int trailingGaps) {
        super(packed);
        this.leadingGaps = leadingGaps;
        this.trailingGaps = trailingGaps;
    }

    Compact4BitCharSequenceWithEndGaps(CharSequence seq, int leadingGaps, int trailingGaps) {
        // While super(seq) runs the counts are still zero, so the parent's work covers only the
        // core.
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
        // super.length() measures the core alone; the overridden length() would include both gap
        // runs.
        return leadingGaps + super.length();
    }

    @Override
    public CharSequence getInternalCharSequence() {
        // The returned core shares the same packed array.
        return new Compact4BitCharSequence(packed);
    }

    @Override
    public int length() {
        return super.length() + leadingGaps + trailingGaps;
    }

    @Override
    public char charAt(int index) {
        // Example with 2 leading gaps, a 3-character core and 2 trailing gaps: length is 7,
        // indices 0–1 and 5–6 give '-', and index 3 reads core index 1.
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

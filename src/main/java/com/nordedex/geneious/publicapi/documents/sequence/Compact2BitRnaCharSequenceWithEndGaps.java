/*
 * Adds runs of '-' before and after a packed RNA core, keeping only their counts next to the
 * core's shared array. The full sequence reads as leading gaps, the core, then trailing gaps.
 * charAt() maps core positions back by the leading count and decodes them with the parent.
 * countGaps() and getTrailingGapsStartIndex() use the same boundaries.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact2BitRnaCharSequenceWithEndGaps extends Compact2BitRnaCharSequence{

    private final int leadingGaps;
    private final int trailingGaps;

    /**
     * @param packed The packed sequence data including leading markers as to the length
     * @param leadingGaps The number of leading gaps
     * @param trailingGaps The number of trailing gaps
     */
    Compact2BitRnaCharSequenceWithEndGaps(byte[] packed, int leadingGaps, int trailingGaps) {
        super(packed);
        this.leadingGaps = leadingGaps;
        this.trailingGaps = trailingGaps;
    }

    Compact2BitRnaCharSequenceWithEndGaps(CharSequence seq, int leadingGaps, int trailingGaps) {
        // The counts are still zero while super(seq) runs, so the parent's length check covers
        // only the core.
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
        // super.length() is the core length only; the overridden length() includes both gap runs.
        return leadingGaps + super.length();
    }

    @Override
    public CharSequence getInternalCharSequence() {
        // The returned core shares this object's packed array.
        return new Compact2BitRnaCharSequence(packed);
    }

    @Override
    public int length() {
        return super.length() + leadingGaps + trailingGaps;
    }
    
    @Override
    public char charAt(int index) {
        // Example with 1 leading gap, a 4-base core and 2 trailing gaps: length is 7, indices 0, 5
        // and 6 give '-', and index 3 reads core index 2.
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

    @Override
    public int countGaps(int start, int end) {
        // A range that sits entirely in one gap run counts in full; otherwise only its overlaps
        // with the runs count. With 1 leading gap and trailing start 5, range 0 to 7 gives 1 + 2 =
        // 3.
        if(end <= leadingGaps || start >= getTrailingGapsStartIndex()) {
            return end-start;
        }
        else {
            return Math.max(leadingGaps - start, 0) + Math.max(end - getTrailingGapsStartIndex(), 0);
        }
    }
}

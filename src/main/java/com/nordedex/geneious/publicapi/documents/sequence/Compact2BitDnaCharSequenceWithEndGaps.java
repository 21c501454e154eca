/*
 * Places runs of '-' before and after a packed DNA core without storing them; only the two counts
 * are kept beside the core's array. length() and charAt() read the sequence as leading gaps, then
 * the core, then trailing gaps. charAt() passes core positions to the parent's decoder after
 * removing the leading offset. getTrailingGapsStartIndex() and countGaps() use the same
 * boundaries.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact2BitDnaCharSequenceWithEndGaps extends Compact2BitDnaCharSequence{

    private final int leadingGaps;
    private final int trailingGaps;

    /**
     * @param packed The packed sequence data including leading markers as to the length
     * @param leadingGaps The number of leading gaps
     * @param trailingGaps The number of trailing gaps
     */
    Compact2BitDnaCharSequenceWithEndGaps(byte[] packed, int leadingGaps, int trailingGaps) {
        super(packed);
        this.leadingGaps = leadingGaps;
        this.trailingGaps = trailingGaps;
    }

    Compact2BitDnaCharSequenceWithEndGaps(CharSequence seq, int leadingGaps, int trailingGaps) {
        // While super(seq) runs, both counts are still zero, so the parent's length check sees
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
        // Calls the parent's length, which is the core alone; the overridden length() would add
        // the gaps.
        return leadingGaps + super.length();
    }

    @Override
    public CharSequence getInternalCharSequence() {
        // The new core sequence shares this object's packed array.
        return new Compact2BitDnaCharSequence(packed);
    }

    @Override
    public int length() {
        return super.length() + leadingGaps + trailingGaps;
    }
    
    @Override
    public char charAt(int index) {
        // Example with 2 leading gaps, a 5-base core and 3 trailing gaps: length is 10, indices
        // 0–1 and 7–9 give '-', and index 4 reads core index 2.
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
        // A range that lies wholly inside one gap run is all gaps; otherwise only its overlap with
        // each run counts. With 2 leading gaps and trailing start 7, range 1 to 9 gives 1 + 2 = 3.
        if(end <= leadingGaps || start >= getTrailingGapsStartIndex()) {
            return end-start;
        }
        else {
            return Math.max(leadingGaps - start, 0) + Math.max(end - getTrailingGapsStartIndex(), 0);
        }
    }
}

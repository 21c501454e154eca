/*
 * Adds counts of leading and trailing '-' characters around a packed body without storing them.
 * length() includes these gaps, and charAt returns '-' inside them; other indices are shifted past
 * the leading block before decoding with charAtIgnoringEndGaps. Example: 2 leading gaps, body
 * "ACG" and 1 trailing gap give length 6, and index 3 reads body index 1 ('C').
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact5BitCharSequenceWithEndGaps extends Compact5BitCharSequence {

    private final int leadingGapsLength;
    private final int trailingGapsLength;

    Compact5BitCharSequenceWithEndGaps(byte[] bytes, int leadingGapsLength, int trailingGapsLength) {
        super(bytes);
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;
    }

    Compact5BitCharSequenceWithEndGaps(CharSequence charSequence, int leadingGapsLength, int trailingGapsLength) {
        super(charSequence);
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;
    }

    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }

    public int getTrailingGapsLength() {
        return trailingGapsLength;
    }

    public int getTrailingGapsStartIndex() {
        // Uses the body length from super.length(); in the example above this gives 2 + 3 = 5.
        return leadingGapsLength + super.length();
    }

    public CharSequence getInternalCharSequence() {
        // Wraps the same bytes without the end gaps.
        return new Compact5BitCharSequence(bytes);
    }

    public int length() {
        return super.length() + leadingGapsLength + trailingGapsLength;
    }

    public char charAt(int index) {
        if(index < leadingGapsLength) {
            if(index < 0) {
                throw new IndexOutOfBoundsException("Index=" + index);
            } else {
                return '-';
            }
        }
        int sequenceLength = length();
        if(index >= sequenceLength) {
            throw new IndexOutOfBoundsException("Index=" + index + " but length=" + sequenceLength);
        }
        // Positions from the total length minus the trailing gaps onward fall in the trailing
        // block.
        if(index >= sequenceLength - trailingGapsLength) {
            return '-';
        }
        return charAtIgnoringEndGaps(index-leadingGapsLength);
    }
}

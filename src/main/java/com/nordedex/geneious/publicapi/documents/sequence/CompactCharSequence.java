/*
 * Holds shared logic for packed character sequences. Subclasses supply the packed bytes and a
 * character-to-index lookup built by buildReverseChars. contains, count and countGaps combine that
 * lookup with the end-gap hooks. The hooks here default to no gaps (0, 0, length(), this), and
 * sequences that carry end gaps override them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

abstract class CompactCharSequence extends SequenceCharSequence {

    /**
     * @param charSequence
     * @return true if all characters in {@code charSequence} are in the alphabet {@code stateIndexLookup}.
     */
    static boolean isEncodable(CharSequence charSequence, byte[] stateIndexLookup) {
        int length = charSequence.length();
        for(int i=0; i<length; i++) {
            char c = charSequence.charAt(i);
            if(c < 0 || c >= stateIndexLookup.length) {
                return false;
            }
            if(stateIndexLookup[c] < 0) {
                return false;
            }
        }
        return true;
    }

    protected abstract byte[] getCharacterToStateIndexLookup();

    public abstract byte[] getBytes();

    protected static byte[] buildReverseChars(char[] alphabet) {
        // Indexed by character code; -1 marks characters outside the alphabet.
        byte[] reverseChars = new byte[256];
        Arrays.fill(reverseChars, (byte)-1);
        for (byte i=0; i<alphabet.length; i++) {
            //the lookup table will be uppercase but we will allow encoding of both.
            reverseChars[alphabet[i]] = i;
            reverseChars[Character.toLowerCase(alphabet[i])] = i;
        }
        return reverseChars;
    }

    public boolean contains(char c) {
        // End gaps count as '-' even when the alphabet itself has no '-' state.
        if(c == '-' && (getLeadingGapsLength() > 0 || getTrailingGapsLength() > 0)) {
            return true;
        }
        if(c >= getCharacterToStateIndexLookup().length || getCharacterToStateIndexLookup()[c] < 0) {
            return false;
        }
        // Scans only the stored body, between the two end-gap blocks.
        int length = getTrailingGapsStartIndex();
        for(int i=getLeadingGapsLength(); i<length; i++) {
            if(charAt(i) == c) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;

        // Example: with 2 leading gaps, 1 trailing gap and body "A-C", count('-') is 1 from the
        // body plus 3 end gaps, which is 4.
        if(c < 0 || c >= 255) {
            // Outside the range of the lookup table.
        } else if(getCharacterToStateIndexLookup()[c] < 0) {
            // Not a state of this alphabet.
        } else {
            int length = getInternalSequenceLength();
            for(int i=0; i<length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
        }
        if(c == '-') {
            count += getLeadingGapsLength() + getTrailingGapsLength();
        }
        return count;
    }

    public int getLeadingGapsLength() {
        return 0;
    }

    public int getTrailingGapsLength() {
        return 0;
    }

    public int getTrailingGapsStartIndex() {
        return length();
    }

    public CharSequence getInternalCharSequence() {
        return this;
    }

    /**
     * Counts '-' in the half-open range [from, to) of the full sequence. Overlap with the leading
     * block is counted arithmetically, then overlap with the trailing block, and only the
     * remaining body range is decoded. Example: 2 leading gaps, body "A-C", 1 trailing gap and
     * range [1,6) give 1 + 1 + 1 = 3.
     */
    @Override
    public int countGaps(int from, int to) {
        int count = 0;

        if(from < getLeadingGapsLength()) {
            int fromRight = Math.min(getLeadingGapsLength(), to);
            count += (fromRight - from);
            from = fromRight;
        }
        if(to > getTrailingGapsStartIndex()) {
            int fromLeft = Math.max(getTrailingGapsStartIndex(), from);
            count += (to - fromLeft);
            to = fromLeft;
        }
        // Skips decoding when the alphabet has no '-' state; otherwise the indices are first
        // shifted into body coordinates.
        if(getCharacterToStateIndexLookup()['-'] >= 0) {

            from -= getLeadingGapsLength();
            to -= getLeadingGapsLength();

            for(int i=from; i<to; i++) {
                if(charAtIgnoringEndGaps(i) == '-') {
                    count++;
                }
            }
        }
        return count;
    }
}

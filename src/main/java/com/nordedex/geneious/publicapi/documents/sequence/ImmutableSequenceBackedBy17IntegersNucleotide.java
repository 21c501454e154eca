/*
 * Holds one immutable nucleotide sequence as a bit-packed record in seventeen int words and
 * decodes characters, qualities, end gaps and trims from it on demand. The layout lives in static
 * fields, so every instance of this class shares one layout and only the seventeen words differ:
 * bits per character, width of the length fields, end-gap encoding, trim presence and character
 * set. Reads depend on the static setters having run first, because charSequenceDataBitOffset and
 * lengthMask are derived from them. All reads go through getInt. readPackedChar, readBitField and
 * getData pull fields across word boundaries, and the bits from the earlier word form the high
 * part of the value.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Nucleotide sequence whose packed data is stored in 17 int fields.
*/
class ImmutableSequenceBackedBy17IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * Leaves all words zero; the layout comes entirely from the static fields.
     */
    public ImmutableSequenceBackedBy17IntegersNucleotide() {            
    }
    
    /**
     * Per-instance packed storage: bit n of the record is bit n & 31 of word n >> 5, reached only
     * through getInt and setInt.
     */
    private int word0;
    private int word1;
    private int word2;
    private int word3;
    private int word4;
    private int word5;
    private int word6;
    private int word7;
    private int word8;
    private int word9;
    private int word10;
    private int word11;
    private int word12;
    private int word13;
    private int word14;
    private int word15;
    private int word16;


    @Override
    public int getInt(int index) {
        // Index must be 0 to 16; anything else, including a negative index, throws.
        switch (index){
            case 0: return word0;
            case 1: return word1;
            case 2: return word2;
            case 3: return word3;
            case 4: return word4;
            case 5: return word5;
            case 6: return word6;
            case 7: return word7;
            case 8: return word8;
            case 9: return word9;
            case 10: return word10;
            case 11: return word11;
            case 12: return word12;
            case 13: return word13;
            case 14: return word14;
            case 15: return word15;
            case 16: return word16;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 17");
        }
    }

    @Override
    public void setInt(int index, int word) {
        switch (index){
            case 0: word0 = word; break;
            case 1: word1 = word; break;
            case 2: word2 = word; break;
            case 3: word3 = word; break;
            case 4: word4 = word; break;
            case 5: word5 = word; break;
            case 6: word6 = word; break;
            case 7: word7 = word; break;
            case 8: word8 = word; break;
            case 9: word9 = word; break;
            case 10: word10 = word; break;
            case 11: word11 = word; break;
            case 12: word12 = word; break;
            case 13: word13 = word; break;
            case 14: word14 = word; break;
            case 15: word15 = word; break;
            case 16: word16 = word; break;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 17");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // Storage size is fixed, so setNumberOfIntegersOfStorage refuses any change.
        return 17;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int newByteLength) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }
    
    @Override
    public boolean hasSequenceQualities() {
        // Qualities are never stored here, so getQualityIgnoringEndGaps throws and getData takes
        // its no-quality branch.
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }
    /**
     * Width of each length field, shared by all instances; the internal length occupies this many
     * low bits of its header word.
     */
    private static int lengthBits;

    public int getLengthMask() {
        return lengthMask;
    }
    private static int bitsPerChar;
    /**
     * Holds lengthBits low one-bits and is set only by setNumberOfBitsUsedToStoreLengthStatic.
     */
    private static int lengthMask;

    @Override
    public boolean hasEndGaps() {
        return endGaps;
    }
    private static boolean endGaps;

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Static encoding of the total length: 0 means zero, -1 means each instance stores its own
        // total in word 1, and any other value is the total shared by all instances.
        if (lengthIncludingEndGaps == 0)
            return 0;
        else if (lengthIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthIncludingEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }
    private static int lengthIncludingEndGaps;

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    @Override
    public char[] getStates() {
        return states;
    }
    private static char[] states;

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }
    private static SequenceCharacterSets.CharacterSet characterSet;

    @Override
    public Object getNamePatternObject() {
        return compactNamePattern;
    }
    private static Object compactNamePattern;

    @Override
    protected void setCompactNamePatternStatic(Object patternObject) {
        compactNamePattern = patternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet cs, int bitsPerChar) {
        characterSet = cs;
        // The state table comes from the character set, so a packed state index selects one of its
        // characters.
        states = cs.getCharacterSet();
        ImmutableSequenceBackedBy17IntegersNucleotide.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        lengthBits = numberOfBits;
        lengthMask = 0;
        // Builds lengthMask one bit at a time; for 5 bits it goes 1, 3, 7, 15, 31.
        for (int i = 0; i < lengthBits; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Character data starts after the length field, plus a 32-bit leading-gap word when end
        // gaps exist, plus a 32-bit total-length word when the total is per instance (-1). For
        // example, lengthBits 20 with end gaps and -1 gives offset 84, which is bit 20 of word 2,
        // right after the internal length stored there.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean b, int encodedLength) {
        endGaps = b;
        lengthIncludingEndGaps = encodedLength;
        // Recomputed here as well, so the offset reflects both setters whichever of them runs
        // last.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trims) {
        ImmutableSequenceBackedBy17IntegersNucleotide.trims = trims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }
    private static int charSequenceDataBitOffset;

    @Override
    public boolean hasTrims() {
        return trims;
    }
    private static boolean trims;

    private int sequenceBitLength(){
        // Total bits of packed character data; the trim fields follow directly after it.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            // Without end gaps, indices map straight onto the packed characters.
            return charAtIgnoringEndGaps(index);
        } else {
            int leadingGaps = getLeadingGapsLength();
            if (index < leadingGaps) // leading gaps
            {
                return '-';
            }
            // Shifts the index into packed coordinates. For example, with 3 leading gaps and 10
            // stored characters, index 5 reads packed character 2, and index 13 or more returns
            // '-'.
            index -= leadingGaps;
            if (index < getInternalSequenceLength()) {
                return charAtIgnoringEndGaps(index);
            }
            return '-';
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int i = readPackedChar(index);
        // Packed values at or beyond states.length are reduced modulo the state count, the same
        // split that getCharAndQualityAtIgnoringEndGaps uses to separate quality.
        if (i < states.length) {
            return states[i];
        } else {
            return states[i % states.length];
        }
    }

    /**
     * Decodes numberToCopy characters, starting at packed index from, into sequenceDest at
     * destinationOffset, and qualities into qualsDest when it is non-null. It walks the words once
     * instead of calling readPackedChar for each character.
     */
    @Override
    public void getData(final int from, int numberToCopy, final byte[] sequenceDest, final byte[] qualsDest, int destinationOffset) {
        if (numberToCopy == 0) {
            return;
        }
        int index = from;
        final int bpc = getBitsPerCharIncludingQuality();
        int bitOffset = index * bpc + getCharSequenceDataBitOffset();
        // Finds the word holding the first bit and the bit position inside it. bits keeps the
        // unconsumed part of the current word shifted down to bit 0.
        int wordIndex = bitOffset >> 5;
        int numberOfBitsAlreadyRead = bitOffset & 31;
        int bits = getInt(wordIndex) >>> numberOfBitsAlreadyRead;
        int bitsRemainingInWord = 32 - numberOfBitsAlreadyRead;
        int mask = (1 << bpc) - 1;
        char[] states = getStates();
        int numStates = states.length;
        if (!hasSequenceQualities()) {
            if (qualsDest != null) {
                // No qualities are stored, so the quality buffer is zero-filled.
                Arrays.fill(qualsDest, 0, numberToCopy, (byte) 0);
            }
            for (int i = 0; i < numberToCopy; i++) {
                bitsRemainingInWord -= bpc;
                int newBits;
                // Enough bits remain in the current word, so the next character is its low bpc
                // bits.
                if (bitsRemainingInWord >= 0) {
                    newBits = bits & mask;
                    bits = bits >>> bpc;
                } else {
                    // Wrap over the boundary of one int.
                    bitsRemainingInWord = -bitsRemainingInWord;
                    // bitsRemainingInWord now counts the bits that must come from the next word.
                    // For example, with bpc 3 and 1 bit left it becomes 2: the leftover bit is
                    // shifted up by 2, the next word's low 2 bits fill in below it, and 30 bits
                    // remain afterwards.
                    int lowBits = bits << bitsRemainingInWord;
                    bits = getInt(++wordIndex);
                    int highBits = bits & ((1 << bitsRemainingInWord) - 1);
                    newBits = lowBits + highBits;
                    bits = bits >>> bitsRemainingInWord;
                    bitsRemainingInWord = 32 - bitsRemainingInWord;
                }
                sequenceDest[destinationOffset++] = (byte) states[newBits];
            }
        } else {
            // quals followed by states
            int shiftSize;
            int maskSize;
            boolean shortcut = false;
            // For 4, 8 or 16 states, the state index is the low log2(numStates) bits and the
            // quality is the rest, so masks and shifts replace division. For example, 4 states and
            // packed value 22 give state 2 and quality 5.
            if (numStates == 4) {
                maskSize = 3;
                shiftSize = 2;
                shortcut = true;
            } else if (numStates == 8) {
                maskSize = 7;
                shiftSize = 3;
                shortcut = true;
            } else if (numStates == 16) {
                maskSize = 15;
                shiftSize = 4;
                shortcut = true;
            } else {
                maskSize = shiftSize = 0;
            }
            for (int i = 0; i < numberToCopy; i++) {
                bitsRemainingInWord -= bpc;
                int newBits;
                if (bitsRemainingInWord >= 0) {
                    newBits = bits & mask;
                    bits = bits >>> bpc;
                } else {
                    // Wrap over the boundary of one int.
                    bitsRemainingInWord = -bitsRemainingInWord;
                    int lowBits = bits << bitsRemainingInWord;
                    bits = getInt(++wordIndex);
                    int highBits = bits & ((1 << bitsRemainingInWord) - 1);
                    newBits = highBits + lowBits;
                    bits = bits >>> bitsRemainingInWord;
                    bitsRemainingInWord = 32 - bitsRemainingInWord;
                }

                if (shortcut) {
                    sequenceDest[destinationOffset] = (byte) states[newBits & maskSize];
                    if (qualsDest != null) {
                        qualsDest[destinationOffset] = (byte) (newBits >>> shiftSize);
                    }
                } else {
                    // General case: the quality is the packed value divided by the state count,
                    // capped at 255 to fit a byte, and the state is the remainder.
                    int q = 0;
                    if (newBits >= numStates) {
                        q = newBits / numStates;
                        if (q > 255)
                            q = 255;
                        newBits = newBits % numStates;
                    }
                    sequenceDest[destinationOffset] = (byte) states[newBits];
                    if (qualsDest != null) {
                        qualsDest[destinationOffset] = (byte) q;
                    }
                }
                ++destinationOffset;
            }
        }
    }

    /**
     * Returns the raw packed value of the character at a packed index, ignoring end gaps. For
     * example, with 3 bits per character and data offset 10, index 10 starts at bit 40 and lies
     * wholly in word 1, giving (word1 >>> 8) & 7. Index 7 starts at bit 31, so the single bit from
     * word 0 becomes the high bit and the low 2 bits of word 1 fill in below it.
     */
    int readPackedChar(int index) {
        int length = getBitsPerCharIncludingQuality();
        int bitOffset = index * length + getCharSequenceDataBitOffset();
        int lastBitOffset = bitOffset + length - 1;
        int wordIndex = bitOffset >>> 5;
        final int lastWordIndex = (lastBitOffset >>> 5);
        int mask = (1 << length) - 1;
        int offsetWithinFirstWord = bitOffset & 31;
        // The unsigned shift keeps only the bits from bitOffset upward, so in the spanning case
        // this part needs no mask.
        int firstWord = getInt(wordIndex) >>> offsetWithinFirstWord;
        if (wordIndex == lastWordIndex) {
            //we already have the full char, trim off the extra bits and return
            return firstWord & mask;
        }

        // We need a bit from another int.
        assert wordIndex == lastWordIndex - 1; // Just in case.
        int offsetWithinSecondWord = (lastBitOffset & 31) + 1;
        int secondWord = getInt(lastWordIndex) & ((1 << offsetWithinSecondWord) - 1);
        return (firstWord << offsetWithinSecondWord) + secondWord;
    }

    /**
     * Performs the same spanning read as readPackedChar, but for any bit offset and width; the
     * trim getters use it.
     */
    private int readBitField(int bitOffset, int length){
        int lastBitOffset = bitOffset + length - 1;
        int wordIndex = bitOffset >>> 5;
        final int lastWordIndex = (lastBitOffset >>> 5);
        int mask = (1 << length) - 1;
        int offsetWithinFirstWord = bitOffset & 31;
        int firstWord = getInt(wordIndex) >>> offsetWithinFirstWord;
        if (wordIndex == lastWordIndex) {
            //we already have the full field, trim off the extra bits and return
            return firstWord & mask;
        }

        // We need a bit from another int.
        assert wordIndex == lastWordIndex - 1; // Just in case.
        int offsetWithinSecondWord = (lastBitOffset & 31) + 1;
        int secondWord = getInt(lastWordIndex) & ((1 << offsetWithinSecondWord) - 1);
        return (firstWord << offsetWithinSecondWord) + secondWord;
    }

    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + sequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim fields, each lengthBits wide, when trims are present;
        // otherwise it starts right after the characters.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * Gives the total length including end gaps when they exist, and otherwise the number of
     * stored characters.
     */
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap: leading gaps plus stored characters.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char value) {
        // End gaps count as '-' even when the character set lacks it.
        if (value == '-' && hasEndGaps()) {
            return true;
        }
        // A character outside the lookup table, or mapped to a negative index, can never be
        // stored, so the scan is skipped.
        int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(value < 0 || value >= indices.length) {
            return false;
        }
        if(indices[value] < 0) { // Character is not in CharacterSet
            return false;
        }

        final int len = getInternalSequenceLength();
        for (int i=0; i < len; i++){
            char c = charAtIgnoringEndGaps(i);
            if(c == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char value) {
        int count = 0;
        if(value == '-' && hasEndGaps()) {
            // End gaps count toward '-'; for example, length 20 with 10 stored characters adds 10
            // before the scan.
            count += length() - getInternalSequenceLength();
        }

        int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(value < 0 || value >= indices.length) {
            return count;
        }
        if(indices[value] < 0) { // Character is not in CharacterSet
            return count;
        }

        final int len = getInternalSequenceLength();
        for (int i=0; i < len; i++){
            char c = charAtIgnoringEndGaps(i);
            if(c == value) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low lengthBits of the first header word after any gap
        // words. That is word 0 without end gaps, word 1 with them, and word 2 when word 1 holds a
        // per-instance total. The mask drops any character bits packed above it.
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, word 0 holds the leading gap count in full.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 20 with 3 leading gaps and 10 stored characters leaves 7
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength(){
        if(!hasTrims()){
            return 0;
        }
        // The leading trim is the first of the two lengthBits-wide trim fields.
        return readBitField(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }
    
    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()){
            return 0;
        }
        int length = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows immediately after the leading one.
        return readBitField(getTrimDataBitOffset() + length, length);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checked against length(), so end-gap positions are valid indices.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        } else {
            int leadingGaps = getLeadingGapsLength();
            if (index < leadingGaps) // leading gaps
            {
                // End-gap positions have no quality and report Integer.MIN_VALUE.
                return Integer.MIN_VALUE;
            }
            index -= leadingGaps;
            if (index < getInternalSequenceLength()) {
                return getQualityIgnoringEndGaps(index);
            }
            return Integer.MIN_VALUE;
        }
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The packed value is quality times the state count plus the state index, so integer
        // division yields the quality.
        return readPackedChar(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        // Returns the state character in the low bits and, when qualities are stored, the quality
        // shifted left by 8. For example, 4 states and packed value 22 give states[2] plus 5 << 8.
        int i = readPackedChar(index);
        int r;
        char[] states = getStates();
        int numStates = states.length;
        if (i < numStates) {
            r = states[i];
        } else {
            r = states[i % numStates];
        }
        if (hasSequenceQualities()) {
            int q = i / numStates;
            r += q << 8;
        }
        return r;
    }

    @Override
    public int countGaps(int from, int to) {
        int count = 0;
        // Counts gaps in [from, to); a range lying wholly inside the leading or the trailing gaps
        // is all gaps.
        if (to < getLeadingGapsLength() || from >= getTrailingGapsStartIndex()) {
            return to - from;
        }
        // For example, with 3 leading gaps, 10 stored characters and range 1 to 5, the 2 leading
        // gaps are counted and the scan starts at 3.
        if (from < getLeadingGapsLength()) {  // Starts in leading gaps
            count += getLeadingGapsLength() - from;
            from = getLeadingGapsLength();
        }
        if (to > getTrailingGapsStartIndex()) {  // Ends in trailing gaps
            count += to - getTrailingGapsStartIndex();
            to = getTrailingGapsStartIndex();
        }
        // If the character set cannot hold '-', no stored character is a gap and only end gaps
        // count.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return count;
        }
        for (int i = from; i < to; i++) {
            if (charAt(i) == '-') {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isEndGap(int i) {
        if (!hasEndGaps()) {
            return false;
        }
        // Negative indices also fall below the leading gap count, so they are rejected here before
        // true is returned.
        if (i < getLeadingGapsLength()) {
            if (i < 0) {
                // Throw the exception
                reportIndexOutOfRange(i);
            }
            return true;
        }
        if (i >= getTrailingGapsStartIndex()) {
            // Indices at or past length() also land in this branch and are rejected before being
            // called end gaps.
            if (i >= length()) {
                // Throw the exception
                reportIndexOutOfRange(i);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int i) {
        // Short-circuits, so end gaps never reach the packed read in charAt.
        return isEndGap(i) || charAt(i) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor accessor) {
        // Stored statically, so one accessor serves all instances of this class.
        constructorAccessor = accessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

    private static ConstructorAccessor constructorAccessor;

}

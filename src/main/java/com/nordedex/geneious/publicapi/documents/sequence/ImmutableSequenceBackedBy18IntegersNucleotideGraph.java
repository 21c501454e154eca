/*
 * Holds one immutable nucleotide sequence with per-character quality, bit-packed into eighteen int
 * fields, and decodes characters, qualities, end gaps and trims from those words. How to read the
 * words lives in static fields: bits per length, bits per character, the end-gap and trim flags,
 * and the character set. Those fields are shared by every instance of this class and must be set
 * through the ...Static setters before any instance is read. The words hold, in order, an optional
 * leading-gap count, an optional total length, the internal length in low bits, the packed
 * characters, then two trim lengths. All decoding reads storage through getInt; stateIndexAt,
 * readBits and getData turn bit offsets into word reads, and charAt, qualityAt and the counting
 * methods build on them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy18IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * The eighteen storage words, addressed as indexes 0-17 through getInt and setInt. Bits count
     * up from the least significant bit of word 0, so absolute bit offset b lives in word b>>5 at
     * position b&31.
     */
    private int storageWord0;
    private int storageWord1;
    private int storageWord2;
    private int storageWord3;
    private int storageWord4;
    private int storageWord5;
    private int storageWord6;
    private int storageWord7;
    private int storageWord8;
    private int storageWord9;
    private int storageWord10;
    private int storageWord11;
    private int storageWord12;
    private int storageWord13;
    private int storageWord14;
    private int storageWord15;
    private int storageWord16;
    private int storageWord17;

    public ImmutableSequenceBackedBy18IntegersNucleotideGraph() {}

    /**
     * Any index outside 0-17, negative included, throws IllegalArgumentException. Every decoding
     * method reads storage only through here, so a bit offset past the eighteenth word surfaces as
     * this exception.
     */
    public int getInt(int int_index) {
        switch(int_index) {
            case 0:
                return storageWord0;
            case 1:
                return storageWord1;
            case 2:
                return storageWord2;
            case 3:
                return storageWord3;
            case 4:
                return storageWord4;
            case 5:
                return storageWord5;
            case 6:
                return storageWord6;
            case 7:
                return storageWord7;
            case 8:
                return storageWord8;
            case 9:
                return storageWord9;
            case 10:
                return storageWord10;
            case 11:
                return storageWord11;
            case 12:
                return storageWord12;
            case 13:
                return storageWord13;
            case 14:
                return storageWord14;
            case 15:
                return storageWord15;
            case 16:
                return storageWord16;
            case 17:
                return storageWord17;
            default:
                throw new IllegalArgumentException("invalid index "+int_index+". Expected less than 18");
        }
    }

    /**
     * Writes one raw word with no check against the layout; the static layout fields decide what
     * its bits mean.
     */
    public void setInt(int int_index, int item) {
        switch(int_index) {
            case 0:
                storageWord0 = item;
                return;
            case 1:
                storageWord1 = item;
                return;
            case 2:
                storageWord2 = item;
                return;
            case 3:
                storageWord3 = item;
                return;
            case 4:
                storageWord4 = item;
                return;
            case 5:
                storageWord5 = item;
                return;
            case 6:
                storageWord6 = item;
                return;
            case 7:
                storageWord7 = item;
                return;
            case 8:
                storageWord8 = item;
                return;
            case 9:
                storageWord9 = item;
                return;
            case 10:
                storageWord10 = item;
                return;
            case 11:
                storageWord11 = item;
                return;
            case 12:
                storageWord12 = item;
                return;
            case 13:
                storageWord13 = item;
                return;
            case 14:
                storageWord14 = item;
                return;
            case 15:
                storageWord15 = item;
                return;
            case 16:
                storageWord16 = item;
                return;
            case 17:
                storageWord17 = item;
                return;
            default:
                throw new IllegalArgumentException("invalid index "+int_index+". Expected less than 18");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 18;
    }

    /**
     * Capacity is fixed at eighteen words, so this throws whatever num is.
     */
    public void setNumberOfIntegersOfStorage(int num) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }


    /**
     * Qualities are always reported, so each decoded state index is read as quality * stateCount +
     * character index.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is kept: the value getters throw UnsupportedOperationException, the
     * has-checks return false and the length is 0.
     */
    public int getChromatogramValue(int residueIndex, int valueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int channel) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return bitsForLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return endGapsFlag;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        // Three cases on the shared cached total: 0 yields 0, -1 means each instance stores its
        // own total in word 1, and any other value is the total for every instance.
        if (endGapsLength == 0) {
            return 0;
        } else if(endGapsLength == -1) {
            return getInt(1);
        } else {
            return endGapsLength;
        }
    }

    /**
     * Returns the raw cached value, which may be the markers 0 or -1 rather than a length.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapsLength;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharStorage;
    }

    public char[] getStates() {
        return statesArray;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSetStorage;
    }

    public java.lang.Object getNamePatternObject() {
        return namePatternStorage;
    }

    protected void setCompactNamePatternStatic(java.lang.Object namePattern) {
        this.namePatternStorage = namePattern;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsForChar) {
        this.characterSetStorage = characterSet;
        // Caches the set's characters so decoding can index statesArray directly; its length is
        // the divisor that splits a state index into character and quality.
        this.statesArray = characterSet.getCharacterSet();
        this.bitsPerCharStorage = bitsForChar;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        this.bitsForLength = numberOfBitsUsedToStoreLength;
        this.lengthMask = 0;
        // Builds a mask of bitsForLength low one-bits; for example, 10 bits gives 1023, which
        // getInternalSequenceLength applies to its word.
        for(int i = 0; i < bitsForLength; i++) {
            this.lengthMask = lengthMask * 2 + 1;
        }
        // Character data starts right after the length bits, plus one word for the leading-gap
        // count and another for a per-instance total when the cache is -1. For example, 10 length
        // bits with end gaps and cache -1 give 10+32+32=74. This is recomputed here and in
        // setHasEndGapsStatic, so either setter may run last.
        charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + (endGapsFlag && endGapsLength == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasEndGaps, int cachedSequenceLengthWithEndGaps) {
        this.endGapsFlag = hasEndGaps;
        this.endGapsLength = cachedSequenceLengthWithEndGaps;
        charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + (endGapsFlag && endGapsLength == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims)  {
        // With trims, two length-width fields follow the characters, which moves
        // getNameDataBitOffset.
        this.trimsFlag = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceBitOffset;
    }

    public boolean hasTrims() {
        return trimsFlag;
    }


    /**
     * Layout shared by all instances; a ...Static setter called on any instance changes how every
     * instance of this class decodes its words.
     */
    private static int bitsForLength;
    private static int bitsPerCharStorage;
    private static int lengthMask;
    private static int charSequenceBitOffset;
    private static boolean endGapsFlag;
    private static boolean trimsFlag;
    private static int endGapsLength ;
    private static char[] statesArray;
    private static SequenceCharacterSets.CharacterSet characterSetStorage;
    private static Object namePatternStorage;
    /**
     * Stored class-wide and only read back through getConstructorAccessorStatic.
     */
    private static ConstructorAccessor constructorAccessorStorage;


    private int charSequenceBitLength() {
        // Bits taken by the packed characters; for example, 6 bits per character and 20 characters
        // take 120 bits.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }


    public char charAt(int index) {
        // Without end gaps the index goes straight to the packed data. With them, positions before
        // the leading-gap count or at or after leading+internal length read as '-'. There is no
        // upper bound check, so an index past length() also returns '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index-=leadingGapsLength;
        if( index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        } else {
            return '-';
        }
    }

    public char charAtIgnoringEndGaps(int index) {
        int stateIndex = stateIndexAt(index);
        char[] states = statesArray;
        // Taking the state index modulo the state count drops the quality part; with 4 states,
        // index 37 maps to states[1]. The comparison skips the division when the quality is zero.
        if(stateIndex < states.length) {
            return states[stateIndex];
        } else {
            return states[stateIndex % states.length];
        }
    }

    /**
     * Decodes length characters from start, ignoring end gaps, into sequence, and also into
     * quality when it is non-null, both written from offset. It walks the words in order, keeping
     * the current word's unread bits in charsData instead of calling stateIndexAt for each
     * character.
     */
    public void getData(int start, int length, byte[] sequence, byte[] quality, int offset) {
        if(length == 0) {
            return;
        }
        
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // dataBitOffset is the absolute bit of the first character; >>5 gives the word and &0x1f
        // the bit inside it, so offset 74 is word 2, bit 10.
        int dataBitOffset = start * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int intOffset = dataBitOffset >> 5;
        int bitOffset = dataBitOffset & 0x1f;
        int charsData = getInt(intOffset) >>> bitOffset;
        int bitsLeftInData = 32-bitOffset;
        int mask = ((1<<bitsPerCharIncludingQuality)-1);
        char[] states = getStates();
        int baseCount = states.length;
        if(!hasSequenceQualities()) {
            if(quality != null) {
                Arrays.fill(quality, 0, length, (byte)0);
            }
            for(int i = 0; i < length; i++) {
                int diff = bitsLeftInData - bitsPerCharIncludingQuality;
                int stateIndex;
                if(diff >= 0) {
                    stateIndex = charsData & mask;
                    charsData = charsData >>> bitsPerCharIncludingQuality;
                    bitsLeftInData = diff;
                } else {
                    diff = -diff;
                    stateIndex = (charsData) << diff;
                    intOffset++;
                    charsData = getInt(intOffset);
                    bitsLeftInData = 32 - diff;
                    stateIndex += charsData & (1 << diff) - 1;
                    charsData = charsData >>> diff;
                }
                sequence[offset++] = (byte) states[stateIndex];
            }
            return;
        } else {
            int qualPerChar;
            int bitMask;
            int stateShiftRight;
            // For 4, 8 or 16 states the character is the low log2(states) bits and the quality is
            // the rest, so a mask and shift replace division. For example, 4 states and state
            // index 37 give character 37&3=1 and quality 37>>>2=9.
            if(baseCount == 4) {
                qualPerChar = 1;
                bitMask = 3;
                stateShiftRight = 2;
            } else if(baseCount == 8) {
                qualPerChar = 1;
                bitMask = 7;
                stateShiftRight = 3;
            } else if(baseCount == 16) {
                qualPerChar = 1;
                bitMask = 15;
                stateShiftRight = 4;
            } else {
                qualPerChar = 0;
                bitMask = 0;
                stateShiftRight = 0;
            }
            for(int i = 0; i < length; i++) {
                int diff = bitsLeftInData - bitsPerCharIncludingQuality;
                int stateIndex;
                if(diff >= 0) {
                    stateIndex = charsData & mask;
                    charsData = charsData >>> bitsPerCharIncludingQuality;
                    bitsLeftInData = diff;
                } else {
                    diff = -diff;
                    stateIndex = (charsData) << diff;
                    intOffset++;
                    charsData = getInt(intOffset);
                    bitsLeftInData = 32 - diff;
                    stateIndex += charsData & (1 << diff) - 1;
                    charsData = charsData >>> diff;
                }
                if(qualPerChar != 0) {
                    sequence[offset] = (byte)states[stateIndex & bitMask];
                    if(quality != null) {
                        quality[offset] = (byte)(stateIndex >>> stateShiftRight);
                    }
                } else { // qualPerChar == 0 - quality gives how many of the char
                    // Other state counts divide instead, clamping quality to 255 so it fits a
                    // byte; state indexes below the count get quality 0.
                    int qual = 0;
                    if(stateIndex >= baseCount) {
                        qual = stateIndex / baseCount;
                        if(qual > 255) {
                            qual = 255;
                        }
                        stateIndex = stateIndex % baseCount;
                    }
                    sequence[offset] = (byte)states[stateIndex];
                    if(quality != null) {
                        quality[offset] = (byte)qual;
                    }
                }
                offset++;
            }
        }
    }

    /**
     * Random-access read of one packed state. Example: with 3 bits per character at bit offset 30,
     * the character spans words 0 and 1. The 2 bits of word 0 above bit 30 shift left by 1, and
     * bit 0 of word 1 is added.
     */
    int stateIndexAt(int index) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int dataBitOffset = index * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int bitOffsetAfter = dataBitOffset + bitsPerCharIncludingQuality - 1; // offset of the last bit of the state
        int intOffset = dataBitOffset >>> 5; // what int index the start of the data is found in
        int intOffsetAfter = bitOffsetAfter >>> 5; // what int index the end of the data is found in
        int stateIndex = getInt(intOffset) >>> (dataBitOffset & 0x1f);
        if(intOffset == intOffsetAfter) {
            // The mask drops higher bits, which belong to the following characters.
            stateIndex = stateIndex & (1 << bitsPerCharIncludingQuality) - 1;
        } else {
            assert intOffset == intOffsetAfter - 1;
            int bitsFromOffset = ((bitOffsetAfter & 0x1f) + 1);
            stateIndex = (stateIndex << bitsFromOffset) + (getInt(intOffsetAfter) & (1 << bitsFromOffset) - 1);
        }
        return stateIndex;
    }


    /**
     * Same straddling scheme as stateIndexAt, for a field of any width below 32; it is used for
     * the trim lengths. At width 32 the shift count wraps, 1<<32 is 1, and the mask becomes 0.
     */
    private int readBits(int dataBitOffset, int length) {
        int bitOffsetAfter = dataBitOffset + length - 1; // offset of the last bit of the data
        int intOffset = dataBitOffset >>> 5; // what int index the start of the data is found in
        int intOffsetAfter = bitOffsetAfter >>> 5; // what int index the end of the data is found in
        int data = getInt(intOffset) >>> (dataBitOffset & 0x1f);
        if(intOffset == intOffsetAfter) {
            data = data & (1 << length) - 1;
        } else {
            assert intOffset == intOffsetAfter - 1;
            int bitsFromOffset = ((bitOffsetAfter & 0x1f) + 1);
            data = (data << bitsFromOffset) + (getInt(intOffsetAfter) & (1 << bitsFromOffset) - 1);
        }
        return data;
    }


    public int getTrimDataBitOffset() {
        // Trim fields sit directly after the last packed character.
        return getCharSequenceDataBitOffset() + charSequenceBitLength() ;
    }

    public int getNameDataBitOffset() {
        // Skips two trim fields of length width each, so 10 length bits skip 20 bits.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    public int length() {
        // With end gaps the length counts leading and trailing gaps; otherwise only the stored
        // characters.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        // First index past the stored characters; without end gaps this equals the internal
        // length.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char character) {
        // End gaps count as '-', so this is true without scanning.
        if(character == '-' && hasEndGaps()) {
            return true;
        }
        int[] charIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character absent from the set's index table, or mapped to a negative index, cannot be
        // stored, so it returns without a scan.
        if(character < 0 || character >= charIndex.length)  {
            return false;
        } else if(charIndex[character] < 0) {
            return false;
        } else {
            int length = getInternalSequenceLength();
            for(int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == character) {
                    return true;
                }
            }
            return false;
        }

    }

    public int count(char character ) {
        int count = 0;
        // For '-' with end gaps, every end-gap position is counted first; the scan then adds any
        // '-' stored among the internal characters.
        if(character == '-' && hasEndGaps()) {
            count += length()-getInternalSequenceLength();
        }
        int[] charIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character < 0 || character >= charIndex.length)  {
            return count;
        } else if(charIndex[character] < 0) {
            return count;
        } else {
            int length = getInternalSequenceLength();
            for(int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == character) {
                    count++;
                }
            }
            return count;
        }
    }

    // index of the int holding the internal sequence length
    private int innerSequenceOffsetWithEndGapsInMainLenght() {
        // Word 0 without end gaps; word 1 when word 0 holds the leading count and the total is
        // cached; word 2 when word 1 also holds a per-instance total.
        return hasEndGaps() ? (endGapsLength != -1 ? 1 : 2) : 0;
    }

    public int getInternalSequenceLength() {
        // The mask is needed because the higher bits of the same word hold the start of the
        // character data.
        return getInt(innerSequenceOffsetWithEndGapsInMainLenght()) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, word 0 holds the whole leading-gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // Trailing gaps are what remains of the total; a total of 12, 3 leading and 5 internal
            // gives 4.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            // The leading trim is the first field after the characters, and the trailing trim
            // follows it.
            return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            int bitsPerTrim = getNumberOfBitsUsedToStoreLength();
            return readBits(getTrimDataBitOffset() + bitsPerTrim, bitsPerTrim);
        }
    }


    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // An out-of-range index throws with the valid range in its message, while an index inside
        // the end gaps returns Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+(length()));
        }
        if(!hasEndGaps()) {
            return qualityAt(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index-=leadingGapsLength;
        if( index < getInternalSequenceLength()) {
            return qualityAt(index);
        } else {
            return Integer.MIN_VALUE;
        }
    }

    int qualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        } else {
            int stateIndex = stateIndexAt(index);
            int stateCount = getStates().length;
            // Quality is the state index divided by the state count; with 4 states, index 37 gives
            // 9.
            int quality = stateIndex / stateCount;
            return quality;
        }
    }


    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int stateIndex = stateIndexAt(index);
        char[] states = getStates();
        int states_length = states.length;
        int char_and_quality = (stateIndex < states_length) ? states[stateIndex] : states[stateIndex % states_length];
        if(hasSequenceQualities()) {
            // Packs the character into the low bits and the quality shifted left 8; 'C' (67) with
            // quality 9 gives 67+9*256=2371.
            char_and_quality += ((stateIndex / states_length)<<8);
        }
        return char_and_quality;
    }

    /**
     * Counts '-' positions in [start, end). A range lying wholly in leading or trailing gaps
     * counts as its width. Otherwise the end-gap overlap is counted directly, and the range is
     * clipped to the stored characters before scanning. Example: leading 3, internal 5, range 1-9
     * gives 2+1, then positions 3-7 are scanned.
     */
    public int countGaps(int start, int end) {
        int count = 0;
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            count = end - start;
        } else {
            if(start < getLeadingGapsLength()) {
                count += getLeadingGapsLength()-start;
                start = getLeadingGapsLength();
            }
            if(end > getTrailingGapsStartIndex()) {
                count += end - getTrailingGapsStartIndex();
                end = getTrailingGapsStartIndex();
            }
            // When the set has no '-', no stored character can be a gap, so the scan is skipped.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
                return count;
            }
            for(int i = start; i < end; i++) {
                if(charAt(i)=='-') {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isEndGap(int index) {
        // Bounds are checked only inside the gap branches: a negative index or one at or after
        // length() is passed to throwIndexOutOfBounds. Without end gaps, any index returns false
        // unchecked.
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBounds(index);
            }
            return true;
        } else if( index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBounds(index);
            }
            return true;
        } else
            return false;
    }

    public boolean isGap(int index) {
        // The short-circuit skips decoding a character when the index is already an end gap.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The static field is reached through this, so the accessor is replaced for every instance of
     * the class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessorStorage = constructorAccessor;
    }
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessorStorage;
    }

}

package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Nucleotide sequence whose length, optional end-gap counts, packed chars and trims all fit in
 * three ints (96 bits). The decoding parameters live in static fields.
 */
class ImmutableSequenceBackedBy3IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    private int firstInt;
    private int secondInt;
    private int thirdInt;

    /**
     * These layout settings are static, so every instance of this class shares one bit layout.
     * Calling any ...Static setter changes how all existing instances decode their three ints.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthBitMask;
    private static int charSequenceBitOffset;
    private static boolean endGapsPresent;
    private static boolean trimsPresent;
    private static int storedLengthIncludingEndGaps;
    
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy3IntegersNucleotide() {
    }

    /**
     * Valid indices are 0..2, and the bit fields are laid across them in that order.
     */
    public int getInt(int index) {
        switch (index) {
            case 2: return thirdInt;
            case 1: return secondInt;
            case 0: return firstInt;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 3");
        }
    }

    public void setInt(int index, int value){
        switch (index) {
            case 0:
                firstInt = value;
                break;
            case 1:
                secondInt = value;
                break;
            case 2:
                thirdInt = value;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 3");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 3;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        // Storage is fixed at the three int fields.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }


    public int getLengthMask(){
        return lengthBitMask;
    }

    public boolean hasEndGaps() {
        return endGapsPresent;
    }

    public int getLengthOfSequenceIncludingEndGaps(){
        // 0 means no total, -1 means each instance stores its own total in int 1, and any other
        // value is a total shared by all instances.
        if(storedLengthIncludingEndGaps == 0) {
            return 0;
        } else if (storedLengthIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return storedLengthIncludingEndGaps;
        }
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return storedLengthIncludingEndGaps;
    }


    public int getBitsPerCharIncludingQuality(){
        return bitsPerChar;
    }

    public char[] getStates() {
        return states;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy3IntegersNucleotide.namePattern = namePattern;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy3IntegersNucleotide.characterSet = characterSet;
        ImmutableSequenceBackedBy3IntegersNucleotide.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy3IntegersNucleotide.bitsPerChar = bitsPerChar;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy3IntegersNucleotide.lengthBits = numberOfBitsUsedToStoreLength;

        // Built by repeated doubling rather than (1 << n) - 1, so 32 length bits yields all ones
        // (-1); Java masks shift counts, so 1 << 32 is 1. For example, 5 bits gives 31.
        lengthBitMask = 0;
        for (int i = 0; i < lengthBits; i++) {
            lengthBitMask = lengthBitMask * 2 + 1;
        }
        // Bit layout: with end gaps, int 0 holds the leading gap count. When the total length is
        // -1 (kept per instance), int 1 holds that total. The length field follows, then the
        // packed chars. For example, 20 length bits with both gap ints gives an offset of 84.
        charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent ? 32 : 0) + ((endGapsPresent && storedLengthIncludingEndGaps == -1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean b, int lengthIncludingEndGaps) {
        endGapsPresent = b;
        storedLengthIncludingEndGaps = lengthIncludingEndGaps;
        // Recomputed here as well as in the length-bits setter, so the offset is right whichever
        // of the two is called last.
        charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent ? 32 : 0) + ((endGapsPresent && storedLengthIncludingEndGaps == -1) ? 32 : 0);
    }

   protected void setHasTrimsStatic(boolean b) {
        trimsPresent = b;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceBitOffset;
    }

    public boolean hasTrims() {
        return trimsPresent;
    }

    private int getCharSequenceStorageBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int startIndex = getLeadingGapsLength();

        // With end gaps, negative indices also land here and return '-'.
        if(index < startIndex) {
            return '-';
        }
        int internalIndex = index - startIndex;
        if(internalIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(internalIndex);
        }
        return '-';
        
    }

    /**
     * @param index the zero based index of the character, ignoring end gaps
     * @return the char at the zero based index in the sequence.  Ignores any end gaps.
     */
    public char charAtIgnoringEndGaps(int index) {

        int charValue = getPackedValue(index);

        // Packed values at or past the state count wrap by modulo. For example, 4 states and a
        // value of 6 give states[2].
        if(charValue < states.length) {
            return states[charValue];
        } else {
           return states[charValue%states.length];
        }
    }

    public void getData(int start, int length, byte[] buffer, byte[] qualityBuffer, int offset) {
        final int numberOfBitsUsedToStoreLength = getBitsPerCharIncludingQuality();
        int i;
        // Returns before touching the buffers, so qualityBuffer is not cleared for a zero length.
        if (length == 0) {
            return;
        }
        // start counts chars after the leading end gaps. The bit position is split into an int
        // index (/32) and a bit within that int (%32).
        int index = start*numberOfBitsUsedToStoreLength + getCharSequenceDataBitOffset();
        int integerIndex = index >> 5;
        int k = index & 0x1F;

        int packedValue = getInt(integerIndex);
        packedValue = packedValue >>> k;
        int leftShift = 32-k;

        final int mask = (1 << numberOfBitsUsedToStoreLength) - 1;
        final char[] states = getStates();
        final int numberOfStates = states.length;

        if (!hasSequenceQualities()) {
            if (qualityBuffer != null) {
                Arrays.fill(qualityBuffer, 0, length, (byte) 0);
            }
            for (i = 0; i < length; i++) {
                // j is the number of bits left in the current int after this char. When it is
                // negative, the char straddles into the next int, whose low -j bits supply its low
                // bits.
                final int j = leftShift - numberOfBitsUsedToStoreLength;

                int charValue;
                if (j >= 0) {
                    charValue = packedValue & mask;
                    packedValue = packedValue >>> numberOfBitsUsedToStoreLength;
                    leftShift = j;
                } else {
                    charValue = packedValue << -j;
                    integerIndex += 1;
                    int int2 = getInt(integerIndex);
                    // 32 + j bits remain unread in the new int after taking -j from it.
                    leftShift = 32 - (0 - j);
                    charValue += (int2 & (1 << -j) - 1);
                    packedValue = int2 >>> (-j);
                }

                buffer[offset++] = (byte) states[charValue];
            }
        } else {
            int int1Mask = 0;
            int int2Shift = 0;

            boolean isQualityEfficientFormat = false;
            if (numberOfStates == 4) {
                isQualityEfficientFormat = true;
                int1Mask = 0x03;
                int2Shift = 2;
            } else if (numberOfStates == 8) {
                isQualityEfficientFormat = true;
                int1Mask = 0x07;
                int2Shift = 3;
            } else if (numberOfStates == 16) {
                isQualityEfficientFormat = true;
                int1Mask = 0x0F;
                int2Shift = 4;
            }

            for (i = 0; i < length; i++) {
                final int j = leftShift - numberOfBitsUsedToStoreLength;

                int charValue;
                if (j >= 0) {
                    charValue = packedValue & mask;
                    packedValue = packedValue >>> numberOfBitsUsedToStoreLength;
                    leftShift = j;
                } else {
                    charValue = packedValue << -j;
                    integerIndex += 1;
                    int int2 = getInt(integerIndex);
                    leftShift = 32 - (0 - j);
                    charValue += (int2 & (1 << -j) - 1);
                    packedValue = int2 >>> (-j);
                }
                if (isQualityEfficientFormat) {
                    buffer[offset] = (byte) states[charValue & int1Mask];
                    if (qualityBuffer != null) {
                        qualityBuffer[offset] = (byte) (charValue >>> int2Shift);
                    }
                } else {
                    int quality = 0;
                    if (charValue >= numberOfStates) {
                        quality = charValue / numberOfStates;
                        charValue %= numberOfStates;
                        if (quality > 255) {//we won't return values over 255
                            quality = 255;
                        }
                    }
                    buffer[offset] = (byte) states[charValue];
                    if (qualityBuffer != null) {
                        qualityBuffer[offset] = (byte) quality;
                    }
                }
                offset += 1;
            }
        }
    }

    /**
     * Returns the packed value of the char including quality (if the sequence has quality values)
     *
     * @param index The location of the character - 0 based, ignoring end gaps
     * @return the packed value of the character and its quality
     */
    int getPackedValue(final int index) {
        final int bitsUsed = getBitsPerCharIncludingQuality();
        int bitIndex = index*(bitsUsed) + getCharSequenceDataBitOffset();
        int bitIndexEnd = bitIndex + bitsUsed - 1;
        int integerIndexStart = bitIndex >>> 5;
        int integerIndexEnd = bitIndexEnd >>> 5;

        // Storage is only three ints, so any field reaching past bit 95 makes getInt throw
        // IllegalArgumentException.
        int packedValue = getInt(integerIndexStart);

        packedValue = packedValue >>> (bitIndex & 0x1F);


        if(integerIndexStart == integerIndexEnd) {
            return packedValue & (1 << bitsUsed) - 1;
        }
        // A char spans at most two consecutive ints. The bits from the earlier int become the high
        // bits of the value.
        assert integerIndexStart == integerIndexEnd - 1;

        // shift is the number of bits taken from the second int. For example, 2 bits at bitIndex
        // 31 take one bit from int 0 (the high bit) and one from int 1, so shift = 1.
        int shift = (bitIndexEnd & 0x1F) + 1;
        return (packedValue << shift) + (getInt(integerIndexEnd) & (1 << shift) - 1);

    }

    /**
     * Same two-int extraction as getPackedValue, but from an absolute bit position. numBits must
     * stay below 32 for the mask to hold.
     */
    private int readBits(int startIndex, int numBits) {
        final int bitIndex = startIndex;
        final int bitIndexEnd = startIndex + numBits - 1;
        final int integerIndexStart = bitIndex >>> 5;
        final int integerIndexEnd = bitIndexEnd >>> 5;

        int packedValue = getInt(integerIndexStart);
        packedValue = packedValue >>> (bitIndex & 0x1F);
        if(integerIndexStart == integerIndexEnd) {
            return packedValue & (1 << numBits) - 1;
        }
        assert integerIndexStart == integerIndexEnd - 1;
        int shift = (bitIndexEnd & 0x1F) + 1;
        return (packedValue << shift) + (getInt(integerIndexEnd) & (1 << shift) - 1);
    }

    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceStorageBits();
    }

    public int getNameDataBitOffset() {
        // Trim data is two length-width fields, leading then trailing, placed right after the
        // chars. Name data starts after them, or right after the chars when there are no trims.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * @return the number of characters in this sequence, including any end gaps
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     *
     * @return the index of the start of the trailing gaps (which are at the end of the sequence)
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     *
     * @param c
     * @return true if c occurs anywhere in this sequence (including any end gaps if any end '-' are asked about)
     */
    public boolean contains(char c) {

        //some documents might not have '-' in character set given they know they have trailing '-'s
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // Chars outside the index table, or with a negative index, can't be stored, so the scan is
        // skipped.
        int[] indicies = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indicies.length) {
            return false;
        }

        if(indicies[c] < 0) {
            return false;
        }
        //slow linear search with no nice way to speed up:
        int len = getInternalSequenceLength();
        for (int i = 0; i < len; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param c
     * @return how many times the character c is found in the sequence.  End gaps are included in the count
     */
    public int count(char c) {
        int count = 0;
        //some documents might not have '-' in character set given they know they have trailing '-'s
        if(c == '-' && hasEndGaps()) {
            // length() minus the internal length equals the leading plus trailing gaps.
            count += length() - getInternalSequenceLength();
        }
        int[] indicies = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indicies.length) {
            return count;
        }
        if(indicies[c] < 0) {
            return count;
        }
        int len = getInternalSequenceLength();
        for (int i = 0; i < len; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the length of the internal sequence, excluding any end gaps.
     * (This is the same as {@link SequenceDocument#getSequenceLength()} on non implementations that don't support end gaps)
     */
    public int getInternalSequenceLength() {
        // The length sits in int 2 when a per-instance total occupies int 1, in int 1 when only
        // the leading gap count precedes it, and otherwise in int 0. Only the low lengthBits bits
        // of that int are the length.
        int offset = hasEndGaps() ? (getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2 : 1) : 0;
        return getInt(offset) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever part of the total is neither leading gaps nor internal chars.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int lengthOfSequenceBits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + lengthOfSequenceBits, lengthOfSequenceBits);
    }

    public int getSequenceLength(){
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityAtIgnoringEndGaps(index);
        }

        int startIndex = getLeadingGapsLength();
        // Positions inside the end gaps have no quality and return Integer.MIN_VALUE instead of
        // throwing.
        if (index < startIndex) {
            return Integer.MIN_VALUE;
        }
        int internalIndex = index - startIndex;
        if (internalIndex < getInternalSequenceLength()) {
            return getQualityAtIgnoringEndGaps(internalIndex);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * @param index the index of the element (ignoring end gaps) to return the quality for.
     * @return the quality of the character at index.
     * @throws UnsupportedOperationException is this sequence document doesn't have qualities.
     */
    int getQualityAtIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Always throws here, since this class never reports qualities.
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return getPackedValue(index) / getStates().length;
    }

    /**
     * Returns a packed representation of the char and its quality score
     * - The lower byte contains the char
     * - The remaining bytes contain the quality score of the char
     *
     *
     * @param index the index of the character (ignoring end gaps) to return the character and its quality for.
     * @return the packed character and quality.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedValue = getPackedValue(index);
        final char[] states = getStates();
        final int numberOfStates = states.length;
        int value;
        if (packedValue < numberOfStates) {
            value = states[packedValue];
        } else {
            value = states[packedValue % numberOfStates];
        }
        // hasSequenceQualities is always false in this class, so only the char is returned.
        if (hasSequenceQualities()) {
            value += packedValue / numberOfStates << 8;
        }
        return value;
    }

    /**
     * Counts gap characters between start (inclusive) and end (exclusive)
     * @param start the first index to include in the count
     * @param end the index after the last one to include in the count
     * @return the number of gap characters in the range represented by start and end
     */
    public int countGaps(int start, int end) {
        int numberOfGaps = 0;
        // For example, 3 leading gaps and 5 internal chars put the trailing gaps at 8. The range
        // [1,10) then counts 2 leading and 2 trailing gaps and scans 3..7.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            //the whole range lies within the end gaps
            numberOfGaps = end-start;
        } else {
            if(start < getLeadingGapsLength()) {
                //there is at least one leading gap...
                numberOfGaps += getLeadingGapsLength() - start;
                start = getLeadingGapsLength();
            }
            if(end > getTrailingGapsStartIndex()) {
                //there is at least one trailing gap...
                numberOfGaps += end - getTrailingGapsStartIndex();
                end = getTrailingGapsStartIndex();
            }

            // Interior chars are scanned only when '-' is in the character set; otherwise no
            // interior char can be a gap.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for (int i = start; i < end; i++) {
                    if(charAt(i) == '-') {
                        ++numberOfGaps;
                    }                    
                }
            }
            //else, there are no gaps
        }
        
        return numberOfGaps;
    }

    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // Only indices below zero, or at or past length(), are reported; interior indices are
            // not range-checked here.
            if(index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        } else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy3IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

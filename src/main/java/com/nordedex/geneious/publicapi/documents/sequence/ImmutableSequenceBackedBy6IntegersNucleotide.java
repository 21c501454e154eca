/*
 * Stores a nucleotide sequence as bit fields packed into six int fields, while the layout settings
 * live in static fields shared by every instance. The bit layout runs in this order: a header with
 * the length and optional end-gap values, then one code of bitsPerChar bits per character, then
 * two optional trim lengths, then the name data. Every read goes through getInt. readPackedValue,
 * readBits and getData cut bit fields out of one int or across two neighbouring ints. The static
 * setters fix the layout, and setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic each
 * recompute the offset where the character data starts.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Immutable nucleotide sequence whose packed data is stored in six int fields instead of an array.
 */

class ImmutableSequenceBackedBy6IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    public ImmutableSequenceBackedBy6IntegersNucleotide() {
    }

    /**
     * Packed storage: bit n of the layout sits in slot n / 32 at position n % 32, counted from the
     * least significant bit, giving 192 bits in total.
     */
    private int slot0;
    private int slot1;
    private int slot2;
    private int slot3;
    private int slot4;
    private int slot5;

    /**
     * Only indices 0 to 5 map to a slot; any other value, including a negative one, falls through
     * to the exception.
     */
    public int getInt(int i) {
        switch(i) {
            case 0:
                return slot0;
            case 1:
                return slot1;
            case 2:
                return slot2;
            case 3:
                return slot3;
            case 4:
                return slot4;
            case 5:
                return slot5;
        }
        throw new IllegalArgumentException("invalid index " + i +". Expected less than 6");
    }

    /**
     * Uses the same index-to-slot mapping as getInt, so a write and a later read at the same index
     * touch the same field.
     */
    public void setInt(int i, int data) {
        switch(i){
            case 0:
                slot0 = data;
                return;
            case 1:
                slot1 = data;
                return;
            case 2:
                slot2 = data;
                return;
            case 3:
                slot3 = data;
                return;
            case 4:
                slot4 = data;
                return;
            case 5:
                slot5 = data;
                return;
        }
        throw new IllegalArgumentException("invalid index " + i +". Expected less than 6");
    }

    /**
     * The storage size is fixed at six ints, which is why the setter below rejects every argument.
     */
    public int getNumberOfIntegersOfStorage() {
        return 6;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage){
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    /**
     * These settings are static, so the setters below change the layout for every instance of this
     * class at once, even though they assign through this.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean endGapsEnabled;
    private static boolean trimsEnabled;
    /**
     * Holds 0 for a sequence with no total length, -1 when each instance keeps its own total in
     * slot 1, or otherwise one total that all instances share.
     */
    private static int lengthWithEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGapsEnabled;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthWithEndGaps == 0)
            return 0;
        // In the per-instance case the total comes from slot 1, next to the leading gap count in
        // slot 0.
        if(lengthWithEndGaps == -1)
            return  getInt(1);
        return lengthWithEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static value, including the 0 and -1 markers that the method above turns
        // into a length.
        return lengthWithEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    @Override
    public char[] getStates() {
        return states;
    }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    @Override
    public Object getNamePatternObject() {
        return namePatternObject;
    }

    @Override
    protected void setCompactNamePatternStatic(Object namePatternObject) {
        this.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        // Caches the state characters, so every char lookup indexes this array directly.
        this.states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        this.lengthBits = lengthBits;

        // Builds a mask of lengthBits low one-bits by doubling and adding one: 20 gives 0xFFFFF.
        // At 32 the int overflow yields -1 (all ones), where (1 << 32) - 1 would give 1 - 1 = 0.
        lengthMask = 0;
        for(int i = 0; i < this.lengthBits; i++) {
            lengthMask= lengthMask * 2 + 1;
        }

         // Character data starts after the length field, plus 32 bits for leading gaps when end
         // gaps are on, plus another 32 bits for a per-instance total; for example, 20 length bits
         // with end gaps and -1 give 84.
         charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                    (endGapsEnabled ? 32 : 0) +
                    (endGapsEnabled && lengthWithEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean endGapsEnabled, int lengthWithEndGaps) {
        this.endGapsEnabled = endGapsEnabled;
        this.lengthWithEndGaps = lengthWithEndGaps;
        // The same offset formula appears in both setters, so the offset stays right whichever of
        // the two is called last.
        this.charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (this.endGapsEnabled ? 32 : 0) +
                (this.endGapsEnabled && lengthWithEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trimsEnabled) {
        this.trimsEnabled = trimsEnabled;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return trimsEnabled;
    }


    /**
     * Counts only the internal characters; end gaps are not stored as character codes.
     */
    private int getSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }


    /**
     * With 3 leading gaps and 5 internal characters, indices 0 to 2 give '-', 3 to 7 give stored
     * characters 0 to 4, and anything from 8 up gives '-' without a bounds check.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index = index - leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }

        return '-';
    }


    public char charAtIgnoringEndGaps(int i) {
        int data = readPackedValue(i);
        char[] currentStates = states;
        // Packed values at or beyond the state count are reduced modulo it: with 4 states, value 9
        // maps to states[1].
        if(data < currentStates.length) {
            return currentStates[data];
        }
        return currentStates[data % currentStates.length];
    }

    /**
     * Decodes length characters starting at internal index offset into data from offset2 on, and
     * fills quality as well when it is non-null. Bits are read as a stream rather than one
     * readPackedValue call per character.
     */
    public void getData(int offset, int length, byte[] data, byte[] quality, int offset2) {

        if(length == 0) {
            return;
        }

        final int bitsPerChar = getBitsPerCharIncludingQuality();

        // For example, 4 bits per char, offset 10 and a header offset of 20 give bit 60, which is
        // slot 1 at bit 28.
        int bitOffset = offset * bitsPerChar + getCharSequenceDataBitOffset();
        int currentInt = bitOffset >> 5;  //bitOffset / 32
        int intOffset = bitOffset & ((1 << 5) - 1); // bitOffset % 32

        // data1 holds the unread bits of the current int, shifted down to the bottom, and bitsLeft
        // counts them.
        int data1 = getInt(currentInt) >>> intOffset;
        int bitsLeft = 32 - intOffset;
        final int mask = (1 << bitsPerChar) - 1;

        char[] currentStates = getStates();
        int numberOfStates = currentStates.length;

        if(!hasSequenceQualities()) {
            if(quality != null) {
                // Without stored qualities, every returned quality is zero.
                Arrays.fill(quality, 0, length, (byte)0x00);
            }
            for (int i = 0; i < length; i++) {
                int offsetLeft = bitsLeft - bitsPerChar;
                int a;
                if (offsetLeft >= 0) {
                    a = data1 & mask;
                    data1 = data1 >>> bitsPerChar;
                    bitsLeft = offsetLeft;
                } else {
                    // the value spans into the next int
                    int shift = -offsetLeft;
                    // The bits still left in data1 form the high part and the low shift bits of
                    // the next int are added below them, matching readPackedValue; with 4 bits per
                    // char and 2 bits left, shift is 2.
                    a = data1 << shift;
                    a +=( data1 = getInt(++currentInt)) & ((1 << shift) -1);
                    bitsLeft = 32 - shift;
                    data1 = data1 >>> shift;
                }

                data[offset2++] = (byte) currentStates[a];
            }
        } else {

            boolean numberOfStatesIsPowerOf2;
            int numberOfStatesMask;
            int log2OfNumberOfStates;

            // When the state count is a power of two the state sits in the low bits and the
            // quality in the rest: with 4 states, a = 13 gives state 13 & 3 = 1 and quality 13 >>>
            // 2 = 3.
            if(numberOfStates == 4) {
                numberOfStatesIsPowerOf2 = true;
                numberOfStatesMask = 3;
                log2OfNumberOfStates = 2;
            } else if(numberOfStates == 8) {
                numberOfStatesIsPowerOf2 = true;
                numberOfStatesMask = 7;
                log2OfNumberOfStates = 3;
            }else if(numberOfStates == 16) {
                numberOfStatesIsPowerOf2 = true;
                numberOfStatesMask = 15;
                log2OfNumberOfStates = 4;
            } else {
                numberOfStatesIsPowerOf2 = false;
                numberOfStatesMask = 0;
                log2OfNumberOfStates = 0;
            }

            for (int i = 0; i < length; i++) {
                int offsetLeft = bitsLeft - bitsPerChar;
                int a;
                if (offsetLeft >= 0) {
                    a = data1 & mask;
                    data1 = data1 >>> bitsPerChar;
                    bitsLeft = offsetLeft;
                } else {
                    // the value spans into the next int
                    int shift = -offsetLeft;
                    a = data1 << shift;
                    a +=( data1 = getInt(++currentInt)) & ((1 << shift) -1);
                    bitsLeft = 32 - shift;
                    data1 = data1 >>> shift;
                }

                if(numberOfStatesIsPowerOf2) {
                    data[offset2] = (byte) currentStates[a & numberOfStatesMask];
                    if(quality != null) {
                        quality[offset2] = (byte)(a >>> log2OfNumberOfStates);
                    }
                } else {
                    // For other state counts the value is quality * states + state: with 5 states,
                    // 13 gives quality 2 and state 3, and the quality is capped at 255 to fit a
                    // byte.
                    int quality1 = 0;
                    if (a >= numberOfStates) {
                        quality1 = a / numberOfStates;
                        if (quality1 > 255) {
                            quality1 = 255;
                        }
                        a %= numberOfStates;
                    }
                    data[offset2] = (byte) currentStates[a];

                    if (quality != null) {
                        quality[offset2] = (byte) quality1;
                    }
                }
                offset2++;
            }
        }
    }

    /**
     * Reads the code of internal character charNumber. For example, 4 bits at bit 30 end at bit
     * 33, so 2 bits come from slot 0 and 2 from slot 1, with slot 0's bits forming the high part
     * of the result.
     */
    int readPackedValue(int charNumber) {
        int bitsPerChar = getBitsPerCharIncludingQuality();

        int charBitOffset = charNumber * bitsPerChar + getCharSequenceDataBitOffset();
        int charBitEnd = charBitOffset + bitsPerChar - 1;
        int charIntOffset = charBitOffset >>> 5;   //bitOffset / 32
        int charIntOffsetEnd = charBitEnd >>> 5;

        int data = getInt(charIntOffset);
        int f = data >>> (charBitOffset & ((1 << 5) - 1)); // bitOffset % 32
        if(charIntOffset == charIntOffsetEnd) {
            return f & ((1 << bitsPerChar) -1);
        }
        // the value spans two consecutive ints
        assert(charIntOffset == charIntOffsetEnd - 1);
        int bitsForEndInt = (charBitEnd & ((1 << 5) - 1)) + 1;
        f = (f << (bitsForEndInt)) + (getInt(charIntOffsetEnd) & ((1 << (bitsForEndInt)) - 1));

        return f;
    }

    /**
     * Does the same two-int extraction as readPackedValue, but for any bit offset and width; the
     * trim lengths are read this way.
     */
    private int readBits(int bitOffset, int numberOfBits) {
        
        int bitOffsetEnd = bitOffset + numberOfBits - 1;
        int charIntOffset = (bitOffset) >>> 5;   //bitOffset / 32
        int charIntOffsetEnd = (bitOffsetEnd) >>> 5;

        int data = getInt(charIntOffset);
        int f = data >>> (bitOffset & ((1 << 5) - 1)); // bitOffset % 32
        if(charIntOffset == charIntOffsetEnd) {
            return f & ((1 << (numberOfBits)) -1);
        }
        // the value spans two consecutive ints
        assert(charIntOffset == charIntOffsetEnd - 1);
        int bitsForEndInt = (bitOffsetEnd & ((1 << 5) - 1)) + 1;
        f = (f << (bitsForEndInt)) + (getInt(charIntOffsetEnd) & ((1 << (bitsForEndInt)) - 1));

        return f;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim lengths follow directly after the last character code.
        return getCharSequenceDataBitOffset() + getSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim lengths, each lengthBits wide, or directly follows the
        // characters when there are no trims.
        return getTrimDataBitOffset() + (hasTrims() ? 2 * getNumberOfBitsUsedToStoreLength() : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // End gaps count as '-' characters even when the character set itself has no '-'.
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        // A character outside the lookup table, or mapped to a negative index there, cannot be
        // stored, so the scan is skipped and the answer is false.
        int[] indexCache = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexCache.length) {
            if(indexCache[c] < 0) {
                return false;
            }

            int internalSequenceLength = getInternalSequenceLength();
            for(int i = 0; i < internalSequenceLength; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }

        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Adds every end-gap position, that is the full length minus the stored characters,
            // before counting stored '-' characters.
            count += length() - getInternalSequenceLength();
        }

        int[] indexCache = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexCache.length) {
            if(indexCache[c] < 0) {
                return count;
            }

            int internalSequenceLength = getInternalSequenceLength();
            for(int i = 0; i < internalSequenceLength; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
        }

        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field is in slot 2 when slots 0 and 1 hold leading gaps and a per-instance
        // total, in slot 1 when only leading gaps come first, and in slot 0 otherwise. It is
        // masked because character data can share the rest of that int.
        return getInt(hasEndGaps() ? (lengthWithEndGaps == -1 ? 2: 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The whole of slot 0 holds the leading gap count, unmasked.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsForLength = getNumberOfBitsUsedToStoreLength();
        return this.readBits(getTrimDataBitOffset() + numberOfBitsForLength, numberOfBitsForLength);
    }

    public int getSequenceLength() {
        return length();
    }


    /**
     * Returns the quality at the given index, or Integer.MIN_VALUE inside end gaps.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length, end gaps included.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }

        if(!hasEndGaps()) {
            return getQualityAt(index);
        }

        int offset = getLeadingGapsLength();
        if(index < offset) {
            return Integer.MIN_VALUE;
        }

        index -= offset;
        if(index < getInternalSequenceLength()) {
            return getQualityAt(index);
        }

        return Integer.MIN_VALUE;
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException{
        // Throws whenever hasSequenceQualities is false; otherwise the quality is the packed value
        // divided by the state count, and index is an internal position that ignores end gaps.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = readPackedValue(index);
        return data / getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        int data = readPackedValue(i);
        char[] currentStates = getStates();
        int numberOfStates = currentStates.length;
        int a = data < numberOfStates ? currentStates[data] : currentStates[data % numberOfStates];
        if(hasSequenceQualities()) {
            // Packs the quality above the character's low 8 bits, so the result is char + quality
            // * 256.
            a += (data / numberOfStates) << 8;
        }
        return a;
    }


    /**
     * Counts gaps in the half-open range from indexStart to indexEnd. With 5 leading gaps and 10
     * characters (trailing start 15), countGaps(2, 8) adds 3 leading gaps, moves indexStart to 5
     * and then scans positions 5 to 7.
     */
    public int countGaps(int indexStart, int indexEnd) {
        int counter = 0;
        // before or after the sequence
        if(indexEnd < getLeadingGapsLength() || indexStart >= getTrailingGapsStartIndex()) {
            return indexEnd - indexStart;
        }

        if(indexStart < getLeadingGapsLength()) {
            counter += getLeadingGapsLength() - indexStart;
            indexStart = getLeadingGapsLength();
        }
        if(indexEnd > getTrailingGapsStartIndex()) {
            counter += indexEnd - getTrailingGapsStartIndex();
            indexEnd = getTrailingGapsStartIndex();
        }

        int[] caseSensitiveIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        // If the character set has no '-', no stored character can be a gap, so only the end gaps
        // counted so far remain.
        if(caseSensitiveIndex['-'] < 0) {
            return counter;
        }

        for(int i = indexStart; i < indexEnd; i++) {
            if(charAt(i) == '-') {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Positions before 0 or at or past length() are passed to reportIndexOutOfRange; the method
     * returns true only if that call returns.
     */
    public boolean isEndGap(int position) {
        if(!hasEndGaps()) {
            return false;
        }

        if(position < getLeadingGapsLength()){
            if(position < 0) {
                reportIndexOutOfRange(position);
            }
            return true;
        }

        if(position >= getTrailingGapsStartIndex()) {
            if(position >= length()) {
                reportIndexOutOfRange(position);
            }

            return true;
        }

        return false;
    }

    public boolean isGap(int position) {
        // End gaps are detected from the header alone; charAt only runs for positions that are not
        // end gaps.
        return isEndGap(position) || charAt(position) == '-';
    }



    /**
     * Static like the layout settings, so one accessor is shared by every instance of this class.
     */
    private static ConstructorAccessor constructorAccessor;
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

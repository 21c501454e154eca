/*
 * Keeps one nucleotide sequence in four int fields and reads its characters as fixed-width bit
 * fields, counting bit offsets from the low-order bit of word 0 upward. The layout settings (bits
 * for the length, bits per character, end-gap mode, trims and character set) are static, so all
 * instances of this class share a single layout. The static setters must run before any read, and
 * each of the two offset-affecting setters recomputes the character data offset from the other's
 * current value. Word 0 holds the leading-gap count when there are end gaps, word 1 may hold the
 * full length, and the next length field holds the internal length in its low bits. Packed
 * characters follow the internal length, then optional leading and trailing trim lengths, then
 * name data; end gaps are produced as '-' around the internal characters rather than stored.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Specialised implementation of ImmutableSequenceImplementation backed by 4 integers.
 */
class ImmutableSequenceBackedBy4IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * All per-instance data lives in these 128 bits, so any bit offset past 127 makes getInt
     * throw.
     */
    private int storageWord0;
    private int storageWord1;
    private int storageWord2;
    private int storageWord3;


    private static int lengthBits;
    /**
     * bits per character, including any quality bits.
     */
    private static int bitsPerChar;
    /**
     * Holds lengthBits low-order ones, for example 1023 for 10 bits, and strips character bits
     * that share a word with the internal length.
     */
    private static int lengthBitMask;
    /**
     * Bit position where packed characters start, kept in step with lengthBits, endGaps and
     * endGapLength by the two setters that recompute it.
     */
    private static int charSequenceBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * 0 means no full length is stored, -1 means each instance keeps its full length in word 1,
     * and any other value is a full length shared by every instance.
     */
    private static int endGapLength;

    /**
     * Cached from charSet so character decoding does not have to fetch the state array again.
     */
    private static char[] statesArray;
    private static SequenceCharacterSets.CharacterSet charSet;

    private static Object namePatternHolder;
    private static ConstructorAccessor constructorAccessorHolder;


    /**
     * All four words start at zero, so every stored length and gap count reads as zero until
     * setInt writes them.
     */
    public ImmutableSequenceBackedBy4IntegersNucleotide() {
    }


    /**
     * Maps 0 to 3 onto the four fields; any other index, negative ones included, throws.
     */
    @Override
    public int getInt(int index) {
        switch (index) {
            case 0:
                return storageWord0;
            case 1:
                return storageWord1;
            case 2:
                return storageWord2;
            case 3:
                return storageWord3;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 4");
    }

    @Override
    public void setInt(int index, int value) {
        switch (index) {
            case 0:
                storageWord0 = value;
                return;
            case 1:
                storageWord1 = value;
                return;
            case 2:
                storageWord2 = value;
                return;
            case 3:
                storageWord3 = value;
                return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 4");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 4;
    }

    /**
     * The storage size is fixed at four words and cannot be changed.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Qualities are never stored here, so getQualityAtInternalIndex throws and
     * getCharAndQualityAtIgnoringEndGaps adds no quality byte.
     */
    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    public int getLengthMask() {
        return lengthBitMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // 0 means no stored length, -1 means the length is stored in the second integer
        if (endGapLength == 0) {
            return 0;
        }
        if (endGapLength == -1) {
            return getInt(1);
        }
        return endGapLength;
    }

    /**
     * Returns the raw shared setting, including the 0 and -1 markers, without reading any word.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapLength;
    }


    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    @Override
    public char[] getStates() {
        return statesArray;
    }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return charSet;
    }

    @Override
    public Object getNamePatternObject() {
        return namePatternHolder;
    }

    @Override
    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        namePatternHolder = compactNamePattern;
    }

    /**
     * bitsPerChar must be wide enough to index every state of the given set, because decoding uses
     * the packed value to index statesArray.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        charSet = characterSet;
        statesArray = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy4IntegersNucleotide.bitsPerChar = bitsPerChar;
    }

    /**
     * The mask is built by shifting in ones, so 3 bits gives 0, 1, 3, 7. The offset then follows;
     * for example 10 length bits with end gaps and endGapLength -1 gives 10 + 32 + 32 = 74,
     * meaning characters start at bit 10 of word 2.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        lengthBits = bits;
        int bitMask = 0;
        for (int i = 0; i < lengthBits; i++) {
            bitMask = (bitMask * 2) + 1;
        }
        ImmutableSequenceBackedBy4IntegersNucleotide.lengthBitMask = bitMask;
        ImmutableSequenceBackedBy4IntegersNucleotide.charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && ImmutableSequenceBackedBy4IntegersNucleotide.endGapLength == -1 ? 32 : 0);
    }

    /**
     * The offset is rebuilt from the current lengthBits, so these two setters may run in either
     * order as long as both run before any read.
     */
    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int length) {
        ImmutableSequenceBackedBy4IntegersNucleotide.endGaps = hasEndGaps;
        ImmutableSequenceBackedBy4IntegersNucleotide.endGapLength = length;
        ImmutableSequenceBackedBy4IntegersNucleotide.charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && ImmutableSequenceBackedBy4IntegersNucleotide.endGapLength == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy4IntegersNucleotide.trims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceBitOffset;
    }


    /**
     * @return true if there are any trims associated with the sequence
     */
    @Override
    public boolean hasTrims() {
        return trims;
    }


    /**
     * For example 2 bits per character and 40 characters gives 80 bits.
     */
    private int charSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * With 3 leading gaps and 5 internal characters, indexes 0 to 2 give '-', 3 to 7 map to
     * internal 0 to 4, and anything from 8 up gives '-'.
     */
    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            int length = getLeadingGapsLength();
            if (index < length) {
                return '-';
            } else {
                index -= length;
                if (index < getInternalSequenceLength()) {
                    return charAtIgnoringEndGaps(index);
                } else {
                    return '-';
                }
            }
        }
    }

    /**
     * Values at or beyond the state count wrap by modulo, which drops any quality part; with 4
     * states a value of 6 yields states[2].
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int value = getPackedValue(index);
        char[] states = statesArray;
        if (value < states.length) {
            return states[value];
        } else {
            return states[value % states.length];
        }
    }

    /**
     * Decodes length characters from sequenceIndex into charOut starting at off, streaming through
     * the words instead of calling getPackedValue for each character.
     */
    @Override
    public void getData(int sequenceIndex, int length, byte[] charOut, byte[] qualityOut, int off) {
        if (length == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // For example 2 bits per character, offset 74 and sequenceIndex 5 gives bit 84, which is
        // word 2 with 20 bits already used.
        int bitOffset = sequenceIndex * bitsPerChar + getCharSequenceDataBitOffset();

        int storageIndex = bitOffset >> 5;
        int bitsUsedFromWord = bitOffset & 0x1f;
        // The unsigned shift leaves zeros above the remaining bits, and wordBitsLeft tracks how
        // many of them are real.
        int word = getInt(storageIndex) >>> bitsUsedFromWord;
        int wordBitsLeft = 32 - bitsUsedFromWord;

        //The current byte is the low order 'bitsPerChar' bits of the int 'word'

        int bitMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesRange = states.length;
        if (!hasSequenceQualities()) {
            // no qualities are stored, so the quality output is cleared
            if (qualityOut != null) {
                Arrays.fill(qualityOut, 0, length, (byte) 0);
            }

            for (int i = 0; i < length; i++) {
                // When a character straddles two words, its high part is the leftover of the
                // current word shifted up and its low part comes from the low bits of the next
                // word. With 1 bit left and 2 bits per character, required is 1, the value is
                // (word << 1) + (readIn & 1), and 31 bits remain.
                int bitsRemaining = wordBitsLeft - bitsPerChar;
                int value;
                if (bitsRemaining >= 0) {
                    value = word & bitMask;
                    word = word >>> bitsPerChar;
                    wordBitsLeft = bitsRemaining;
                } else {
                    int readIn = getInt(++storageIndex);
                    int required = -bitsRemaining;
                    int byteBits = word << required;
                    int value1 = byteBits;

                    wordBitsLeft = 32 - required;
                    word = readIn >>> required;

                    int remainingBits = readIn & ((1 << required) - 1);

                    int value2 = (remainingBits);
                    value = value1 + value2;
                }

                // This branch indexes states without a modulo, so each packed value must be below
                // the state count.
                charOut[off++] = (byte) states[value];
            }
        } else {
            // state counts that are powers of two allow masking and shifting instead of division

            final int qualityMaskShift;
            final int qualityByteMask;
            final int qualityRightShift;
            // The low bits give the character and the higher bits give the quality; with 4 states
            // a value of 13 yields states[1] and quality 3. qualityMaskShift only flags that this
            // fast path applies.
            if (statesRange == 4) {
                qualityMaskShift = 1;
                qualityByteMask = 3;
                qualityRightShift = 2;
            } else if (statesRange == 8) {
                qualityMaskShift = 1;
                qualityByteMask = 7;
                qualityRightShift = 3;
            } else if (statesRange == 16) {
                qualityMaskShift = 1;
                qualityByteMask = 15;
                qualityRightShift = 4;
            } else {
                qualityMaskShift = 0;
                qualityByteMask = 0;
                qualityRightShift = 0;
            }

            for (int i = 0; i < length; i++) {
                int bitsRemaining = wordBitsLeft - bitsPerChar;
                int value;
                if (bitsRemaining >= 0) {
                    value = word & bitMask;
                    word = word >>> bitsPerChar;
                    wordBitsLeft = bitsRemaining;
                } else {
                    int readIn = getInt(++storageIndex);
                    int required = -bitsRemaining;
                    int byteBits = word << required;

                    wordBitsLeft = 32 - required;
                    word = readIn >>> required;

                    value = byteBits + (readIn & ((1 << required) - 1));
                }
                if (qualityMaskShift != 0) {
                    charOut[off] = (byte) states[value & qualityByteMask];
                    if (qualityOut != null) {
                        qualityOut[off] = (byte) (value >>> qualityRightShift);
                    }
                } else {
                    // generic way for other numbers of states
                    int remainder = 0;
                    // Other state counts split the value by division and cap the quality at 255 so
                    // it fits in a byte; with 5 states a value of 13 yields quality 2 and
                    // states[3].
                    if (value >= statesRange) {
                        remainder = value / statesRange;
                        if (remainder > 255) {
                            remainder = 255;
                        }
                        value = value % statesRange;
                    }

                    charOut[off] = (byte) states[value];
                    if (qualityOut != null) {
                        qualityOut[off] = (byte) remainder;
                    }

                }
                off++;
            }
        }
    }

    /**
     * Returns the raw bit field for an internal index, taking it from one word or joining two. For
     * example, bit offset 31 with 2 bits per character takes one bit from word 0 as the high bit
     * and bit 0 of word 1 as the low bit.
     */
    int getPackedValue(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int bitOffset = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int lastBitIndex = bitOffset + bitsPerChar - 1;
        final int storageIndex = bitOffset >>> 5;
        final int storageIndexOfLastBit = lastBitIndex >>> 5;
        final int bitsUsedFromFirstWord = bitOffset & 0x1f;

        // the shift will mask off the low order bits used by the previous character
        final int shiftedUsedFirst = getInt(storageIndex) >>> bitsUsedFromFirstWord;

        if (storageIndex == storageIndexOfLastBit) {
            // the value is contained by the integer at offset 'storageIndex'. So here we mask it
            return shiftedUsedFirst & ((1 << bitsPerChar) - 1);
        } else {
            // A field of at most 32 bits spans no more than two adjacent words.
            assert (storageIndex == storageIndexOfLastBit - 1);
            // the value spans the boundary of the integers at offset 'storageIndex' to 'storageIndexOfLastBit'
            final int numberOfBitsInLastInt = (lastBitIndex & 0x1f) + 1;

            // move the bits used by the char up the word
            final int bitsFromFirstInt = shiftedUsedFirst << numberOfBitsInLastInt;

            // get the bits from the second integer and mask out the high order bits
            final int bitsFromSecondInt = getInt(storageIndexOfLastBit) & ((1 << numberOfBitsInLastInt) - 1);

            return bitsFromFirstInt + bitsFromSecondInt;
        }
    }

    /**
     * Reads a field of any width at a given bit offset using the same two-word logic as
     * getPackedValue; the trim lengths are read through it.
     */
    private int readBits(int bitOffset, int numberOfBits) {
        final int lastBitIndex = bitOffset + numberOfBits - 1;
        final int storageIndex = bitOffset >>> 5;
        final int storageIndexOfLastBit = lastBitIndex >>> 5;
        final int bitsUsedFromFirstWord = bitOffset & 0x1f;

        // the shift will mask off the low order bits used by the previous character
        final int shiftedUsedFirst = getInt(storageIndex) >>> bitsUsedFromFirstWord;

        if (storageIndex == storageIndexOfLastBit) {
            // the value is contained by the integer at offset 'storageIndex'. So here we mask it
            return shiftedUsedFirst & ((1 << numberOfBits) - 1);
        } else {
            assert (storageIndex == storageIndexOfLastBit - 1);
            // the value spans the boundary of the integers at offset 'storageIndex' to 'storageIndexOfLastBit'
            final int numberOfBitsInLastInt = (lastBitIndex & 0x1f) + 1;

            // move the bits used by the char up the word
            final int bitsFromFirstInt = shiftedUsedFirst << numberOfBitsInLastInt;

            // get the bits from the second integer and mask out the high order bits
            final int bitsFromSecondInt = getInt(storageIndexOfLastBit) & ((1 << numberOfBitsInLastInt) - 1);

            return bitsFromFirstInt + bitsFromSecondInt;
        }
    }

    /**
     * Trim lengths follow the character data directly; for example 74 + 80 gives bit 154.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + charSequenceBitLength();
    }

    /**
     * When trims exist, two length-sized fields come before the name data; for example 154 + 2 ×
     * 10 gives 174.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }


    /**
     * @return The length of the sequence
     */

    public int length() {
        // With end gaps the full length includes both gap blocks; without them only the stored
        // internal length counts.
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }


    /**
     * @return the start index of the block of trailing gaps.
     *         If this sequence has no end gaps then this is the same as the length
     */
    @Override
    public int getTrailingGapsStartIndex() {
        // For example 3 leading gaps and 12 internal characters put the trailing block at index
        // 15.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * use the states set to check whether the state can occur at all.
     *
     * @return true if state is present in this sequence..
     */
    @Override
    public boolean contains(char state) {
        // A '-' with end gaps matches at once; other states are first checked against the
        // character set's index table so that impossible states skip the scan.
        if (state == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexedCharSet = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (state < 0 || state >= indexedCharSet.length) {
            return false;
        }
        if (indexedCharSet[state] < 0) {
            return false;
        }
        //the char is in the set so just check if we have any of them
        int internalLength = getInternalSequenceLength();
        for (int i = 0; i < internalLength; i++) {
            if (charAtIgnoringEndGaps(i) == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param state char
     * @return the number of occurrences of char in the sequence.
     *         so count('a') == 3, where the sequence is "aAcgatca;
     */
    @Override
    public int count(char state) {
        // End gaps add length minus the internal length, for example 12 - 8 = 4, and any '-'
        // inside the internal characters is then counted as well if the set contains it.
        int count = 0;
        if (state == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int[] indexedCharSet = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (state < 0 || state >= indexedCharSet.length) {
            return count;
        }
        if (indexedCharSet[state] < 0) {
            return count;
        }
        //the char is in the set so just count all of them
        int internalLength = getInternalSequenceLength();
        for (int i = 0; i < internalLength; i++) {
            if (charAtIgnoringEndGaps(i) == state) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field is in word 0 without end gaps, in word 1 with a shared full length, and
        // in word 2 when each instance stores its own full length. The mask removes character bits
        // packed above it.
        return getInt(hasEndGaps() ? (endGapLength == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps the whole of word 0 is the leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // For example a full length of 20, 3 leading gaps and 12 internal characters gives 5
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        final int offset = getTrimDataBitOffset();
        // The leading trim is the first length-sized field after the characters, and the trailing
        // trim follows it.
        return readBits(offset, getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        final int numberOfBits = getNumberOfBitsUsedToStoreLength();
        final int offset = getTrimDataBitOffset() + numberOfBits;
        return readBits(offset, numberOfBits);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions inside end gaps return Integer.MIN_VALUE, while internal positions go to
     * getQualityAtInternalIndex, which throws here because hasSequenceQualities is false.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        } else if (!hasEndGaps()) {
            return getQualityAtInternalIndex(index);
        } else {
            int leading = getLeadingGapsLength();
            if (index < leading) {
                return Integer.MIN_VALUE;
            } else {
                index -= leading;
                if (index < getInternalSequenceLength()) {
                    return getQualityAtInternalIndex(index);
                } else {
                    return Integer.MIN_VALUE;
                }
            }
        }
    }

    /**
     * The quality is the quotient of the packed value by the state count, matching the modulo used
     * for the character.
     */
    int getQualityAtInternalIndex(int internalIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return getPackedValue(internalIndex) / getStates().length;
    }

    /**
     * The character goes in the low bits and, when qualities exist, the quality is shifted above
     * bit 8; with 4 states a value of 9 gives states[1] plus 2 << 8.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int value = getPackedValue(index);
        char[] stateChars = getStates();
        int states = stateChars.length;
        int returned;
        if (value < states) {
            returned = stateChars[value];
        } else {
            returned = stateChars[value % states];
        }
        if (hasSequenceQualities()) {
            returned += (value / states) << 8;
        }
        return returned;
    }


    /**
     * Counts the gap characters between two positions.
     *
     * @param start start position
     * @param end   end position
     * @return number of gap characters between these coordinates
     */
    @Override
    public int countGaps(int start, int end) {
        // A range lying entirely in the leading or trailing gaps is all gaps. Otherwise the parts
        // overlapping end gaps are counted and clipped, and the middle is scanned only if '-' is
        // in the set; with 3 leading gaps, the trailing block at 10 and the range 1 to 12, the
        // count is 2 + 2 before scanning 3 to 10.
        int count = 0;
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }
        if (start < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            count += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return count;
        }
        for (int i = start; i < end; i++) {
            if (charAt(i) == '-') {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps this is false even for out-of-range indexes. Inside gap regions,
        // out-of-range indexes are passed to reportIndexOutOfRange, and true is returned if that
        // call returns.
        if (!hasEndGaps()) {
            return false;
        } else if (index < getLeadingGapsLength()) {
            if (index < 0) {
                ImmutableSequenceBackedBy4IntegersNucleotide.this.reportIndexOutOfRange(index);
            }
            return true;
        } else if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                ImmutableSequenceBackedBy4IntegersNucleotide.this.reportIndexOutOfRange(index);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isGap(int index) {
        // The short circuit means charAt is only reached for indexes that are not end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // The accessor is stored in a static field that all instances share and is returned
        // unchanged by the getter below.
        constructorAccessorHolder = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessorHolder;
    }

}

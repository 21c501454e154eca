/*
 * Packs a nucleotide sequence into nineteen int fields. The layout is optional end-gap words, then
 * a length field of lengthBits bits, then each character as a bitsPerChar-wide index into the
 * states array, then optional leading and trailing trim lengths, and after those the name data
 * region. Every layout parameter is a static field, so all instances of the class share one
 * layout, set through the methods ending in Static. Reads go through getInt, which maps a word
 * index to a field; getPackedStateIndex, readPackedBits and getData split a bit offset into a word
 * (offset >>> 5) and a bit position (offset & 31), and join values that straddle two words.
 * charAt, count, countGaps and isEndGap add virtual '-' end gaps around the stored characters.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Capacity is fixed at 19 × 32 = 608 bits; any read or write past word18 ends in the
 * IllegalArgumentException thrown by getInt or setInt.
 */
@SuppressWarnings({"RedundantIfStatement", "PointlessArithmeticExpression", "PointlessBitwiseExpression", "ConstantConditions", "UnusedDeclaration"})
class ImmutableSequenceBackedBy19IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    // The only per-instance state; a new instance starts with every word 0.
    private int word0, word1, word2, word3, word4, word5, word6, word7, word8, word9, word10, word11, word12, word13, word14, word15, word16, word17, word18;
    // lengthMask is 2^lengthBits - 1, and charSequenceBitOffset is the bit where the first
    // character starts; both are derived, and the setters keep them in step with lengthBits and
    // endGaps.
    private static int lengthBits, bitsPerChar, lengthMask, charSequenceBitOffset;
    private static boolean endGaps, trims;
    // 0 gives a total length of 0, -1 means each instance keeps its own total in word1, and any
    // other value is the shared total including end gaps.
    private static int lengthIncludingEndGaps;
    // Cached from characterSet.getCharacterSet(), so a packed value n decodes to states[n].
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object compactNamePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy19IntegersNucleotide() {
    }

    @Override
    public int getInt(int i) {
        // Maps a word index to its field, so word k holds bits 32k to 32k+31 of the packed data.
        switch(i) {
            case 0 : return word0;
            case 1 : return word1;
            case 2 : return word2;
            case 3 : return word3;
            case 4 : return word4;
            case 5 : return word5;
            case 6 : return word6;
            case 7 : return word7;
            case 8 : return word8;
            case 9 : return word9;
            case 10 : return word10;
            case 11 : return word11;
            case 12 : return word12;
            case 13 : return word13;
            case 14 : return word14;
            case 15 : return word15;
            case 16 : return word16;
            case 17 : return word17;
            case 18 : return word18;
            default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than 19");
        }
    }

    @Override
    public void setInt(int i, int value) {
        switch(i) {
            case 0 : word0 = value; return;
            case 1 : word1 = value; return;
            case 2 : word2 = value; return;
            case 3 : word3 = value; return;
            case 4 : word4 = value; return;
            case 5 : word5 = value; return;
            case 6 : word6 = value; return;
            case 7 : word7 = value; return;
            case 8 : word8 = value; return;
            case 9 : word9 = value; return;
            case 10 : word10 = value; return;
            case 11 : word11 = value; return;
            case 12 : word12 = value; return;
            case 13 : word13 = value; return;
            case 14 : word14 = value; return;
            case 15 : word15 = value; return;
            case 16 : word16 = value; return;
            case 17 : word17 = value; return;
            case 18 : word18 = value; return;
            default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than 19");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 19;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int storage) {
        // The storage size is fixed by the nineteen declared fields.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always false here, so getData takes its first branch and getQualityValue always throws.
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthIncludingEndGaps == 0) {
            return 0;
        }
        // Per-instance total: word0 holds the leading gaps, word1 the total and word2 the internal
        // length.
        if (lengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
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
        return compactNamePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        ImmutableSequenceBackedBy19IntegersNucleotide.compactNamePattern = compactNamePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy19IntegersNucleotide.characterSet = characterSet;
        // Must run before any character read, since charAtIgnoringEndGaps and getData index into
        // states.
        ImmutableSequenceBackedBy19IntegersNucleotide.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy19IntegersNucleotide.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        ImmutableSequenceBackedBy19IntegersNucleotide.lengthBits = lengthBits;
        // Builds the mask bit by bit; for example, lengthBits 12 gives 4095, and 32 wraps to -1,
        // which keeps all bits.
        lengthMask = 0;
        for (int i = 0; i < ImmutableSequenceBackedBy19IntegersNucleotide.lengthBits; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Skips the length field plus one word for leading gaps and one more for a per-instance
        // total; lengthBits 12 gives 12 without end gaps, 44 with a shared total and 76 with a
        // per-instance total.
        charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps() ? 32 : 0) + ((hasEndGaps() && getLengthOfSequenceIncludingEndGapsStatic() == -1) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        ImmutableSequenceBackedBy19IntegersNucleotide.endGaps = hasEndGaps;
        ImmutableSequenceBackedBy19IntegersNucleotide.lengthIncludingEndGaps = lengthOfSequenceIncludingEndGaps;
        // Recomputed here as well, so the offset is right whichever of this setter and
        // setNumberOfBitsUsedToStoreLengthStatic runs last.
        charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps() ? 32 : 0) + ((hasEndGaps() && getLengthOfSequenceIncludingEndGapsStatic() == -1) ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trims) {
        ImmutableSequenceBackedBy19IntegersNucleotide.trims = trims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    private int getCharSequenceBitLength() {
         // For example, 2 bits per character and 100 characters give 200 bits, which
         // getTrimDataBitOffset adds to find where the trims start.
         return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
     }

    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // The stored characters start after the leading gaps, so the index is shifted by their
        // count, and positions after the stored characters are trailing gaps.
        int leadingGaps = getLeadingGapsLength();
        if (index < leadingGaps) {
             return '-';
        }
        index -= leadingGaps;
        if (index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        } 

        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int i;
        i = getPackedStateIndex(index);
        if (i < states.length) {
            return states[i];
        } else {
            // A packed value past the last state wraps; with 4 states, value 9 decodes to
            // states[1].
            return states[i % states.length];
        }
    }

    @Override
    public void getData(int start, int length, byte[] buffer, byte[] qualityBuffer, int bufferOffset) {
        if(length == 0) {
            return;
        }
        // otherBits holds the unread bits of the current word, moved down to bit 0, and
        // bitsLeftInSignificantBits counts them.
        int booster = getBitsPerCharIncludingQuality();
        // For example, start 10 with 2 bits per character and offset 12 gives bit 32, so reading
        // begins at word 1, bit 0.
        int bitsToSkip = start * booster + getCharSequenceDataBitOffset();
        int ints = (bitsToSkip) >> 5;
        int bits = (bitsToSkip) & 31;
        int otherBits = getInt(ints) >>> bits;
        int bitsLeftInSignificantBits = 32 - bits;
        int mask = (1 << booster) - 1;
        char[] states = getStates();
        final int statesLength = states.length;
        if(!hasSequenceQualities()) {
            if(qualityBuffer != null) {
                // Without qualities, each requested quality is written as 0.
                Arrays.fill(qualityBuffer, 0, length, (byte) 0x00);
            }
            for (int i = 0; i < length; i++) {
                final int bitsLeft = bitsLeftInSignificantBits - booster;
                final int index;
                // The whole character fits in the current word: take its low bits and shift them
                // out.
                if(bitsLeft >= 0) {
                    index = otherBits & mask;
                    otherBits >>>= booster;
                    bitsLeftInSignificantBits = bitsLeft;
                } else {
                    // The character straddles two words: the leftover bits become its high part,
                    // and the low unmatchedBits bits of the next word fill in its low part, the
                    // same order getPackedStateIndex uses.
                    final int unmatchedBits = -bitsLeft;
                    final int unmasked = otherBits << unmatchedBits;
                    ints++;
                    otherBits = getInt(ints);
                    bitsLeftInSignificantBits = 32 - unmatchedBits;
                    index = unmasked + (otherBits & ((1 << unmatchedBits) - 1));
                    otherBits >>>= unmatchedBits;
                }
                buffer[bufferOffset++] = (byte) states[index];
            }
        } else {
            final int qualityOnlyMask;
            final int indexMask;
            final int qualityShift;
            // With 4, 8 or 16 states, the low log2(states) bits select the character and the bits
            // above them give the quality.
            if(statesLength == 4) {
                qualityOnlyMask = 1;
                indexMask = 3;
                qualityShift = 2;
            } else if(statesLength == 8) {
                qualityOnlyMask = 1;
                indexMask = 7;
                qualityShift = 3;
            } else if(statesLength == 16) {
                qualityOnlyMask = 1;
                indexMask = 15;
                qualityShift = 4;
            } else {
                qualityOnlyMask = 0;
                indexMask = 0;
                qualityShift = 0;
            }
            for(int i=0; i<length; i++) {
                final int bitsLeft = bitsLeftInSignificantBits - booster;
                final int index;
                if(bitsLeft >= 0) {
                    index = otherBits & mask;
                    otherBits >>>= booster;
                    bitsLeftInSignificantBits = bitsLeft;
                } else {
                    final int unmatchedBits = -bitsLeft;
                    final int unmasked = otherBits << unmatchedBits;
                    ints++;
                    otherBits = getInt(ints);
                    bitsLeftInSignificantBits = 32 - unmatchedBits;
                    index = unmasked + (otherBits & ((1 << unmatchedBits) - 1));
                    otherBits >>>= unmatchedBits;
                }
                if(qualityOnlyMask != 0){
                    buffer[bufferOffset] = (byte) states[index & indexMask];
                    if(qualityBuffer != null) {
                        qualityBuffer[bufferOffset] = (byte)(index >>> qualityShift);
                    }
                } else {
                    // For other state counts, the value is quality × statesLength + character,
                    // with the quality capped at 255 to fit the byte buffer.
                    int quality = 0x00;
                    int character = index;
                    if(index >= statesLength) {
                        quality = index / statesLength;
                        if(quality > 0xFF) {
                            quality = 0xFF;
                        }
                        character = index % statesLength;
                    }
                    buffer[bufferOffset] = (byte) states[character];
                    if(qualityBuffer != null) {
                        qualityBuffer[bufferOffset] = (byte)quality;
                    }
                }
                bufferOffset++;
            }
        }
    }

    // Returns the raw packed value of the character at index, not counting end gaps; the caller
    // maps it to a state, and any value beyond the state count carries quality.
    int getPackedStateIndex(int index) {
        int booster = getBitsPerCharIncludingQuality();
        int bitsToSkip = index * booster + getCharSequenceDataBitOffset();
        int endBit = bitsToSkip + booster - 1;

        int startInt = (bitsToSkip) >>> 5;
        int endInt = (endBit) >>> 5;

        // The low bits of the character come first, so the character's first bit ends up at bit 0.
        int startOfLongWithRelevantBitsInTheLeastSignificantBits = getInt(startInt) >>> (bitsToSkip & 31);

        if(startInt == endInt) {
            return startOfLongWithRelevantBitsInTheLeastSignificantBits & ((1 << booster) - 1);
        }

        // A character never spans more than two words, because it is at most 32 bits wide.
        assert startInt == endInt - 1;
        int bitsToShiftForNextInt = (endBit & 31)+1;
        // For example, 3-bit characters at bit 30 give endBit 32: the two top bits of word0 are
        // shifted left by 1, and bit 0 of word1 is added in below them.
        return (startOfLongWithRelevantBitsInTheLeastSignificantBits << bitsToShiftForNextInt) + (getInt(endInt) & ((1 << bitsToShiftForNextInt) - 1));
    }

    // The same bit join as getPackedStateIndex, but at any bit position and width; the trim
    // lengths are read with it.
    private int readPackedBits(int startBit, int numberOfBits) {
        int endBit = startBit + numberOfBits - 1;

        int startInt = (startBit) >>> 5;
        int endInt = (endBit) >>> 5;

        int startOfLongWithRelevantBitsInTheLeastSignificantBits = getInt(startInt) >>> (startBit & 31);

        if(startInt == endInt) {
            return startOfLongWithRelevantBitsInTheLeastSignificantBits & ((1 << numberOfBits) - 1);
        }

        assert startInt == endInt - 1;
        int bitsToShiftForNextInt = (endBit & 31)+1;
        return (startOfLongWithRelevantBitsInTheLeastSignificantBits << bitsToShiftForNextInt) + (getInt(endInt) & ((1 << bitsToShiftForNextInt) - 1));
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows straight after the last character's bits.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims are present, the leading and trailing trims take lengthBits bits each, so the
        // name data starts 2 × lengthBits bits further on.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        // With end gaps, the visible length is the total that includes them; otherwise it is the
        // stored character count.
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
         // The first trailing gap comes right after the last stored character; without end gaps
         // this is just the internal length.
         return getLeadingGapsLength() + getInternalSequenceLength();
     }

    @Override
    public boolean contains(char c) {
        // End gaps count as '-' even when '-' is not in the character set.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        // A character with no index in the set can't be stored, so the method returns false
        // without scanning.
        int[] indexes = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexes.length) {
            return false;
        }
        if(indexes[c] < 0) {
            return false;
        }

        for(int i=0, length = getInternalSequenceLength(); i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // All positions outside the stored characters are end gaps, so their count is added
            // before the '-' characters stored inside are counted.
            count += length() - getInternalSequenceLength();
        }
        int[] indexes = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexes.length) {
            return count;
        }
        if(indexes[c] < 0) {
            return count;
        }
        for(int i=0, length = getInternalSequenceLength(); i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
}

    /**
     * The stored value is masked with getLengthMask(), which is derived from the number of bits used to store
     * this sequence's length
     *
     * @return the length of the sequence
     */
    @Override
    public int getInternalSequenceLength() {
        // The length field sits in the low lengthBits bits of word 0, 1 or 2, depending on how
        // many end-gap header words come before it.
        return getInt(hasEndGaps() ? (getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps, word0 holds the whole leading-gap count, unmasked.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 20 with 3 leading gaps and 12 stored characters leaves 5
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is stored first, at the start of the trim data.
        return readPackedBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bits = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is stored right after the leading trim, lengthBits bits further on.
        return readPackedBits(getTrimDataBitOffset() + bits, bits);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The range check uses the length including end gaps.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityValue(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if (index < leadingGaps) {
            // End gaps report Integer.MIN_VALUE rather than a quality; stored positions go to
            // getQualityValue, which throws here because hasSequenceQualities is false.
            return Integer.MIN_VALUE;
        }
        index -= leadingGaps;
        if (index < getInternalSequenceLength()) {
            return getQualityValue(index);
        } else {
             return Integer.MIN_VALUE;
        }
    }

    int getQualityValue(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The packed value is quality × state count + character, so dividing by the state count
        // gives the quality.
        return getPackedStateIndex(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        char[] states = getStates();
        int stateIndex = getPackedStateIndex(index);
        int value;
        int numberOfStates = states.length;
        if (stateIndex < numberOfStates) {
            value = states[stateIndex];
        } else {
            value = states[stateIndex % numberOfStates];

        }
        if (hasSequenceQualities()) {
            int quality = stateIndex / numberOfStates;
            // Returns the character code with the quality added on top, shifted left by 8 bits;
            // that part is added only when qualities are present.
            value += (quality << 8);
        }
        return value;
    }

    @Override
    public int countGaps(int start, int end) {
        int r = 0;
        // Covers the half-open range [start, end). For example, with 3 leading gaps and the
        // trailing gaps starting at 8, the range [1, 10) adds 2 leading and 2 trailing gaps, and
        // then scans positions 3 to 7 for stored '-'.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            r = end - start;
        } else {
            if(start < getLeadingGapsLength()) {
                r += getLeadingGapsLength() - start;
                start = getLeadingGapsLength();
            }
            if(end > getTrailingGapsStartIndex()) {
                r += end - getTrailingGapsStartIndex();
                end = getTrailingGapsStartIndex();
            }
            int[] indexes = getCharacterSet().getIndexByCharacterCaseSensitive();
            // Stored characters are scanned only if '-' is part of the character set.
            if(indexes['-'] >= 0) {
                for (int i = start; i < end; i++) {
                    if(charAt(i) == '-') {
                        r++;
                    }
                }
            }
        }
        return r;
    }

    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
        if (index < getLeadingGapsLength()) {
            // The index is range-checked only in the end-gap branches; without end gaps the method
            // returns false at once, for any index.
            if(index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isGap(int index) {
        // A position is a gap if it lies in the end gaps or if it holds a stored '-'.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor accessor) {
        // Kept in a static field, so all instances share one accessor; this class only stores it
        // and hands it back.
        constructorAccessor = accessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

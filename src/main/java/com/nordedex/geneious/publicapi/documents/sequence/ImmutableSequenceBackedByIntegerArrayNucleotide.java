/*
 * Stores a nucleotide sequence as a bit-packed array of ints and reads characters, gap counts,
 * trims and lengths directly from those bits. The layout settings (bits per character,
 * length-field width, end-gap mode, trim presence, character states and name pattern) are static,
 * so every instance shares them and each setter changes the layout seen by all instances at once.
 * Each instance's ints hold optional header ints, the masked length field, the packed characters,
 * optional trim counts and then the name. The offset getters chain from character data to trims to
 * name, so each region starts where the previous one ends. Single-character reads go through
 * getPackedValueAt, while getData streams many characters through a one-int buffer.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * The ImmutableSequenceBackedByIntegerArrayNucleotide stores sequence in a way that allows for very fast access.
 * 
 * The sequence is stored in a bit string in an array of ints.
 * If the sequence has end gaps, the first int holds the leading gap count, and when the length including
 * end gaps is not shared by all instances the next int holds that length.
 * The following int holds the internal sequence length in its low bits (see {@link #getLengthMask()}).
 * The packed characters follow, then (if uses trims) the leading and trailing trim counts,
 * each using the same number of bits as the length, and then the name.
 */
class ImmutableSequenceBackedByIntegerArrayNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /*************************************
      instance state of the class
     *************************************/
    /**
     * Stores the data
     */
    private int[] storage;

    /**
     * Number of bits reserved in the data to store the internal sequence length.
     */
    private static int bitsUsedToStoreLength = 0;

    /**
     * Settings shared by all instances of this class.
     */
    private static int bitsPerChar;
    /**
     * Mask with the low bitsUsedToStoreLength bits set, applied to the int that holds the internal
     * length; rebuilt by setNumberOfBitsUsedToStoreLengthStatic.
     */
    private static int lengthMask;
    /**
     * Bit position where packed characters begin, counted from bit 0 of storage[0]; recomputed
     * whenever the end-gap mode or the length width changes.
     */
    private static int charDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * Shared length including end gaps; -1 means each instance stores its own in its second int,
     * which also pushes the length field and character data one int further.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedByIntegerArrayNucleotide() {}

    @Override
    public int getInt(int index) {
        return storage[index];
    }

    @Override
    public void setInt(int index, int value) {
        storage[index] = value;
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return storage.length;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int storageSize) {
        // Replaces the backing array with a zero-filled one of the given size, so any values
        // written with setInt beforehand are lost.
        this.storage = new int[storageSize];
    }

    // =========== End Interface Stuff ===================

    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return bitsUsedToStoreLength;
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
        // -1 means each instance stores its length including end gaps in the second int
        if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        } else if(lengthIncludingEndGaps == 0) {
            return 0;
        } else {
            return lengthIncludingEndGaps;
        }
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

    private static Object namePattern;
    @Override
    public Object getNamePatternObject() {
        return namePattern;
    }
    @Override
    protected void setCompactNamePatternStatic(Object pattern) {
        namePattern = pattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedByIntegerArrayNucleotide.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedByIntegerArrayNucleotide.bitsPerChar = bitsPerChar;
    }
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsUsedToStoreLength) {
        ImmutableSequenceBackedByIntegerArrayNucleotide.bitsUsedToStoreLength = bitsUsedToStoreLength;
        // Builds a mask of bitsUsedToStoreLength one-bits: for 5 bits the loop gives 1, 3, 7, 15,
        // 31, i.e. 0b11111.
        lengthMask = 0;
        for(int i = 0; i < ImmutableSequenceBackedByIntegerArrayNucleotide.bitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Character data starts right after the length bits, plus one int for the leading gap
        // count and another for a per-instance total length; e.g. 12 length bits with end gaps and
        // lengthIncludingEndGaps of -1 gives 12 + 32 + 32 = 76. This method and
        // setHasEndGapsStatic each recompute the offset from the current statics, so it is only
        // right once both have been set.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }
    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        ImmutableSequenceBackedByIntegerArrayNucleotide.endGaps = hasEndGaps;
        ImmutableSequenceBackedByIntegerArrayNucleotide.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && ImmutableSequenceBackedByIntegerArrayNucleotide.lengthIncludingEndGaps == -1 ? 32 : 0);
    }
    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedByIntegerArrayNucleotide.trims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }
    private int getCharDataBitLength() {
        // End gaps are not stored, so only the internal characters take bits; the trim counts and
        // name follow them.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }
    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            // End gaps are not stored, so the index is shifted into the stored region and anything
            // outside it reads as '-'; e.g. with 3 leading gaps and 10 stored characters, index 2
            // gives '-' and index 5 reads stored index 2.
            int localIndex = index - getLeadingGapsLength();
            if(localIndex < 0 || localIndex >= getInternalSequenceLength()) {
                return '-';
            } else {
                return charAtIgnoringEndGaps(localIndex);
            }
        }
    }
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int packedValue = getPackedValueAt(index);
        // Packed values at or beyond the state count wrap by modulo, so with 4 states a packed 6
        // reads as states[2]; the first branch avoids the division in the common case.
        if(packedValue < states.length) {
            return states[packedValue];
        } else {
            return states[packedValue % states.length];
        }
    }
    @Override
    public void getData(int start, int length, byte[] byteArray, byte[] qualArray, int destinationOffset) {
        if(length == 0) {
            return;
        }
        
        // Reads the packed characters sequentially, buffering one int of bits at a time
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Absolute bit position of the first requested character; e.g. 3 bits per character, start
        // 10 and a 20-bit data offset give bit 50, which is int 1 at bit 18, leaving 14 buffered
        // bits.
        int bitOffset = start * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIndex = (bitOffset >> 5); // Is in the current word at point to continue reading from next time
        int bitsAlreadyProcessed = bitOffset & 0x1F;
        // The unsigned shift drops bits already consumed and fills with zeros, so the lowest bits
        // of the buffer are always the next character.
        int bufferedValue = getInt(currentIndex) >>> bitsAlreadyProcessed;
        int remainingBitsInBufferedValue = 32 - bitsAlreadyProcessed;
        int extractionMask = (1 << bitsPerChar) - 1;
        char[] states = this.getStates();
        int statesLength = states.length;
        if (!hasSequenceQualities()) {
            if (qualArray != null) {
                Arrays.fill(qualArray, 0, length, (byte) 0);
            }
            for(int i = 0; i < length; i++) {
                // The character's bits are charged against the buffer first; a negative result is
                // how many bits spill into the next int.
                remainingBitsInBufferedValue -= bitsPerChar;
                if(remainingBitsInBufferedValue >= 0) {
                    // Just use what we have
                    byteArray[destinationOffset++] = (byte)states[bufferedValue & extractionMask];
                    bufferedValue >>>= bitsPerChar;
                } else {
                    // The buffered value doesn't have enough bits so get the next one
                    int negativeRemaining = -remainingBitsInBufferedValue;
                    int part1 = bufferedValue << negativeRemaining;
                    int part2 = getInt(++currentIndex);
                    int part2Mask = (1 << negativeRemaining) - 1; // Need more bits to extract than current buffered value due to 32 bit alignment
                    remainingBitsInBufferedValue = 32 - negativeRemaining;
                    byteArray[destinationOffset++] = (byte)states[part1 + (part2 & part2Mask)];
                    // The rest of the newly read int becomes the buffer, with 32 -
                    // negativeRemaining of its bits still unread.
                    bufferedValue = part2 >>> negativeRemaining;
                }
            }
        } else {
            int mask;
            int qualityShift;
            // For state counts of 4, 8 or 16 the character occupies the low 2, 3 or 4 bits and the
            // quality sits above them; any other count falls back to division and modulo below,
            // with quality capped at 255.
            if (statesLength == 4) {
                mask = 3;
                qualityShift = 2;
            } else if (statesLength == 8) {
                mask = 7;
                qualityShift = 3;
            } else if (statesLength == 16) {
                mask = 15;
                qualityShift = 4;
            } else {
                mask = 0;
                qualityShift = 0;
            }
            for(int i = 0; i < length; i++) {
                remainingBitsInBufferedValue -= bitsPerChar;
                int packedValue;
                if(remainingBitsInBufferedValue >= 0) {
                    // Just use what we have
                    packedValue = bufferedValue & extractionMask;
                    bufferedValue >>>= bitsPerChar;
                } else {
                    // The buffered value doesn't have enough bits so get the next one
                    int negativeRemaining = -remainingBitsInBufferedValue;
                    int part1 = bufferedValue << negativeRemaining;
                    int part2 = getInt(++currentIndex);
                    int part2Mask = (1 << negativeRemaining) - 1; // Need more bits to extract than current buffered value due to 32 bit alignment
                    remainingBitsInBufferedValue = 32 - negativeRemaining;
                    packedValue = part1 + (part2 & part2Mask);
                    bufferedValue = part2 >>> negativeRemaining;
                }
                if (mask != 0) {
                    byteArray[destinationOffset] = (byte) states[packedValue & mask];
                    if(qualArray != null) {
                        qualArray[destinationOffset] = (byte)(packedValue >>> qualityShift);
                    }
                }
                else {
                    int qual = 0;
                    if(packedValue >= statesLength) {
                        qual = packedValue / statesLength;
                        if(qual > 255) {
                            qual = 255;
                        }
                        packedValue = packedValue % statesLength;
                    }
                    byteArray[destinationOffset] = (byte)states[packedValue];
                    if(qualArray != null) {
                        qualArray[destinationOffset] = (byte)qual;
                    }
                }
                destinationOffset++;
            }
        }
    }

    int getPackedValueAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Start and end bit of the field; a field spans at most two ints, so only the ints holding
        // startBit and endBit are read.
        int startBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int endBit = startBit + bitsPerChar - 1;

        // Which bits do we need from the first array element
        int startIndex = startBit >>> 5;
        int endIndex = endBit >>> 5;
        int part1 = getInt(startIndex) >>> (startBit & 0x001F);
        // Whole field in one int, e.g. 3 bits per character at offset 20, index 4: bits 32 to 34,
        // all in int 1.
        if(startIndex == endIndex) {
            int part1Mask = (1 << bitsPerChar) - 1;
            return part1 & part1Mask;
        }

        assert startIndex == endIndex - 1;
        //converts endBit to bit position within the chunk
        int takeNBits = (endBit & 0x1F) + 1;
        int part2Mask = (1 << takeNBits) - 1;
        int part2 = getInt(endIndex) & part2Mask;

        return (part1 << takeNBits) + part2;
    }

    /**
     * Same two-int extraction as getPackedValueAt but for any bit position and width; used for the
     * trim counts, which are as wide as the length field.
     */
    private int readBits(int startPosition, int bitCount) {

        int endPosition = startPosition + bitCount - 1;

        // Which bits do we need from the first array element
        int startIndex = startPosition >>> 5;
        int endIndex = endPosition >>> 5;
        int part1 = getInt(startIndex) >>> (startPosition & 0x001F);
        if(startIndex == endIndex) {
            int part1Mask = (1 << bitCount) - 1;
            return part1 & part1Mask;
        }

        assert startIndex == endIndex - 1;
        //converts endPosition to bit position within the chunk
        int takeNBits = (endPosition & 0x1F) + 1;
        int part2Mask = (1 << takeNBits) - 1;
        int part2 = getInt(endIndex) & part2Mask;

        return (part1 << takeNBits) + part2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // The offset depends on this instance's internal length, since the trim counts start right
        // after the last packed character.
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // The name follows the two trim counts, each bitsUsedToStoreLength wide, e.g. 2 × 12 = 24
        // bits; without trims it starts at the trim offset.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }
    @Override
    public int getTrailingGapsStartIndex() {
        // First index past the stored characters, e.g. 10 leading gaps and 80 stored characters
        // give 90.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }
    @Override
    public boolean contains(char c) {
        // With end gaps enabled, '-' is reported as present without scanning.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        SequenceCharacterSets.CharacterSet chars = getCharacterSet();
        int[] indexByChar = chars.getIndexByCharacterCaseSensitive();
        // Characters outside the lookup table or mapped to a negative index are not in this
        // character set, so no scan is needed.
        if(c < 0 || c >= indexByChar.length) {
            return false;
        }

        if(indexByChar[c] < 0) {
            return false;
        }

        int seqLength = getInternalSequenceLength();

        // Only stored characters are scanned; end gaps were handled above.
        for (int i = 0; i < seqLength; i++) {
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
            // Adds the end-gap count, total length minus stored length, e.g. 100 - 80 = 20.
            count += this.length() - getInternalSequenceLength();
        }
        SequenceCharacterSets.CharacterSet chars = getCharacterSet();
        int[] indexByChar = chars.getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByChar.length) {
            return count;
        }

        if(indexByChar[c] < 0) {
            return count;
        }

        int seqLength = getInternalSequenceLength();

        for (int i = 0; i < seqLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }
    @Override
    public int getInternalSequenceLength() {
        // The length int is storage[0] without end gaps, storage[1] after the leading gap count,
        // or storage[2] when a per-instance total length also precedes it; only the masked low
        // bits are the length, because character data shares the rest of that int.
        return (getInt((hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0)) & getLengthMask());
    }
    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            return getInt(0);
        }
    }
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // Whatever lies after the leading gaps and stored characters, e.g. 100 - 10 - 80 = 10.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }
    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }
    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            // The trailing trim count follows the leading one
            int trimCountSize = getNumberOfBitsUsedToStoreLength();
            return readBits(getTrimDataBitOffset() + trimCountSize, trimCountSize);
        }
    }

    public int getSequenceLength() {
        return length();
    }
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the length including end gaps; end-gap positions return
        // Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index+ " is not in the range 0->" + length());
        } else if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        } else {
            int localIndex = index - getLeadingGapsLength();
            if(localIndex < 0 || localIndex >= getInternalSequenceLength()) {
                return Integer.MIN_VALUE;
            } else {
                return getQualityIgnoringEndGaps(localIndex);
            }
        }
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Quality is the packed value divided by the state count, the counterpart of the modulo
        // used to pick the character.
        int packedValue = getPackedValueAt(index);
        int numStates = this.getStates().length;
        return packedValue / numStates;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedValue = getPackedValueAt(index);
        char[] states = this.getStates();
        int numStates = states.length;
        int result;
        if(packedValue < numStates) {
            result = states[packedValue];
        } else {
            result = states[packedValue % numStates];
        }
        if(hasSequenceQualities()) {
            // Quality goes above the character in the returned value
            result += packedValue / numStates << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int start, int end) {
        int count = 0;
        // The range [start, end) is checked against the stored region; e.g. with 5 leading gaps
        // and 10 stored characters, countGaps(2, 20) adds 3 leading and 5 trailing gaps, then
        // scans indexes 5 to 14.
        if(end >= getLeadingGapsLength() && start < getTrailingGapsStartIndex()) {
            if(start < getLeadingGapsLength()) {
                count += getLeadingGapsLength() - start;
                start = getLeadingGapsLength();
            }
            if(end > getTrailingGapsStartIndex()) {
                count += end - getTrailingGapsStartIndex();
                end = getTrailingGapsStartIndex();
            }
            // Stored characters are scanned only when '-' belongs to the character set, since
            // otherwise none can be a gap.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for (int i = start; i < end; i++) {
                    if(charAt(i) == '-') {
                        count++;
                    }
                }
            }
            return count;
        } else {
            // The range lies entirely within one end-gap region, so every position counts.
            return end - start;
        }
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Out-of-range indexes are passed to reportIndexOutOfRange only inside the end-gap
        // regions, where negative and too-large indexes fall; true is still returned if that call
        // returns.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps are checked first, so charAt is reached only for stored positions.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor accessor) {
        ImmutableSequenceBackedByIntegerArrayNucleotide.constructorAccessor = accessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

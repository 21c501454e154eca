/*
 * Holds one amino acid sequence bit-packed into eight int fields, while the layout settings
 * (length bit width, bits per character, end-gap mode, trims, character set, name pattern) live in
 * static fields shared by all instances of this class. Storage starts with optional end-gap words
 * and a length field, followed by the packed characters, then two optional trim lengths and name
 * data, and the offset methods chain to locate each region. Character, quality and gap queries
 * first map a sequence index past the leading-gap count, then read packed values through
 * getPackedCharValue or the streaming loop in getData. The static setters must run before any
 * instance is read, because every offset derives from them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy8IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * The eight words give 256 bits for lengths, packed characters, trims and name data, and this
     * class reaches them only through getInt and setInt with an index from 0 to 7.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private int storage0;
    @SuppressWarnings({"UnusedDeclaration"})
    private int storage1;
    @SuppressWarnings({"UnusedDeclaration"})
    private int storage2;
    @SuppressWarnings({"UnusedDeclaration"})
    private int storage3;
    @SuppressWarnings({"UnusedDeclaration"})
    private int storage4;
    @SuppressWarnings({"UnusedDeclaration"})
    private int storage5;
    @SuppressWarnings({"UnusedDeclaration"})
    private int storage6;
    @SuppressWarnings({"UnusedDeclaration"})
    private int storage7;

    /**
     * These settings are static, so every instance of this class shares one layout, and changing a
     * setting changes how all existing instances decode.
     */
    private static int lengthBits;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Bit where the packed characters start: the length bits, plus 32 for the leading-gap word,
     * plus another 32 when each instance stores its own total length.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trimsPresent;
    /**
     * Holds 0, -1 or a total length shared by all instances; -1 means each instance keeps its own
     * total in word 1.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;

    /**
     * Leaves all eight storage words at zero until setInt fills them.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public ImmutableSequenceBackedBy8IntegersAminoAcid() {
    }

    /**
     * Maps a word index to a field; any index outside 0..7, negative ones included, throws, so a
     * bit offset past bit 255 fails here.
     */
    public int getInt(int index) {
        switch(index) {
            case 0: return storage0;
            case 1: return storage1;
            case 2: return storage2;
            case 3: return storage3;
            case 4: return storage4;
            case 5: return storage5;
            case 6: return storage6;
            case 7: return storage7;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 8");
        }
    }

    public void setInt(int index, int value) {
        switch(index) {
            case 0: storage0 = value; return;
            case 1: storage1 = value; return;
            case 2: storage2 = value; return;
            case 3: storage3 = value; return;
            case 4: storage4 = value; return;
            case 5: storage5 = value; return;
            case 6: storage6 = value; return;
            case 7: storage7 = value; return;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 8");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 8;
    }

    /**
     * Storage is fixed at the eight declared fields, so any change of size is refused.
     */
    public void setNumberOfIntegersOfStorage(int newValue) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * With no qualities, getData takes its plain branch and getQualityIgnoringEndGaps throws.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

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

    @SuppressWarnings({"SuspiciousNameCombination"})
    public int getLengthOfSequenceIncludingEndGaps() {
        // A shared setting of 0 means no extra length, -1 means the total is read from this
        // instance's word 1, and any other value is the total for every instance.
        if(lengthIncludingEndGaps == 0) {
            return 0;
        } else if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    public char[] getStates() {
        return states;
    }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return namePatternObject;
    }

    protected void setCompactNamePatternStatic(Object namePatternObject) {
        ImmutableSequenceBackedBy8IntegersAminoAcid.namePatternObject = namePatternObject;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy8IntegersAminoAcid.characterSet = characterSet;
        // The states array is cached here because every packed character value is used as an index
        // into it.
        ImmutableSequenceBackedBy8IntegersAminoAcid.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy8IntegersAminoAcid.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        // The loop builds a mask of the low bits: 5 bits step through 1, 3, 7, 15, 31, and 0 bits
        // leave the mask at 0.
        lengthBits = bits;
        lengthMask = 0;
        for(int i = 0; i < lengthBits; i++) {
            lengthMask *= 2;
            lengthMask++;
        }
        // The data offset depends on the length width, so it is recomputed whenever the width
        // changes.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) +
                (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        ImmutableSequenceBackedBy8IntegersAminoAcid.endGaps = hasEndGaps;
        ImmutableSequenceBackedBy8IntegersAminoAcid.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Recomputed here as well, so the offset is right whichever of the two setters runs last;
        // 5 length bits with end gaps and -1 give 5 + 32 + 32 = 69.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) +
                (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy8IntegersAminoAcid.trimsPresent = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return trimsPresent;
    }

    private int getCharSequenceBitLength() {
        // For example, 5 bits per character times 10 characters gives 50 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // With 3 leading gaps and 10 stored characters, index 5 reads stored character 2, while
        // indexes 0 to 2 and 13 onward give '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if(index < leadingGaps) {
            return '-';
        }
        index -= leadingGaps;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index) {
        int packedCharValue = getPackedCharValue(index);
        // Values at or above the state count carry quality in higher multiples, and the modulo
        // keeps only the character part: 4 states and value 14 give states[2].
        if (packedCharValue < states.length) {
            return states[packedCharValue];
        } else {
            return states[packedCharValue % states.length];
        }
    }

    /**
     * Gets data from the sequence.
     *
     * @param sequenceOffset the zero based sequence offset in the sequence
     * @param requestedLength the maximum number of bytes requested
     * @param sequenceDataOut the sequence data
     * @param qualityDataOut the quality data
     * @param destOffset the out data offset to start storing at
     */
    public void getData(int sequenceOffset, int requestedLength, byte[] sequenceDataOut, byte[] qualityDataOut, int destOffset) {
        // A zero length returns before any storage word is read.
        if(requestedLength == 0) {
            return;
        }
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Start bit of the first requested character; >>5 picks the word and &31 the bit inside
        // it, so bit 69 is word 2, bit 5.
        int absoluteBitOffset = (sequenceOffset * bitsPerCharIncludingQuality) + getCharSequenceDataBitOffset();

        int index = absoluteBitOffset >> 5;
        int bit = absoluteBitOffset & 31;

        int currentValue = getInt(index);
        currentValue >>>= bit;

        // bitsLeft counts the unread bits still held in currentValue, which shifts right as each
        // character is consumed.
        int bitsLeft = 32 - bit;

        int bitMask = ((1 << bitsPerCharIncludingQuality) - 1) ;

        char[] states = getStates();
        int numStates = states.length;
        if(!hasSequenceQualities()) {
            // No quality data exists, so quality bytes are zeroed over indexes 0 to
            // requestedLength-1 of the output.
            if(qualityDataOut != null) {
                Arrays.fill(qualityDataOut, 0, requestedLength, (byte)0);
            }
            for(int i=0; i< requestedLength; i++) {

                int remainingBits = bitsLeft - bitsPerCharIncludingQuality;
                int charIndex;

                if(remainingBits >= 0) {
                    // we have enough data to make the sequence value without having to read more data
                    charIndex = currentValue & bitMask;
                    currentValue >>>= bitsPerCharIncludingQuality;
                    bitsLeft = remainingBits;
                } else {
                    // The character straddles two words: with 2 bits left and 5 bits per
                    // character, remainingBits is 3, so the 2 old bits are shifted up 3 and the
                    // next word's low 3 bits are added.
                    remainingBits = -remainingBits;
                    charIndex = currentValue << remainingBits;
                    index++;
                    currentValue = getInt(index);
                    bitsLeft = 32 - remainingBits;
                    charIndex += (currentValue & ((1<<remainingBits) - 1));
                    currentValue >>>= remainingBits;
                }
                sequenceDataOut[destOffset++] = (byte)states[charIndex];
            }
        } else {

            boolean bitUtils5Xor3 = false;
            int shift = 0;
            int mask = 0;
            // For 4, 8 or 16 states the character sits in the low bits with quality above, so
            // masking and shifting replace division: 4 states and value 14 give states[2] and
            // quality 3.
            if(numStates == 4) {
                bitUtils5Xor3 = true;
                mask = 3;
                shift = 2;
            } else if(numStates == 8) {
                bitUtils5Xor3 = true;
                mask = 7;
                shift = 3;
            } else if(numStates == 16) {
                bitUtils5Xor3 = true;
                mask = 15;
                shift = 4;
            }
            for(int i=0; i< requestedLength; i++) {

                int remainingBits = bitsLeft - bitsPerCharIncludingQuality;
                int charIndex;

                if(remainingBits >= 0) {
                    // we have enough data to make the sequence value without having to read more data
                    charIndex = currentValue & bitMask;
                    currentValue >>>= bitsPerCharIncludingQuality;
                    bitsLeft = remainingBits;
                } else {
                    remainingBits = -remainingBits;
                    charIndex = currentValue << remainingBits;
                    index++;
                    currentValue = getInt(index);
                    bitsLeft = 32 - remainingBits;
                    charIndex += (currentValue & ((1<<remainingBits) - 1));
                    currentValue >>>= remainingBits;
                }

                if(bitUtils5Xor3) {
                    sequenceDataOut[destOffset] = (byte)states[charIndex & mask];
                    if(qualityDataOut != null) {
                        qualityDataOut[destOffset] = (byte)(charIndex >>> shift);
                    }

                } else {
                    // Other state counts split by division: 20 states and value 45 give quality 2
                    // and states[5], with quality capped at 255 before the byte cast.
                    int quality = 0;
                    if(charIndex >= numStates) {
                        quality = charIndex / numStates;
                        if(quality > 255) {
                            quality = 255;
                        }
                        charIndex %= numStates;
                    }
                    sequenceDataOut[destOffset] = (byte)states[charIndex];
                    if(qualityDataOut != null) {
                        qualityDataOut[destOffset] = (byte)quality;
                    }
                }
                destOffset++;
            }
        }
    }

    /**
     * Reads one packed character, which may span two words: at bit 30 with 5 bits, word 0 gives
     * bits 30-31, and bitsToKeep is (34 & 31) + 1 = 3.
     */
    int getPackedCharValue(int index) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int absoluteBitOffset = (index * bitsPerCharIncludingQuality) + getCharSequenceDataBitOffset();
        int absoluteBitOffsetEnd = absoluteBitOffset + bitsPerCharIncludingQuality - 1;

        int intIndexStart = absoluteBitOffset >>> 5;
        int intIndexEnd = absoluteBitOffsetEnd >>> 5;

        int firstIntValue = getInt(intIndexStart) >>> (absoluteBitOffset & 31);

        if(intIndexStart == intIndexEnd) {
            return firstIntValue & ((1 << bitsPerCharIncludingQuality) - 1);
        }
        assert(intIndexStart == intIndexEnd-1);
        int bitsToKeep = (absoluteBitOffsetEnd & 31) + 1;
        int secondIntValue = getInt(intIndexEnd) & ((1 << bitsToKeep) - 1);
        // The first word's bits become the high part of the value, giving (word0 >>> 30) << 3 plus
        // word1 & 7 in that example.
        return (firstIntValue << (bitsToKeep)) + secondIntValue;
    }

    /**
     * Same two-word read as getPackedCharValue, but with any offset and width; the trim lengths
     * are read through it.
     */
    private int readBits(int bitOffset, int length) {

        int bitOffsetEnd = bitOffset + length - 1;

        int intIndexStart = bitOffset >>> 5;
        int intIndexEnd = bitOffsetEnd >>> 5;

        int firstIntValue = getInt(intIndexStart) >>> (bitOffset & 31);   // read bits from integer

        if(intIndexStart == intIndexEnd) {
            return firstIntValue & ((1 << length) - 1); // keep only the bits we care about
        }
        assert(intIndexStart == intIndexEnd-1); // there can only be two integers of bits we're interested in

        int bitsToKeep = (bitOffsetEnd & 31) + 1;   // work out how many bits we want to read of the second integer
        int secondIntValue = getInt(intIndexEnd) & ((1 << bitsToKeep) - 1);  // shift so contiguous and mask to just keep bits we care about
        return (firstIntValue << (bitsToKeep)) + secondIntValue;   // concatenates two integers

    }

    public int getTrimDataBitOffset() {
        // Trims follow the packed characters, so an offset of 69 and 50 character bits put them at
        // bit 119.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    public int getNameDataBitOffset()
    {
        // Trims take two length-width fields, leading then trailing, so 119 plus 2 × 5 bits puts
        // the name data at bit 129.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the reported length includes them; without them it is the stored character
     * count.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * Index of the first position after the stored characters, e.g. 3 leading gaps and 10
     * characters give 13.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps, '-' counts as present without scanning the stored characters.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] charLookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        //Constant time reply for characters invalid for this character set.
        if (c >= 0 && c < charLookup.length) {
            // Characters outside the character set cannot be stored, so they return false without
            // scanning.
            if(charLookup[c] < 0) {
                return false;
            }
            int len = getInternalSequenceLength();
            for(int i = 0; i < len; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Positions in either end-gap region are added as '-' before the stored characters are
            // scanned.
            count += this.length() - getInternalSequenceLength();
        }
        int[] charLookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        //Constant time reply for characters invalid for this character set.
        if (c >= 0 && c < charLookup.length) {
            if(charLookup[c] < 0) {
                return count;
            }
            int len = getInternalSequenceLength();
            for(int i = 0; i < len; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The length sits in word 0 without end gaps, in word 1 after the leading-gap word, or in
        // word 2 when word 1 also holds the total; only the low length bits are kept.
        return this.getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        } else {
            // The leading-gap count takes the whole of word 0, with no mask.
            return getInt(0);
        }
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps fill what is left of the total: a total of 20, 3 leading gaps and 10
        // characters give 7.
        return this.getLengthOfSequenceIncludingEndGaps() - this.getInt(0) - this.getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first of the two length-width fields at the trim offset; the
        // trailing one follows it.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        final int numBits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + numBits, numBits);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds use the length including end gaps, so end-gap positions are valid indexes.
        if (index < 0 || index >= this.length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + this.length());
        }
        if (!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if(index < leadingGaps) {
            // End-gap positions have no stored quality and return Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        index -= leadingGaps;
        if(index < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Quality is the packed value divided by the state count, e.g. 14 / 4 = 3.
        return getPackedCharValue(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedCharValue = getPackedCharValue(index);
        char[] states = getStates();
        int numStates = states.length;
        int nucleotide;
        if (packedCharValue < numStates) {
            nucleotide = states[packedCharValue];
        } else {
            nucleotide = states[packedCharValue % numStates];
        }

        if(hasSequenceQualities()) {
            // Quality goes above the low 8 bits: 4 states and value 14 give states[2] + (3 << 8).
            nucleotide += (packedCharValue / numStates) << 8;
        }
        return nucleotide;
    }

    @Override
    public int countGaps(int startIncl, int endExcl) {
        int count = 0;
        // A range that lies wholly in the leading gaps or from the trailing-gap start onward is
        // counted entirely as gaps.
        if(endExcl < getLeadingGapsLength() || startIncl >= getTrailingGapsStartIndex()) {
            // outside range
            return endExcl - startIncl;
        }
        // With 3 leading gaps and the trailing start at 13, the range 1 to 15 counts 2 leading and
        // 2 trailing positions and scans only 3 to 13.
        if(startIncl < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - startIncl;
            startIncl = getLeadingGapsLength();
        }
        if(endExcl > getTrailingGapsStartIndex()) {
            count += endExcl - getTrailingGapsStartIndex();
            endExcl = getTrailingGapsStartIndex();
        }
        // The interior is scanned only when '-' belongs to the character set, since otherwise it
        // cannot be stored there.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i = startIncl; i < endExcl; i++) {
                if(charAt(i) == '-') {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // A negative index is passed to reportIndexOutOfRange before the leading-gap result.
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

    public boolean isGap(int index) {
        // End gaps are checked first, so charAt is reached only for stored positions.
        return isEndGap(index) || charAt(index) == '-';
    }


    /**
     * The accessor is static, so one value is shared by every instance of this class.
     */
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy8IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

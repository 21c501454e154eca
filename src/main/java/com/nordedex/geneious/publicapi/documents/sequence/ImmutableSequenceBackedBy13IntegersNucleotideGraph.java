/*
 * Stores one nucleotide sequence with per-base qualities packed into thirteen int fields, and
 * decodes characters, qualities, end gaps and trims from those bits on demand. The layout lives in
 * static fields set through the ...Static setters, so every instance of this class shares one
 * character set, character width, length-field width and end-gap and trim setting. The bit stream
 * holds an optional end-gap header, then the internal length, then the packed characters, then two
 * trim lengths when trims are on, then name data. Each packed value is a character index plus the
 * quality times the character-set size. Every read goes through getInt, so the storage ints and
 * the static layout must be set before any accessor is used.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Bit n of the stream is bit n & 31 of storage int n >> 5, counted from the low end, so the
 * thirteen fields give 416 bits for all sections together.
 */
class ImmutableSequenceBackedBy13IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * These thirteen ints are reached only through getInt and setInt by index; what they mean
     * depends wholly on the static layout fields below.
     */
    private int storageInt0;
    private int storageInt1;
    private int storageInt2;
    private int storageInt3;
    private int storageInt4;
    private int storageInt5;
    private int storageInt6;
    private int storageInt7;
    private int storageInt8;
    private int storageInt9;
    private int storageInt10;
    private int storageInt11;
    private int storageInt12;


    /**
     * Static layout settings are shared by every instance, so setting them through any one
     * instance changes how all instances decode their bits.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Equal to 2^numberOfBitsUsedToStoreLength - 1; it keeps only the length bits of the header
     * int, which also carries the first character bits.
     */
    private static int lengthMask;
    /**
     * Bit position of the first packed character: the length-field width plus 32 for the
     * leading-gap int and 32 more for a per-instance total length.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * 0 means a total length of 0, -1 means each instance keeps its own total in int 1, and any
     * other value is the total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;
    

    public ImmutableSequenceBackedBy13IntegersNucleotideGraph() {
    }

    /**
     * Gets the integer stored in one of the Integer storage fields of this object. These fields are labeled
     * storageIntX where X is an index
     */
    @Override
    public int getInt(int integerNumber) {
        // Any index outside 0 to 12, negative ones included, falls through to the exception.
        switch (integerNumber) {
            case 0:
                return storageInt0;
            case 1:
                return storageInt1;
            case 2:
                return storageInt2;
            case 3:
                return storageInt3;
            case 4:
                return storageInt4;
            case 5:
                return storageInt5;
            case 6:
                return storageInt6;
            case 7:
                return storageInt7;
            case 8:
                return storageInt8;
            case 9:
                return storageInt9;
            case 10:
                return storageInt10;
            case 11:
                return storageInt11;
            case 12:
                return storageInt12;
        }
        throw new IllegalArgumentException("invalid index " + integerNumber + ". Expected less than " + 13);
    }

    @Override
    public void setInt(int integerNumber, int value) {
        // Must use the same index-to-field mapping as getInt, or bits written here are read back
        // from a different field.
        switch (integerNumber) {
            case 0:
                storageInt0 = value;
                return;
            case 1:
                storageInt1 = value;
                return;
            case 2:
                storageInt2 = value;
                return;
            case 3:
                storageInt3 = value;
                return;
            case 4:
                storageInt4 = value;
                return;
            case 5:
                storageInt5 = value;
                return;
            case 6:
                storageInt6 = value;
                return;
            case 7:
                storageInt7 = value;
                return;
            case 8:
                storageInt8 = value;
                return;
            case 9:
                storageInt9 = value;
                return;
            case 10:
                storageInt10 = value;
                return;
            case 11:
                storageInt11 = value;
                return;
            case 12:
                storageInt12 = value;
                return;
        }
        throw new IllegalArgumentException("invalid index " + integerNumber + ". Expected less than " + 13);

    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 13;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numInts) {
        // The storage size is fixed by the thirteen declared fields, so it cannot be changed.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }


    @Override
    public boolean hasSequenceQualities() {
        // Qualities are read back from each packed value as value / character-set size, so they
        // need no extra storage.
        return true;
    }

    /**
     * No chromatogram data is kept: value and position lookups throw, the has-checks report false
     * and the length is 0.
     */
    public int getChromatogramValue(int peakNumber, int wavelengthNumber) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int peakNumber) {
        return false;
    }

    public int getChromatogramPositionForResidue(int peakNumber) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // With the -1 sentinel the total is per instance and comes from int 1; otherwise the
        // shared static value is the answer.
        if (lengthIncludingEndGaps == 0) {
            return 0;
        }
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
        return bitsPerCharIncludingQuality;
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
    protected void setCompactNamePatternStatic(Object namePattern) {
        namePatternObject = namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy13IntegersNucleotideGraph.characterSet = characters;
        // The states array is indexed by the character part of each packed value.
        ImmutableSequenceBackedBy13IntegersNucleotideGraph.states = characters.getCharacterSet();
        ImmutableSequenceBackedBy13IntegersNucleotideGraph.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy13IntegersNucleotideGraph.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        // The loop builds a mask of the low n bits, e.g. n = 10 gives 1023; n = 32 sets all bits,
        // giving -1.
        lengthMask = 0;
        for (int i = 0; i < ImmutableSequenceBackedBy13IntegersNucleotideGraph.numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Both this setter and setHasEndGapsStatic recompute the offset, so it is right whichever
        // runs last, provided both have run; e.g. 10 length bits with end gaps and a per-instance
        // total gives 10 + 32 + 32 = 74.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        ImmutableSequenceBackedBy13IntegersNucleotideGraph.hasEndGapsFlag = hasEndGaps;
        ImmutableSequenceBackedBy13IntegersNucleotideGraph.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (ImmutableSequenceBackedBy13IntegersNucleotideGraph.hasEndGapsFlag ? 32 : 0) + (ImmutableSequenceBackedBy13IntegersNucleotideGraph.hasEndGapsFlag && ImmutableSequenceBackedBy13IntegersNucleotideGraph.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy13IntegersNucleotideGraph.hasTrimsFlag = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    private int getCharSequenceBitLength() {
        // Bits taken by the characters, e.g. 6 bits per character times 100 characters is 600
        // bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        else {
            // With 3 leading gaps and 5 internal characters, indices 0 to 2 give '-', 3 to 7 map
            // to internal 0 to 4, and later indices give '-'.
            int leadingGapsLength = getLeadingGapsLength();
            if (index < leadingGapsLength) {
                return '-';
            }
            int internalSequenceIndex = index - leadingGapsLength;
            if (internalSequenceIndex < getInternalSequenceLength()) {
                return charAtIgnoringEndGaps(internalSequenceIndex);
            }
            else {
                return '-';
            }
        }
    }

    /**
     * Returns the character at index ignoring whether the sequence has end gaps and without
     * checking for end gaps.
     *
     * @param index
     * @return the character
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int fullCharValue = getPackedCharacterValue(index);
        char[] characterSet = getStates();
        // A value below the set size has no quality part; otherwise the modulo drops the quality,
        // e.g. size 4 and value 23 give index 3.
        if (fullCharValue < characterSet.length) {
            return characterSet[fullCharValue];
        }
        else {
            // value also carries quality bits
            return characterSet[fullCharValue % characterSet.length];

        }
    }


    @Override
    public void getData(int bufferStart, int len, byte[] buffer, byte[] qualityBuffer, int offset) {
        // Returning here skips all getInt calls when nothing is asked for.
        if (len == 0) {
            return;
        }
        int bitsPerCharacter = getBitsPerCharIncludingQuality();
        final int charSequenceDataBitOffset = getCharSequenceDataBitOffset();
        // readyBits holds the unread bits of the current int moved to the bottom, and bufferBits
        // counts them; mask picks one packed value.
        int bitIndex = bufferStart * bitsPerCharacter + charSequenceDataBitOffset;
        int intIndex = bitIndex >> 5;
        int intOffset = bitIndex & 31;
        int readyBits = getInt(intIndex) >>> intOffset;
        int bufferBits = 32 - intOffset;
        int mask = (1 << bitsPerCharacter) - 1;
        char[] characterSet = getStates();
        int characterSetLength = characterSet.length;

        int readDataBits;

        if (!hasSequenceQualities()) {
            if (qualityBuffer != null) {
                Arrays.fill(qualityBuffer, 0, len, (byte) 0);
            }
            for (int i = 0; i < len; i++) {
                bufferBits -= bitsPerCharacter;
                if (bufferBits >= 0) {
                    readDataBits = readyBits & mask;
                    readyBits = readyBits >>> bitsPerCharacter;
                }
                else {
                    int bitsPreviouslyUnused = -bufferBits;
                    readyBits = readyBits << bitsPreviouslyUnused;
                    readyBits += getInt(++intIndex) & ((1 << bitsPreviouslyUnused) - 1);
                    readDataBits = readyBits;
                    readyBits = getInt(intIndex) >>> bitsPreviouslyUnused;
                    bufferBits = 32 - bitsPreviouslyUnused;
                }
                buffer[offset++] = (byte) characterSet[readDataBits];

            }
        }
        else {
            boolean characterSetIsPowerOfTwo;
            int shiftFor2;
            int mask2;
            // For sizes 4, 8 and 16 the value quality * size + index splits by shift and mask,
            // e.g. size 4 and value 23 give index 23 & 3 = 3 and quality 23 >>> 2 = 5.
            if (characterSetLength == 4) {
                characterSetIsPowerOfTwo = true;
                shiftFor2 = 2;
                mask2 = (1 << shiftFor2) - 1;
            } else if (characterSetLength == 8) {
                characterSetIsPowerOfTwo = true;
                shiftFor2 = 3;
                mask2 = (1 << shiftFor2) - 1;
            } else if (characterSetLength == 16) {
                characterSetIsPowerOfTwo = true;
                shiftFor2 = 4;
                mask2 = (1 << shiftFor2) - 1;
            } else {
                characterSetIsPowerOfTwo = false;
                shiftFor2 = 0;
                mask2 = 0;
            }
            for (int i = 0; i < len; i++) {
                // If the value fits in the bits left it is masked off; otherwise the leftover bits
                // move up by the shortfall and the next int's low bits fill the gap, e.g. width 6
                // with 4 bits left: (left << 2) + (next & 3), then readyBits = next >>> 2 and
                // bufferBits = 30.
                bufferBits -= bitsPerCharacter;
                if (bufferBits >= 0) {
                    readDataBits = readyBits & mask;
                    readyBits = readyBits >>> bitsPerCharacter;
                }
                else {
                    int bitsPreviouslyUnused = -bufferBits;
                    readyBits <<= bitsPreviouslyUnused;
                    readyBits += getInt(++intIndex) & ((1 << bitsPreviouslyUnused) - 1);
                    // No mask is needed here because every earlier shift was unsigned, so
                    // readyBits held only the leftover bits.
                    readDataBits = readyBits;
                    readyBits = getInt(intIndex) >>> bitsPreviouslyUnused;
                    bufferBits = 32 - bitsPreviouslyUnused;
                }
                if (characterSetIsPowerOfTwo) {
                    buffer[offset] = (byte) characterSet[readDataBits & mask2];
                    if (qualityBuffer != null) {
                        qualityBuffer[offset] = (byte) (readDataBits >>> shiftFor2);
                    }
                }
                else {
                    // For other sizes divide and modulo split the value, e.g. size 5 and value 23
                    // give quality 4 and index 3; the quality is capped at 255 so it fits the byte
                    // buffer.
                    int quality = 0;
                    if (readDataBits >= characterSetLength) {
                        quality = readDataBits / characterSetLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        readDataBits = readDataBits % characterSetLength;
                    }
                    buffer[offset] = (byte) characterSet[readDataBits];
                    if (qualityBuffer != null) {
                        qualityBuffer[offset] = (byte) quality;
                    }
                }
                offset++;
            }
        }
    }

    /**
     * Reads one packed value from bit index * width + offset. When it straddles two ints, e.g.
     * width 6 at bit 30, the 2 bits from int 0 become the high part: (int0 >>> 30) << 4 plus int1
     * & 15.
     */
    int getPackedCharacterValue(int index) {
        int bitsPerCharacter = getBitsPerCharIncludingQuality();
        final int charSequenceDataBitOffset = getCharSequenceDataBitOffset();
        int leadingBitIndex = index * bitsPerCharacter + charSequenceDataBitOffset;
        int trailingBitIndex = leadingBitIndex + bitsPerCharacter - 1;
        int leadingIntIndex = leadingBitIndex >>> 5;
        int trailingIntIndex = trailingBitIndex >>> 5;
        int value = getInt(leadingIntIndex);
        value = value >>> (leadingBitIndex & 31);
        if (leadingIntIndex == trailingIntIndex) {
            return (value & ((1 << bitsPerCharacter) - 1));
        }
        // A value can span at most two ints while the width is at most 32 bits.
        assert (leadingIntIndex == trailingIntIndex - 1);

        int trailingBitLength = (trailingBitIndex & 31) + 1;
        value = (value << trailingBitLength) + (getInt(trailingIntIndex) & ((1 << trailingBitLength) - 1));
        return value;
    }

    /**
     * Reads bits from the integer storage.
     *
     * @param bitIndex index of the bit at which the read should start
     * @param bitLength number of bits to read
     * @return bits as a signed integer
     */
    private int readBitsAt(int bitIndex, int bitLength) {
        // index of the highest bit to be read
        int trailingBitIndex = bitIndex + bitLength - 1;

        int leadingIntIndex = bitIndex >>> 5;
        int trailingIntIndex = trailingBitIndex >>> 5;

        int value = getInt(leadingIntIndex);
        value = value >>> (bitIndex & 31);
        // The same two-int splice as getPackedCharacterValue, with bitLength in place of the
        // character width.
        if (leadingIntIndex == trailingIntIndex) {
            return (value & ((1 << bitLength) - 1));
        }
        assert (leadingIntIndex == trailingIntIndex - 1); // we can't have to-be-read bits spread across multiple integers
        int trailingBitLength = (trailingBitIndex & 31) + 1;
        value = (value << trailingBitLength) + (getInt(trailingIntIndex) & ((1 << trailingBitLength) - 1));
        return value;
    }


    @Override
    public int getTrimDataBitOffset() {
        // Trim data starts right after the last packed character.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim lengths when trims exist, e.g. 2 x 10 = 20 bits for a
        // 10-bit length field.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }


    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing end gap in full coordinates, which are leading gaps plus
        // internal characters.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * @param c a character to test for
     * @return <code>true</code> if the current sequence contains c
     */
    @Override
    public boolean contains(char c) {
        // Any '-' query is true once end gaps are enabled, without looking at the stored
        // characters.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // characters outside the index table can't be in the sequence
        if (c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if (indexByCharacter[c] < 0) {
            // shortcut to test for a character not in the charset before searching the sequence
            return false;
        }
        // A linear scan of the internal characters; end gaps were handled above.
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param c a character to check for
     * @return number of occurrences of the character
     */
    @Override
    public int count(char c) {
        int toReturn = 0;
        // end gaps count as gap characters
        if(c == '-' && hasEndGaps()){
            // length() minus the internal length is leading plus trailing gaps.
            toReturn += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // characters outside the index table can't be in the sequence
        if(c < 0 || c >= indexByCharacter.length){
            return toReturn;
        }
        if(indexByCharacter[c] < 0){
            return toReturn;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++){
            if(charAtIgnoringEndGaps(i) == c){
                toReturn++;
            }
        }
        return toReturn;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, in int 1 after the leading-gap int,
        // or in int 2 when int 1 holds a per-instance total; only the masked low bits are the
        // length.
        return (getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask());
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Int 0 holds the whole leading-gap count, unmasked, when end gaps are enabled.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // e.g. total 20, 3 leading gaps and 12 internal characters give 5 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim length is the first length-width field after the character data, e.g.
        // bits 300 to 309 for 10-bit fields at offset 300.
        int bitIndex = getTrimDataBitOffset();
        return readBitsAt(bitIndex, getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        final int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim length comes right after the leading one, e.g. bits 310 to 319.
        final int bitIndex = getTrimDataBitOffset() + numberOfBitsUsedToStoreLength;
        return readBitsAt(bitIndex, numberOfBitsUsedToStoreLength);
    }


    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length including end gaps; end-gap positions return
        // Integer.MIN_VALUE, not a quality.
        if (position < 0 || position >= length()) {
            throw new IndexOutOfBoundsException("Index " + position + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityAtIgnoringEndGaps(position);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (position < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int internalIndex = position - leadingGapsLength;
        if (internalIndex < getInternalSequenceLength()) {
            return getQualityAtIgnoringEndGaps(internalIndex);
        }
        else {
            return Integer.MIN_VALUE;
        }
    }

    int getQualityAtIgnoringEndGaps(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (hasSequenceQualities()) {
            // Integer division drops the character index, e.g. value 23 with 4 states gives
            // quality 5.
            return getPackedCharacterValue(position) / getStates().length;
        }
        else {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Returns the character and quality at the specified index, without a bounds check and ignoring end gaps
     *
     * @param position index of the character (not counting end gaps)
     * @return int which is <code>char | (quality << 8)</code>
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int position) {
        // Returns the character in the low 8 bits and the quality above them, e.g. value 23 with 4
        // states gives states[3] + (5 << 8).
        int fullCharValue = getPackedCharacterValue(position);
        char[] characterSet = getStates();
        int result;
        int characterSetLength = characterSet.length;
        if (fullCharValue < characterSetLength) {
            result = characterSet[fullCharValue];
        }
        else {
            // value also carries quality bits
            result = characterSet[fullCharValue % characterSetLength];
        }
        if (hasSequenceQualities()) {
            int quality = fullCharValue / characterSetLength;
            return result + (quality << 8);
        }
        else {
            return result;
        }
    }

    @Override
    public int countGaps(int fromPosition, int toPosition) {
        int count = 0;
        // The range is [fromPosition, toPosition); if it lies wholly in one end-gap region, every
        // position is a gap.
        if (toPosition < getLeadingGapsLength() || fromPosition >= getTrailingGapsStartIndex()) { //all gaps are end gaps
            return toPosition - fromPosition;
        }
        // The end-gap parts are counted arithmetically and clipped off, so only internal positions
        // are decoded.
        if (fromPosition < getLeadingGapsLength()) { //If start in leading gaps, just fast forward to start of non end gaps.
            count += getLeadingGapsLength() - fromPosition;
            fromPosition = getLeadingGapsLength();
        }
        if (toPosition > getTrailingGapsStartIndex()) {//If end in trailing gaps just reduce toPosition to not look in trailing gaps
            count += toPosition - getTrailingGapsStartIndex();
            toPosition = getTrailingGapsStartIndex();
        }
        // If '-' has no index in the character set, no internal character can be a gap, so only
        // end gaps are counted.
        int indexOfGap = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if (indexOfGap >= 0) {
            for (int i = fromPosition; i < toPosition; i++) {
                // Positions here are in full coordinates, which is why charAt is used rather than
                // charAtIgnoringEndGaps.
                if (charAt(i) == '-') {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
        else if (index < getLeadingGapsLength()) {
            // Out-of-range indices are passed to reportIndexOutOfRange before the end-gap answer.
            if (index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        else if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps are answered first, without decoding packed bits.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // The accessor is stored statically, so all instances share it.
        ImmutableSequenceBackedBy13IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

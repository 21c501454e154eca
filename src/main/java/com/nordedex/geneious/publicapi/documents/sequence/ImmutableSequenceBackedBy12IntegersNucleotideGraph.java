/*
 * Stores one immutable nucleotide sequence, with a quality for each residue, packed as a bit
 * stream across twelve int fields. The layout of that stream lives in static fields shared by
 * every instance of the class. Static setters fix the length field width, the end-gap mode, the
 * trim flag, the character set and the bits per character, and they recompute where character data
 * begins. Readers go through getInt, either one residue at a time via getPackedCharacter or in
 * bulk via getData. They then split each packed value into a character index (the value modulo the
 * number of states) and a quality (the value divided by it). Chromatograms are not supported.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy12IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * The twelve words form one 384-bit stream: bit n sits in word n/32 at position n%32, counted
     * from the least significant bit, and getInt/setInt are the only index-based access to them.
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

    /**
     * These layout fields are static, so configuring them through any instance changes how every
     * instance of this class decodes its words; all instances therefore decode with one shared
     * layout.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * Zero means no stored total, -1 means each instance keeps its own total in word1, and any
     * other value is a total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy12IntegersNucleotideGraph() {
    }

    /**
     * Maps an index from 0 to 11 onto the matching field so the bit-stream code can treat the
     * fields as an array; any other index, including a negative one, throws.
     */
    @Override
    public int getInt(int i) {
        switch (i) {
            case 0:
                return word0;
            case 1:
                return word1;
            case 2:
                return word2;
            case 3:
                return word3;
            case 4:
                return word4;
            case 5:
                return word5;
            case 6:
                return word6;
            case 7:
                return word7;
            case 8:
                return word8;
            case 9:
                return word9;
            case 10:
                return word10;
            case 11:
                return word11;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than 12");
        }
    }

    @Override
    public void setInt(int i, int value) {
        switch (i) {
            case 0:
                word0 = value;
                return;
            case 1:
                word1 = value;
                return;
            case 2:
                word2 = value;
                return;
            case 3:
                word3 = value;
                return;
            case 4:
                word4 = value;
                return;
            case 5:
                word5 = value;
                return;
            case 6:
                word6 = value;
                return;
            case 7:
                word7 = value;
                return;
            case 8:
                word8 = value;
                return;
            case 9:
                word9 = value;
                return;
            case 10:
                word10 = value;
                return;
            case 11:
                word11 = value;
                return;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than 12");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 12;
    }

    /**
     * Storage is fixed at twelve fields, so resizing is refused.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int integersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true here, so getData and getQualityAtInternalIndex always take their quality paths
     * for this class.
     */
    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is stored: the has-methods report none, the length is 0 and the value
     * lookups throw.
     */
    public int getChromatogramValue(int residueIndex, int channelIndex) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int channelIndex) {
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

    /**
     * Resolves the static setting: 0 gives 0, -1 reads the per-instance total from word1, and any
     * other value is returned as the shared total.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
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
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        namePattern = compactNamePattern;
    }

    /**
     * Caches the state array so decoders can index it directly; its length is the divisor that
     * separates a packed value into a character index and a quality.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy12IntegersNucleotideGraph.characterSet = characterSet;
        ImmutableSequenceBackedBy12IntegersNucleotideGraph.states = characterSet.getCharacterSet();
        bitsPerChar = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        ImmutableSequenceBackedBy12IntegersNucleotideGraph.lengthBits = lengthBits;
        // The loop shifts in one 1-bit per iteration, so the mask has lengthBits low bits set; for
        // example, 5 bits gives 31, and with 32 bits the int overflow leaves -1, which is all bits
        // set.
        lengthMask = 0;
        for (int counter = 0; counter < ImmutableSequenceBackedBy12IntegersNucleotideGraph.lengthBits; counter++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Character data follows the length field, plus 32 bits for the leading-gap word when end
        // gaps are on and another 32 for the per-instance total when that total is -1; for
        // example, 20 length bits with a per-instance total gives 84. Both this setter and
        // setHasEndGapsStatic recompute from current values, so the offset is right once both have
        // run, in either order.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        endGaps = hasEndGaps;
        ImmutableSequenceBackedBy12IntegersNucleotideGraph.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Must agree with the word indexes read by getInternalSequenceLength, getLeadingGapsLength
        // and getLengthOfSequenceIncludingEndGaps.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && ImmutableSequenceBackedBy12IntegersNucleotideGraph.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    /**
     * Number of bits occupied by the residues, which places the trim fields immediately after
     * them.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions inside the leading gaps or past the stored residues read as '-', so end gaps take
     * no storage; for example, with 3 leading gaps, index 5 reads stored residue 2.
     */
    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        int rawSequenceIndex = index - leadingGapsLength;
        if (rawSequenceIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(rawSequenceIndex);
        }
        return '-';
    }

    /**
     * The packed value carries the quality above the character index, so the remainder recovers
     * the character; with 4 states, packed 13 gives states[1]. Values below the state count skip
     * the division.
     */
    @Override
    public char charAtIgnoringEndGaps(int rawSequenceIndex) {
        int packed = getPackedCharacter(rawSequenceIndex);
        if (packed < states.length) {
            return states[packed];
        }
        return states[packed % states.length];
    }

    /**
     * fast retrieval of internal sequence data, unpacking characters and (optionally) qualities into the given arrays
     */
    @Override
    public void getData(int sourcePosition, int length, byte[] dest, byte[] qualityDest, int destPosition) {
        // Walks the bit stream once instead of calling getPackedCharacter for each residue:
        // existingData holds the unread bits of the current word shifted to the bottom, and
        // usedBits counts how many of them remain. A zero length returns before any word is read.
        if (length == 0) {
            return;
        }
        int charBits = getBitsPerCharIncludingQuality();
        // startBit >> 5 picks the word and startBit & 31 the bit within it; for example, an offset
        // of 84 with 6 bits per char puts position 2 at bit 96, which is word 3, bit 0.
        int startBit = sourcePosition * charBits + getCharSequenceDataBitOffset();
        int index = startBit >> 5;
        int bitInIndex = startBit & 31;
        int existingData = getInt(index);

        existingData >>>= bitInIndex;
        int usedBits = 32 - bitInIndex;

        int mask = (1 << charBits) - 1;
        int value;
        boolean isOverrun;
        char[] characters = getStates();
        int numberOfUniqueCharacters = characters.length;

        // In this branch the quality output is zeroed, and each packed value indexes the states
        // directly.
        if (!hasSequenceQualities()) {
            if (qualityDest != null) {
                Arrays.fill(qualityDest, 0, length, (byte) 0);
            }
            for (int i = 0; i < length; i++) {
                isOverrun = (usedBits -= charBits) < 0;
                if (!isOverrun) {
                    value = existingData & mask;
                    existingData >>>= charBits;
                } else {
                    int overBitAmount = -usedBits;
                    value = existingData << overBitAmount;
                    int newData = getInt(++index);
                    usedBits = 32 - overBitAmount;
                    value = value + (newData & ((1 << overBitAmount) - 1));
                    existingData = newData >>> overBitAmount;
                }
                dest[destPosition++] = (byte) characters[value];
            }
        } else {
            int bitsUsedForCharacters;
            int characterMask;
            int qualityShift;
            // For 4, 8 or 16 states the divisor is a power of two, so masking and shifting give
            // the same character and quality as modulo and division; for example, with 4 states,
            // value 13 gives 13 & 3 = 1 and 13 >>> 2 = 3. bitsUsedForCharacters only flags which
            // path to take.
            if (numberOfUniqueCharacters == 4) {
                bitsUsedForCharacters = 1;
                characterMask = 0x3;
                qualityShift = 2;
            } else if (numberOfUniqueCharacters == 8) {
                bitsUsedForCharacters = 1;
                characterMask = 0x7;
                qualityShift = 3;

            } else if (numberOfUniqueCharacters == 16) {
                bitsUsedForCharacters = 1;
                characterMask = 0xf;
                qualityShift = 4;
            } else {
                bitsUsedForCharacters = 0;
                characterMask = 0;
                qualityShift = 0;
            }

            for (int i = 0; i < length; i++) {
                isOverrun = (usedBits -= charBits) < 0;
                if (!isOverrun) {
                    value = existingData & mask;
                    existingData >>>= charBits;
                } else {
                    // When a value straddles two words, the leftover bits of the old word become
                    // its high bits and the low overBitAmount bits of the next word are added
                    // below, matching getPackedCharacter; for example, 2 bits left with 6 bits per
                    // char gives an overBitAmount of 4.
                    int overBitAmount = -usedBits;
                    value = existingData << overBitAmount;
                    int newData = getInt(++index);

                    usedBits = 32 - overBitAmount;
                    value = value + (newData & ((1 << overBitAmount) - 1));
                    existingData = newData >>> overBitAmount;
                }

                if (bitsUsedForCharacters != 0) {
                    dest[destPosition] = (byte) characters[value & characterMask];
                    if (qualityDest != null) {
                        qualityDest[destPosition] = (byte) (value >>> qualityShift);
                    }
                } else {     //other character set sizes: quality is encoded as value / number of characters
                    // Values below the state count have quality 0; larger ones are split by
                    // division, with the quality capped at 255 so it fits in one byte; for
                    // example, 5 states and value 23 give quality 4 and character index 3.
                    int quality = 0;
                    if (value >= numberOfUniqueCharacters) {
                        quality = value / numberOfUniqueCharacters;
                        if (quality > 255) {
                            quality = 255;
                        }
                        value = value % numberOfUniqueCharacters;
                    }
                    dest[destPosition] = (byte) characters[value];
                    if (qualityDest != null) {
                        qualityDest[destPosition] = (byte) quality;
                    }
                }
                destPosition++;
            }
        }
    }

    /**
     * Reads charBits bits from the residue's position; if they cross into the next word, the high
     * part comes from the first word's top bits and the low part from the next word's bottom bits.
     * For example, 6 bits starting at bit 30 give the two top bits of word0 shifted left by 4,
     * plus word1 & 0xF. A value spans at most two words, as the assert checks.
     */
    int getPackedCharacter(int rawSequenceIndex) {
        int charBits = getBitsPerCharIncludingQuality();
        int startBit = rawSequenceIndex * charBits + getCharSequenceDataBitOffset();
        int endBit = (startBit + charBits - 1);  //end bit is *inclusive*

        int indexStart = startBit >>> 5;
        int indexEnd = endBit >>> 5;
        int existingData = getInt(indexStart) >>> (startBit & 31);

        if (indexStart == indexEnd) {
            return existingData & ((1 << charBits) - 1);
        }
        assert indexStart == indexEnd - 1;

        int usedBits = (endBit & 31) + 1;

        return (existingData << usedBits) + (getInt(indexEnd) & ((1 << usedBits) - 1));
    }

    /**
     * Performs the same two-word extraction as getPackedCharacter, but for any bit position and
     * width; it is used for the trim fields.
     */
    private int readBits(int startBit, int count) {
        int endBit = (startBit + count - 1);  //end bit is *inclusive*

        int indexStart = startBit >>> 5;
        int indexEnd = endBit >>> 5;
        int existingData = getInt(indexStart) >>> (startBit & 31);

        if (indexStart == indexEnd) {
            return existingData & ((1 << count) - 1);
        }
        assert indexStart == indexEnd - 1;

        int usedBits = (endBit & 31) + 1;

        return (existingData << usedBits) + (getInt(indexEnd) & ((1 << usedBits) - 1));
    }

    /**
     * The trim fields follow the residue bits: the leading trim comes first, then the trailing
     * trim, each lengthBits wide.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    /**
     * Name data follows the two trim fields when trims are present; otherwise it starts right
     * after the residues.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the length is the total including the gaps; otherwise it is the stored residue
     * count.
     */
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Reports '-' whenever end gaps are enabled, without checking their lengths; a character
     * missing from the case-sensitive index table cannot be stored, so it returns false without
     * scanning.
     */
    @Override
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] table = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= table.length) {
            return false;
        }
        if (table[c] < 0) {
            return false;
        }
        int sequenceLength = getInternalSequenceLength();
        for (int i = 0; i < sequenceLength; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * For '-', the end-gap positions are added first and the stored residues are then scanned, so
     * internal gaps also count when '-' is in the character set.
     */
    @Override
    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            count += (length() - getInternalSequenceLength());
        }
        int[] table = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= table.length) {
            return count;
        }
        if (table[c] < 0) {
            return count;
        }
        int sequenceLength = getInternalSequenceLength();
        for (int i = 0; i < sequenceLength; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The length sits in the low lengthBits bits of word 0, or of word 1 after the leading-gap
     * word, or of word 2 after both that word and the per-instance total; the bits above it begin
     * the character data.
     */
    @Override
    public int getInternalSequenceLength() {
        int indexOfLength = 0;
        if (hasEndGaps()) {
            indexOfLength = lengthIncludingEndGaps == -1 ? 2 : 1;
        }
        return getInt(indexOfLength) & getLengthMask();
    }

    /**
     * With end gaps on, word 0 holds the whole leading-gap count.
     */
    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * Whatever part of the total is neither leading gaps nor stored residues is trailing; for
     * example, a total of 100 with 3 leading gaps and 90 stored residues gives 7.
     */
    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The trailing trim is stored right after the leading trim, so it starts one field width
     * further along.
     */
    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int lengthBits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + lengthBits, lengthBits);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Validates the index against the full length including end gaps; end-gap positions have no
     * quality and return Integer.MIN_VALUE.
     */
    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (i < 0 || i >= length()) {
            throw new IndexOutOfBoundsException("Index " + i + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityAtInternalIndex(i);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if (i < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            int rawSequenceIndex = i - leadingGapsLength;
            if (rawSequenceIndex < getInternalSequenceLength()) {
                return getQualityAtInternalIndex(rawSequenceIndex);
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * The quality is the packed value divided by the number of states, the counterpart of the
     * remainder used for the character.
     */
    int getQualityAtInternalIndex(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (hasSequenceQualities()) {
            return getPackedCharacter(i) / getStates().length;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * @param internalIndex the index in the internal sequence data, ignoring end gaps
     * @return character (byte 0) and quality (byte 1) at the given position in the sequence
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int internalIndex) {
        // Uses the same split as charAtIgnoringEndGaps and getQualityAtInternalIndex, combined
        // into one int; for example, 4 states and packed 13 give states[1] plus 3 << 8.
        int combined = getPackedCharacter(internalIndex);
        char[] chars = this.getStates();
        int byteVal;
        int length = chars.length;
        if (combined < length) {
            byteVal = chars[combined];
        } else {
            byteVal = chars[combined % length];
        }
        if (hasSequenceQualities()) {
            byteVal += ((combined / length) << 8);
        }
        return byteVal;
    }

    /**
     * Clips the range to the stored residues, counting the clipped-off end-gap positions directly,
     * and scans charAt only over what remains; a range wholly in the leading gaps, or starting at
     * or after the trailing gaps, returns its width at once. The scan runs only if '-' is in the
     * character set, since otherwise no stored residue can be a gap.
     */
    @Override
    public int countGaps(int sequenceStartIndex, int endInclusive) {
        int gapCount = 0;
        if (endInclusive < getLeadingGapsLength() || sequenceStartIndex >= getTrailingGapsStartIndex()) {
            return endInclusive - sequenceStartIndex;
        }
        if (sequenceStartIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - sequenceStartIndex;
            sequenceStartIndex = getLeadingGapsLength();
        }
        if (endInclusive > getTrailingGapsStartIndex()) {
            gapCount += endInclusive - getTrailingGapsStartIndex();
            endInclusive = getTrailingGapsStartIndex();
        }
        int[] chars = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (chars['-'] >= 0) {
            for (int i = sequenceStartIndex; i < endInclusive; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * An out-of-range index reaches reportIndexOutOfRange only when it falls in an end region;
     * without end gaps, any index returns false without a range check.
     */
    @Override
    public boolean isEndGap(int sequenceIndex) {
        if (!hasEndGaps()) {
            return false;
        }
        if (sequenceIndex < getLeadingGapsLength()) {
            if (sequenceIndex < 0) {
                reportIndexOutOfRange(sequenceIndex);
            }
            return true;
        }
        if (sequenceIndex >= getTrailingGapsStartIndex()) {
            if (sequenceIndex >= length()) {
                reportIndexOutOfRange(sequenceIndex);
            }
            return true;
        }
        return false;
    }

    /**
     * The end-gap check comes first, so charAt runs only when isEndGap returns false.
     */
    @Override
    public boolean isGap(int sequenceIndex) {
        return isEndGap(sequenceIndex) || charAt(sequenceIndex) == '-';
    }

    /**
     * The constructor accessor is static and shared by all instances, like the layout.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy12IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

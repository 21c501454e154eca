/*
 * Holds a nucleotide sequence with per-residue qualities packed into three ints, and decodes
 * residues, qualities, gaps and trims from those bits. Layout settings (length field width, bits
 * per residue, end-gap mode, trims, character set) are static, so every instance of this class
 * shares one layout and holds only its three ints. The bits run from bit 0 of the first int: an
 * optional leading-gap int, an optional total-length int, the length field, then one code per
 * residue, then optional trim lengths and name data. Each residue code is the state index plus
 * quality times the number of states. Character, quality and bulk reads all go through the same
 * word-and-offset arithmetic.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * The three ints act as a 96-bit word array addressed by getInt and setInt, so bit offsets past 95
 * cannot be read.
 */
class ImmutableSequenceBackedBy3IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    private int firstInt;
    private int secondInt;
    private int thirdInt;

    /**
     * Static layout fields are set through the *Static setters and apply to all instances at once,
     * so they must be set before any instance is read.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;

    private static boolean endGaps;
    private static boolean trims;

    private static char[] states;

    /**
     * A value of 0 makes the total length 0, -1 means each instance stores its own total in its
     * second int, and any other value is a total shared by all instances.
     */
    private static int endGapsLength;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy3IntegersNucleotideGraph() {
    }


    /**
     * Maps word index 0..2 to the three fields; the bit readers below reach neighbouring words
     * through this, so a code that ends past word 2 throws here.
     */
    @Override
    public int getInt(int index) {
        switch(index) {
            case 0:
                return firstInt;
            case 1:
                return secondInt;
            case 2:
                return thirdInt;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 3);
        }
    }

    @Override
    public void setInt(int index, int value) {
        switch(index) {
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
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 3);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 3;
    }

    /**
     * The storage size is fixed at three ints.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int number) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }
    /**
     * No chromatogram data is held; the position and value queries throw and the flag and length
     * queries report none.
     */
    public int getChromatogramValue(int index1, int index2) throws IndexOutOfBoundsException{
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int index1) {
        return false;
    }

    public int getChromatogramPositionForResidue(int index) throws IndexOutOfBoundsException, UnsupportedOperationException{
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
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(endGapsLength == 0) {
            return 0;
        }
        if(endGapsLength == -1) {
            return getInt(1);        //total length is stored in the 2nd int of storage (after the leading gaps int)
        }
        return endGapsLength;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapsLength;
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
    protected void setCompactNamePatternStatic(final Object namePattern) {
        namePatternObject = namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet charSet, int bitsPerChar) {
        characterSet = charSet;
        states = charSet.getCharacterSet();

        ImmutableSequenceBackedBy3IntegersNucleotideGraph.bitsPerChar = bitsPerChar;
    }

    /**
     * The loop builds a mask of lengthBits low ones, e.g. 10 bits gives 1023. The data offset is
     * recomputed here and in setHasEndGapsStatic, each reading the other's current value, so after
     * both calls it is correct in either order; e.g. 10 length bits with end gaps and a
     * per-instance total gives 10 + 32 + 32 = 74.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        lengthBits = bits;
        lengthMask = 0;
        for(int i=0; i<lengthBits; i++) {
            lengthMask = 2*lengthMask + 1;
        }
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? Integer.SIZE : 0) + (endGaps && endGapsLength == -1 ? Integer.SIZE : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean b, int endGapLen) {
        endGaps = b;
        endGapsLength = endGapLen;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? Integer.SIZE : 0) + (endGaps && endGapsLength == -1 ? Integer.SIZE : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean b) {
        trims = b;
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
     * Bits taken by the residue codes; trim data starts right after them.
     */
    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * With end gaps, positions before the leading-gap count and at or past leading plus internal
     * length read as '-', and the rest are shifted down into the stored residues.
     */
    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-'; //leading end gap
        }
        index -= leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }else {
            return '-'; //end gap
        }
    }

    /**
     * Codes at or above the number of states carry a quality, so the modulo recovers the residue,
     * e.g. 4 states and code 14 give states[2].
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int stateIndex = getStateIndex(index);
        char[] statesArray = states;
        if(stateIndex < statesArray.length) {
            return statesArray[stateIndex];
        }else {
            return statesArray[stateIndex % statesArray.length];
        }
    }

    /**
     * Walks the bit stream once instead of calling getStateIndex per residue. currentInteger holds
     * the unread high bits of the current word and bitsLeftInCurrentByte how many remain; when a
     * code does not fit, its remaining bits come from the next word.
     */
    @Override
    public void getData(int start, int numberToRead, byte[] basesOut, byte[] qualitiesOut, int offset) {
        if(numberToRead == 0) return;

        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bitOffset = start*bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int currentByteIndex = bitOffset >> 5;
        int currentByteOffset = bitOffset & 0x1f;
        // The starting word and bit come from the absolute bit offset: offset 74 gives word 2, bit
        // 10.
        int currentInteger = getInt(currentByteIndex) >>> currentByteOffset;
        int bitsLeftInCurrentByte = 32 - currentByteOffset;
        int bitMask = (1 << bitsPerCharIncludingQuality) - 1;

        char[] states = getStates();
        int numberOfStates = states.length;

        if (!hasSequenceQualities()) {
            if (qualitiesOut != null) {
                Arrays.fill(qualitiesOut, 0, numberToRead, (byte)0);
            }
            int bitOffset1;
            int stateIndex;

            for (int i = 0; i < numberToRead; i++) {
                bitOffset1 = bitsLeftInCurrentByte - bitsPerCharIncludingQuality;
                if (bitOffset1 >= 0) {
                    stateIndex = currentInteger & bitMask;
                    currentInteger = currentInteger >>> bitsPerCharIncludingQuality;
                    bitsLeftInCurrentByte = bitOffset1;
                } else {
                    bitOffset1 = -bitOffset1;
                    // The leftover high bits of the current word are shifted up and the low
                    // bitOffset1 bits of the next word are added, then the rest of that word
                    // becomes the new current value.
                    stateIndex = (currentInteger << bitOffset1) + (getInt(++currentByteIndex) & ((1 << bitOffset1) - 1));
                    currentInteger = getInt(currentByteIndex) >>> bitOffset1;
                    bitsLeftInCurrentByte = 32 - bitOffset1;
                }
                basesOut[offset++] = (byte)states[stateIndex];
            }
        } else {
            int indexMask;
            int qualityShift;
            boolean powerOfTwoMask = true;

            // For 4, 8 or 16 states the division by the state count becomes a mask and shift, e.g.
            // 4 states and code 14 give residue index 14 & 3 = 2 and quality 14 >>> 2 = 3.
            if(numberOfStates == 4) {
                indexMask = 3;
                qualityShift = 2;
            } else if(numberOfStates == 8) {
                indexMask = 7;
                qualityShift = 3;
            } else if(numberOfStates == 16) {
                indexMask = 15;
                qualityShift = 4;
            } else {
                powerOfTwoMask = false;
                indexMask = qualityShift = 0;
            }

            int bitOffset1;
            int stateIndex;
            for (int i = 0; i < numberToRead; i++) {
                bitOffset1 = bitsLeftInCurrentByte - bitsPerCharIncludingQuality;
                if(bitOffset1 >= 0) {
                    stateIndex = currentInteger & bitMask;
                    currentInteger = currentInteger >>> bitsPerCharIncludingQuality;
                    bitsLeftInCurrentByte = bitOffset1;
                }else {
                    bitOffset1 = -bitOffset1;
                    stateIndex = (currentInteger << bitOffset1) + (getInt(++currentByteIndex) & ((1 << bitOffset1) - 1));
                    currentInteger = getInt(currentByteIndex) >>> bitOffset1;
                    bitsLeftInCurrentByte = 32 - bitOffset1;
                }
                if (powerOfTwoMask) {
                    basesOut[offset] = (byte)states[stateIndex & indexMask];
                    if (qualitiesOut != null) {
                        qualitiesOut[offset] = (byte)(stateIndex >>> qualityShift);
                    }
                } else {
                    // Other state counts fall back to division and modulo; the quality is capped
                    // at 255 because it is written to a byte.
                    int quality = 0;
                    if (stateIndex >= numberOfStates) {
                        quality = stateIndex / numberOfStates;
                        if (quality > 255) {
                            quality = 255;
                        }
                        stateIndex %= numberOfStates;
                    }
                    basesOut[offset] = (byte)states[stateIndex];
                    if (qualitiesOut != null) {
                        qualitiesOut[offset] = (byte)quality;
                    }
                }
                offset++;
            }
        }
    }

    @SuppressWarnings({"PointlessBitwiseExpression"})
    int getStateIndex(int stringIndex) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();

        int startBit = stringIndex * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int endBit = startBit + bitsPerCharIncludingQuality - 1;

        int startWord = startBit >>> 5;
        int endWord = endBit >>> 5;
        int temp = getInt(startWord) >>> (startBit & 0x1f);

        if (startWord == endWord) {//everything is in the same int
            return temp & ((1 << bitsPerCharIncludingQuality) - 1);
        } else {
            // A code is at most 32 bits wide, so it can span at most two words.
            assert startWord == endWord - 1;
            int shift = ((endBit & 0x1f) + 1);
            return (temp << shift) + (getInt(endWord) & ((1 << shift)-1));
        }
    }

    /**
     * Same two-word read as getStateIndex but for an arbitrary start bit and width, used for the
     * trim lengths.
     */
    private int readBits(int startBit, int numberOfBits) {
        int endBit = startBit + numberOfBits - 1;

        int startWord = startBit >>> 5;
        int endWord = endBit >>> 5;
        int temp = getInt(startWord) >>> (startBit & 0x1f);

        if (startWord == endWord) //everything is in the same int
            return temp & ((1 << numberOfBits) - 1);
        else {
            assert startWord == endWord - 1;
            int shift = ((endBit & 0x1f) +1);
            return (temp << shift) + (getInt(endWord) & ((1 << shift)-1));
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    /**
     * Name data follows the two trim lengths, each lengthBits wide, when trims are present.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * Returns the length of the sequence, including end gaps if this sequence has them
     *
     * @return the length of the sequence, including end gaps if this sequence has them
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();     
        }else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Characters outside the set's lookup table or unmapped in it cannot occur, so the scan is
     * skipped for them.
     */
    @Override
    public boolean contains(char character) {
        if (character == '-' && hasEndGaps())
            return true;

        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();

        if (character >= 0 && character < indexByCharacterCaseSensitive.length) {
            if (indexByCharacterCaseSensitive[character] < 0)
                return false;
        } else
            return false;

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++)
            if (charAtIgnoringEndGaps(i) == character)
                return true;

        return false;
    }

    /**
     * For '-' with end gaps the count starts with the end-gap total, length minus internal length,
     * before internal gaps are added.
     */
    @Override
    public int count(char character) {
        int count = 0;

        if (character == '-' && hasEndGaps())
            count = length() - getInternalSequenceLength();

        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();

        if (character >= 0 && character < indexByCharacterCaseSensitive.length) {
            if (indexByCharacterCaseSensitive[character] < 0)
                return count;
        } else
            return count;

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++)
            if (charAtIgnoringEndGaps(i) == character)
                count++;

        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // the internal length follows the leading gaps int and, if stored, the total length int
        final int lengthIndex = hasEndGaps() ? (endGapsLength == -1 ? 2 : 1) : 0;
        // The mask keeps the low lengthBits bits; residue data starts right after them in the same
        // int.
        return getInt(lengthIndex) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps())
            return 0;
        // With end gaps the first int holds the leading-gap count unmasked.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps())
            return 0;

        // Trailing gaps are what remains of the total after leading gaps and stored residues, e.g.
        // total 20, leading 3, internal 12 give 5.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * The leading trim is the first lengthBits-wide field after the residue data, and the trailing
     * trim is the one after it.
     */
    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims())
            return 0;

        int offset = getTrimDataBitOffset();
        return readBits(offset, getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims())
            return 0;

        int length = getNumberOfBitsUsedToStoreLength();
        int offset = getTrimDataBitOffset() + length;
        return readBits(offset,length);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions inside end gaps have no quality and return Integer.MIN_VALUE; other positions are
     * shifted past the leading gaps before decoding.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!(index >= 0 && index < length()))
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());

        if(!hasEndGaps()) {
            return getQualityAt(index);
        }

        int indexIncludingEndGaps = index;
        int startGaps = getLeadingGapsLength();
        if (indexIncludingEndGaps < startGaps) {
          return Integer.MIN_VALUE;
        } else {
            indexIncludingEndGaps -= startGaps;
            if (indexIncludingEndGaps < getInternalSequenceLength())
                return getQualityAt(indexIncludingEndGaps);
            else
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Quality is the code divided by the state count, e.g. 4 states and code 14 give 3.
     */
    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities())
            throw new UnsupportedOperationException();

        int stateIndex = getStateIndex(index);

        return stateIndex / getStates().length;
    }

    /**
     * Packs residue and quality into one int as the character code plus quality shifted left 8
     * bits, e.g. character code c with quality 3 gives c + 768.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int stateIndex = getStateIndex(index);
        char[] states = getStates();
        int numberOfStates = states.length;
        int result;
        if(stateIndex < numberOfStates) {
            result = states[stateIndex];
        }else {
            result = states[stateIndex % numberOfStates];
        }
        if(hasSequenceQualities()) {
            result += (stateIndex / numberOfStates) << 8;
        }
        return result;
    }

    /**
     * A range wholly inside end gaps is all gaps. Otherwise the end-gap parts are counted, the
     * range is clipped to the stored residues, and those are scanned only if '-' is in the
     * character set. Example: leading 3, trailing start 8, range 1..10 counts 2 + 2 before
     * scanning 3..8.
     */
    @Override
    public int countGaps(int fromIndex, int toIndex) {
        int count = 0;
        if(toIndex < getLeadingGapsLength() || fromIndex >= getTrailingGapsStartIndex()) {
           return toIndex - fromIndex;
        }
        if(fromIndex < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - fromIndex;
            fromIndex = getLeadingGapsLength();
        }
        if(toIndex > getTrailingGapsStartIndex()) {
            count += toIndex - getTrailingGapsStartIndex();
            toIndex = getTrailingGapsStartIndex();
        }

        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-']>=0) {
            for (int i = fromIndex; i < toIndex; i++)
                if (charAt(i) == '-')
                    count++;
        }
        return count;
    }

    /**
     * Out-of-range positions are passed to reportIndexOutOfRange before the end-gap answer is
     * returned.
     */
    @Override
    public boolean isEndGap(int position) {
        if(!hasEndGaps()) {
            return false;
        }
        if(position < getLeadingGapsLength()) {
            if(position < 0) {
                reportIndexOutOfRange(position);
            }
            return true; //leading gaps
        }
        if(position >= getTrailingGapsStartIndex()) {
            if(position >= length()) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        return false;
    }

    /**
     * End gaps are checked first; other positions need a '-' stored in the residue data.
     */
    @Override
    public boolean isGap(int position) {
        return isEndGap(position) || charAt(position) == '-';
    }

    /**
     * The accessor is stored statically like the layout settings, so one value serves all
     * instances.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructor) {
        constructorAccessor = constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

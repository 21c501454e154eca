/*
 * Stores a nucleotide sequence, with a quality value for each residue, as bits packed into four
 * ints, and reads characters and qualities back from those bits. The layout settings (length
 * width, bits per character, end-gap and trim flags, state alphabet, name pattern, constructor
 * accessor) are static, so every instance shares them, and they must be set through the static
 * setters before any instance is read. Both setNumberOfBitsUsedToStoreLengthStatic and
 * setHasEndGapsStatic recompute where character data starts. Each packed value is split into a
 * state index (value modulo the number of states) and a quality (value divided by it). charAt and
 * related methods report positions outside the stored residues as '-'.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Nucleotide graph sequence whose per-instance data is packed into four int fields.
 * Settings shared by all instances (bits per character, length bits, end gaps, trims, states)
 * are kept in static fields.
 */
class ImmutableSequenceBackedBy4IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    /**
     * The only per-instance data, reached by index through getInt and setInt. Bit position p of
     * the packed layout is bit p&31, counted from the least significant end, of int p>>5.
     */
    private int storage0;
    private int storage1;
    private int storage2;
    private int storage3;

    /**
     * Width of each stored length field. Each of the two trim lengths uses the same width.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    /**
     * Holds lengthBits one-bits, so 10 length bits give a mask of 1023.
     */
    private static int lengthMask;
    /**
     * Bit offset of the first character. With 10 length bits, end gaps and lengthIncludingEndGaps
     * of -1 it is 10+32+32=74, so the first character starts at bit 10 of int 2.
     */
    private static int charDataBitOffset;
    private static boolean endGapsFlag;
    private static boolean trimsFlag;
    /**
     * 0 means the full length is zero, and -1 means each instance keeps its own full length in int
     * 1. Any other value is the full length shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy4IntegersNucleotideGraph() {}

    /**
     * Throws for any index outside 0..3, so a bit offset beyond bit 127 fails here.
     */
    @Override
    public int getInt(int index) {
        switch (index) {
            case 0: return storage0;
            case 1: return storage1;
            case 2: return storage2;
            case 3: return storage3;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 4");
        }
    }

    @Override
    public void setInt(int index, int value) {
        switch (index) {
            case 0:
                storage0 = value;
                break;
            case 1:
                storage1 = value;
                break;
            case 2:
                storage2 = value;
                break;
            case 3:
                storage3 = value;
                break;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 4");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 4;
    }

    /**
     * The storage size is fixed at four ints.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int ignored) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true, so getData decodes qualities and getQualityAtIndex does not throw.
     */
    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is held here. Value and position queries throw, presence queries return
     * false, and the chromatogram length is 0.
     */
    public int getChromatogramValue(int residueIndex, int valueIndex) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int residueIndex) {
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
        return endGapsFlag;
    }

    /**
     * Resolves the sentinels of lengthIncludingEndGaps: 0 gives zero and -1 reads this instance's
     * int 1. Any other value is the shared static length.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0 ) {
            return 0;
        } else if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthIncludingEndGaps;
        }
    }

    /**
     * Returns the raw static value, including the sentinels 0 and -1.
     */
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
    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy4IntegersNucleotideGraph.namePattern = namePattern;
    }

    /**
     * The length of the states array is the divisor that separates character from quality in every
     * packed value.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy4IntegersNucleotideGraph.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy4IntegersNucleotideGraph.bitsPerChar = bitsPerChar;
    }

    /**
     * The loop builds the mask one bit at a time: lengthBits 3 gives 1, 3, then 7.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        ImmutableSequenceBackedBy4IntegersNucleotideGraph.lengthBits = lengthBits;
        lengthMask = 0;
        for (int i = 0; i < ImmutableSequenceBackedBy4IntegersNucleotideGraph.lengthBits; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The offset depends on lengthBits too, so it is recomputed here from whatever end-gap
        // settings are stored at this moment.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0)
                + (endGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean endGapsFlag, int lengthIncludingEndGaps) {
        ImmutableSequenceBackedBy4IntegersNucleotideGraph.endGapsFlag = endGapsFlag;
        ImmutableSequenceBackedBy4IntegersNucleotideGraph.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Uses the same formula as the length setter. Whichever of the two setters runs last fixes
        // the offset from the values stored then.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (ImmutableSequenceBackedBy4IntegersNucleotideGraph.endGapsFlag?32:0)+ (ImmutableSequenceBackedBy4IntegersNucleotideGraph.endGapsFlag && ImmutableSequenceBackedBy4IntegersNucleotideGraph.lengthIncludingEndGaps == -1?32:0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trimsFlag) {
        ImmutableSequenceBackedBy4IntegersNucleotideGraph.trimsFlag = trimsFlag;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsFlag;
    }

    /**
     * Counts the bits of all internal residues: 8 bits for each of 12 residues is 96.
     */
    private int getCharDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * With 3 leading gaps and 5 internal residues, indices 0..2 give '-', 3..7 map to internal
     * indices 0..4, and 8 onward give '-'.
     */
    @Override
    public char charAt(int index) {
        if(hasEndGaps()) {
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                return '-';
            } else {
                int internalIndex = index - leadingGapsLength;
                if(internalIndex < getInternalSequenceLength()) {
                    return charAtIgnoringEndGaps(internalIndex);
                } else {
                    return '-';
                }
            }
        } else {
            return charAtIgnoringEndGaps(index);
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // A packed value is quality*numStates+state. With 4 states, packed 37 gives state 37%4=1,
        // and the quality of 9 is dropped.
        int packedValue = getPackedCharValue(index);
        if(packedValue < states.length) {
            return states[packedValue];
        }
        else {
            return states[packedValue % states.length];
        }
    }

    /**
     * Decodes count residues from internal index start, ignoring end gaps. It walks the ints in a
     * single pass instead of calling getPackedCharValue for each residue, and writes from
     * destinationStartPosition onward.
     */
    @Override
    public void getData(int start, int count, byte[] sequencesDestination, byte[] qualitiesDestinations, int destinationStartPosition) {
        if (count == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // get the next int...
        int bitStart = start * bitsPerChar + getCharSequenceDataBitOffset();

        // Selects the int holding the first bit and shifts it right so that bit lands at position
        // 0. Unsigned shifts keep the vacated high bits zero throughout.
        int nextIntIndex = bitStart >> 5;
        int bitsLeftInInt = 32;
        int bitsToTrim = bitStart & 31;
        bitsLeftInInt -= bitsToTrim;
        int currentInt = getInt(nextIntIndex);
        currentInt = currentInt >>> bitsToTrim;

        int bitMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int numStates = states.length;
        // get the states for the characters
        if (!hasSequenceQualities()) {
            if (qualitiesDestinations != null) {
                Arrays.fill(qualitiesDestinations, 0, count, (byte)0);
            }
            for (int i = 0; i < count; i++) {
                // if we have enough bits in this int then grab what we need and trim it before continuing
                int newBitsLeftInInt = bitsLeftInInt - bitsPerChar;
                int charValue;
                if (newBitsLeftInInt >= 0) {
                    charValue = currentInt & bitMask;
                    currentInt = currentInt >>> bitsPerChar;
                    bitsLeftInInt = newBitsLeftInInt;
                } //otherwise we need to get some bits from the next integer
                else {
                    // the number of bits from the next int after finished with the first
                    int bitsFromNextInt = -newBitsLeftInInt;
                    // take the remaining bits and put them in the right place to be 'or'ed with more
                    charValue = currentInt << bitsFromNextInt;
                    //get the next int
                    ++nextIntIndex;
                    // On this path the bits already held become the high part of the value and the
                    // next int supplies the low part. With 3 bits left and 8 bits per character,
                    // the 3 held bits shift left by 5 and the low 5 bits of the next int fill in.
                    currentInt = getInt(nextIntIndex);
                    bitsLeftInInt = 32 - bitsFromNextInt;
                    // setup to take the remaining bits
                    charValue += (currentInt & ((1 << bitsFromNextInt) - 1));
                    // remove those bits from the int
                    currentInt = currentInt >>> bitsFromNextInt;
                }

                sequencesDestination[destinationStartPosition++] = (byte)(states[charValue]);
            }
        }
        else {
            int bitMaskForCharacter = 0;
            int bitsToRightShiftForQuality = 0;
            boolean useFastQualities = false;
            // For 4, 8 or 16 states, the mask and shift below give the same results as modulo and
            // division. With 4 states, 37 (binary 100101) gives state 01=1 and quality 1001=9.
            if (numStates == 4) {
                //if the number of states is 4, the character takes 2 bits and the rest hold the quality
                useFastQualities = true;
                bitMaskForCharacter = 3; //binary: 0000 0011
                bitsToRightShiftForQuality = 2;
            }
            else if (numStates == 8) {
                //if the number of states is 8, the character takes 3 bits and the rest hold the quality
                useFastQualities = true;
                bitMaskForCharacter = 7; //binary: 0000 0111
                bitsToRightShiftForQuality = 3;
            }
            else if (numStates == 16) {
                //if the number of states is 16, the character takes 4 bits and the rest hold the quality
                useFastQualities = true;
                bitMaskForCharacter = 15; //binary: 0000 1111
                bitsToRightShiftForQuality = 4;
            }

            for (int i = 0; i < count; i++) {
                // if we have enough bits in this int then grab what we need and trim it before continuing
                int newBitsLeftInInt = bitsLeftInInt - bitsPerChar;
                int character;
                if (newBitsLeftInInt >= 0) {
                    character = currentInt & bitMask;
                    currentInt = currentInt >>> bitsPerChar;
                    bitsLeftInInt = newBitsLeftInInt;
                } //otherwise we need to get some bits from the next integer
                else {
                    // the number of bits from the next int after finished with the first
                    int bitsFromNextInt = -newBitsLeftInInt;
                    // take the remaining bits and put them in the right place to be 'or'ed with more
                    character = currentInt << bitsFromNextInt;
                    //get the next int
                    ++nextIntIndex;
                    currentInt = getInt(nextIntIndex);
                    bitsLeftInInt = 32 - bitsFromNextInt;
                    // setup to take the remaining bits
                    character += (currentInt & ((1 << bitsFromNextInt) - 1));
                    // remove those bits from the int
                    currentInt = currentInt >>> bitsFromNextInt;
                }

                if (useFastQualities) {
                    sequencesDestination[i + destinationStartPosition] = (byte)(states[character & bitMaskForCharacter]);
                    if (qualitiesDestinations != null) {
                        // The quality is every bit above the character bits, cast to a byte.
                        qualitiesDestinations[i + destinationStartPosition] = (byte)(character >>> bitsToRightShiftForQuality);
                    }
                }
                else {
                    // For other state counts the value is split by division and modulo, and the
                    // quality is capped at 255 before the byte cast.
                    int qualityData = 0;
                    if (character >= numStates) {
                        qualityData = character / numStates;
                        if (qualityData > 255) {
                            //clamp the quality to the maximum a byte can hold
                            qualityData = 255;
                        }
                        character = character % numStates;
                    }
                    sequencesDestination[i + destinationStartPosition] = (byte)(states[character]);
                    if (qualitiesDestinations != null) {
                        qualitiesDestinations[i + destinationStartPosition] = (byte)qualityData;
                    }
                }
            }
        }
    }

    /**
     * Reads one packed value at an internal index. With offset 74 and 8 bits per character, index
     * 3 starts at bit 98, which is bit 2 of int 3, and the value stays inside that int. With
     * offset 10, index 2 spans bits 26..33: bitsTop is 2, so the top 6 bits of int 0 shift left by
     * 2 and the low 2 bits of int 1 are added.
     */
    int getPackedCharValue(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        //get the next int...
        final int bitStart = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int bitEnd = bitStart + bitsPerChar - 1;

        final int nextIntIndex = bitStart >>> 5;
        final int nextBitsIndex = bitEnd >>> 5;
        int currentInt = getInt(nextIntIndex);
        currentInt = currentInt >>> (bitStart & 31); //trim left bits
        if (nextIntIndex == nextBitsIndex) {
            return currentInt & ((1 << bitsPerChar) - 1); //trims right bits
        }
        else {
            assert nextIntIndex == nextBitsIndex - 1; //we won't ever have to carry to more than one neighbouring integer

            int bitsTop = (bitEnd & 31) + 1;
            currentInt = currentInt << bitsTop;
            int bitsBottom = getInt(nextBitsIndex);

            return currentInt + (bitsBottom & ((1 << bitsTop) - 1));
        }
    }

    /**
     * Uses the same extraction as getPackedCharValue but with an arbitrary start and width, and
     * serves the trim lengths.
     */
    private int readBits(final int bitStart, int numBits) {
        final int bitEnd = bitStart + numBits - 1;

        final int nextIntIndex = bitStart >>> 5;
        final int nextBitsIndex = bitEnd >>> 5;
        int currentInt = getInt(nextIntIndex);
        currentInt = currentInt >>> (bitStart & 31); //trim left bits
        if (nextIntIndex == nextBitsIndex) {
            return currentInt & ((1 << numBits) - 1); //trims right bits
        }
        else {
            assert nextIntIndex == nextBitsIndex - 1; //we won't ever have to carry to more than one neighbouring integer

            int bitsTop = (bitEnd & 31) + 1;
            currentInt = currentInt << bitsTop;
            int bitsBottom = getInt(nextBitsIndex);

            return currentInt + (bitsBottom & ((1 << bitsTop) - 1));
        }
    }

    /**
     * Trim data follows the last character directly.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    /**
     * Name data follows the two trim fields. With 10 length bits that adds 20 bits.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * Gives the full length with end gaps, or the internal residue count without them.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    /**
     * @return The starting index of the trailing gaps.
     */
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' is found at once when end gaps exist. A residue missing from the case-sensitive
     * character index is rejected without scanning, and any other residue is checked by a linear
     * scan of the internal residues.
     */
    @Override
    public boolean contains(char residue) {
        if (residue == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (residue >= indexByCharacter.length || residue < 0) {
            return false;
        }

        if (indexByCharacter[residue] < 0) {
            return false;
        }

        for (int i = 0, count = getInternalSequenceLength(); i < count; i++) {
            if (charAtIgnoringEndGaps(i) == residue) {
                return true;
            }
        }
        return false;
    }

    /**
     * For '-', the end gaps are counted first: a length of 20 with 12 internal residues adds 8.
     * Matches among the internal residues are added after that.
     */
    @Override
    public int count(char residue) {
        int result = 0;

        if (residue == '-' && hasEndGaps()) {
            result += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (residue >= indexByCharacter.length || residue < 0) {
            return result;
        }

        if (indexByCharacter[residue] < 0) {
            return result;
        }

        for (int i = 0, count = getInternalSequenceLength(); i < count; i++) {
            if (charAtIgnoringEndGaps(i) == residue) {
                result++;
            }
        }
        return result;
    }

    /**
     * The length sits in int 2 with end gaps and sentinel -1, in int 1 with end gaps otherwise,
     * and in int 0 without end gaps. It is masked because the higher bits of that int can hold
     * character data.
     */
    @Override
    public int getInternalSequenceLength() {
        final int value = getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1) ? 2 : 1 : 0);
        return value & getLengthMask();
    }

    /**
     * The leading gap count fills all of int 0 when end gaps are present.
     */
    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * Total minus leading minus internal: 20-3-12 gives 5 trailing gaps.
     */
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Occupies the first lengthBits bits at the trim offset.
     */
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
        int size = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + size, size);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * The index is checked against the full length. End-gap positions return Integer.MIN_VALUE
     * rather than a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException{
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityAtIndex(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        } else {
            index = index - leadingGapsLength;
            if(index < getInternalSequenceLength()) {
                return getQualityAtIndex(index);
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Quality is the packed value divided by the number of states: 37 with 4 states gives 9.
     */
    int getQualityAtIndex(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return getPackedCharValue(index)/getStates().length;
    }

    /**
     * Adds the quality shifted left by 8 to the character code. A packed value of 37 with 4 states
     * adds 9<<8=2304 to the code of state 1.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedValue = getPackedCharValue(index);

        int value;
        char[] states = getStates();
        int numStates = states.length;

        if(packedValue < numStates) {
            value = states[packedValue];
        }
        else {
            value = states[packedValue % numStates];
        }
        if (hasSequenceQualities()){
            value += (packedValue / numStates) << 8;
        }
        return value;
    }

    /**
     * Counts gaps in [startPosition, endPosition). When the range misses the internal region,
     * every position counts as a gap. Otherwise, with 3 leading gaps and 5 internal residues,
     * range 1..10 counts 2 leading and 2 trailing gaps and then scans 3..7. That scan runs only if
     * the character set indexes '-'.
     */
    @Override
    public int countGaps(int startPosition, int endPosition) {
        int gapCount = 0;
        if (endPosition >= getLeadingGapsLength() && startPosition < getTrailingGapsStartIndex()) {
            if (startPosition < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength() - startPosition;
                startPosition = getLeadingGapsLength();
            }

            if (endPosition > getTrailingGapsStartIndex()) {
                gapCount += endPosition - getTrailingGapsStartIndex();
                endPosition = getTrailingGapsStartIndex();
            }

            int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
            if(indexByCharacter['-'] >= 0) { //only check array for gaps if the CharacterSet tell us we need to
                for (int i = startPosition; i < endPosition; i++) {
                    if (charAt(i) == '-') gapCount++;
                }
            }
        }
        else {
            return endPosition - startPosition;
        }
        return gapCount;
    }

    /**
     * Without end gaps this returns false with no range check. With end gaps, a negative position
     * or one at or past length() calls reportIndexOutOfRange.
     */
    @Override
    public boolean isEndGap(int position) {
        if(!hasEndGaps()) {
            return false;
        }
        if (position < getLeadingGapsLength()) {
            if (position < 0) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        if (position >= getTrailingGapsStartIndex()) {
            if (position >= length()) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        return false;
    }

    /**
     * An internal residue stored as '-' counts as a gap, as well as end gaps.
     */
    @Override
    public boolean isGap(int position) {
        return isEndGap(position) || charAt(position) == '-';
    }

    /**
     * The accessor is kept statically, so all instances share it.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy4IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

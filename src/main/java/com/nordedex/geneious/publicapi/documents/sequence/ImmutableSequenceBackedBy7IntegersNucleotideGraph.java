/*
 * Stores one immutable nucleotide sequence, with a quality for each residue, packed bit by bit
 * into seven int fields. The layout that tells how to read those bits lives in static fields
 * shared by every instance of the class. The static setters fix the character states, bits per
 * character, length width, end-gap flag and trim flag; they must run before any instance is read,
 * and changing them changes how every existing instance decodes. Reads go through getInt, which
 * maps a word index to a field, and through getPackedCharacterIndex or readBitsAt, which extract a
 * bit field that may span two words. The character, quality, gap and trim queries are all built on
 * those reads.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Bit layout from bit 0: with end gaps, int 0 holds the leading gap count and, when
 * lengthIncludingEndGaps is -1, int 1 holds the full length. The next int starts with the internal
 * sequence length in numberOfBitsUsedToStoreLength bits, followed directly by the packed
 * characters, then two length-width trim fields if trims are present, then name data. Everything
 * must fit in 224 bits, since getInt rejects word indexes of 7 or more.
 */
class ImmutableSequenceBackedBy7IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * The seven words of packed data, word 0 first; bit n of the layout is bit n & 31 of word n >>
     * 5.
     */
    private int storage0;
    private int storage1;
    private int storage2;
    private int storage3;
    private int storage4;
    private int storage5;
    private int storage6;

    /**
     * Leaves all seven words zero; in the shown code, setInt is the only way to fill them.
     */
    public ImmutableSequenceBackedBy7IntegersNucleotideGraph() {

    }
    
    @Override
    public int getInt(int index) {
        // Each case label 0^n evaluates to n, so the labels are simply 0 to 6; any other index,
        // including a negative one, throws.
        switch (index) {
            case 0:
                return storage0;
            case 0^1:
                return storage1;
            case 0^2:
                return storage2;
            case 0^3:
                return storage3;
            case 0^4:
                return storage4;
            case 0^5:
                return storage5;
            case 0^6:
                return storage6;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 7");
        }
    }

    @Override
    public void setInt(int index, int value) {
        // Uses the same mapping as getInt; these words are the only per-instance state, and
        // everything else is static.
        switch (index) {
            case 0:
                storage0 = value;
                break;
            case 0^1:
                storage1 = value;
                break;
            case 0^2:
                storage2 = value;
                break;
            case 0^3:
                storage3 = value;
                break;
            case 0^4:
                storage4 = value;
                break;
            case 0^5:
                storage5 = value;
                break;
            case 0^6:
                storage6 = value;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 7");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 7;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The storage size is fixed by the seven fields, so it cannot be changed.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Every character is stored with a quality component, and the decoding methods below rely
        // on this.
        return true;
    }

    /**
     * No chromatogram data is kept: value and position lookups throw
     * UnsupportedOperationException, the presence checks report false and the length is 0.
     */
    public int getChromatogramValue(int position, int channel) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int position) {
        return false;
    }

    public int getChromatogramPositionForResidue(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }

    /**
     * Width in bits of the internal length field and of each trim field.
     */
    private static int numberOfBitsUsedToStoreLength;
    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    /**
     * Width of one packed character, with state index and quality together.
     */
    private static int bitsPerCharIncludingQuality;

    /**
     * Has the low numberOfBitsUsedToStoreLength bits set; it is built in
     * setNumberOfBitsUsedToStoreLengthStatic.
     */
    private static int lengthMask;

    public int getLengthMask() {
        return lengthMask;
    }

    /**
     * Bit position where the packed character data begins; it is recomputed whenever the length
     * width or the end-gap settings change.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trimsPresent;

    // 0 means no length, -1 means the length including end gaps is stored per instance in int 1
    private static int lengthIncludingEndGaps;

    @Override
    public boolean hasEndGaps() {
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Example: a static value of 0 gives 0, -1 reads int 1 of this instance, and 150 means
        // every instance has 150 columns.
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthIncludingEndGaps == -1) {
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

    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;

    @Override
    public char[] getStates() {
        return states;
    }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    private static Object namePatternObject;
    @Override
    public Object getNamePatternObject() {
        return namePatternObject;
    }
    @Override
    protected void setCompactNamePatternStatic(Object compactNamePatternObject) {
        namePatternObject = compactNamePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.characterSet = characterSet;
        // states is cached so that decoding does not call back into the character set; its length
        // is also the divisor that splits a packed value into state and quality.
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Example: 10 bits gives 1023. With 32 bits the last step overflows to -1, which is all
        // bits set.
        for (int i = 0; i < ImmutableSequenceBackedBy7IntegersNucleotideGraph.numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1; //create 11111111.. with the right number of 1s
        }
        // Example: 10 length bits, end gaps and a per-instance full length give 10 + 32 + 32 = 74,
        // so characters start at bit 10 of int 2, right after the length field. This setter and
        // setHasEndGapsStatic both recompute the offset, so whichever runs last sets it from both
        // values.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.endGaps = hasEndGaps;
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (ImmutableSequenceBackedBy7IntegersNucleotideGraph.endGaps ? 32 : 0) + (ImmutableSequenceBackedBy7IntegersNucleotideGraph.endGaps && ImmutableSequenceBackedBy7IntegersNucleotideGraph.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trimsPresent = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsPresent;
    }

    private int getCharSequenceDataBitSize() {
        // Total bits of character data; the trim data starts right after it.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Positions before the leading gaps or after the stored residues read as '-'; all other
        // positions are shifted into the stored range.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        int indexInsideSequence = index - leadingGapsLength;
        if(indexInsideSequence < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(indexInsideSequence);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // a packed value below the number of states has a quality of 0
        int packedCharValue = getPackedCharacterIndex(index);

        // A packed value holds quality * states.length + state index, so the remainder gives the
        // state. Example with 4 states: 9 is state 1 with quality 2.
        if (packedCharValue < states.length) {
            return states[packedCharValue];
        } else {
            // has quality greater than zero
            int numberOfCharStates = this.states.length;
            return states[packedCharValue % numberOfCharStates];
        }
    }

    @Override
    public void getData(int start, int bufferSize, byte[] dataBuffer, byte[] qualitiesBuffer, int bufferStartOffset) {
        if(bufferSize == 0) {
            return;
        }

        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();

        // Example: start 5, 6 bits per character and offset 74 give bit 104, which is word 3 from
        // bit 8.
        int bitOffset = start * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();

        int index = bitOffset >> 5;
        int currentPosInValue = bitOffset & 31;
        // value holds the bits of the current word not yet consumed, shifted down to bit 0 with
        // zeros above them, and numBitsAvailableInValue counts those bits.
        int value = getInt(index) >>> currentPosInValue;

        int numBitsAvailableInValue = 32 - currentPosInValue;
        int charMask = (1 << bitsPerCharIncludingQuality) - 1;
        char[] states = getStates();
        int numberOfStates = states.length;

        if(!hasSequenceQualities()) {
            // When no qualities, zero them out.
            if(qualitiesBuffer != null) {
                Arrays.fill(qualitiesBuffer, 0, bufferSize, (byte)0);
            }

            for (int i = 0; i < bufferSize; i++) {
                int nextPositionInValue = numBitsAvailableInValue - bitsPerCharIncludingQuality;
                int nextChar;
                // If the character fits in the remaining bits, it is taken from the bottom.
                // Otherwise the remaining bits form its high part and the low bits of the next
                // word complete it, the same order getPackedCharacterIndex uses.
                if (nextPositionInValue >= 0) {
                    nextChar = value & charMask;
                    value = value >>> bitsPerCharIncludingQuality;
                    numBitsAvailableInValue = nextPositionInValue;
                } else {
                    nextPositionInValue = -nextPositionInValue;
                    nextChar = value << nextPositionInValue;
                    ++index;
                    value = getInt(index);
                    numBitsAvailableInValue = 32 - nextPositionInValue;
                    nextChar += value & ((1 << nextPositionInValue) - 1);
                    value = value >>> nextPositionInValue;
                }
                // The packed value is used directly as a state index, with no quality component
                // split off.
                dataBuffer[bufferStartOffset++] = (byte)states[nextChar];
            }
        }
        else {
            // With 4, 8 or 16 states, a packed value splits by mask and shift: with 4 states, 9 is
            // state 9 & 3 = 1 and quality 9 >>> 2 = 2. Any other state count falls back to
            // division below.
            boolean isDNA = numberOfStates == 4;
            int dnaMask = 3;
            int qualityShift = 2;
            if(!isDNA) {
                isDNA = numberOfStates == 8;
                dnaMask = 7;
                qualityShift = 3;
                if(!isDNA) {
                    isDNA = numberOfStates == 16;
                    dnaMask = 15;
                    qualityShift = 4;
                }
            }

            for (int i = 0; i < bufferSize; i++) {
                // Uses the same extraction as the loop without qualities.
                int nextPositionInValue = numBitsAvailableInValue - bitsPerCharIncludingQuality;
                int nextChar;
                if (nextPositionInValue >= 0) {
                    nextChar = value & charMask;
                    value = value >>> bitsPerCharIncludingQuality;
                    numBitsAvailableInValue = nextPositionInValue;
                } else {
                    nextPositionInValue = -nextPositionInValue;
                    nextChar = value << nextPositionInValue;
                    ++index;
                    value = getInt(index);
                    numBitsAvailableInValue = 32 - nextPositionInValue;
                    nextChar += value & ((1 << nextPositionInValue) - 1);
                    value = value >>> nextPositionInValue;
                }

                // with a power-of-two number of states the quality sits in the bits above the state index
                if(isDNA) {
                    dataBuffer[bufferStartOffset] = (byte)states[nextChar & dnaMask];
                    if(qualitiesBuffer != null) {
                        // The cast keeps only the low 8 bits of the quality.
                        qualitiesBuffer[bufferStartOffset] = (byte)(nextChar >>> qualityShift);
                    }
                }
                else {
                    // has different number of characters
                    int quality = 0;
                    // Values below the state count have quality 0; larger ones are divided. For
                    // example, with 5 states, 13 is state 3 with quality 2, and the quality is
                    // capped at 255 before the byte cast.
                    if(nextChar >= numberOfStates) {
                        quality = nextChar / numberOfStates;
                        if(quality > 255) {
                            quality = 255;
                        }
                        nextChar = nextChar % numberOfStates;
                    }
                    dataBuffer[bufferStartOffset] = (byte)states[nextChar];
                    if(qualitiesBuffer != null) {
                        qualitiesBuffer[bufferStartOffset] = (byte)quality;
                    }
                }
                ++bufferStartOffset;

            }
        }
    }

    int getPackedCharacterIndex(int indexInSequence) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitOffsetInChars = getCharSequenceDataBitOffset();
        // Example: index 10 at 6 bits per character from offset 0 starts at bit 60 and ends at bit
        // 65, so it spans words 1 and 2.
        int firstBit = indexInSequence*bitsPerChar + bitOffsetInChars;
        int finalBit = firstBit + bitsPerChar - 1;

        int word = firstBit >>> 5;
        int finalWord = finalBit >>> 5;

        int encodedData = getInt(word) >>> (firstBit & 31);

        if(word == finalWord) {
            return encodedData & ((1 << bitsPerChar) - 1);
        }
        assert word == finalWord - 1;

        // Continuing the example: 4 bits come from the top of word 1 and (65 & 31) + 1 = 2 bits
        // from the bottom of word 2, with the earlier bits forming the high part. The assert
        // requires that a field touch at most two words.
        int startBitFinalValue = (finalBit & 31) + 1;
        encodedData = (encodedData << startBitFinalValue) + (getInt(finalWord) & ((1 << startBitFinalValue) - 1));

        return encodedData;
    }

    /**
     * Performs the same two-word extraction as getPackedCharacterIndex, but with an explicit start
     * and width; the trim getters use it.
     */
    private int readBitsAt(int bitOffset, int numBits) {
        final int lastBit = bitOffset + numBits - 1;

        int word = bitOffset >>> 5;
        int finalWord = lastBit >>> 5;

        int encodedData = getInt(word) >>> (bitOffset & 31);

        if(word == finalWord) {
            return encodedData & ((1 << numBits) - 1);
        }
        assert word == finalWord - 1;

        int startBitFinalValue = (lastBit & 31) + 1;
        encodedData = (encodedData << startBitFinalValue) + (getInt(finalWord) & ((1 << startBitFinalValue) - 1));

        return encodedData;
    }

    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitSize();
    }

    @Override
    public int getNameDataBitOffset() {
        // Trim data is two length-width fields, the leading trim first and the trailing trim
        // second.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }

    public int length() {
        // With end gaps, the length is the full column count, taken from the static value or from
        // int 1; without them, it is just the number of stored residues.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char character) {
        // When end gaps exist, '-' is always present. A character outside the set, or one mapped
        // to a negative index, cannot be stored, so the scan is skipped.
        if(character == '-' && hasEndGaps()) {
            return true;
        }
        int[] ints = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character < 0 || character >= ints.length) {
            return false;
        }
        if(ints[character] < 0) {
            return false;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for (int i = 0 ; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == character) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char character) {
        int count = 0;
        // Leading and trailing end gaps are counted together as the difference between the full
        // and internal lengths; gaps among the residues are added by the scan.
        if(character == '-' && hasEndGaps()) {
            //end gaps are counted from the lengths
            count += length() - getInternalSequenceLength();
        }

        int[] ints = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character < 0 || character >= ints.length) {
            return count;
        }
        if(ints[character] < 0) {
            return count;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for (int i = 0 ; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == character) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        int i = 0;
        if(hasEndGaps()) {
            // The internal length follows the end-gap ints: it is in int 1 when the full length is
            // static and in int 2 when the full length is stored per instance.
            i = lengthIncludingEndGaps == -1 ? 2 : 1;
        }
        // mask off any bits above the number of bits used to store the length
        return getInt(i) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the whole leading gap count, unmasked.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: 100 columns, 10 leading gaps and 70 residues give 20 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first field after the character data.
        return readBitsAt(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return readBitsAt(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Positions inside end gaps report Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int indexInsideSequence = index - leadingGapsLength;
        if(indexInsideSequence < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(indexInsideSequence);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int numberOfPiecesOfQualityData = getStates().length;
        // Integer division drops the state index; with 4 states, packed value 9 gives quality 2.
        return getPackedCharacterIndex(index) / numberOfPiecesOfQualityData;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedCharacterIndex = getPackedCharacterIndex(index);
        char[] states = getStates();
        int numberOfCharStates = states.length;
        // The character goes in the low 8 bits and the quality above them; with 4 states, packed
        // value 9 gives states[1] + (2 << 8).
        int charTimesQuality = packedCharacterIndex < numberOfCharStates ? states[packedCharacterIndex] : states[packedCharacterIndex % numberOfCharStates];
        if(hasSequenceQualities()) {
            charTimesQuality += (packedCharacterIndex / numberOfCharStates) << 8;
        }
        return charTimesQuality;
    }

    @Override
    public int countGaps(int from, int exclusiveTo) {
        int gapsAtStart = 0;

        // A range lying wholly inside the leading or trailing end gaps is all gaps, so it is
        // counted without reading any data.
        if(exclusiveTo < getLeadingGapsLength() || from >= getTrailingGapsStartIndex()) {
            //the range lies entirely within end gaps
            return exclusiveTo - from;
        }

        // The parts of the range inside end gaps are counted and clipped off, so that only the
        // stored residues are scanned.
        if(from < getLeadingGapsLength()) {
            gapsAtStart += getLeadingGapsLength() - from;
            from = getLeadingGapsLength();
        }

        if(exclusiveTo > getTrailingGapsStartIndex()) {
            gapsAtStart += exclusiveTo - getTrailingGapsStartIndex();
            exclusiveTo = getTrailingGapsStartIndex();
        }
        // If the character set has no '-', the residues cannot contain gaps, so only the end gaps
        // count.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapsAtStart;
        }
        int count = gapsAtStart;

        for(int i = from; i < exclusiveTo; i++) {
            char c = charAt(i);
            if(c == '-') {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Out-of-range indexes are passed to reportIndexOutOfRange; if that call returns, the
        // index still counts as an end gap.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps are checked first, so indexes inside them need no data read.
        return  isEndGap(index) || charAt(index) == '-';
    }

    /**
     * This is static like the layout fields, so one accessor is shared by all instances.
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

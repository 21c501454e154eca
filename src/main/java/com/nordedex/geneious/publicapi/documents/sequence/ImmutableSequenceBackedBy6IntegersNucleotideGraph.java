/*
 * Holds an immutable nucleotide sequence with per-residue qualities, packed bit by bit into six
 * int fields, while the layout parameters live in static fields shared by every instance of the
 * class. The static setters fix the width of the length field, the alphabet and bits per residue,
 * and the end-gap and trim flags, and they derive the bit offset where residue data starts. All
 * reads go through getInt, and getPackedStateIndex, readBitsAt and getData extract fields that may
 * straddle two words. The layout runs from the end-gap words, through the internal length and the
 * residue values (quality*numberOfStates + state), to two optional trim lengths and then name
 * data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy6IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * The six words hold all per-instance data, and bit n of the layout is bit (n & 31) of word n
     * >>> 5, counting from the least significant bit.
     */
    private int storageInt0;
    private int storageInt1;
    private int storageInt2;
    private int storageInt3;
    private int storageInt4;
    private int storageInt5;
    /**
     * These statics are written through instance setters but shared by the whole class, so
     * changing any of them reinterprets the bits of every existing instance.
     */
    private static int bitsForLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * All ones in the low bitsForLength bits, used to cut the internal length out of its word.
     */
    private static int lengthMask;
    /**
     * First bit of residue data, recomputed by both setNumberOfBitsUsedToStoreLengthStatic and
     * setHasEndGapsStatic so either call order ends with the same value.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGapsEnabled;
    private static boolean trimsEnabled;
    /**
     * 0 means no total is stored, -1 means each instance keeps its own total in word 1, and any
     * other value is one total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy6IntegersNucleotideGraph() {}

    @Override
    public int getInt(int index) {
        // Negative indices also reach the default branch, so any read past the 192 bits of storage
        // throws IllegalArgumentException.
        switch(index) {
            case 0: return storageInt0;
            case 1: return storageInt1;
            case 2: return storageInt2;
            case 3: return storageInt3;
            case 4: return storageInt4;
            case 5: return storageInt5;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 6");
        }
    }

    @Override
    public void setInt(int index, int value) {
        switch(index) {
            case 0: this.storageInt0 = value;break;
            case 1: this.storageInt1 = value;break;
            case 2: this.storageInt2 = value;break;
            case 3: this.storageInt3 = value;break;
            case 4: this.storageInt4 = value;break;
            case 5: this.storageInt5 = value;break;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 6");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() { return 6; }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is kept, so the value accessors throw and the queries report none and a
     * length of zero.
     */
    public int getChromatogramValue(int residueIndex, int channel) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int residueIndex) {
        return  false;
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
    public int getNumberOfBitsUsedToStoreLength() { return bitsForLength; }

    public int getLengthMask() { return lengthMask; }

    @Override
    public boolean hasEndGaps() { return endGapsEnabled; }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Resolves the sentinel in lengthIncludingEndGaps, for example -1 reads the per-instance
        // total from word 1 while 250 returns 250 for every instance.
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        else if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        else {
            return lengthIncludingEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() { return lengthIncludingEndGaps; }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    @Override
    public char[] getStates() { return states; }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    @Override
    public Object getNamePatternObject() { return namePatternObject; }

    @Override
    protected void setCompactNamePatternStatic(Object compactPattern) {
        namePatternObject = compactPattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        this.bitsPerCharIncludingQuality = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        this.bitsForLength = bits;
        this.lengthMask = 0;
        // Builds the mask one bit at a time: for bits = 3 it goes 1, 3, 7.
        for(int i = 0; i < bitsForLength; i++) {
            lengthMask = (lengthMask * 2)+1;
        }

        // The length field sits after one leading-gap word and, with a per-instance total, a
        // second word, e.g. 20 bits with end gaps and total -1 gives 20 + 32 + 32 = 84, which
        // places residue data right after the length bits in word 2.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()
                +(endGapsEnabled ? 32 : 0)
                +(endGapsEnabled && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        this.endGapsEnabled = hasEndGaps;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()
                +(endGapsEnabled ? 32 : 0)
                +(endGapsEnabled && this.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        this.trimsEnabled = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsEnabled;
    }

    private int sequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // With end gaps, positions before the leading gaps and after the internal residues read as
        // '-', e.g. leading 3 and internal 10 map index 5 to residue 2 and index 13 to '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        else {
            index -= leadingGapsLength;
            if(index < getInternalSequenceLength()) {
                return charAtIgnoringEndGaps(index);
            }
            else {
                return '-';
            }
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // The packed value still carries the quality, so a value past the end of states is reduced
        // modulo its length, e.g. 22 with four states gives states[2].
        index = getPackedStateIndex(index);

        final char[] stateArray = states;
        if(index < stateArray.length) {
            return stateArray[index];
        }
        else {
            return stateArray[index % stateArray.length];
        }
    }

    @Override
    public void getData(int startIndex, int length, byte[] buffer, byte[] sequenceQualities, int offsetInBuffer) {
        // A zero length returns before the first getInt, which could otherwise read a word beyond
        // the data.
        if(length == 0) {
            return;
        }

        /* Unpacks the values inline rather than calling getPackedStateIndex(int) per character */
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Unpacks sequentially, keeping the unread high bits of the current word in currentInt and
        // their count in numberOfBitsLeft, which gives the same values as getPackedStateIndex
        // without recomputing word positions for each residue.
        int bitIndex = startIndex * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int wordIndex = bitIndex >> 5;

        int currentInt = getInt(wordIndex) >>> (bitIndex & 0x1F);
        int numberOfBitsLeft = Integer.SIZE - (bitIndex & 0x1F);

        // Covers one residue value, e.g. 6 bits per residue gives 0x3F.
        int mask = (1 << bitsPerCharIncludingQuality) - 1;

        final char[] states = getStates();
        final int numberOfStates = states.length;

        // Without qualities the unpacked value indexes states directly and the quality output, if
        // given, is zeroed.
        if(!hasSequenceQualities()) {
            if(sequenceQualities != null) {
                Arrays.fill(sequenceQualities, 0, length, (byte) 0);
            }
            for(int i = 0; i < length; i++) {
                int stateIndex;
                final int newNumberOfBitsLeft = numberOfBitsLeft - bitsPerCharIncludingQuality;
                if(newNumberOfBitsLeft >= 0) {
                    stateIndex = currentInt & mask;
                    currentInt >>>= bitsPerCharIncludingQuality;
                    numberOfBitsLeft = newNumberOfBitsLeft;
                }
                else {
                    // The value straddles two words: the bits left in currentInt become its high
                    // part and the low bits of the next word its low part, as in
                    // getPackedStateIndex.
                    final int numberOfBitsFromNewInt = -newNumberOfBitsLeft;
                    stateIndex = (currentInt << numberOfBitsFromNewInt)
                            + (getInt(++wordIndex) & ((1 << numberOfBitsFromNewInt) - 1));
                    // Drops the bits just consumed so the next residue starts at the right bit of
                    // the new word.
                    currentInt = getInt(wordIndex) >>> numberOfBitsFromNewInt;
                    numberOfBitsLeft = Integer.SIZE - numberOfBitsFromNewInt;
                }
                buffer[offsetInBuffer++] = (byte) states[stateIndex];
            }
        }
        else {
            // quality is stored as packedValue/states.length

            // if states.length is a power of two, we can use bitwise operations
            // instead of integer division
            int statesBitMask;
            int statesBitNumSubtraction;
            int numberOfQualityBits;
            // For 4, 8 or 16 states the state is the low bits and the quality the bits above, e.g.
            // with four states 22 gives state 22 & 3 = 2 and quality 22 >>> 2 = 5.
            if(numberOfStates == 4) {
                statesBitMask = 1;
                statesBitNumSubtraction = 3;
                numberOfQualityBits = 2;
            }
            else if(numberOfStates == 8) {
                statesBitMask = 1;
                statesBitNumSubtraction = 7;
                numberOfQualityBits = 3;
            }
            else if(numberOfStates == 16) {
                statesBitMask = 1;
                statesBitNumSubtraction = 15;
                numberOfQualityBits = 4;
            }
            else {
                statesBitMask = 0;
                statesBitNumSubtraction = 0;
                numberOfQualityBits = 0;
            }
            for(int i = 0; i < length; i++) {
                final int newNumberOfBitsLeft = numberOfBitsLeft - bitsPerCharIncludingQuality;
                int stateIndex;
                if(newNumberOfBitsLeft >= 0) {
                    stateIndex = currentInt & mask;
                    currentInt >>>= bitsPerCharIncludingQuality;
                    numberOfBitsLeft = newNumberOfBitsLeft;
                }
                else {
                    final int numberOfBitsFromNewInt = -newNumberOfBitsLeft;
                    stateIndex = (currentInt << numberOfBitsFromNewInt)
                            + (getInt(++wordIndex) & ((1 << numberOfBitsFromNewInt) - 1));
                    currentInt = getInt(wordIndex) >>> numberOfBitsFromNewInt;
                    numberOfBitsLeft = Integer.SIZE - numberOfBitsFromNewInt;
                }

                if(statesBitMask != 0) {
                    buffer[offsetInBuffer] = (byte)states[stateIndex & statesBitNumSubtraction];
                    if(sequenceQualities != null) {
                        sequenceQualities[offsetInBuffer] = (byte)(stateIndex >>> numberOfQualityBits);
                    }
                }
                else {
                    int quality = 0;
                    // For other alphabet sizes quality and state come from division and remainder,
                    // with quality capped at 255 so it fits the byte output.
                    if(stateIndex >= numberOfStates) {
                        quality = stateIndex/numberOfStates;
                        if(quality > 255) {
                            quality = 255;
                        }
                        stateIndex %= numberOfStates;
                    }
                    buffer[offsetInBuffer] = (byte)states[stateIndex];
                    if(sequenceQualities != null) {
                        sequenceQualities[offsetInBuffer] = (byte)quality;
                    }
                }
                offsetInBuffer++;
            }
        }
    }

    /**
     * Returns the bits of residue index as an unsigned value, and a value crossing a word boundary
     * takes its high part from the top of the first word, e.g. 5 bits starting at bit 30 join 2
     * bits of word 0 shifted left by 3 with the low 3 bits of word 1.
     */
    int getPackedStateIndex(int index) {
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int startBitIndex = (index * bitsPerCharIncludingQuality) + getCharSequenceDataBitOffset();
        int endBitIndex = startBitIndex+bitsPerCharIncludingQuality - 1;

        int startIntIndex = startBitIndex >>> 5;
        int endIntIndex = endBitIndex >>> 5;

        int startInt = getInt(startIntIndex);
        startInt >>>= (startBitIndex & 0x1F);
        if(startIntIndex == endIntIndex) {
            return startInt & ((1 << bitsPerCharIncludingQuality) - 1);
        }
        else {
            assert(startIntIndex == endIntIndex - 1);
            // Counts how many of the value's bits lie in the second word: endBitIndex & 31 plus
            // one.
            int numStartBitsInEndInt = 1 + (endBitIndex & 0x1F);
            int endInt = getInt(endIntIndex);
            return (startInt << numStartBitsInEndInt) + (endInt & ((1 << numStartBitsInEndInt) - 1));
        }


    }


    /**
     * Works like getPackedStateIndex for an arbitrary bit position and width, which the trim
     * lengths need because they do not sit on residue boundaries.
     */
    private int readBitsAt(int startBit, int len) {
        int endBit = startBit+len-1;

        int startInt = startBit >>> 5;
        int endInt = endBit >>> 5;
        int firstInt = getInt(startInt);
        firstInt >>>= (startBit & 0x1F);
        if(startInt == endInt) {
            return firstInt & ((1 << len) - 1);
        }
        else {
            assert(startInt == endInt - 1);
            int numStartBitsInEndInt = 1 + (endBit & 0x1F);
            int endInt2 = getInt(endInt);
            return (firstInt << numStartBitsInEndInt) + (endInt2 &((1 << numStartBitsInEndInt) - 1));
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the residues, e.g. offset 20, 6 bits per residue and 10 residues put
        // it at bit 80.
        return getCharSequenceDataBitOffset()+sequenceDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims are on, two length-sized fields come first, so with 20-bit lengths names
        // start 40 bits after the trim offset.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()*2 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char character) {
        // A gap query is answered true whenever the end-gap layout is on, with no scan; other
        // characters the alphabet does not map are rejected before the linear scan.
        if(character == '-' && hasEndGaps()) {
            return true;
        }
        else {
            int[] characterToIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
            if(character < 0 || character >= characterToIndex.length) {
                return false;
            }
            else if(characterToIndex[character] < 0) {
                return false;
            }

            int internalLength = getInternalSequenceLength();
            for(int i = 0; i < internalLength; i++) {
                if(charAtIgnoringEndGaps(i) == character) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public int count(char character) {
        int numCharacters = 0;
        // End-gap positions are counted arithmetically as total minus internal length, and the
        // scan below adds only '-' residues stored inside the internal sequence.
        if(character == '-' && hasEndGaps()) {
            numCharacters += length() - getInternalSequenceLength();
        }

        int[] characterToIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character < 0 || character >= characterToIndex.length) {
            return numCharacters;
        }
        else if(characterToIndex[character] < 0) {
            return numCharacters;
        }
        int internalLength = getInternalSequenceLength();
        for(int i = 0; i < internalLength; i++) {
            if(charAtIgnoringEndGaps(i) == character) {
                numCharacters++;
            }
        }

        return numCharacters;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length sits in word 0 without end gaps, in word 1 after the leading-gap word, or in
        // word 2 when word 1 holds the per-instance total.
        int word = getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0);
        return word & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        else {
            // With end gaps, word 0 holds the whole leading-gap count, unmasked.
            return getInt(0);
        }
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        else {
            // For example a total of 20, 3 leading gaps and 10 residues give 7 trailing gaps.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        else {
            // The leading trim is the first length-sized field at the trim offset and the trailing
            // trim the second.
            return readBitsAt(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        else {
            return readBitsAt(getTrimDataBitOffset()+getNumberOfBitsUsedToStoreLength(), getNumberOfBitsUsedToStoreLength());
        }
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int zeroBasedIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The range check uses the full length with end gaps, and end-gap positions report
        // Integer.MIN_VALUE instead of a quality.
        if(zeroBasedIndex < 0 || zeroBasedIndex >= length()) {
            throw new IndexOutOfBoundsException("Index "+zeroBasedIndex+" is not in the range 0->"+length());
        }
        else if(!hasEndGaps()) {
            return getQualityValue(zeroBasedIndex);
        }
        else {
            int leadingGapsLength = getLeadingGapsLength();
            if(zeroBasedIndex < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            else {
                zeroBasedIndex -= leadingGapsLength;
                if(zeroBasedIndex < getInternalSequenceLength()) {
                    return getQualityValue(zeroBasedIndex);
                }
                else {
                    return Integer.MIN_VALUE;
                }
            }
        }
    }

    int getQualityValue(int zeroBasedIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int state = getPackedStateIndex(zeroBasedIndex);
        // Quality is the packed value divided by the alphabet size, e.g. 22 with four states gives
        // 5.
        return state / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int state = getPackedStateIndex(index);

        char[] states =  getStates();
        int numberOfStates = states.length;

        int charAndQuality;
        if(state < numberOfStates) { //no quality here!
            charAndQuality = states[state];
        }
        else {
            charAndQuality = states[state % numberOfStates];
        }
        if(hasSequenceQualities()) {
            // The character goes in the low bits and the quality from bit 8 up, e.g. state 22 with
            // four states gives states[2] + (5 << 8).
            charAndQuality += ((state/numberOfStates)<<8);
        }

        return charAndQuality;
    }

    @Override
    public int countGaps(int startIndex, int endIndex) {
        int numGaps = 0;

        // Counts gaps in the half-open range [startIndex, endIndex), and a range lying wholly in
        // the leading or trailing gaps is all gaps.
        if(endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndex - startIndex;
        }

        // Clamps the range to the internal residues, e.g. leading 3, trailing start 13 and range
        // [1, 15) add 2 + 2 and then scan [3, 13).
        if(startIndex < getLeadingGapsLength()) {
            numGaps +=getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }

        if(endIndex > getTrailingGapsStartIndex()) {
            numGaps += endIndex - getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }

        // If the alphabet has no '-' no stored residue can be a gap, so the scan is skipped.
        boolean isGapCharacterInAlphabet = getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0;
        if(!isGapCharacterInAlphabet) {
            return numGaps;
        }
        for(int i = startIndex; i < endIndex; i++) {
            if(charAt(i) == '-') {
                numGaps++;
            }
        }

        return numGaps;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }

        // Range errors are reported only for indices in the end-gap regions, and without end gaps
        // every index returns false with no check.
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
        // The end-gap test comes first so end-gap positions are answered without reading residue
        // data.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // Like the other static setters, this sets one accessor for the whole class.
        ImmutableSequenceBackedBy6IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

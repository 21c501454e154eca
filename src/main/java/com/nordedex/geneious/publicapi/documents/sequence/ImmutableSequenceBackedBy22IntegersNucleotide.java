/*
 * Stores one nucleotide sequence as a bit stream packed into 22 int fields, which getInt and
 * setInt index like an array. Layout settings are static and shared by every instance of the
 * class: the bit width of the length header, the bits per character, the end-gap and trim flags,
 * and the character set. The offset helpers chain one after another: length header, then packed
 * characters, then two trim values, then name data. Characters are decoded one at a time by
 * getPackedCharValue or in bulk by getData, and positions outside the internal sequence read as
 * '-' end gaps. Both setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic recompute
 * charSequenceDataBitOffset, so the later of the two calls is the one that sees both settings.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Compact sequence implementation.
 */
class ImmutableSequenceBackedBy22IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    
    /**
     * The storage words. Bit position p sits in word p >> 5 at bit p & 31, counted from the low
     * end. A value that crosses into the next word keeps its high bits at the top of the lower
     * word and its low bits at the bottom of the next word.
     */
    private int packedInt0, packedInt1, packedInt2, packedInt3, packedInt4, packedInt5, packedInt6, packedInt7, packedInt8,
    packedInt9, packedInt10, packedInt11, packedInt12, packedInt13, packedInt14, packedInt15, packedInt16, packedInt17, packedInt18, packedInt19,
    packedInt20, packedInt21;


    // We use twenty two integers worth of storage
    
    private static int lengthBits;
    /**
     * Width of one packed character; when qualities are stored, the packed value is state +
     * quality * number of states.
     */
    private static int bitsPerCharIncludingQuality;
    /**
     * Holds lengthBits low one-bits, used to cut the internal length out of a word whose higher
     * bits already hold character data.
     */
    private static int lengthMask;
    /**
     * Bit position where packed characters begin: lengthBits, plus 32 for the leading-gap word
     * when there are end gaps, plus another 32 when the total length is kept per instance.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * 0 means no stored total, -1 means the total is kept per instance in word 1, and any other
     * value is the total length shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    /**
     * Any index outside 0..21, negatives included, throws instead of reading.
     */
    @Override
    public int getInt(int number) {
        switch(number) {
            case 0: return packedInt0;case 1: return packedInt1;case 2: return packedInt2;case 3: return packedInt3;case 4: return packedInt4;case 5: return packedInt5;case 6: return packedInt6;case 7: return packedInt7;case 8: return packedInt8;case 9: return packedInt9;
            case 10: return packedInt10;case 11: return packedInt11;case 12: return packedInt12;case 13: return packedInt13;case 14: return packedInt14;case 15: return packedInt15;case 16: return packedInt16;case 17: return packedInt17;case 18: return packedInt18;case 19: return packedInt19;
            case 20: return packedInt20;case 21: return packedInt21;

            default: throw new IllegalArgumentException("invalid index " + number + ". Expected less than 22");
        }
    }

    @Override
    public void setInt(int number, int value) {
        switch(number) {
            case 0: packedInt0 = value;break;case 1: packedInt1 = value;break;case 2: packedInt2 = value;break;case 3: packedInt3 = value;break;case 4: packedInt4 = value;break;case 5: packedInt5 = value;break;case 6: packedInt6 = value;break;case 7: packedInt7 = value;break;case 8: packedInt8 = value;break;case 9: packedInt9 = value;break;
            case 10: packedInt10 = value;break;case 11: packedInt11 = value;break;case 12: packedInt12 = value;break;case 13: packedInt13 = value;break;case 14: packedInt14 = value;break;case 15: packedInt15 = value;break;case 16: packedInt16 = value;break;case 17: packedInt17 = value;break;case 18: packedInt18 = value;break;case 19: packedInt19 = value;break;
            case 20: packedInt20 = value;break;case 21: packedInt21 = value;break;

            default: throw new IllegalArgumentException("invalid index " + number + ". Expected less than 22");
        }
    }

    /**
     * Fixed at 22 because storage is the named fields rather than an array.
     */
    @Override
    public int getNumberOfIntegersOfStorage() {
        return 22;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int number) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false, so getData always takes its first branch and getQualityIgnoringEndGaps always
     * throws UnsupportedOperationException.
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
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    /**
     * Example: with the static value 120 this returns 120; with -1 it returns whatever the
     * instance holds in word 1.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthIncludingEndGaps == -1) { // The length is stored in the second integer
            return getInt(1);
        } else {
            return lengthIncludingEndGaps;
        }
    }

    /**
     * Returns the raw static value, so callers see -1 rather than a length when the total is kept
     * in word 1.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() { // This version does not take account of the case where we store it in two ints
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
        ImmutableSequenceBackedBy22IntegersNucleotide.namePatternObject = namePattern;
    }

    /**
     * states is indexed by the packed state value, so its order must match the order used when the
     * data was packed.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy22IntegersNucleotide.characterSet = characterSet;
        ImmutableSequenceBackedBy22IntegersNucleotide.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy22IntegersNucleotide.bitsPerCharIncludingQuality = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy22IntegersNucleotide.lengthBits = numberOfBitsUsedToStoreLength;
        // The loop below builds 2^lengthBits - 1; for example, 12 bits gives 4095.
        lengthMask = 0;
        for (int i = 0; i < ImmutableSequenceBackedBy22IntegersNucleotide.lengthBits; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Example: 12 length bits with end gaps and a static total gives 12 + 32 = 44.
        charSequenceDataBitOffset =  getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        ImmutableSequenceBackedBy22IntegersNucleotide.hasEndGapsFlag = hasEndGaps;
        ImmutableSequenceBackedBy22IntegersNucleotide.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset =  getNumberOfBitsUsedToStoreLength() + (ImmutableSequenceBackedBy22IntegersNucleotide.hasEndGapsFlag ? 32 : 0) + (ImmutableSequenceBackedBy22IntegersNucleotide.hasEndGapsFlag && ImmutableSequenceBackedBy22IntegersNucleotide.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsFlag = hasTrims;
    }


    protected int getCharSequenceDataBitOffset() {
        return  charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    // Number of bits taken by the packed characters of the internal sequence
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }


    /**
     * Example: 3 leading gaps and 10 internal characters put the first trailing gap at index 13.
     */
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }


    public ImmutableSequenceBackedBy22IntegersNucleotide() {
    }


    /**
     * A '-' query succeeds as soon as end gaps are enabled, without checking gap counts. A
     * character outside the case-sensitive index table, or mapped to a negative index, cannot be
     * packed, so it returns false without scanning. Otherwise the internal characters are scanned
     * linearly.
     */
    @Override
    public boolean contains(char quality) {
        if(quality == '-' && hasEndGaps()) {
            return true;
        }
        int[] characterSet = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(quality < 0 || quality >= characterSet.length ) {
            return false;
        }
        if(characterSet[quality] < 0) {
            return false;
        }
        for(int i = 0, internalSequenceLength = this.getInternalSequenceLength(); i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == quality) {
                return true;
            }
        }
        return false;
    }


    @Override
    public int count(char quality) {
        int result = 0;
        // Every end-gap position is a '-', so the total length minus the internal length is
        // counted without decoding.
        if(quality == '-' && hasEndGaps()) {
            result += length() - getInternalSequenceLength();
        }
        int[] characterSet = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(quality < 0 || quality >= characterSet.length ) {
            return result;
        }
        if(characterSet[quality] < 0) {
            return result;
        }
        for(int i = 0, internalSequenceLength = getInternalSequenceLength(); i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == quality) {
                result++;
            }
        }
        return result;

    }

    /**
     * Example: with 2 leading gaps and 5 internal characters, indexes 0-1 give '-', indexes 2-6
     * map to internal positions 0-4, and index 7 onward gives '-'.
     */
    public char charAt(int i) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(i);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(i < leadingGapsLength) {
            return '-';
        }
        int mappedPosition = i - leadingGapsLength;
        if(mappedPosition < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(mappedPosition);
        }
        return '-';

    }

    @Override
    public char charAtIgnoringEndGaps(int charIndex) {
        int packedValue = getPackedCharValue(charIndex);
        // A value at or above the state count carries quality, and the modulo removes it; for
        // example, with 4 states, 9 maps to state 1.
        if(packedValue < states.length) {
            return states[packedValue];
        }
        return states[packedValue % states.length];
    }

    /**
     * Decodes length characters from internal position offset into returnSequence starting at
     * startIndex. It streams bits through currentElement instead of calling getPackedCharValue
     * once per character.
     */
    @Override
    public void getData(int offset, int length, byte[] returnSequence, byte[] returnQualities, int startIndex) {
        if(length == 0) {
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // The position is absolute in the bit stream; its word is found with >> 5 and its bit with
        // & 31.
        int currentBitPosition = offset * bitsPerChar + getCharSequenceDataBitOffset();
        int arrayElementIndex = currentBitPosition >> 5;
        int bitIndexInArrayElement = currentBitPosition & ((1 << 5) - 1);
        // currentElement holds only the bits not yet consumed from the current word, shifted down
        // to bit 0.
        int currentElement = getInt(arrayElementIndex) >>> bitIndexInArrayElement;
        int unreadBitCount = 32 - bitIndexInArrayElement;
        final int mask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;
        // there are three options for this method, each handled separately
        if(!hasSequenceQualities()) {
            // Without stored qualities, the requested quality slots are zero-filled.
            if(returnQualities != null) {
                Arrays.fill(returnQualities, 0, length, (byte)0);
            }
            for(int index = 0; index < length; index++) {
                int packedValue;
                unreadBitCount -= bitsPerChar;
                // A negative count means the character spills into the next word. Example: with 3
                // bits and 1 bit left, the count becomes -2. The leftover bit is shifted up by 2
                // and the low 2 bits of the next word are added. This is the same split
                // getPackedCharValue uses.
                if(unreadBitCount < 0) {
                    int remainingBitCount = -unreadBitCount;
                    packedValue = currentElement << remainingBitCount;
                    currentElement = getInt(++arrayElementIndex);
                    unreadBitCount = 32 - remainingBitCount;
                    packedValue += currentElement & ((1 << remainingBitCount) - 1);
                    currentElement = currentElement >>> remainingBitCount;

                } else {
                    packedValue = currentElement & mask;
                    currentElement = currentElement >>> bitsPerChar;
                }
                // No modulo is applied here; this branch assumes packed values are plain state
                // indexes.
                returnSequence[startIndex++] = (byte) states[packedValue];
            }
        } else {
            boolean quickDecodeWithAND; // constants for the most common character set sizes
            int stateMask;
            int quailtyShift;
            // For power-of-two set sizes, AND and shift give the same result as modulo and
            // division. Example with 4 states: 22 & 3 = 2 for the state and 22 >>> 2 = 5 for the
            // quality, matching 22 % 4 and 22 / 4.
            if(statesLength == 4) { // 2 bits for the base, the rest for the quality
                quickDecodeWithAND = true;
                stateMask = 3;
                quailtyShift = 2;
            } else if(statesLength == 8) { // 3 bits for the base, the rest for the quality
                quickDecodeWithAND =  true;
                stateMask = 7;
                quailtyShift = 3;
            } else if(statesLength == 16) { // 4 bits for the base, the rest for the quality
                quickDecodeWithAND = true;
                stateMask = 15;
                quailtyShift = 4;
            } else { // any other character set: decode with division and modulo
                quickDecodeWithAND = false;
                stateMask = 0;
                quailtyShift = 0;
            }
            for(int i = 0; i < length; i++) {
                int packedValue;
                unreadBitCount -= bitsPerChar;
                if(unreadBitCount < 0) {
                    int remainingBitCount = -unreadBitCount;
                    packedValue = currentElement << remainingBitCount;
                    currentElement = getInt(++arrayElementIndex);
                    unreadBitCount = 32 - remainingBitCount;

                    packedValue += currentElement & ((1 << remainingBitCount) - 1);
                    currentElement = currentElement >>> remainingBitCount;
                } else {
                    packedValue = currentElement & mask;
                    currentElement = currentElement >>> bitsPerChar;
                }
                if(quickDecodeWithAND) {
                    returnSequence[startIndex] = (byte) states[packedValue & stateMask];
                    if(returnQualities != null) {
                        returnQualities[startIndex] = (byte)(packedValue >>> quailtyShift);

                    }
                } else {
                    int quality =0;
                    if(packedValue >= statesLength) {
                        quality = packedValue / statesLength;
                        // The quality is clamped to fit an unsigned byte. Example with 5 states:
                        // 1300 gives quality 260, clamped to 255, and state 0.
                        if(quality > 255) {
                            quality = 255;
                        }
                        packedValue = packedValue % statesLength;
                    }
                    returnSequence[startIndex] = (byte) states[packedValue];
                    if(returnQualities != null) {
                        returnQualities[startIndex] = (byte)quality;
                    }
                }
                startIndex++;
            }
        }

    }

    /**
     * Retrieves the packed value at the character index denoted by the index.
     *
     * The packed value is the char state and the quality encoded together in a single integer.
     * To retrieve the char state use: packedValue % characterSetLength
     * To retrieve the quality value use: packedValue / characterSetLength
     *
     * The caller is responsible for ensuring that there are no gaps at the end of the sequence when using this method
     * @param index index of the character, ignoring end gaps
     * @return the packed value
     */
    int getPackedCharValue(final int index) {
        // Example of the cross-word case: 3 bits per character, data offset 44, index 6. The value
        // spans bits 62-64, so word 1 contributes its top 2 bits as the high part.
        // numberOfBitsInNextArrayValue is (64 & 31) + 1 = 1, so bit 0 of word 2 is added as the
        // low bit.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitOffsetIntoData = index * bitsPerChar;
        final int indexBitOffset = getCharSequenceDataBitOffset();
        int charSequenceIndex = bitOffsetIntoData + indexBitOffset;
        int finalIndex = charSequenceIndex + bitsPerChar - 1;
        int startArrayIndex = charSequenceIndex >>> 5;
        int endArrayIndex = finalIndex >>> 5;
        int startArrayValue = getInt(startArrayIndex);
        int bitOffsetIntoArrayElement = charSequenceIndex & ((1 << 5) - 1);
        int bitValue = startArrayValue >>> bitOffsetIntoArrayElement;
        if(startArrayIndex == endArrayIndex) {
            return bitValue & ((1 << bitsPerChar) - 1);
        } else {
            // A single value spans at most two consecutive words.
            assert (startArrayIndex == endArrayIndex - 1);
            int numberOfBitsInNextArrayValue = (finalIndex & ((1 << 5) - 1)) + 1;
            int nextArrayIndex = endArrayIndex;
            int nextArrayValue = getInt(nextArrayIndex);
            return (bitValue << numberOfBitsInNextArrayValue) + (nextArrayValue & ((1 << numberOfBitsInNextArrayValue) - 1));
        }
    }

    /**
     * Same word-splitting read as getPackedCharValue, but at any bit position and width; the trim
     * getters use it.
     */
    private int readBitsAt(int currentIndex, int bitsToReadInLong) {
        int finalIndex = currentIndex + bitsToReadInLong - 1;
        int startArrayIndex = currentIndex >>> 5;
        int endArrayIndex = finalIndex >>> 5;
        int startArrayValue = getInt(startArrayIndex);
        int bitOffsetIntoArrayElement = currentIndex & ((1 << 5) - 1);
        int bitValue = startArrayValue >>> bitOffsetIntoArrayElement;
        if(startArrayIndex == endArrayIndex) {
            return bitValue & ((1 << bitsToReadInLong) - 1);
        } else {
            assert (startArrayIndex == endArrayIndex - 1);
            int numberOfBitsInNextArrayValue = (finalIndex & ((1 << 5) - 1)) + 1;
            int nextArrayIndex = endArrayIndex;
            int nextArrayValue = getInt(nextArrayIndex);
            return (bitValue << numberOfBitsInNextArrayValue) + (nextArrayValue & ((1 << numberOfBitsInNextArrayValue) - 1));
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data directly follows the characters. Example: offset 44 plus 10 characters at 3
        // bits each gives 74.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two trim values of lengthBits each sit before the name data; with 12 length bits, 74
        // becomes 98.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length is in word 0 without end gaps, in word 1 after the leading-gap word,
        // or in word 2 when word 1 holds the total. The mask drops the character bits stored above
        // it in the same word.
        return getInt(hasEndGaps() ?
                (lengthIncludingEndGaps == -1 ? 2 : 1) :
                0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading-gap count takes the whole of word 0, with no mask applied.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a total of 20, 3 leading gaps and 10 internal characters leave 7 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first of the two lengthBits-wide values at the trim offset.
        return readBitsAt(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedInEachValue = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second value, lengthBits further along.
        return readBitsAt(getTrimDataBitOffset() + numberOfBitsUsedInEachValue, numberOfBitsUsedInEachValue);
    }

    public int length() {
        // Without end gaps, the internal length is the whole length.
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() : getInternalSequenceLength();
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * End-gap positions report Integer.MIN_VALUE instead of a quality. Inner positions map the
     * same way as charAt. Because hasSequenceQualities is false, inner positions reach the
     * UnsupportedOperationException.
     */
    public int getSequenceQuality(int sequenceCharIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(sequenceCharIndex < 0 || sequenceCharIndex >= length()) {
            throw new IndexOutOfBoundsException("Index "+sequenceCharIndex+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(sequenceCharIndex);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(sequenceCharIndex < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int mappedQualityIndex = sequenceCharIndex - leadingGapsLength;
        if(mappedQualityIndex < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(mappedQualityIndex);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int startLocation) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int packedValue = getPackedCharValue(startLocation);
        // The division removes the state part of the packed value; for example, 22 with 4 states
        // gives quality 5.
        return packedValue / getStates().length;
    }


    /**
     * The character goes in the low 8 bits, and any quality is shifted above them. Example: 'A'
     * with quality 30 gives 65 + (30 << 8) = 7745.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int charIndex) {
        int encoded = getPackedCharValue(charIndex);
        char[] states = this.getStates();
        int statesMod = states.length;
        int result;
        if(encoded < statesMod) {
            result = states[encoded];
        } else {
            result = states[encoded % statesMod];
        }
        if(hasSequenceQualities()) {
            int qualityFullInt = encoded / statesMod;
            result += qualityFullInt << 8;
        }
        return result;
    }


    /**
     * Returns the number of gaps between startIndex (inclusive) and endIndex exclusive
     * @param startIndex index to start at (inclusive)
     * @param endIndex index to stop at (exclusive)
     */
    @Override
    public int countGaps(int startIndex, int endIndex) {
        int result = 0;
        // A range wholly before the internal data, or at or after the trailing gaps, consists only
        // of gaps.
        if(endIndex < getLeadingGapsLength() ||
          startIndex >= getTrailingGapsStartIndex()) {
            return endIndex - startIndex;
        }
        // Leading and trailing end-gap parts are counted arithmetically, and the range is narrowed
        // to the internal region. Example: range 1-15 with 3 leading gaps and trailing gaps from
        // 13 adds 2 + 2 and then scans 3-13.
        if(startIndex < getLeadingGapsLength()) {
            result += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndex > getTrailingGapsStartIndex()) {
            result += endIndex - getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }
        // If '-' has no index in the character set, no internal character can be a gap, so the
        // scan is skipped.
        int gapCharValue = getCharacterSet().getIndexByCharacterCaseSensitive()[(int)'-'];
        if(gapCharValue < 0) {
            return result;
        }
        for(int index = startIndex; index < endIndex; index++) {
            // charAt takes whole-sequence indexes and subtracts the leading gaps itself, so the
            // narrowed range is passed as is.
            if(charAt(index) == '-') {
                result++;
            }
        }
        return result;
    }


    @Override
    public boolean isEndGap(int position) {
        if(!hasEndGaps()) {
            return false;
        }
        // Range checks happen only inside the end-gap regions. A negative or too-large position
        // goes to reportIndexOutOfRange, and true is returned if that call returns.
        if(position < getLeadingGapsLength()) {
            if(position < 0) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        if(position >= getTrailingGapsStartIndex()) {
            if(position >= length()) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int position) {
        // End gaps are answered without decoding; only inner positions are decoded through charAt.
        return isEndGap(position) || charAt(position) == '-';
    }

    /**
     * Stored in a static field, so one accessor is shared by every instance of the class.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy22IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Holds one immutable nucleotide sequence packed into fifteen int fields, 480 bits in all, while
 * the layout parameters live in static fields shared by every instance of the class. Those
 * parameters are bits per character, length-field width, end-gap mode, trims, character set and
 * name pattern, and the static setters must run before any instance is read, because every bit
 * offset is computed from them. The header comes first. With end gaps, int 0 holds the leading-gap
 * count, an optional int holds the full length, and then comes the internal-length field. The
 * packed character codes follow from getCharSequenceDataBitOffset, then two optional trim lengths,
 * then name data. Every read goes through getInt, and getPackedValue, readBits and getData pull
 * bit fields that may straddle two ints.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy15IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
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
    private int storageInt13;
    private int storageInt14;

    // Fields shared by all instances of this class (set statically)
    private static int lengthBitCount;
    private static int bitsPerCharStatic;
    /**
     * Low lengthBitCount bits set; masks the internal-length header int so that bits above the
     * length field are ignored.
     */
    private static int lengthMask;
    /**
     * First bit of packed character data, counted from bit 0 of storageInt0; bit n lives in int
     * n>>5 at bit n&31.
     */
    private static int charSequenceDataBitOffsetStatic;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * 0 means no stored total, -1 means the total is kept per instance in int 1, and any other
     * value is a fixed total shared by all instances.
     */
    private static int lengthIncludingEndGapsStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    // Infrastructure fields (set statically)
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy15IntegersNucleotide() {}

    @Override
    @SuppressWarnings("UnnecessaryReturnStatement")
    public int getInt(int index) {
        switch(index) {
            case 0: return storageInt0;
            case 1: return storageInt1;
            case 2: return storageInt2;
            case 3: return storageInt3;
            case 4: return storageInt4;
            case 5: return storageInt5;
            case 6: return storageInt6;
            case 7: return storageInt7;
            case 8: return storageInt8;
            case 9: return storageInt9;
            case 10: return storageInt10;
            case 11: return storageInt11;
            case 12: return storageInt12;
            case 13: return storageInt13;
            case 14: return storageInt14;
            default: {
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 15");
            }
        }
    }

    @Override
    @SuppressWarnings("UnnecessaryReturnStatement")
    public void setInt(int index, int value) {
        switch(index) {
            case 0: {
                storageInt0 = value;
                return;
            }
            case 1: {
                storageInt1 = value;
                return;
            }
            case 2: {
                storageInt2 = value;
                return;
            }
            case 3: {
                storageInt3 = value;
                return;
            }
            case 4: {
                storageInt4 = value;
                return;
            }
            case 5: {
                storageInt5 = value;
                return;
            }
            case 6: {
                storageInt6 = value;
                return;
            }
            case 7: {
                storageInt7 = value;
                return;
            }
            case 8: {
                storageInt8 = value;
                return;
            }
            case 9: {
                storageInt9 = value;
                return;
            }
            case 10: {
                storageInt10 = value;
                return;
            }
            case 11: {
                storageInt11 = value;
                return;
            }
            case 12: {
                storageInt12 = value;
                return;
            }
            case 13: {
                storageInt13 = value;
                return;
            }
            case 14: {
                storageInt14 = value;
                return;
            }
            default: {
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 15");
            }
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 15;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int longCount) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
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
        if(lengthIncludingEndGapsStatic == 0) {
            return 0;
        }
        else if(lengthIncludingEndGapsStatic == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGapsStatic;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGapsStatic;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharStatic;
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
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy15IntegersNucleotide.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        bitsPerCharStatic = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        lengthBitCount = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Example: n = 3 runs 0 to 1, then 3, then 7.
        for (int x = 0; x < lengthBitCount; x++) {
            lengthMask = (lengthMask*2) + 1;
        }
        // Example: 20 length bits with end gaps and a -1 total gives 20 + 32 + 32 = 84, so
        // character data starts at bit 20 of int 2.
        charSequenceDataBitOffsetStatic = getNumberOfBitsUsedToStoreLength()
                + (endGaps ? 32 : 0)
                + (endGaps && lengthIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean stateHasEndGaps, int initialLengthIncludingEndGaps) {
        endGaps = stateHasEndGaps;
        lengthIncludingEndGapsStatic = initialLengthIncludingEndGaps;
        charSequenceDataBitOffsetStatic = getNumberOfBitsUsedToStoreLength()
                + (endGaps ? 32 : 0)
                + (endGaps && lengthIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffsetStatic;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    /**
     * Bits taken by the character codes, needed to locate the trim and name data that follow them.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index = index - leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        else {
            return '-';
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int pos) {
        // A code at or above the state count also carries a quality; the modulo strips it.
        // Example: with 4 states, code 9 gives states[1].
        int charCode = getPackedValue(pos);
        if(charCode < states.length) {
            return states[charCode];
        }
        else {
            return states[charCode%states.length];
        }
    }

    /**
     * @param fromPos      pos to start getting the data from
     * @param numberToGet  number of characters/qualities to get
     * @param output       the output array for chars
     * @param qualityOut   if not null then the qualities will be written to this array
     * @param outputOffset if not zero then this many spaces will be left at the start of output
     */
    @Override
    public void getData(int fromPos, int numberToGet, byte[] output, byte[] qualityOut, int outputOffset) {

        // Returning early keeps an empty request from reading the first int, which could lie past
        // the fifteen.
        if (numberToGet == 0) {
            return;
        }

        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        final int sequencePositionOfPackedValue = getCharSequenceDataBitOffset() + (bitsPerCharIncludingQuality * fromPos);
        // Bits still unread in the current int. The loops subtract each character width from it,
        // and a negative value means the character straddles into the next int.
        int valueSpaceInThisInt = 32 - (sequencePositionOfPackedValue & 31);
        int intIndex = sequencePositionOfPackedValue >> 5;
         int currentInt = getInt(intIndex);
         // intsUsed keeps only the unread high bits, shifted down, so a later left shift in the
         // straddle case needs no extra masking.
         int intsUsed = currentInt >>> (sequencePositionOfPackedValue & 31);
        final int bitmask = (1 << bitsPerCharIncludingQuality) - 1;
        char[] states = getStates();
        final int numberOfStates = states.length;

        if(!hasSequenceQualities() ) {
            if(qualityOut != null) {
                Arrays.fill(qualityOut, 0, numberToGet, (byte)0);
            }
            // Without qualities each code indexes states directly. The quality output, if given,
            // is zero-filled for numberToGet entries starting at index 0, not at outputOffset.
            for (int i = 0; i < numberToGet; i++) {
                valueSpaceInThisInt -= bitsPerCharIncludingQuality;
                int code;
                if (valueSpaceInThisInt >= 0) {
                    code = intsUsed & bitmask;
                    intsUsed >>>= bitsPerCharIncludingQuality;
                } else {
                    // Straddle case. The remaining bits of the old int become the high part and
                    // the low diff bits of the next int are added, matching getPackedValue.
                    // Example: 3-bit chars with 2 bits left give diff 1, so code = old << 1 plus
                    // bit 0 of the next int, leaving 31 bits.
                    int diff = -valueSpaceInThisInt;
                    code = intsUsed << diff;
                    intIndex++;
                    currentInt = getInt(intIndex);
                    valueSpaceInThisInt = 32 - diff;
                    int mask = (1 << diff) - 1;
                    code += (currentInt & mask);
                    intsUsed = currentInt >>> diff;

                }
                output[i+outputOffset] = (byte)states[code];
            }
            return;
        }

        final int stateBitMask;
        final int qualityShift;
        final boolean isPowerOfTwo;
        // For 4, 8 or 16 states the state sits in the low bits and the quality in the bits above,
        // so a mask and a shift replace division.
        if(numberOfStates == 4) {
            isPowerOfTwo = true;
            stateBitMask = 3;
            qualityShift = 2;
        }
        else if(numberOfStates == 8) {
            isPowerOfTwo = true;
            stateBitMask = 7;
            qualityShift = 3;
        }
        else if(numberOfStates == 16) {
            isPowerOfTwo = true;
            stateBitMask = 15;
            qualityShift = 4;
        }
        else {
            isPowerOfTwo = false;
            stateBitMask = 0;
            qualityShift = 0;
        }

        for (int i = 0; i < numberToGet; i++) {
            valueSpaceInThisInt -= bitsPerCharIncludingQuality;
            int code;
            if (valueSpaceInThisInt >= 0) {
                code = intsUsed & bitmask;
                intsUsed >>>= bitsPerCharIncludingQuality;
            } else {
                int diff = -valueSpaceInThisInt;
                code = intsUsed << diff;
                intIndex++;
                currentInt = getInt(intIndex);
                valueSpaceInThisInt = 32 - diff;
                int mask = (1 << diff) - 1;
                code += (currentInt & mask);
                intsUsed = currentInt >>> diff;

            }
            if(isPowerOfTwo) {
                output[i + outputOffset] = (byte) states[code & stateBitMask];
                if(qualityOut != null) {
                    qualityOut[i + outputOffset] = (byte) (code >>> qualityShift);
                }
            }
            else {
                // For other state counts the code is quality * numberOfStates + state. The quality
                // is capped at 255 because it is written as a byte.
                int quality;
                if(code < numberOfStates) {
                    quality = 0;
                }
                else {
                    quality = code / numberOfStates;
                    if(quality > 255) {
                        quality = 255;
                    }
                    code = code % numberOfStates;
                }
                output[i + outputOffset] = (byte) states[code];
                if(qualityOut != null) {
                    qualityOut[i+outputOffset] = (byte)quality;
                }
            }
        }
    }

    /**
     * Returns the raw code, state plus any quality, for character pos. Example: data at bit 30
     * with 4-bit codes gives lastPos 33 across ints 0 and 1. The top 2 bits of int 0 are shifted
     * left by (33&31)+1 = 2 and added to the low 2 bits of int 1. A code is assumed to span at
     * most two ints.
     */
    int getPackedValue(int targetCharPos) {
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        final int sequencePositionOfPackedValue = getCharSequenceDataBitOffset() + (bitsPerCharIncludingQuality * targetCharPos);
        int lastPos = sequencePositionOfPackedValue+bitsPerCharIncludingQuality-1;
        int intIndex1 = sequencePositionOfPackedValue >>> 5;
        int intIndex2 = lastPos >>> 5;
        int charSequenceValue = getInt(intIndex1) >>> (sequencePositionOfPackedValue & 31);
        if(intIndex1 == intIndex2) {
            int mask = (1 << bitsPerCharIncludingQuality) - 1;
            return charSequenceValue & mask;
        }
        else {
            assert intIndex1 == intIndex2-1;
            int shift = (lastPos & 31) + 1;
            charSequenceValue = (charSequenceValue << shift) + (getInt(intIndex2) & ((1 << shift) - 1));
            return charSequenceValue;
        }
    }

    /**
     * Same two-int extraction as getPackedValue but for any start bit and width; it reads the trim
     * length fields.
     */
    private int readBits(int startPosInBits, int numberOfBits) {
        int lastBitIndex = startPosInBits+numberOfBits-1;
        int intIndex1 = startPosInBits >>> 5;
        int intIndex2 = lastBitIndex >>> 5;
        int charSequenceValue = getInt(intIndex1) >>> (startPosInBits & 31);
        if(intIndex1 == intIndex2) {
            int mask = (1 << numberOfBits) - 1;
            return charSequenceValue & mask;
        }
        else {
            assert intIndex1 == intIndex2-1;
            int shift = (lastBitIndex & 31) + 1;
            charSequenceValue = (charSequenceValue << shift) + (getInt(intIndex2) & ((1 << shift) - 1));
            return charSequenceValue;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data sits directly after the last character code.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // With trims present, two length-width fields, leading then trailing, precede the name
        // data.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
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
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps are always '-', so the answer is known without scanning.
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
        int[] characterIndexLookup = characterSet.getIndexByCharacterCaseSensitive();
        // Characters outside the set's lookup table, or mapped to a negative index, cannot be
        // stored, so the linear scan is skipped.
        if(c < 0 || c >= characterIndexLookup.length) {
            return false;
        }
        if(characterIndexLookup[c] < 0) {
            return false;
        }
        int internalLength = getInternalSequenceLength();
        for (int i = 0; i < internalLength; i++) {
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
            // All end-gap positions count as '-'. The scan below adds internal '-' only if the set
            // can store it.
            count += (length()-getInternalSequenceLength());
        }

        SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
        int[] characterIndexLookup = characterSet.getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= characterIndexLookup.length) {
            return count;
        }
        if(characterIndexLookup[c] < 0) {
            return count;
        }
        int internalLength = getInternalSequenceLength();
        for (int i = 0; i < internalLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, in int 1 with end gaps, and in int 2
        // when int 1 holds the per-instance total; in every case it is masked to the length-field
        // width.
        return getInt(hasEndGaps() ? (lengthIncludingEndGapsStatic == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the whole leading-gap count, unmasked.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever remains of the total after leading gaps and internal
        // characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is stored first, in a field of the same width as the length field.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsToStore = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + bitsToStore, bitsToStore);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the length including end gaps. Positions in the end gaps
        // return Integer.MIN_VALUE rather than a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQuality(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength){
            return Integer.MIN_VALUE;
        }
        index = index-leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return getQuality(index);
        }
        else {
            return Integer.MIN_VALUE;
        }
    }

    int getQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The quality is the code divided by the state count, the inverse of the code = quality *
        // states + state packing. Without qualities this throws before reading.
        int charCode = getPackedValue(index);
        return charCode / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int pos) {
        int charCode = getPackedValue(pos);
        char[] states = getStates();
        int result;
        // The character goes in the low bits and the quality, when present, is added shifted left
        // by 8. Example: quality 2 on state 'G' gives 'G' + 512.
        if(charCode < states.length) {
            result = states[charCode];
        }
        else {
            result = states[charCode%states.length];
        }
        if(hasSequenceQualities()) {
            result += (charCode / states.length) << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int start, int end) {
        // A range wholly inside the leading or trailing gaps is all gaps. Otherwise the end-gap
        // parts are counted arithmetically and clamped away. Example: 3 leading gaps, internal
        // length 10, range 1 to 15 adds 2 + 2, then scans 3 to 13.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end-start;
        }
        int result = 0;
        if(start < getLeadingGapsLength()) {
            result += getLeadingGapsLength()-start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            result += end-getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
        int[] characterIndexLookup = characterSet.getIndexByCharacterCaseSensitive();
        // If '-' is not in the character set, no internal position can be a gap, so the scan is
        // skipped.
        if(characterIndexLookup['-'] < 0) {
            return result;
        }
        for(int i = start; i < end; i++) {
            if(charAt(i) == '-') {
                result++;
            }
        }
        return result;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Out-of-range indices are passed to reportIndexOutOfRange, and only when they fall on the
        // end-gap side of a sequence that has end gaps.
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
        // End gaps are checked first so positions outside the stored characters need no storage
        // read.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy15IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores an amino-acid sequence as bits packed into eleven int fields, while the bit layout lives
 * in static fields that every instance of this class shares. The layout puts the length fields
 * first, then fixed-width character codes, then two optional trim lengths, then name data. When
 * end gaps are present, the length fields include the end-gap fields. Reads go through
 * getPackedValueAt, readPackedBits or the streaming loop in getData; each finds a bit at int index
 * offset>>5 and bit position offset&31, fetching ints through getInt. End-gap positions are never
 * stored as codes: charAt, length, count and the gap queries produce '-' for them from the leading
 * gap count and the total length.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

/**
 * Changing any static layout value changes how every existing instance decodes, because instances
 * differ only in their eleven packed ints.
 */
class ImmutableSequenceBackedBy11IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * The eleven fields form one 352-bit store addressed by index through getInt and setInt. When
     * end gaps are present, packedInt0 holds the leading gap count as a whole int.
     */
    private int packedInt0;
    private int packedInt1;
    private int packedInt2;
    private int packedInt3;
    private int packedInt4;
    private int packedInt5;
    private int packedInt6;
    private int packedInt7;
    private int packedInt8;
    private int packedInt9;
    private int packedInt10;
    /**
     * Width of the internal length field, and also of each trim length field.
     */
    private static int bitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low bitsUsedToStoreLength bits set, to strip the internal length out of the int that
     * shares it with character data.
     */
    private static int lengthMask;
    /**
     * Bit index where the first character code starts.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGapsPresent;
    private static boolean trimsPresent;
    /**
     * A value of 0 means the total length is 0, and -1 means each instance stores its own total in
     * int 1. Any other value is the total length shared by all instances.
     */
    private static int lengthIncludingEndGapsStatic;
    /**
     * Table taken from the character set; a packed code is an index into it.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy11IntegersAminoAcid() {}

    @Override
    public int getInt(int intNum) {
        switch (intNum) {
            case 0:
                return packedInt0;
            case 1:
                return packedInt1;
            case 2:
                return packedInt2;
            case 3:
                return packedInt3;
            case 4:
                return packedInt4;
            case 5:
                return packedInt5;
            case 6:
                return packedInt6;
            case 7:
                return packedInt7;
            case 8:
                return packedInt8;
            case 9:
                return packedInt9;
            case 10:
                return packedInt10;
            default:
                // Any index of 11 or more ends here, so a bit read that runs past the 352 stored
                // bits fails with IllegalArgumentException.
                throw new IllegalArgumentException("invalid index " + intNum + ". Expected less than 11");
        }
    }

    @Override
    public void setInt(int intNum, int newValue) {
        switch (intNum) {
            case 0:
                packedInt0 = newValue;
                break;
            case 1:
                packedInt1 = newValue;
                break;
            case 2:
                packedInt2 = newValue;
                break;
            case 3:
                packedInt3 = newValue;
                break;
            case 4:
                packedInt4 = newValue;
                break;
            case 5:
                packedInt5 = newValue;
                break;
            case 6:
                packedInt6 = newValue;
                break;
            case 7:
                packedInt7 = newValue;
                break;
            case 8:
                packedInt8 = newValue;
                break;
            case 9:
                packedInt9 = newValue;
                break;
            case 10:
                packedInt10 = newValue;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + intNum + ". Expected less than 11");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 11;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int integers) {
        // Storage is fixed at the eleven fields, so resizing is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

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
        return endGapsPresent;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // The 0 case is handled separately because 0 is a real shared total. Only the -1 marker
        // sends the read to the per-instance int 1.
        if (lengthIncludingEndGapsStatic == 0)
            return 0;
        if (lengthIncludingEndGapsStatic == -1)
            return getInt(1);
        return lengthIncludingEndGapsStatic;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGapsStatic;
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
    protected void setCompactNamePatternStatic(Object newNamePatternObject) {
        namePatternObject = newNamePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet newCharacterSet, int bitsPerChar) {
        characterSet = newCharacterSet;
        states = characterSet.getCharacterSet();
        bitsPerCharIncludingQuality = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int newNumberOfBitsUsedToStoreLength) {
        // The loop builds lengthMask one bit at a time. For example, 10 bits gives 1023. For 32
        // bits the int overflow leaves all bits set.
        bitsUsedToStoreLength = newNumberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < bitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2+1;
        }
        // Example: 16 length bits with end gaps and a per-instance total gives 16 + 32 (leading
        // gaps in int 0) + 32 (total in int 1) = 80.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent ? 32 : 0) + (endGapsPresent && lengthIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean newEndGapsPresent, int newLengthIncludingEndGaps) {
        endGapsPresent = newEndGapsPresent;
        lengthIncludingEndGapsStatic = newLengthIncludingEndGaps;
        // This repeats the offset formula from the length setter, so the offset is right after
        // both setters have run, in either order.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent ? 32 : 0) + (endGapsPresent && lengthIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean newTrimsPresent) {
        trimsPresent = newTrimsPresent;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsPresent;
    }

    private int getCharDataBitLength() {
        // Size in bits of the character region, which decides where the trim fields begin.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Example: with 2 leading gaps and 5 stored characters, indexes 0 and 1 give '-', indexes
        // 2 to 6 read stored positions 0 to 4, and index 7 or more gives '-' with no bound check.
        if (!hasEndGaps())
            return charAtIgnoringEndGaps(index);
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength)
            return '-';
        index -= leadingGapsLength;
        if (index < getInternalSequenceLength())
            return charAtIgnoringEndGaps(index);
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int charBitSlot = getPackedValueAt(index);
        if (charBitSlot < states.length)
            return states[charBitSlot];
        //values beyond the state table wrap around to a valid state
        return states[charBitSlot%states.length];
    }

    @Override
    public void getData(int startPos, int length, byte[] bases, byte[] quality, int baseStartOffset) {
        // A zero length returns before getInt is called, so an offset at the very end of storage
        // cannot throw.
        if (length == 0)
            return;

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: with 5 bits per character and a data offset of 20, position 2 starts at bit 30,
        // which is int 0 at bit 30.
        int currentBitOffset = startPos * bitsPerChar + getCharSequenceDataBitOffset();

        int integerIndex = (currentBitOffset >> 5);
        int bitOffsetInInteger = currentBitOffset & 0x1F;
        int currentInteger = getInt(integerIndex);

        int valueFromBits = currentInteger >>> bitOffsetInInteger;
        int valueRemainingBits = 32 - bitOffsetInInteger;

        // The mask keeps one character's bits; it is used only when the whole code sits inside the
        // current int.
        int bitMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int sequenceOverflowIndex = states.length;
        

        if (!hasSequenceQualities()) {
            // quality has no stored values in this branch, so its first length slots are set to
            // zero.
            if (quality != null)
                Arrays.fill(quality, 0, length, (byte) 0);
            for (int i = 0; i < length; i++) {
                int codedChar;
                // Subtract first, then test: a negative result means this code runs into the next
                // int.
                if ((valueRemainingBits-=bitsPerChar)>=0) {
                    codedChar = valueFromBits & bitMask;
                    valueFromBits >>>= bitsPerChar;
                }
                else {  //we need to span an integer boundary
                    // Example: with 2 bits left and 5 needed, oldRemaining is 3. The 2 leftover
                    // bits become the high part, and the next int's low 3 bits become the low
                    // part. Reading then continues from that int shifted right by 3, with 29 bits
                    // left.
                    int oldRemaining = -valueRemainingBits;
                    codedChar = valueFromBits << oldRemaining; //for all bits that are still present
                    currentInteger = getInt(++integerIndex);
                    valueRemainingBits = 32-oldRemaining;
                    codedChar += currentInteger & ((1 << oldRemaining)-1);
                    //now have the next character
                    currentInteger >>>= oldRemaining;
                    valueFromBits = currentInteger;
                }
                // Unlike charAtIgnoringEndGaps, the code is used as a table index with no wrap.
                bases[baseStartOffset++] = (byte)states[codedChar];
            }
        }
        else {
            int qualityMask;
            int shiftBits;
            boolean specialCase;
            // With 4, 8 or 16 states, the code equals quality * states.length + state. The mask
            // and shift therefore split it exactly as a modulo and a division would.
            if (states.length == 4) {
                specialCase = true;
                shiftBits = 2;
                qualityMask = 3;
            }
            else if (states.length == 8) {
                specialCase = true;
                shiftBits = 3;
                qualityMask = 7;
            }
            else if (states.length == 16) {
                specialCase = true;
                shiftBits = 4;
                qualityMask = 15;
            }
            else {
                specialCase = false;
                shiftBits = 0;
                qualityMask = 0;
            }

            for (int i = 0; i < length; i++) {
                int codedChar;
                if ((valueRemainingBits-=bitsPerChar)>=0) {
                    codedChar = valueFromBits & bitMask;
                    valueFromBits >>>= bitsPerChar;
                }
                else {  //we need to span an integer boundary
                    int oldRemaining = -valueRemainingBits;
                    codedChar = valueFromBits << oldRemaining; //for all bits that are still present
                    currentInteger = getInt(++integerIndex);
                    valueRemainingBits = 32-oldRemaining;
                    codedChar += currentInteger & ((1 << oldRemaining)-1);
                    //now have the next character
                    currentInteger >>>= oldRemaining;
                    valueFromBits = currentInteger;
                }
                if (specialCase) {
                    bases[baseStartOffset] = (byte)states[codedChar & qualityMask];
                    if (quality != null)
                        quality[baseStartOffset] = (byte)(codedChar >>> shiftBits);
                }
                else {
                    int q = 0;
                    // Example: with 21 states, code 130 gives quality 6 (130/21) and state 4
                    // (130%21).
                    if (codedChar>=sequenceOverflowIndex) {
                        q = codedChar/sequenceOverflowIndex;
                        //clamp quality to a byte
                        if (q> 255)
                            q = 255;
                        //wrap out-of-range values to a real state
                        codedChar%=sequenceOverflowIndex;
                    }
                    bases[baseStartOffset] = (byte)states[codedChar];
                    if (quality != null)
                        quality[baseStartOffset] = (byte)q;
                }
                // The offset advances once per character in both quality paths.
                baseStartOffset++;
            }
        }
    }

    /**
     * Returns the code at stored position i. A code that crosses an int boundary takes its high
     * part from the earlier int and its low part from the next. Example: 5 bits at offset 30 gives
     * (int0>>>30)<<3 plus the low 3 bits of int1.
     */
    int getPackedValueAt(int i) {
        int bitsPerChar = getBitsPerCharIncludingQuality();

        int currentBitOffset = i * bitsPerChar + getCharSequenceDataBitOffset();
        int bitsIncludingLastBit = currentBitOffset+bitsPerChar-1;
        int integerIndex = (currentBitOffset >>> 5);
        int integerIndexOfByteWithLastBit = (bitsIncludingLastBit >>> 5);
        int currentInteger = getInt(integerIndex);

        int valueFromBits = currentInteger >>> (currentBitOffset & 0x1F);
        if (integerIndex == integerIndexOfByteWithLastBit)
            return valueFromBits & ((1 << bitsPerChar) - 1);
        else {
            // A code can span at most two ints, which holds while a code is no wider than 32 bits.
            assert(integerIndex == integerIndexOfByteWithLastBit-1);
            // The index of the last bit within its int, plus one, is the number of bits taken from
            // that int.
            int bitsInNextInteger = (bitsIncludingLastBit & 0x1F) + 1; //value of last position as length rather than index

            int codedChar = valueFromBits << bitsInNextInteger;
            currentInteger = getInt(integerIndexOfByteWithLastBit);
            int extraBits = currentInteger & ((1 << bitsInNextInteger)-1);
            return codedChar+extraBits;
        }
    }

    /**
     * Uses the same two-int read as getPackedValueAt, but takes an explicit width and an absolute
     * bit offset. The trim fields use it because their width is the length width, not the
     * character width.
     */
    private int readPackedBits(final int bitsPerChar,int currentBitOffset) {
        int bitsIncludingLastBit = currentBitOffset+bitsPerChar-1;
        int integerIndex = (currentBitOffset >>> 5);
        int integerIndexOfByteWithLastBit = (bitsIncludingLastBit >>> 5);
        int currentInteger = getInt(integerIndex);

        int valueFromBits = currentInteger >>> (currentBitOffset & 0x1F);
        if (integerIndex == integerIndexOfByteWithLastBit)
            return valueFromBits & ((1 << bitsPerChar) - 1);
        else {
            assert(integerIndex == integerIndexOfByteWithLastBit-1);
            int bitsInNextInteger = (bitsIncludingLastBit & 0x1F) + 1; //value of last position as length rather than index

            int codedChar = valueFromBits << bitsInNextInteger;
            currentInteger = getInt(integerIndexOfByteWithLastBit);
            int extraBits = currentInteger & ((1 << bitsInNextInteger)-1);
            return codedChar+extraBits;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // The trim fields follow directly after the last character code.
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two length-width trim fields are skipped only when trims are present.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()*2 : 0);
    }

    public int length() {
        // With end gaps, length counts gap positions; otherwise it is just the stored characters.
        if (hasEndGaps())
            return getLengthOfSequenceIncludingEndGaps();
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps always count as '-' even when '-' is not in the character set.
        if (c=='-' && hasEndGaps())
            return true;
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            // A character absent from the set cannot be stored, so the linear scan is skipped.
            if (indexByCharacter[c] < 0)
                return false;
            //otherwise need to search
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++)
                if (charAtIgnoringEndGaps(i)==c)
                    return true;
            return false;
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // Example: total 12 with 8 stored characters adds 4 end-gap dashes before counting any
        // stored '-'.
        if (c=='-' && hasEndGaps())
            count += length()-getInternalSequenceLength();
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            if (indexByCharacter[c] < 0)
                return count;
            //otherwise need to search
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++)
                if (charAtIgnoringEndGaps(i)==c)
                    count++;
            return count;
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length lives in int 0 without end gaps, in int 2 when int 1 holds a
        // per-instance total, and otherwise in int 1. It is masked because character data may
        // share that int.
        return getInt(!hasEndGaps() ? 0 : (lengthIncludingEndGapsStatic == -1 ? 2 : 1)) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps())
            return 0;
        // int 0 is read unmasked because it holds only the leading gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps())
            return 0;
        // The trailing gap count is whatever the total length leaves after the leading gaps and
        // the stored characters.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims())
            return 0;
        // The leading trim is the first length-width field at the trim offset.
        return readPackedBits(getNumberOfBitsUsedToStoreLength(),getTrimDataBitOffset());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims())
            return 0;
        final int trailBitValuesLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one field width further on.
        return readPackedBits(trailBitValuesLength,getTrimDataBitOffset()+trailBitValuesLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bound is the full length, end gaps included.
        if (i < 0 || i >= length())
            throw new IndexOutOfBoundsException("Index " + i + " is not in the range 0->" + length());
        if (!hasEndGaps())
            return getQualityAt(i);

        int leadingGapsLength = getLeadingGapsLength();
        // Gap positions have no quality and report Integer.MIN_VALUE.
        if (i < leadingGapsLength)
            return Integer.MIN_VALUE;
        i -= leadingGapsLength;
        if (i < getInternalSequenceLength())
            return getQualityAt(i);
        return Integer.MIN_VALUE;
    }

    int getQualityAt(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities())
            throw new UnsupportedOperationException();
        // hasSequenceQualities returns false here, so this division is reached only if that method
        // is overridden.
        return (int) getPackedValueAt(i)/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        int packedValue = getPackedValueAt(i);
        char[] sequenceChars = getStates();
        int sequenceCharsLength = sequenceChars.length;
        int rtn;
        // Codes beyond the table wrap onto a real state, as in charAtIgnoringEndGaps.
        if ( packedValue < sequenceCharsLength ) {
            rtn = sequenceChars[packedValue];
        } else {
            //values beyond the state table wrap around to a valid state
            rtn = sequenceChars[packedValue%sequenceCharsLength];
        }
        if (hasSequenceQualities()) {
            // The character takes the low 8 bits and the quality sits above them, so callers split
            // the result with &0xFF and >>8.
            rtn += (((int)packedValue/sequenceCharsLength) << 8);
        }
        return rtn;
    }

    @Override
    public int countGaps(int rangeStart, int rangeEnd) {
        int numGaps = 0;

        // A half-open range that lies wholly inside the leading or trailing gaps is all gaps.
        if (rangeEnd < getLeadingGapsLength() || rangeStart >= getTrailingGapsStartIndex())
            return rangeEnd - rangeStart;

        // Example: 3 leading gaps, 10 characters, range 1 to 15. Positions 1 and 2 add 2,
        // positions 13 and 14 add 2, and only positions 3 to 12 are scanned.
        if (rangeStart < getLeadingGapsLength()) {
            numGaps += getLeadingGapsLength() - rangeStart;
            rangeStart = getLeadingGapsLength();
        }
        if (rangeEnd > getTrailingGapsStartIndex()) {
            numGaps += rangeEnd - getTrailingGapsStartIndex();
            rangeEnd = getTrailingGapsStartIndex();
        }

        // Stored characters are scanned only when '-' has an index in the character set.
        int dashIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if (dashIndex >= 0) {
            for (int i = rangeStart; i < rangeEnd; i++) {
                if (charAt(i) == '-')
                    numGaps++;
            }
        }
        return numGaps;
    }

    @Override
    public boolean isEndGap(int i) {
        if (!hasEndGaps())
            return false;
        if (i < getLeadingGapsLength()) {
            // Out-of-range indexes are reported only in the end-gap branches; indexes in the
            // stored region are not checked here.
            if (i < 0)
                reportIndexOutOfRange(i);
            return true;
        }
        if (i >= getTrailingGapsStartIndex()) {
            if (i >= length())
                reportIndexOutOfRange(i);
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int i) {
        // End gaps are tested first so that positions outside the stored characters never need
        // charAt.
        return isEndGap(i) || charAt(i) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy11IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    @Override
    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores an amino acid sequence packed into four int fields, 128 bits in all. The length field,
 * optional end-gap counts, bit-packed residue codes, optional trim lengths and name data are laid
 * out one after another at bit offsets. The layout parameters are static, so every instance of
 * this class shares them: the width of the length field, bits per residue, character set, end-gap
 * mode and trim flag. The static setters also recompute the derived mask and data offset. Every
 * read goes through getInt, finding a bit position's word by dividing by 32 and its bit by taking
 * the remainder, and joins codes that straddle two words. Visible positions that include end gaps
 * are mapped to internal positions before residue codes are decoded through the states array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Each instance carries only its four ints. All layout settings live in static fields of this
 * class, so its instances share one length-field width, character set, bit width, end-gap mode and
 * trim flag.
 */
class ImmutableSequenceBackedBy4IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {


    public ImmutableSequenceBackedBy4IntegersAminoAcid() {
    }

    /**
     * Four words give 128 bits. Bit n lives in word n/32 at bit n%32, counting from the least
     * significant bit, which is how getRawCharValue and getData read it.
     */
    private int storedInt0;
    private int storedInt1;
    private int storedInt2;
    private int storedInt3;

    @Override
    public int getInt(int index) {
        // Maps a storage index to its field; any index other than 0 to 3, negatives included, is
        // rejected.
        switch(index) {
            case 0:
                return storedInt0;
            case 1:
                return storedInt1;
            case 2:
                return storedInt2;
            case 3:
                return storedInt3;
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 4");
        }
    }

    @Override
    public void setInt(int index, int value) {
        // Same index mapping as getInt; an index outside 0 to 3 throws before any field is
        // written.
        switch(index) {
            case 0:
                storedInt0 = value;
                return;
            case 1:
                storedInt1 = value;
                return;
            case 2:
                storedInt2 = value;
                return;
            case 3:
                storedInt3 = value;
                return;
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 4");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // Fixed at four to match the fields above, and setNumberOfIntegersOfStorage refuses any
        // change.
        return 4;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int ignored) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    /**
     * Layout settings shared by all instances. They are written only through the static setters
     * below, and the decoding methods read them.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean endGapsPresent;
    private static boolean trimsPresent;
    /**
     * Zero makes getLengthOfSequenceIncludingEndGaps report 0, and -1 means each instance keeps
     * its own total in int 1. Any other value is the total for all instances.
     */
    private static int sequenceLengthWithEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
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
        if(sequenceLengthWithEndGaps == 0) {
            return 0;
        }
        else if(sequenceLengthWithEndGaps == -1) {
            // Per-instance total, stored in int 1 right after the leading gap count in int 0.
            return getInt(1);
        }
        else {
            return sequenceLengthWithEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static setting, so 0 and -1 come back as they are rather than being
        // resolved.
        return sequenceLengthWithEndGaps;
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
    protected void setCompactNamePatternStatic(Object namePatternObject) {
        ImmutableSequenceBackedBy4IntegersAminoAcid.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy4IntegersAminoAcid.characterSet = characterSet;
        // Caches the character array so decoding can index it directly; a raw code is an index
        // into it.
        ImmutableSequenceBackedBy4IntegersAminoAcid.states = characterSet.getCharacterSet();
        bitsPerCharIncludingQuality = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        numberOfBitsUsedToStoreLength = bits;
        lengthMask = 0;
        // Shifts in one 1 bit per pass, so 16 bits gives 65535.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) { // Is there a faster way of filling out a mask like this?
            lengthMask = lengthMask*2+1;
        }
        // Character data starts after the length field, plus 32 bits for the leading gap count
        // when end gaps exist, plus another 32 for a per-instance total when the total is -1. Both
        // setters recompute the offset from all current settings, so either call order ends with
        // the same value. Example: 16 length bits, end gaps and a total of -1 give 80.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent ? 32 : 0) + (endGapsPresent && sequenceLengthWithEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int sequenceLength) {
        endGapsPresent = hasEndGaps;
        sequenceLengthWithEndGaps = sequenceLength;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic. It reads the length width set
        // there, which is 0 until that setter has run.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent ? 32 : 0) + (endGapsPresent && sequenceLengthWithEndGaps == -1 ? 32 : 0);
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

    /**
     * Bits taken up by residue codes; 5 bits per character and 10 residues give 50.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps, the visible index is the storage index.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Indexes before the leading gaps, and any index at or past the leading gaps plus the
        // residue count, read as '-' without touching storage.
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        int newIndex = index - leadingGapsLength;
        if (newIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(newIndex);
        } else {
            return '-';
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // Raw codes at or above the number of states wrap by modulo; with 25 states, a code of 27
        // gives states[2].
        final int positionData = getRawCharValue(index);
        if(positionData < states.length) {
            return states[positionData];
        }
        else {
            return states[positionData%states.length];
        }
    }

    @Override
    public void getData(int start, int length, byte[] buffer, byte[] qualityBuffer, int bufferOffset) {
        // A zero length reads nothing and leaves both buffers untouched.
        if(length != 0) {

            int bitsPerChar = getBitsPerCharIncludingQuality();

            // Bit position of the first requested character; its word is position/32 and its bit
            // within that word is position%32.
            int startPosition = start * bitsPerChar + getCharSequenceDataBitOffset();
            int startIndex = startPosition >> 5;
            int startBit = startPosition & 0x1F;


            // charIntData holds the not-yet-consumed bits of the current word, lowest first, and
            // availableBits counts them.
            int charIntData = getInt(startIndex) >>> startBit;
            int availableBits = 32 - startBit;

            // Mask of bitsPerChar ones, for example 31 for 5 bits.
            int seqMask = (1 << bitsPerChar) - 1;

            char[] states = getStates();

            final int numberOfStates = states.length;
            if (!hasSequenceQualities()) {
                // The quality buffer, when given, is zero-filled over its first length entries.
                if(qualityBuffer != null) {
                    Arrays.fill(qualityBuffer, 0, length, (byte) 0);
                }
                for (int i = 0; i < length; i++) {
                    // Subtracting first tells whether the next character fits in the bits left in
                    // this word.
                    availableBits -= bitsPerChar;
                    int charData;
                    if (availableBits >= 0) {
                        charData = charIntData & seqMask;
                        charIntData >>>= bitsPerChar;
                    } else {
                        // The character straddles two words. The leftover bits of the current
                        // word, shifted up by the shortfall, become its high part, and the low
                        // shortfall bits of the next word become its low part. Example: 2 bits
                        // left at 5 bits per character gives a shortfall of 3, and then 29 bits
                        // remain. When exactly 0 bits were left, the whole character comes from
                        // the next word.
                        availableBits = -availableBits;
                        charData = ((charIntData << availableBits) + (getInt(++startIndex) & ((1 << availableBits) - 1)));
                        charIntData = getInt(startIndex) >>> availableBits;
                        availableBits = 32 - availableBits;
                    }
                    // Each raw code indexes states directly here, with no modulo, and the char is
                    // narrowed to a byte.
                    buffer[bufferOffset++] = (byte)states[charData];
                }
            } else {
                int qualMask;
                int qualShift;
                int bitsPerSeq;
                if(numberOfStates == 4) {
                    qualMask = 1;
                    bitsPerSeq = 3;
                    qualShift = 2;
                }
                else if(numberOfStates == 8) {
                    qualMask = 1;
                    bitsPerSeq = 7;
                    qualShift = 3;
                }
                else if(numberOfStates == 16) {
                    qualMask = 1;
                    bitsPerSeq = 15;
                    qualShift = 4;
                }
                else {
                    qualMask = 0;
                    bitsPerSeq = 0;
                    qualShift = 0;
                }
                for (int charIndex = 0; charIndex < length; charIndex++) {
                    availableBits -= bitsPerChar;
                    int charData;
                    if (availableBits >= 0) {
                        charData = charIntData & seqMask;
                        charIntData >>>= bitsPerChar;
                    } else {
                        availableBits = -availableBits;
                        charData = ((charIntData << availableBits) + (getInt(++startIndex) & ((1 << availableBits) - 1)));
                        charIntData = getInt(startIndex) >>> availableBits;
                        availableBits = 32 - availableBits;
                    }

                    if(qualMask != 0) {
                        buffer[bufferOffset] = (byte)states[charData & bitsPerSeq];
                        if(qualityBuffer != null) {
                            qualityBuffer[bufferOffset] = (byte)(charData >>> qualShift);
                        }
                    }
                    else {
                        //check if the quality data brings us over 255
                        int qual = 0;
                        if(charData >= numberOfStates) {
                            qual = charData/numberOfStates;
                            if(qual > 255) {
                                qual = 255;
                            }
                            charData = charData % numberOfStates;
                        }

                        buffer[bufferOffset] = (byte)states[charData];
                        if(qualityBuffer != null) {
                            qualityBuffer[bufferOffset] = (byte)qual;
                        }
                    }
                    bufferOffset++;
                }
            }
        }
    }

    /**
     * Reads one character's raw code by the same bit arithmetic as getData, for a single random
     * index.
     */
    int getRawCharValue(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startPosition = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int endPosition = startPosition + bitsPerChar - 1;
        final int startIndex = startPosition >>> 5;
        final int endIndex = endPosition >>> 5;
        // The unsigned shift keeps only the bits from the start position upward, so a code held in
        // one word needs just a mask of bitsPerChar ones.
        int result = getInt(startIndex) >>> (startPosition & 0x1F);
        if(startIndex == endIndex) {
            return result & ((1 << bitsPerChar) - 1);
        }
        else {
            assert startIndex == endIndex-1;
            // Across a word boundary, the bits from the first word form the high part and the
            // first secondPartLength bits of the next word form the low part. Example: 5 bits
            // starting at bit 30 take 2 bits from word 0 and 3 from word 1, giving (high << 3) +
            // low.
            final int secondPartLength = (endPosition & 0x1F) +1;
            return (result << secondPartLength) + (getInt(endIndex) & ((1 << secondPartLength) - 1));
        }
    }

    /**
     * Same word-splitting rule as getRawCharValue, for any start bit and width; the trim getters
     * use it with the length-field width.
     */
    private int readBits(int startPosition, int length) {
        final int endPosition = startPosition + length - 1;
        final int startIndex = startPosition >>> 5;
        final int endIndex = endPosition >>> 5;
        int result = getInt(startIndex) >>> (startPosition & 0x1F);
        if(startIndex == endIndex) {
            return result & ((1 << length) - 1);
        }
        else {
            assert startIndex == endIndex-1;
            final int secondPartLength = (endPosition & 0x1F) +1;
            return (result << secondPartLength) + (getInt(endIndex) & ((1 << secondPartLength) - 1));
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim lengths follow directly after the last character code.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim fields when they are present. Example: with no end gaps,
        // 16 length bits, 5 bits per character and 10 residues, trims start at bit 66 and names at
        // bit 98.
        return getTrimDataBitOffset() + (hasTrims() ? 2 * getNumberOfBitsUsedToStoreLength() : 0);
    }

    public int length() {
        // With end gaps, the visible length is the total including them; otherwise it is the
        // stored residue count.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // First trailing gap position; 3 leading gaps and 10 residues give 13.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // '-' counts as present whenever end gaps are enabled, without checking whether the gap
        // counts are nonzero.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // Characters the set cannot encode cannot be stored, so they return false before the
        // linear scan over internal residues.
        int[] indexByChar = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByChar.length) {
            return false;
        }
        if(indexByChar[c] < 0) {
            return false;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for (int i = 0; i < internalSequenceLength; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // length() minus the residue count is leading plus trailing gaps. Internal '-' codes
            // are still added by the scan below when '-' is in the set.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByChar = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByChar.length) {
            return count;
        }
        if(indexByChar[c] < 0) {
            return count;
        }
        final int internalSequenceLength = getInternalSequenceLength();
        for (int i = 0; i < internalSequenceLength; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0 without end gaps, in int 1 after the
        // leading gap count, or in int 2 when int 1 holds a per-instance total. The mask strips
        // residue bits that share that word.
        return getInt(hasEndGaps() ? (sequenceLengthWithEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        else {
            // With end gaps, int 0 holds the whole leading gap count as a full 32-bit value.
            return getInt(0);
        }
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        else {
            // Whatever the total leaves after the leading gaps and the residues.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        else {
            // The leading trim is the first length-width field after the characters, and the
            // trailing trim is the next one.
            return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        else {
            final int lengthBits = getNumberOfBitsUsedToStoreLength();
            return readBits(getTrimDataBitOffset()+lengthBits,lengthBits);
        }
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Indexes outside 0 to length()-1 are rejected first; positions in end gaps then report
        // Integer.MIN_VALUE instead of a quality.
        if ((index < 0) || (index >= length())) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }
        else {
            int leadingGapsLength = getLeadingGapsLength();
            if (index < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            int newIndex = index - leadingGapsLength;
            if (newIndex < getInternalSequenceLength()) {
                return getQualityAt(newIndex);
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * @param index real index within storage
     * @return the phred like value of the storage at index
     * @throws IndexOutOfBoundsException if index is not within used storage indexes
     * @throws UnsupportedOperationException if the storage has no sequence qualities
     */
    /*package*/ int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int charValue = getRawCharValue(index);
        int numberOfBases = getStates().length;
        return charValue / numberOfBases;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        // The residue character is decoded with the same modulo wrap as charAtIgnoringEndGaps; a
        // quality term is added above bit 8 only when hasSequenceQualities is true.
        int position = getRawCharValue(index);
        char[] geneticCode = getStates();
        int numberOfBases = geneticCode.length;
        int charValue;
        if(position < numberOfBases) {
            charValue = geneticCode[position];
        }
        else {
            charValue = geneticCode[position % numberOfBases];
        }
        if (hasSequenceQualities()) {
            charValue += position / numberOfBases << 8;
        }
        return charValue;
    }

    @Override
    public int countGaps(int start, int end) {
        int gapCount = 0;
        // Counts gaps in the half-open range from start to end; a range lying wholly in the
        // leading or trailing end gaps is all gaps.
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }
        // Otherwise the end-gap parts at either side are counted arithmetically and clipped off,
        // so only internal positions are scanned. Example: 3 leading gaps, 10 residues and range 1
        // to 15 count 2 + 2, then scan 3 to 12.
        if (start < getLeadingGapsLength()) {
            gapCount += (getLeadingGapsLength() - start);
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            gapCount += (end - getTrailingGapsStartIndex());
            end = getTrailingGapsStartIndex();
        }

        // Internal positions are scanned for '-' only when the character set can encode it.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = start; i < end; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps, this returns false with no bounds check.
        if(!hasEndGaps()) {
            return false;
        }
        // Negative indexes land in the leading branch and go to throwIndexOutOfBounds; indexes at
        // or past length() go there from the trailing branch.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBounds(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBounds(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // The short-circuit keeps charAt from running for end-gap positions.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Class-wide like the layout fields, and set and read only through the two methods below.
     */
    private static ConstructorAccessor constructorAccessor;

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy4IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

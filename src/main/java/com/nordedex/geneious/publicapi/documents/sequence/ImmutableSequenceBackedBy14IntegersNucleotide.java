/*
 * Stores an immutable nucleotide sequence packed into fourteen int fields, and reads characters,
 * end gaps, trims and lengths back out as bit fields. Layout settings (length width, bits per
 * character, state table, end-gap mode, trims) live in static fields shared by every instance of
 * the class. They are written through the *Static setters, so they must be set before any instance
 * is read. From bit 0, each instance's ints hold an optional leading-gap count, an optional total
 * length, the internal length in the low lengthBits, then the character codes, optional leading
 * and trailing trim lengths, and name data. Reads go through getInt, readCharCode and readBits,
 * and charAt, getData and the gap and trim queries build on them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy14IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * 448 bits of per-instance data: storage0 holds bits 0 to 31, storage1 bits 32 to 63 and so
     * on, with bits in each int counted from the least significant end.
     */
    private int storage0, storage1, storage2, storage3, storage4, storage5, storage6, storage7, storage8, storage9, storage10, storage11, storage12, storage13;

    public ImmutableSequenceBackedBy14IntegersNucleotide() {}

    @Override
    public int getInt(int i) {
        // Maps an int index to its field. Any index outside 0 to 13, negatives included, throws
        // IllegalArgumentException, so a bit offset past 447 fails here.
        switch(i) {
        case 0: return storage0;
        case 1: return storage1;
        case 2: return storage2;
        case 3: return storage3;
        case 4: return storage4;
        case 5: return storage5;
        case 6: return storage6;
        case 7: return storage7;
        case 8: return storage8;
        case 9: return storage9;
        case 10: return storage10;
        case 11: return storage11;
        case 12: return storage12;
        case 13: return storage13;
        default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 14);
        }
    }

    @Override
    public void setInt(int i, int val) {
        // Same index mapping as getInt, with the same exception for indices outside 0 to 13.
        switch(i) {
        case 0: storage0 = val; return;
        case 1: storage1 = val; return;
        case 2: storage2 = val; return;
        case 3: storage3 = val; return;
        case 4: storage4 = val; return;
        case 5: storage5 = val; return;
        case 6: storage6 = val; return;
        case 7: storage7 = val; return;
        case 8: storage8 = val; return;
        case 9: storage9 = val; return;
        case 10: storage10 = val; return;
        case 11: storage11 = val; return;
        case 12: storage12 = val; return;
        case 13: storage13 = val; return;
        default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 14);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 14;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        // Storage is fixed at fourteen fields, so every call throws whatever the argument.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always false here, so getQualityAt throws UnsupportedOperationException and
        // getCharAndQualityAtIgnoringEndGaps adds no quality bits.
        return false;
    }

    /**
     * Static, like the other layout fields below: one value is shared by all instances and is set
     * through setNumberOfBitsUsedToStoreLengthStatic.
     */
    private static int lengthBits;
    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }
    private static int lengthMask;
    public int getLengthMask() {
        return lengthMask;
    }
    private static boolean endGapsFlag;
    @Override
    public boolean hasEndGaps() {
        return endGapsFlag;
    }
    /**
     * Shared total length including end gaps; 0 and -1 are special values read by
     * getLengthOfSequenceIncludingEndGaps.
     */
    private static int lengthIncludingEndGaps;
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A shared value of 0 returns 0. A value of -1 means each instance keeps its own total in
        // int 1, after the leading-gap count in int 0. Any other value is the total for every
        // instance, e.g. 500 returns 500 with no storage read.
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

    private static int bitsPerChar;
    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }
    private static char[] states;
    @Override
    public char[] getStates() {
        return states;
    }
    private static SequenceCharacterSets.CharacterSet characterSet;
    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }
    private static Object compactNamePattern;
    @Override
    public Object getNamePatternObject() {
        return compactNamePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        // Writes the static field, so the pattern changes for every instance of the class.
        this.compactNamePattern = compactNamePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet ch, int bits) {
        this.characterSet = ch;
        // Caches the state table from the character set. charAtIgnoringEndGaps and getData index
        // it directly, so this must run before any character is read, or states.length throws
        // NullPointerException.
        this.states = ch.getCharacterSet();
        this.bitsPerChar = bits;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        this.lengthBits = bits;
        // Builds a mask of lengthBits low one bits by doubling and adding one; for 10 bits the
        // loop gives 1, 3, 7 up to 1023, and for 32 bits it ends with all bits set.
        lengthMask = 0;
        for (int i = 0; i < lengthBits; i++) {
            lengthMask = 2 * lengthMask + 1;
        }
        // Character data starts right after the internal length field. It moves 32 bits further
        // for the leading-gap int when end gaps are on, and 32 more for a per-instance total; e.g.
        // 10 length bits with end gaps and a shared total give 42. This setter and
        // setHasEndGapsStatic both recompute the offset from the current statics, so whichever
        // runs last leaves the right value.
        charSequenceDataBitOffset =
                getNumberOfBitsUsedToStoreLength()+
                (endGapsFlag ? 32 : 0) +
                (endGapsFlag && ImmutableSequenceBackedBy14IntegersNucleotide.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        endGapsFlag = hasEndGaps;
        // Stored before the offset is recomputed, because the expression below reads the -1
        // per-instance marker from this field.
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset =
                getNumberOfBitsUsedToStoreLength()+
                (endGapsFlag ? 32 : 0) +
                (endGapsFlag && ImmutableSequenceBackedBy14IntegersNucleotide.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    private static boolean trimsFlag;
    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        this.trimsFlag = hasTrims;
    }

    private static int charSequenceDataBitOffset;
    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }
    @Override
    public boolean hasTrims() {
        return trimsFlag;
    }



    /**
     * Bits taken by the character codes, e.g. 4 bits times 100 characters gives 400; the trim data
     * starts right after them.
     */
    private int getSequenceDataBitLength() {
        return (getBitsPerCharIncludingQuality() * getInternalSequenceLength());
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // With end gaps, indices before the leading-gap count, and at or after leading plus
        // internal length, read as '-' without touching the character bits. E.g. with 3 leading
        // gaps and 5 characters, index 2 gives '-', index 4 reads stored character 1 and index 8
        // gives '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * Get the character at the given index, <b>ignoring leading/trailing gaps</b>.
     * <p>
     * This can be used as a faster alternative to {@link #charAt(int)} when it is known that the index is within the
     * sequence bounds (i.e. not a leading/trailing gap)
     *
     * @see #charAt(int)
     *
     * @param index index of the character
     * @return char at {@code index}
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int charCode = readCharCode(index);

        // Codes at or above the state count carry a quality above the state (code = quality *
        // states + state), so the remainder recovers the state; e.g. with 4 states, code 13 gives
        // state 1.
        if (charCode < states.length) {
            return states[charCode];
        }
        return states[charCode % states.length];
    }

    /**
     * @param start index in the sequence to start
     * @param length number of characters to get.  If 0, nothing is done
     * @param sequenceData An array to receive the bases.  This is an OUT parameter.
     * @param qualities An array to receive qualities. May be null.  This is an OUT parameter.
     * @param outOffset Index of the first element in {@code sequenceData} to get the first character and in
     * {@code qualities} for the first quality.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public void getData(int start, int length, byte[] sequenceData, byte[] qualities, int outOffset) {
        if (length == 0) {
            return;
        }
        final int charSize = getBitsPerCharIncludingQuality();

        // Absolute bit position of the first requested character; e.g. 2-bit characters starting
        // at 20 with a data offset of 10 give bit 50, which is int 1 at shift 18.
        final int offset = start * charSize + getCharSequenceDataBitOffset();
        int index = offset >> 5;
        //if we are in the first bit of an integer then there is nothing to shift
        int shiftStartBitIndex = offset & 31;

        // readResults holds only the unread bits of the current int, shifted down so the next code
        // sits at bit 0; the unsigned shift keeps the vacated top bits zero.
        int readResults = getInt(index) >>> shiftStartBitIndex;
        int remainingBitsOfInt = 32 - shiftStartBitIndex;

        int bitMask = ((1 << charSize) - 1);
        char[] chars = getStates();
        int numStates = chars.length;

        if (!hasSequenceQualities()) {
            if (qualities != null) {
                // No qualities are stored, so the requested quality range is cleared to zero.
                Arrays.fill(qualities, 0, length, (byte)0);
            }
            for (int i = 0; i < length; i++) {
                int bitsLeft = remainingBitsOfInt - charSize;
                int charCode;
                // The whole code fits in the bits left in this int: take the low charSize bits and
                // shift them out.
                if (bitsLeft >= 0) {
                    charCode = readResults & bitMask;
                    remainingBitsOfInt = bitsLeft;
                    readResults >>>= charSize;
                } else {
                    // The code spans two ints: the leftover bits of this int become the high part
                    // and the low overflowBits of the next int the low part, the same order
                    // readCharCode uses. E.g. a 3-bit code with 2 bits left takes those 2 as its
                    // top bits and 1 bit from the next int.
                    int overflowBits = -bitsLeft;
                    charCode = readResults << overflowBits;
                    index++;
                    readResults = getInt(index);
                    charCode += readResults & ((1 << overflowBits)-1);
                    remainingBitsOfInt = 32 - overflowBits;
                    readResults >>>=  overflowBits;
                }

                sequenceData[outOffset++] = (byte) chars[charCode];
            }
        } else {
            int qualOffset;
            int charMask;
            boolean qualsAndCharsTogether;
            // For 4, 8 or 16 states, the state fills the low 2, 3 or 4 bits and the quality the
            // bits above, so masking and shifting give the same results as remainder and quotient
            // by the state count.
            if(numStates == 4) {
                qualsAndCharsTogether = true;
                qualOffset = 2;
                charMask = 3;
            } else if(numStates == 8) {
                qualsAndCharsTogether = true;
                qualOffset = 3;
                charMask = 7;
            } else if(numStates == 16) {
                qualsAndCharsTogether = true;
                qualOffset = 4;
                charMask = 15;
            } else {
                qualsAndCharsTogether = false;
                qualOffset = charMask = 0;
            }
            for (int i = 0; i < length; i++) {
                int bitsLeft = remainingBitsOfInt - charSize;
                int charCode;
                if (bitsLeft >= 0) {
                    charCode = readResults & bitMask;
                    remainingBitsOfInt = bitsLeft;
                    readResults >>>= charSize;
                } else {
                    int overflowBits = -bitsLeft;
                    charCode = readResults << overflowBits;
                    index++;
                    readResults = getInt(index);
                    charCode += readResults & ((1 << overflowBits)-1);
                    remainingBitsOfInt = 32 - overflowBits;
                    readResults >>>=  overflowBits;
                }

                if(qualsAndCharsTogether) {
                    sequenceData[outOffset] = (byte) chars[charCode & charMask];
                    if(qualities != null) {
                        qualities[outOffset] = (byte) (charCode >>> qualOffset);
                    }
                } else {
                    // Other state counts decode by division: the quotient is the quality, capped
                    // at 255 to fit a byte, and the remainder is the state; e.g. 5 states and code
                    // 23 give quality 4 and state 3.
                    int quality = 0;
                    if(charCode >= numStates) {
                        quality = charCode / numStates;
                        if(quality > 0xFF) {
                            quality = 0xFF;
                        }
                        charCode %= numStates;
                    }
                    sequenceData[outOffset] = (byte) chars[charCode];
                    if(qualities != null) {
                        qualities[outOffset] = (byte) quality;
                    }
                }
                outOffset++;
            }
        }
    }

    /**
     * Reads one code of getBitsPerCharIncludingQuality bits at a character index. A code may
     * straddle at most two ints, which the assert checks.
     */
    int readCharCode(int index) {
        int allBits = getBitsPerCharIncludingQuality();
        final int offset = index * allBits + getCharSequenceDataBitOffset();
        final int lastBitIndex = offset + allBits - 1;
        final int offsetIntIndex = offset >>> 5;
        final int lastIntIndex = lastBitIndex >>> 5;

        //offset % 32
        int shiftStartBitIndex = offset & 31;
        int readResults = getInt(offsetIntIndex) >>> shiftStartBitIndex;
        if (offsetIntIndex == lastIntIndex) {
            int bitMaskSize = ((1 << allBits) - 1);
            return readResults & bitMaskSize;
        }

        assert offsetIntIndex == lastIntIndex - 1;
        //lastBitIndex % 32
        int overflowBits = (lastBitIndex & 31) + 1;
        int overflowValues = getInt(lastIntIndex) & ((1 << overflowBits)-1);
        return (readResults << overflowBits) + overflowValues;
    }

    /**
     * The same two-int read as readCharCode, but with an explicit bit offset and width; the trim
     * lengths are read through it.
     */
    private int readBits(int offset, int numBits) {
        final int lastBitIndex = offset + numBits - 1;
        final int offsetIntIndex = offset >>> 5;
        final int lastIntIndex = lastBitIndex >>> 5;

        //offset % 32
        int shiftStartBitIndex = offset & 31;
        int readResults = getInt(offsetIntIndex) >>> shiftStartBitIndex;
        if (offsetIntIndex == lastIntIndex) {
            int bitMaskSize = ((1 << numBits) - 1);
            return readResults & bitMaskSize;
        }

        assert offsetIntIndex == lastIntIndex - 1;
        //lastBitIndex % 32
        int overflowBits = (lastBitIndex & 31) + 1;
        int overflowValues = getInt(lastIntIndex) & ((1 << overflowBits)-1);
        return (readResults << overflowBits) + overflowValues;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the character codes directly.
        return getCharSequenceDataBitOffset() + getSequenceDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims are present they take two lengthBits-wide fields, leading then trailing, so
        // name data begins that many bits later; e.g. 10 length bits add 20.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() <<1) : 0);
    }

    public int length() {
        // With end gaps the length counts leading and trailing gaps; otherwise only the stored
        // characters count.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap, e.g. 3 leading gaps and 5 characters give 8. Without
        // end gaps it is simply the internal length.
        return getLeadingGapsLength()+getInternalSequenceLength();
    }


    @Override
    public boolean contains(char c) {
        // With end gaps turned on, a '-' query returns true without scanning the stored
        // characters.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set's case-sensitive index table, or mapped to a negative index,
        // cannot be encoded, so the scan is skipped.
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            return false;
        }

        if(indexByCharacterCaseSensitive[c] < 0) {
            return false;
        }

        int internalSequenceLength = getInternalSequenceLength();
        for(int i=0; i<internalSequenceLength; i++) {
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
            // Every end-gap position reads as '-', so their count is the total length minus the
            // stored characters; the stored characters are scanned for '-' as well.
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            return count;
        }

        if(indexByCharacterCaseSensitive[c] < 0) {
            return count;
        }

        int internalSequenceLength = getInternalSequenceLength();
        for(int i=0; i<internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // Picks the int whose low lengthBits hold the internal length: int 0 without end gaps, and
        // int 1 with end gaps and a shared total. It is int 2 when the total is per instance (-1),
        // since leading gaps take int 0 and that total takes int 1. The mask strips the character
        // bits packed above the length.
        return getInt(hasEndGaps() ? (getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2 : 1): 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, the whole of int 0 is the leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Total minus leading gaps minus stored characters; e.g. total 12, 3 leading gaps and 5
        // characters leave 4 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first lengthBits-wide field after the character data.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int stringLengthBits = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return readBits(getTrimDataBitOffset()+stringLengthBits, stringLengthBits);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checks the index against the gapped length and returns Integer.MIN_VALUE inside leading
        // or trailing gaps. Other indices are shifted into stored-character positions.
        if(index<0 || index>=length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE; // No quality
        }
        index -= leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return getQualityAt(index);
        }
        return Integer.MIN_VALUE; // No quality
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int charCode = readCharCode(index);
        // Quality is the quotient of the code by the state count, matching the encoding code =
        // quality * states + state.
        return charCode/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int charCode = readCharCode(index);
        char[] states = getStates();
        int states_length = states.length;
        int r;
        // Returns the character in the low bits and, when qualities are stored, the quality
        // shifted up by 8; e.g. 'A' with quality 30 gives 65 + 7680 = 7745.
        if (charCode < states_length) {
            r = states[charCode];
        } else {
            r = states[charCode % states_length];
        }
        if (hasSequenceQualities()) {
            r += (charCode/ states_length) << 8;
        }
        return r;
    }

    @Override
    public int countGaps(int regionMin, int regionMax) {
        int gapCount = 0;
        // The region is half-open, with regionMin inclusive and regionMax exclusive. If it ends
        // before the leading gaps do, or starts at or after the trailing gaps, every position in
        // it is a gap.
        if (regionMax < getLeadingGapsLength() || regionMin >= getTrailingGapsStartIndex()) {
            gapCount += regionMax - regionMin;
        } else {
            // Otherwise the leading- and trailing-gap parts are counted and clipped off, leaving
            // only stored characters to scan.
            if (regionMin < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength() - regionMin;
                regionMin = getLeadingGapsLength();
            }
            if (regionMax > getTrailingGapsStartIndex()) {
                gapCount += regionMax - getTrailingGapsStartIndex();
                regionMax = getTrailingGapsStartIndex();
            }

            // The scan runs only when '-' has a non-negative index in the character set, since
            // otherwise no stored character can be a gap.
            int gapCharIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
            if (gapCharIndex >= 0) {
                for (int i = regionMin; i < regionMax; i++) {
                    if (charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Negative or too-large indices that fall in the gap ranges are passed to
        // reportIndexOutOfRange. Indices between the gaps return false unchecked, and without end
        // gaps no check is made at all.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // charAt runs only when isEndGap is false, so end gaps are decided from the stored counts
        // alone.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Static, so one accessor is shared by all instances of this class and replaced by any setter
     * call.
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

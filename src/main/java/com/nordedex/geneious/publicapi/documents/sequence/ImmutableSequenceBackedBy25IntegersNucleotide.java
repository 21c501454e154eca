/*
 * Holds one nucleotide sequence as an 800-bit record spread over 25 int fields. The record layout
 * (bits per character, bits for the length, end-gap and trim flags, character set) lives in static
 * fields shared by every instance. In bit order, the record holds an optional 32-bit leading gap
 * count, an optional 32-bit total length, the internal length, the packed characters, optional
 * leading and trailing trim lengths, then name data. The static setters fix the layout and
 * recompute the character data offset; charAt, getData and the gap and trim queries then decode
 * the record through getInt, readPackedValue and readBits.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy25IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Global bit b of the record is bit b & 31, counted from the least significant end, of the int
     * numbered b >> 5, so bit 40 is bit 8 of packedInt1; only getInt and setInt touch these fields
     * directly.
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
    private int packedInt11;
    private int packedInt12;
    private int packedInt13;
    private int packedInt14;
    private int packedInt15;
    private int packedInt16;
    private int packedInt17;
    private int packedInt18;
    private int packedInt19;
    private int packedInt20;
    private int packedInt21;
    private int packedInt22;
    private int packedInt23;
    private int packedInt24;

    /**
     * Every layout field below is static, so a value set through any instance changes how all
     * instances of this class decode their ints.
     */
    private static int lengthBitCount;
    private static int bitsPerChar;
    /**
     * Holds lengthBitCount one-bits and extracts the internal length from the int it shares with
     * character data.
     */
    private static int lengthMask;
    /**
     * Bit position where packed characters start: the length bits, plus 32 for the leading gap
     * count when end gaps are on, plus 32 more when each instance stores its own total length.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;

    /**
     * 0 means no stored total, -1 means each instance keeps its total length in int 1, and any
     * other value is one total shared by all instances.
     */
    private static int lengthIncludingEndGaps;

    /**
     * Decoding maps a packed value v to states[v], or to states[v % states.length] when quality is
     * packed above the state.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;

    private static Object namePatternObject;

    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;

    /**
     * All packed ints start at zero, which decodes as an internal length of zero and no leading
     * gaps.
     */
    public ImmutableSequenceBackedBy25IntegersNucleotide() {}

    /**
     * {@inheritDoc}
     */
    public int getInt(int index) {
        // Indexes outside 0 to 24 throw IllegalArgumentException, so a decoder that steps past bit
        // 799 fails here.
        switch(index) {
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
            case 11:
                return packedInt11;
            case 12:
                return packedInt12;
            case 13:
                return packedInt13;
            case 14:
                return packedInt14;
            case 15:
                return packedInt15;
            case 16:
                return packedInt16;
            case 17:
                return packedInt17;
            case 18:
                return packedInt18;
            case 19:
                return packedInt19;
            case 20:
                return packedInt20;
            case 21:
                return packedInt21;
            case 22:
                return packedInt22;
            case 23:
                return packedInt23;
            case 24:
                return packedInt24;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setInt(int index, int value) {
        // Uses the same index mapping and range check as getInt; placing bits inside the value is
        // left to the caller.
        switch(index) {
            case 0:
                packedInt0 = value;
                break;
            case 1:
                packedInt1 = value;
                break;
            case 2:
                packedInt2 = value;
                break;
            case 3:
                packedInt3 = value;
                break;
            case 4:
                packedInt4 = value;
                break;
            case 5:
                packedInt5 = value;
                break;
            case 6:
                packedInt6 = value;
                break;
            case 7:
                packedInt7 = value;
                break;
            case 8:
                packedInt8 = value;
                break;
            case 9:
                packedInt9 = value;
                break;
            case 10:
                packedInt10 = value;
                break;
            case 11:
                packedInt11 = value;
                break;
            case 12:
                packedInt12 = value;
                break;
            case 13:
                packedInt13 = value;
                break;
            case 14:
                packedInt14 = value;
                break;
            case 15:
                packedInt15 = value;
                break;
            case 16:
                packedInt16 = value;
                break;
            case 17:
                packedInt17 = value;
                break;
            case 18:
                packedInt18 = value;
                break;
            case 19:
                packedInt19 = value;
                break;
            case 20:
                packedInt20 = value;
                break;
            case 21:
                packedInt21 = value;
                break;
            case 22:
                packedInt22 = value;
                break;
            case 23:
                packedInt23 = value;
                break;
            case 24:
                packedInt24 = value;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getNumberOfIntegersOfStorage() {
        // Fixed capacity of 25 * 32 = 800 bits for lengths, characters, trims and name.
        return 25;
    }

    /**
     * {@inheritDoc}
     */
    public void setNumberOfIntegersOfStorage(int ints) {
        // Storage size is fixed by the 25 fields, so every call throws.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasEndGaps() {
        return endGaps;
    }

    /**
     * {@inheritDoc}
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        // A zero shared length returns 0 directly, while -1 sends the lookup to the per-instance
        // total held in int 1.
        if (lengthIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    /**
     * {@inheritDoc}
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw shared setting, so -1 is passed through here rather than resolved.
        return lengthIncludingEndGaps;
    }


    /**
     * {@inheritDoc}
     */
    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    /**
     * {@inheritDoc}
     */
    public char[] getStates() {
        return states;
    }

    /**
     * {@inheritDoc}
     */
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    /**
     * {@inheritDoc}
     */
    public Object getNamePatternObject() {
        return namePatternObject;
    }


    /**
     * {@inheritDoc}
     */
    protected void setCompactNamePatternStatic(Object namePattern) {
        namePatternObject = namePattern;
    }

    /**
     * {@inheritDoc}
     */
    public void setCharactersAndBitsPerCharStatic(final SequenceCharacterSets.CharacterSet characters, final int bitsPerCharIncludingQuality) {
        characterSet = characters;
        // The state table is read once here and reused by every decode until the next call.
        states = characters.getCharacterSet();
        bitsPerChar = bitsPerCharIncludingQuality;
    }

    /**
     * {@inheritDoc}
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        lengthBitCount = numberOfBitsUsedToStoreLength;
        // Builds a mask of lengthBitCount low one-bits by doubling and adding one each round, so
        // 10 bits gives 1023 and 32 rounds wrap to -1, with all bits set.
        lengthMask = 0;
        for (int i = 0; i < lengthBitCount; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The offset is recomputed here and in setHasEndGapsStatic from whatever the other setting
        // currently holds, so once both setters have run, either call order yields the same
        // offset.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps() ? 32 : 0) +
                (hasEndGaps() && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * {@inheritDoc}
     */
    public void setHasEndGapsStatic(boolean endGaps, int length) {
        // The parameter shadows the static field, hence the class-qualified assignment.
        ImmutableSequenceBackedBy25IntegersNucleotide.endGaps = endGaps;
        lengthIncludingEndGaps = length;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps() ? 32 : 0) +
                (hasEndGaps() && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * {@inheritDoc}
     */
    protected void setHasTrimsStatic(boolean trims) {
        ImmutableSequenceBackedBy25IntegersNucleotide.trims = trims;
    }

    /**
     * {@inheritDoc}
     */
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasTrims() {
        return trims;
    }

    private int getCharDataBitLength() {
        // Characters occupy bitsPerChar bits each with no padding, so 100 characters at 2 bits
        // take 200 bits.
        return  getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * {@inheritDoc}
     */
    public char charAt(int position) {
        // Without end gaps, aligned and ungapped positions coincide.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(position);
        }
        // Example: 3 leading gaps and an internal length of 5 give '-' at 0 to 2, stored
        // characters at 3 to 7 and '-' from 8 onward.
        int leadingGapsLength = getLeadingGapsLength();
        if (position < leadingGapsLength) {
            return '-';
        }
        position = position - leadingGapsLength;
        if (position < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(position);
        }
        return '-';
    }

    /**
     * {@inheritDoc}
     */
    public char charAtIgnoringEndGaps(int unGappedPosition) {
        int val = readPackedValue(unGappedPosition);
        // A value at or above the state count carries quality bits above the state, so the modulo
        // recovers the state index.
        return val < states.length ? states[val] : states[val % states.length];
    }



    /**
     * {@inheritDoc}
     */
    public void getData(int start, int length, byte[] stateBuffer, byte[] qualityBuffer, int offset) {
        // A zero length returns before any int is read.
        if (length == 0) {
            return;
        }
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Example: 2 bits per character and a 10-bit length with no end gaps put start 15 at bit
        // 40, which is int 1 shifted right by 8.
        int startBit = start * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int currentLongIndex = startBit >> 5;
        int currentDataOffset = startBit & 31;
        int currentLongValue = getInt(currentLongIndex) >>> currentDataOffset;
        // remaining counts the unread bits of the current int; the current value is kept shifted
        // so that its lowest bits are always the next ones to read.
        int remaining = 32 - currentDataOffset;

        int mask = (1 << bitsPerCharIncludingQuality) - 1;
        char[] states = getStates();
        int numStates = states.length;

        if (!hasSequenceQualities()) {
            if (qualityBuffer != null) {
                // Without qualities, the requested quality slots are zeroed up front.
                Arrays.fill(qualityBuffer, 0, length, (byte)0);
            }
            for (int j = 0; j < length; j++) {
                int value;
                remaining -= bitsPerCharIncludingQuality;
                if (remaining >= 0) {
                    value = currentLongValue & mask;
                    currentLongValue = currentLongValue >>> bitsPerCharIncludingQuality;
                } else {
                    // When a character runs past bit 31, the unread high bits of this int become
                    // the high part of the value and the lowest nextLongPrefixLength bits of the
                    // next int are appended below them, matching readPackedValue. Exactly
                    // exhausting an int leaves the current value at zero, so the next step takes
                    // all its bits from the following int.
                    int nextLongPrefixLength = -remaining;
                    value = currentLongValue << nextLongPrefixLength;
                    currentLongIndex++;
                    currentLongValue = getInt(currentLongIndex);
                    remaining = 32 - nextLongPrefixLength;
                    value += currentLongValue & (1 << nextLongPrefixLength) - 1;
                    currentLongValue = currentLongValue >>> nextLongPrefixLength;
                }
                // states[value] is indexed directly, so every value here must be below
                // states.length.
                stateBuffer[offset++] = (byte)states[value];
            }
        } else {
            int qualityMask;
            int shiftSize;
            boolean isSingleDigitQuality;
            // State counts of 4, 8 or 16 keep the state in the low 2, 3 or 4 bits and the quality
            // in the bits above; other counts encode the value as quality * numStates + state.
            if (numStates == 4) {
                isSingleDigitQuality = true;
                qualityMask = 3;
                shiftSize = 2;
            } else if (numStates == 8) {
                isSingleDigitQuality = true;
                qualityMask = 7;
                shiftSize = 3;
            } else if (numStates == 16) {
                isSingleDigitQuality = true;
                qualityMask = 15;
                shiftSize = 4;
            } else {
                isSingleDigitQuality = false;
                qualityMask = 0;
                shiftSize = 0;
            }
            for (int j = 0; j < length; j++) {
                int value;
                remaining -= bitsPerCharIncludingQuality;
                if (remaining >= 0) {
                    value = currentLongValue & mask;
                    currentLongValue = currentLongValue >>> bitsPerCharIncludingQuality;
                } else {
                    int nextLongPrefixLength = -remaining;
                    value = currentLongValue << nextLongPrefixLength;
                    currentLongIndex++;
                    currentLongValue = getInt(currentLongIndex);
                    remaining = 32 - nextLongPrefixLength;
                    value += currentLongValue & (1 << nextLongPrefixLength) - 1;
                    currentLongValue = currentLongValue >>> nextLongPrefixLength;
                }
                if (isSingleDigitQuality) {
                    stateBuffer[offset] = (byte)states[value & qualityMask];
                    if (qualityBuffer != null) {
                        qualityBuffer[offset] = (byte)(value >>> shiftSize);
                    }
                } else {
                    int quality = 0;
                    // Example with 5 states: value 23 gives quality 4 and state 3; quality is
                    // capped at 255 so that it fits a byte.
                    if (value >= numStates) {
                        quality = value / numStates;
                        if (quality > 0xFF) {
                            quality = 0xFF;
                        }
                        value = value % numStates;
                    }
                    stateBuffer[offset] = (byte)states[value];
                    if (qualityBuffer != null) {
                        qualityBuffer[offset] = (byte)quality;
                    }
                }
                offset++;
            }
        }

    }

    /**
     * Returns the bitsPerChar-bit value of one ungapped character. Example: 3 bits starting at bit
     * 30 take bits 30 and 31 of int 0 as the high two bits and bit 0 of int 1 as the low bit,
     * giving (int0 >>> 30) << 1 | (int1 & 1).
     */
    int readPackedValue(int unGappedPosition) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int startBit = unGappedPosition * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int endBit = startBit + bitsPerCharIncludingQuality - 1;
        int firstLongIndex = startBit >>> 5;
        int lastLongIndex = endBit >>> 5;
        int firstLongValue = getInt(firstLongIndex) >>> (startBit & 31);
        if (firstLongIndex == lastLongIndex) {
            return firstLongValue & (1 << bitsPerCharIncludingQuality) - 1;
        }
        assert firstLongIndex == lastLongIndex - 1;
        int lastLongValue = getInt(lastLongIndex);
        int numBitsInThisLong = 1 + (endBit & 31);
        return firstLongValue << numBitsInThisLong | (lastLongValue) & ((1 << numBitsInThisLong) - 1);
    }

    /**
     * Reads an arbitrary start bit and width with the same split-across-ints rule as
     * readPackedValue; it serves the trim lengths stored after the characters.
     */
    private int readBits(int startBit, int numberOfBits) {
        int endBit = startBit + numberOfBits - 1;
        int firstLongIndex = startBit >>> 5;
        int lastLongIndex = endBit >>> 5;
        int firstLongValue = getInt(firstLongIndex) >>> (startBit & 31);
        if (firstLongIndex == lastLongIndex) {
            return firstLongValue & (1 << numberOfBits) - 1;
        }
        assert firstLongIndex == lastLongIndex - 1;
        int lastLongValue = getInt(lastLongIndex);
        int numBitsInThisLong = 1 + (endBit & 31);
        return firstLongValue << numBitsInThisLong | (lastLongValue) & ((1 << numBitsInThisLong) - 1);
    }

    /**
     * {@inheritDoc}
     */
    public int getTrimDataBitOffset() {
        // Trim lengths follow directly after the last packed character.
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    /**
     * {@inheritDoc}
     */
    public int getNameDataBitOffset() {
        // With trims, two lengthBitCount-bit fields, leading then trailing, sit before the name
        // data.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // With end gaps, the length counts leading and trailing gaps; otherwise it counts only the
        // stored characters.
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() : getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        // Equals the internal length when there are no end gaps, since the leading gap count is
        // then 0.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // With end gaps enabled, '-' is reported present whatever the gap counts are.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character missing from the set's case-sensitive index table cannot be stored, so the
        // scan is skipped.
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return false;
        }

        int len = getInternalSequenceLength();
        for(int i=0; i<len; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // All end-gap positions count as '-', that is, the total length minus the stored
            // characters, so 10 - 5 = 5.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return count;
        }

        int len = getInternalSequenceLength();
        for(int i=0; i<len; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0, 1 or 2, depending on how many 32-bit
        // gap fields precede it; the mask strips the character bits that share that int.
        int lengthStart = hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0;
        return getInt(lengthStart) & getLengthMask();
    }

    /**
     * {@inheritDoc}
     */
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // When end gaps are on, the leading gap count occupies all of int 0.
        return getInt(0);
    }

    /**
     * {@inheritDoc}
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are derived rather than stored: a total of 10 with 3 leading gaps and an
        // internal length of 5 leaves 2.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * {@inheritDoc}
     */
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is the first of the two length-sized fields after the characters.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * {@inheritDoc}
     */
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int numBitsToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return readBits(getTrimDataBitOffset() + numBitsToStoreLength, numBitsToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(final int position) throws IndexOutOfBoundsException, UnsupportedOperationException  {
        // The range check uses the gapped length, so end-gap positions are valid and yield
        // Integer.MIN_VALUE instead of a quality.
        if(position < 0 || position >= length()) {
            throw new IndexOutOfBoundsException("Index " + position + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityValue(position);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(position < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int unGappedPosition = position - leadingGapsLength;
        if(unGappedPosition < getInternalSequenceLength()) {
            return getQualityValue(unGappedPosition);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The quality is the packed value divided by the state count, the inverse of value = quality *
     * numStates + state; without qualities the method throws UnsupportedOperationException.
     */
    int getQualityValue(int unGappedPosition) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (hasSequenceQualities()) {
            int val = readPackedValue(unGappedPosition);
            int numStates = getStates().length;
            return val / numStates;
        }
        throw new UnsupportedOperationException();
    }

    public int getCharAndQualityAtIgnoringEndGaps(int unGappedPosition) {
        int val = readPackedValue(unGappedPosition);
        char[] states = getStates();
        int num = states.length;
        // Returns the state character in the low bits and, when qualities are stored, the quality
        // shifted up by 8; 16 states and value 37 give states[5] plus 2 << 8.
        int toReturn = (val < num) ? states[val] : states[val % num];
        if (hasSequenceQualities()) {
            toReturn += (val / num) << 8;
        }
        return toReturn;
    }

    public int countGaps(int from, int to) {
        int count = 0;
        // A range lying wholly inside the leading or trailing gaps is all gap, so its width is
        // returned without decoding.
        if(to < getLeadingGapsLength() || from >= getTrailingGapsStartIndex()) {
            return to - from;
        }
        // Example: with leading gaps ending at 3 and trailing gaps starting at 8, from 1 and to 9
        // count 2 leading gaps plus 1 trailing gap, then scan only positions 3 to 7.
        if(from < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - from;
            from = getLeadingGapsLength();
        }
        if(to > getTrailingGapsStartIndex()) {
            count += to - getTrailingGapsStartIndex();
            to = getTrailingGapsStartIndex();
        }
        SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
        // If the character set has no '-', stored characters cannot be gaps and the scan is
        // skipped.
        if(characterSet.getIndexByCharacterCaseSensitive()['-'] < 0) {
            return count;
        }
        for(int i=from; i<to; i++) {
            if(charAt(i) == '-') {
                count++;
            }
        }
        return count;
    }

    public boolean isEndGap(final int unalignedPosition) {
        if (!hasEndGaps()) {
            return false;
        }
        // Bounds checks run only inside the end-gap regions, where a negative or too-large
        // position is passed to throwIndexOutOfBounds.
        if (unalignedPosition < getLeadingGapsLength()) {
            if (unalignedPosition < 0) {
                throwIndexOutOfBounds(unalignedPosition);
            }
            return true;
        }

        if (unalignedPosition >= getTrailingGapsStartIndex()) {
            if (unalignedPosition >= length()) {
                throwIndexOutOfBounds(unalignedPosition);
            }
            return true;
        }

        return false;
    }

    public boolean isGap(int position) {
        if(isEndGap(position)) {
            return true;
        }
        // Interior positions are gaps only when the stored character is '-'.
        return charAt(position)=='-';
    }

    /**
     * {@inheritDoc}
     */
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor constructorAccessor) {
        // Like the other static setters, this replaces the accessor for every instance.
        ImmutableSequenceBackedBy25IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    /**
     * {@inheritDoc}
     */
    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

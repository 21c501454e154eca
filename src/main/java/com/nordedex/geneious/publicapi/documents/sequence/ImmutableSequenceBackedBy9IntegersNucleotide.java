/*
 * Stores a nucleotide sequence as a packed bit string across nine int fields, which are read and
 * written by index through getInt and setInt. The layout settings are static fields: bits per
 * character, bits for the length, whether end gaps and trims exist, the character set and the name
 * pattern. Every instance of this class therefore shares one layout, and each static setter
 * changes it for all of them. The start of the character data is derived from the length-bit and
 * end-gap settings, so both setters must run before characters are read. Character lookups,
 * counts, gap queries and bulk copies all decode the bit string with the same offset arithmetic.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Nucleotide sequence whose packed data is stored in nine integer fields.
 * Values shared by every instance are held in static fields.
 */
class ImmutableSequenceBackedBy9IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * Backing storage for the packed sequence data, accessed by index through getInt/setInt
     */
  private int integerStorage0;
  /**
   * Bits are numbered from integerStorage0 upward, so bit 32*k + b is bit b of integer k. A value
   * that crosses an int boundary continues in the low bits of the next field.
   */
  private int integerStorage1;
  private int integerStorage2;
  private int integerStorage3;
  private int integerStorage4;
  private int integerStorage5;
  private int integerStorage6;
  private int integerStorage7;
  private int integerStorage8;

    /**
     * Static values that are the same for every sequence of a particular type
     * (don't need to be stored with object fields, and can be shared with all instances)
     */
    private static int bitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low bitsUsedToStoreLength bits set; it strips any other bits from the word holding
     * the internal length.
     */
    private static int lengthMask;
    /**
     * Bit index where the packed characters begin; both setNumberOfBitsUsedToStoreLengthStatic and
     * setHasEndGapsStatic recompute it.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * 0 means a total length of 0, and -1 means each instance keeps its own total length in
     * integer 1; any other value is the shared total length.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object compactNamePattern;
    private static ConstructorAccessor constructorAccessor;
    /**
     * True when assertions are not enabled for this class, which switches off the two-integer span
     * checks in getStateIndex and readBitField.
     */
    static final boolean assertionsDisabled = !ImmutableSequenceBackedBy9IntegersNucleotide.class.desiredAssertionStatus();

    public ImmutableSequenceBackedBy9IntegersNucleotide() {
    }

    @Override
    public int getInt(int index) {
        // Any index outside 0..8 throws rather than returning a default, so a bit position
        // computed past bit 287 fails at once.
        switch (index) {
            case 0:
                return integerStorage0;
            case 1:
                return integerStorage1;
            case 2:
                return integerStorage2;
            case 3:
                return integerStorage3;
            case 4:
                return integerStorage4;
            case 5:
                return integerStorage5;
            case 6:
                return integerStorage6;
            case 7:
                return integerStorage7;
            case 8:
                return integerStorage8;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 9");
        }

    }

    @Override
    public void setInt(int index, int value) {
        switch (index) {
            case 0:
                integerStorage0 = value;
                return;
            case 1:
                integerStorage1 = value;
                return;
            case 2:
                integerStorage2 = value;
                return;
            case 3:
                integerStorage3 = value;
                return;
            case 4:
                integerStorage4 = value;
                return;
            case 5:
                integerStorage5 = value;
                return;
            case 6:
                integerStorage6 = value;
                return;
            case 7:
                integerStorage7 = value;
                return;
            case 8:
                integerStorage8 = value;
                return;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 9");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 9;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The field count is fixed at nine, so resizing is always refused.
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
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // The shared setting decides where the total comes from: 0 returns 0, -1 reads integer 1
        // of this instance, and anything else is returned as is.
        if (lengthIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthIncludingEndGaps == -1) {
            //the length is not shared statically, so it is stored in the integer data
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
        return compactNamePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        // The assignment goes through this, but the field is static, so the pattern changes for
        // every instance.
        this.compactNamePattern = compactNamePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        // states caches the set's character array so that character decoding can index it
        // directly; bitsPerChar counts the state bits plus any quality bits per position.
        this.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        this.bitsPerCharIncludingQuality = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsUsed) {
        this.bitsUsedToStoreLength = bitsUsed;
        // Builds a mask of bitsUsed ones; for example, 5 bits grow the mask 1, 3, 7, 15, 31,
        // giving 0x1F.
        this.lengthMask = 0;
        for (int i = 0; i < bitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        //this must be called after bitsUsedToStoreLength is set, as the bitsUsedToStoreLength is used
        //to determine where the sequence data starts
        this.charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (this.endGaps ? 32 : 0) + (this.endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean endGaps, int lengthIncludingEndGaps) {
        this.endGaps = endGaps;
        // getInternalSequenceLength also reads this value to choose the integer holding the
        // length, so it is stored together with endGaps.
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        //this must be called after endGaps is set, as endGaps is used
        //to determine where the sequence data starts
        this.charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (this.endGaps ? 32 : 0) + (this.endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trims) {
        this.trims = trims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    private int getCharSequenceDataBitLength() {
        // Total bits taken by the characters; for example, 2 bits per character and 100 positions
        // give 200 bits, and the trim data follows right after them.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Positions are in gapped coordinates; for example, 3 leading gaps and 10 stored
        // characters map index 5 to stored index 2, and index 13 to '-' without reading any bits.
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        int internalIndex = index - leadingGapsLength;
        if (internalIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(internalIndex);
        }
        return '-';

    }

    /**
     * @param index the index of the character to retrieve.
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int stateIndex = getStateIndex(index);
        char[] stateChars = states;
        // A state index at or above the number of states carries quality bits above the state, and
        // the modulo keeps only the state; for example, 4 states and index 9 give states[1].
        if (stateIndex < stateChars.length) {
            return stateChars[stateIndex];
        } else {
            return stateChars[stateIndex % stateChars.length];
        }

    }

    @Override
    public void getData(final int startIndex, final int count, final byte[] dest, final byte[] destQualities, int destOffset) {
        if (count == 0) {
            //nothing to copy
            return;
        }


        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // For example, start 10, 2 bits per character and a data offset of 20 give bit 40, so
        // reading begins in integer 1 at bit 8.
        int bitPosition = startIndex * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int integerIndex = bitPosition >> 5;

        int firstIntOffset = bitPosition & 31;
        // Shift out any bits we don't want.
        int buffer = getInt(integerIndex) >>> firstIntOffset;
        int bufferLengthRemaining = 32 - firstIntOffset;
        // Mask of bitsPerChar ones; 2 bits give 0x3.
        int ATGC_MASK = (1 << bitsPerCharIncludingQuality) - 1;
        final char[] states = getStates();
        int stateLength = states.length;
        if (!hasSequenceQualities()) {
            //qualities are not present
            if (destQualities != null) {
                // Without stored qualities, the first count entries of destQualities are zeroed;
                // these start at index 0, while characters are written from destOffset.
                Arrays.fill(destQualities, 0, count, (byte) 0);
            }
            for (int i = 0; i < count; i++) {
                int s;

                // Each step takes bitsPerChar bits from the buffer. When too few remain, the
                // leftover low bits become the high part of the value and the rest comes from the
                // low bits of the next integer.
                int newBufferLengthRemaining = (bufferLengthRemaining - bitsPerCharIncludingQuality);
                if (newBufferLengthRemaining >= 0) {
                    s = buffer & ATGC_MASK;
                    buffer = buffer >>> bitsPerCharIncludingQuality;
                    bufferLengthRemaining = newBufferLengthRemaining;
                } else {
                    int negativeBufferLengthRemaining = -newBufferLengthRemaining;
                    // For example, with 1 bit left and 2 bits per character, the new remainder is
                    // -1. s becomes the leftover bit shifted left by 1, the next integer is loaded
                    // and its low bit is added, and 31 bits remain in the buffer.
                    s = buffer << negativeBufferLengthRemaining;
                    buffer = getInt(++integerIndex);
                    bufferLengthRemaining = 32 - negativeBufferLengthRemaining;
                    int bufMask = (1 << negativeBufferLengthRemaining) - 1;
                    s += (buffer) & bufMask;
                    buffer = buffer >>> negativeBufferLengthRemaining;

                }
                // s indexes states directly, with no modulo, on this path.
                byte character = (byte) states[s];
                dest[destOffset++] = character;
            }
        } else {
            //qualities are present so optimise whereever possible
            boolean bits2_6 = false;
            boolean bits3_6 = false;
            boolean bits4_4 = false;
            int shiftToGetQualities = 0;
            int maskToGetState = 0;
            // With 4, 8 or 16 states, the state is in the low 2, 3 or 4 bits and the quality is in
            // the bits above, so both come from a mask and a shift; other state counts fall back
            // to division.
            if (stateLength == 4) {
                bits2_6 = true;
                maskToGetState = 0x3;
                shiftToGetQualities = 2;
            } else if (stateLength == 8) {
                bits3_6 = true;
                maskToGetState = 0x7;
                shiftToGetQualities = 3;
            } else if (stateLength == 16) {
                bits4_4 = true;
                maskToGetState = 0xf;
                shiftToGetQualities = 4;
            }
            for (int i = 0; i < count; i++) {
                int s;

                int newBufferLengthRemaining = (bufferLengthRemaining - bitsPerCharIncludingQuality);
                if (newBufferLengthRemaining >= 0) {
                    s = buffer & ATGC_MASK;
                    buffer = buffer >>> bitsPerCharIncludingQuality;
                    bufferLengthRemaining = newBufferLengthRemaining;
                } else {
                    int negativeBufferLengthRemaining = -newBufferLengthRemaining;
                    s = buffer << negativeBufferLengthRemaining;
                    buffer = getInt(++integerIndex);
                    bufferLengthRemaining = 32 - negativeBufferLengthRemaining;
                    int bufMask = (1 << negativeBufferLengthRemaining) - 1;
                    s += (buffer) & bufMask;
                    buffer = buffer >>> negativeBufferLengthRemaining;

                }
                byte character;

                if (bits2_6 || bits3_6 || bits4_4) {
                    character = (byte) states[s & maskToGetState];

                    if (destQualities != null) {
                        // For example, with 4 states, s = 94 gives state 94 & 3 = 2 and quality 94
                        // >>> 2 = 23.
                        byte quality = (byte) (s >>> shiftToGetQualities);
                        destQualities[destOffset] = quality;
                    }

                } else {
                    byte q = 0;
                    // For other state counts, the packed value is quality * stateLength + state;
                    // for example, 5 states and s 23 give quality 4 and state 3, and qualities
                    // above 255 are clamped so they fit in a byte.
                    if (s >= stateLength) {
                        int quality = s / stateLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        q = (byte) quality;
                        s = s % stateLength;
                    }
                    character = (byte) states[s];
                    if (destQualities != null) {
                        destQualities[destOffset] = q;
                    }
                }
                dest[destOffset++] = character;
            }
        }
    }

    int getStateIndex(int index) {
        int bitsPerCharIncludingQuality1 = getBitsPerCharIncludingQuality();
        // Reads one packed value, state plus any quality, at a stored index. For example, with an
        // offset of 1 and 2 bits, index 15 starts at bit 31 and ends at bit 32; the result is the
        // top bit of integer 0 shifted left by 1, plus bit 0 of integer 1.
        int bitPosition = index * bitsPerCharIncludingQuality1 + getCharSequenceDataBitOffset();
        int lastBitIndex = bitPosition + bitsPerCharIncludingQuality1 - 1;
        int startIntegerIndex = bitPosition >>> 5;
        int lastIntegerIndex = lastBitIndex >>> 5;
        int buffer1 = getInt(startIntegerIndex) >>> (bitPosition & 31);
        if (startIntegerIndex == lastIntegerIndex) {
            return buffer1 & ((1 << bitsPerCharIncludingQuality1) - 1);
        }
        // A field of at most 32 bits can span no more than two adjacent integers.
        if (!assertionsDisabled && startIntegerIndex != lastIntegerIndex - 1) {
            throw new AssertionError();
        }
        int shiftIntegerRight = (lastBitIndex & 31) + 1;
        int buffer2 = getInt(lastIntegerIndex);
        int mask2 = ((1 << shiftIntegerRight) - 1);
        int total = (buffer1 << shiftIntegerRight) + (buffer2 & mask2);
        return total;
    }

    private int readBitField(int startBitIndex, int length) {
        // Reads length bits starting at startBitIndex with the same two-integer logic as
        // getStateIndex; the trim fields are read through it.
        int endBitIndex = startBitIndex + length - 1;
        int startIntegerIndex = startBitIndex >>> 5;
        int endIntegerIndex = endBitIndex >>> 5;
        int buffer1 = getInt(startIntegerIndex) >>> (startBitIndex & 31);
        if (startIntegerIndex == endIntegerIndex) {
            return buffer1 & ((1 << length) - 1);
        }
        if (!assertionsDisabled && startIntegerIndex != endIntegerIndex - 1) {
            throw new AssertionError();
        }
        int shiftIntegerRight = (endBitIndex & 31) + 1;
        int buffer2 = getInt(endIntegerIndex);
        int ATGC_MASK = ((1 << shiftIntegerRight) - 1);
        int total = (buffer1 << shiftIntegerRight) + (buffer2 & ATGC_MASK);
        return total;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data sits directly after the character data.
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // The trim data is two fields, each getNumberOfBitsUsedToStoreLength wide, so names start
        // twice that width later when trims exist.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // Length in gapped coordinates, so it includes the leading and trailing gaps when end gaps
        // exist.
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char base) {
        if (base == '-' && hasEndGaps()) {
            return true;
        }
        // The table maps a character to its state index, or to a negative value when the set lacks
        // it. A character outside the table or absent from the set returns false without scanning.
        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (base >= 0 && base < indexByCharacter.length) {
            if (indexByCharacter[base] < 0) return false;
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == base) {
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public int count(char base) {
        int total = 0;
        if (base == '-') {
            if(hasEndGaps()) {
                // The number of end-gap positions is the total length minus the stored length.
                total += length() - getInternalSequenceLength();
            }
        }
        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (base >= 0 && base < indexByCharacter.length) {
            if (indexByCharacter[base] < 0) return total;
            for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
                if (charAtIgnoringEndGaps(i) == base) {
                    total++;
                }
            }

        }
        return total;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length word is integer 0 without end gaps. With end gaps it is integer 2 when the
        // total length is kept per instance in integer 1, and integer 1 otherwise, after the
        // leading-gap count in integer 0.
        int data = getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0);
        return data & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        // With end gaps, the leading-gap count takes all of integer 0.
        return !hasEndGaps() ? 0 : getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 100, 10 leading gaps and 80 stored characters leave 10 trailing
        // gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        return !hasTrims() ? 0 : readBitField(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        final int lengthbtsl = getNumberOfBitsUsedToStoreLength();
        // The trailing trim field follows the leading trim field, one length width later.
        return readBitField(getTrimDataBitOffset() + lengthbtsl, lengthbtsl);
    }


    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int sequencePosition) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (sequencePosition < 0 || sequencePosition >= length()) {
            throw new IndexOutOfBoundsException(
                    "Index " + sequencePosition + " is not in the range 0->" + length());
        }
        // A position inside the end gaps yields Integer.MIN_VALUE instead of a quality.
        if (!hasEndGaps()) {
            return getQualityAt(sequencePosition);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (sequencePosition < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int internalIndex = sequencePosition - leadingGapsLength;
        if (internalIndex < getInternalSequenceLength()) {
            return getQualityAt(internalIndex);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityAt(int pos) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int s = getStateIndex(pos);
        // The quality is the packed value divided by the number of states; the remainder would be
        // the state.
        return s / getStates().length;

    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int stateIndex = getStateIndex(index);
        char[] states = getStates();
        int stateLength = states.length;
        int character;
        if (stateIndex < stateLength) {
            character = states[stateIndex];
        } else {
            character = states[stateIndex % stateLength];
        }
        int result = character;
        if (hasSequenceQualities()) {
            // Packs the character code in the low bits and the quality shifted left by 8; for
            // example, 'A' with quality 30 gives 65 + 7680.
            result += (stateIndex / stateLength) << 8;
        }
        return result;
    }

    /**
     * @param from The position to start counting gaps from (inclusive)
     * @param to   The position to stop counting gaps (exclusive)
     */
    @Override
    public int countGaps(int from, int to) {
        int numGaps = 0;
        // When the range overlaps no stored position, every position in it counts as a gap, giving
        // to - from.
        if (to >= getLeadingGapsLength() && from < getTrailingGapsStartIndex()) {
            // The parts of the range inside leading or trailing end gaps are counted whole and
            // clipped off, so the loop below sees only stored positions.
            if (from < getLeadingGapsLength()) {
                numGaps += getLeadingGapsLength() - from;
                from = getLeadingGapsLength();
            }
            if (to > getTrailingGapsStartIndex()) {
                numGaps += to - getTrailingGapsStartIndex();
                to = getTrailingGapsStartIndex();
            }
            // Stored positions are scanned for '-' only when the character set can hold '-'.
            if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for (int i = from; i < to; i++) {
                    if (charAt(i) == '-') {
                        numGaps++;
                    }
                }
            }
        } else {
            numGaps = to - from;
        }
        return numGaps;
    }

    @Override
    public boolean isEndGap(int sequencePosition) {
        if (!hasEndGaps()) {
            return false;
        }
        // Negative positions, and positions at or past length(), are passed to
        // reportIndexOutOfRange before the true result.
        if (sequencePosition < getLeadingGapsLength()) {
            if (sequencePosition < 0) {
                reportIndexOutOfRange(sequencePosition);
            }
            return true;
        }
        if (sequencePosition >= getTrailingGapsStartIndex()) {
            if (sequencePosition >= length()) {
                reportIndexOutOfRange(sequencePosition);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean isGap(int sequencePosition) {
        // End gaps are answered without decoding; any other position decodes its stored character
        // and tests it for '-'.
        return isEndGap(sequencePosition) || charAt(sequencePosition) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // Assigned to a static field, so every instance shares the accessor.
        this.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores one amino acid sequence, without qualities, as a bit-packed record in five int fields.
 * The layout parameters live in static fields that every instance of the class shares: the bits
 * used for the length, the bits per character, the character set, the end gap and trim flags, and
 * the name pattern. The record starts with a header, packed characters follow from low bit to high
 * bit, and then come optional trim lengths and name data. The header holds the leading gap count
 * and, when stored per instance, the total length, each in a full int, then the internal length in
 * the low bits of the next int. getInt and setInt address the five ints by index, and every reader
 * turns logical positions into bit offsets through getCharSequenceDataBitOffset. The two setters
 * that move the data offset each recompute it in full from the current static fields, so calling
 * them in either order leaves it consistent.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Represents an immutable sequence.
 * An immutable sequence has the sequence letters and (if present) sequence qualities 'set in stone'. That is, they
 * can never change.
 */
class ImmutableSequenceBackedBy5IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * First of five per-instance words holding the packed header and character data; getInt and
     * setInt map indexes 0 to 4 onto these fields.
     */
    private int storage0;
    private int storage1;
    private int storage2;
    private int storage3;
    private int storage4;
    /**
     * Static, so every instance of this class shares one layout; the setters ending in Static
     * change it for all instances at once, even though they assign through this.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * All ones in the low numberOfBitsUsedToStoreLength bits, used to pull the internal length out
     * of its header int.
     */
    private static int lengthMask;
    /**
     * Bit position where the first packed character begins, counted from bit 0 of storage0.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGapsFlag;
    private static boolean trimsFlag;
    /**
     * Either a total length shared by all instances, or -1, which means each instance stores its
     * own total in storage1.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy5IntegersAminoAcid() {

    }

    /**
     * Any offset outside 0 to 4, including a negative one, fails with IllegalArgumentException.
     */
    @Override
    public int getInt(int offset) {
        switch (offset) {
            case 0:
                return storage0;
            case 1:
                return storage1;
            case 2:
                return storage2;
            case 3:
                return storage3;
            case 4:
                return storage4;
            default:
                throw(new IllegalArgumentException("invalid index " + offset + ". Expected less than 5"));
        }

    }

    @Override
    public void setInt(int offset, int value) {
        switch (offset)
        {
            case 0:
                storage0 = value;
                return;
            case 1:
                storage1 = value;
                return;
            case 2:
                storage2 = value;
                return;
            case 3:
                storage3 = value;
                return;
            case 4:
                storage4 = value;
                return;
            default:
                throw(new IllegalArgumentException("invalid index " + offset + ". Expected less than 5"));
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 5;
    }

    /**
     * The number of storage ints is fixed by the five fields, so any request to change it fails.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int num) {
        throw(new IllegalArgumentException("Can't set number of integers on non-array backed implementations"));
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always false, so getData takes the plain character path and getQualityAt throws.
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGapsFlag;
    }

    /**
     * With the -1 marker the total comes from storage1 of this instance; any other value is shared
     * by all instances, and zero gives the same result as returning the field.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthOfSequenceIncludingEndGaps == 0) {
            // zero length sequence
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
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
        // Writes the static field, so the pattern is shared by every instance.
        this.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet set, int bitsPerCharIncludingQuality) {
        this.characterSet = set;
        // Caches the character array so charAtIgnoringEndGaps and getData can index it directly by
        // packed code.
        this.states = set.getCharacterSet();
        this.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        this.numberOfBitsUsedToStoreLength = bits;
        // The loop builds a mask of that many ones; for 10 bits it runs ten times to reach 1023. A
        // count of 32 or more leaves -1, all bits set, because the int wraps to that value and
        // stays there.
        lengthMask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // The data offset is the length bits, plus one int for the leading gaps when end gaps
        // exist, plus another int for a per-instance total; e.g. 16 length bits with end gaps and
        // a -1 total give 16 + 32 + 32 = 80.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGapsFlag ? Integer.SIZE : 0) +
                (endGapsFlag && lengthOfSequenceIncludingEndGaps == -1 ? Integer.SIZE : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGapsFlag, int lengthOfSequenceIncludingEndGaps) {
        this.endGapsFlag = hasEndGapsFlag;
        this.lengthOfSequenceIncludingEndGaps = lengthOfSequenceIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, recomputed here because the
        // end gap flag and the total length both feed into it.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (ImmutableSequenceBackedBy5IntegersAminoAcid.endGapsFlag ? Integer.SIZE : 0) +
                (ImmutableSequenceBackedBy5IntegersAminoAcid.endGapsFlag
                        && ImmutableSequenceBackedBy5IntegersAminoAcid.lengthOfSequenceIncludingEndGaps == -1 ? Integer.SIZE : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrimsFlag) {
        this.trimsFlag = hasTrimsFlag;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsFlag;
    }

    /**
     * Total bits of packed character data: bits per character times the internal length, with end
     * gaps excluded.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    public char charAt(int offset) {
        // Without end gaps a logical offset maps straight to the packed position.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(offset);
        }

        // Offsets below the leading count and offsets past the internal sequence read as '-'
        // without touching packed data; e.g. with 3 leading gaps and 5 internal characters, offset
        // 4 reads packed character 1 and offset 9 returns '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if (offset < leadingGapsLength) {
            return '-';   // leading gap character
        }
        offset -= leadingGapsLength;
        if (offset < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(offset);
        }
        // is after end gaps - trailing gap char
        return '-';
    }

    public char charAtIgnoringEndGaps(int offset) {
        int c = readPackedCharValue(offset);
        // A code at or past the state count is folded back with modulo, dropping any quality part
        // packed above the character bits; e.g. 20 states and code 45 give state 5.
        if (c < states.length) {
            return states[c];
        }
        else {
            return states[c % states.length];
        }
    }

    @Override
    public void getData(int firstCharacterNum, int count, byte[] characterDestinationArray, byte[] qualitiesDestinationArray, int destinationOffset) {

        // A zero count returns before any storage is read.
        if (count == 0) {
            return;
        }

        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Converts the first character into a bit position, then into an int index (divide by 32)
        // and a bit within that int (modulo 32).
        int bitOffset = firstCharacterNum * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int intOffset = bitOffset >> 5;
        int intOffsetBits = bitOffset & 0x1F; // maintain positive value

        // v holds the not yet consumed bits of the current int, shifted down to bit 0;
        // vAvailableBits counts how many are left.
        int v = getInt(intOffset) >>> intOffsetBits;
        int vAvailableBits = Integer.SIZE - intOffsetBits;
        int mask = (1 << bitsPerCharIncludingQuality) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        int maxChars = statesLength;

        if (!hasSequenceQualities()) {
            // Fills the first count entries of the quality array, from index 0, with zero.
            if (qualitiesDestinationArray != null) {
                Arrays.fill(qualitiesDestinationArray, 0, count, (byte) 0);
            }
            for (int i = 0; i < count; i++) {
                // A negative value means the character straddles two ints; e.g. 5 bits per
                // character with 2 bits left gives -3, so 3 bits come from the next int.
                int vastatesLength = vAvailableBits - bitsPerCharIncludingQuality;
                // assume (vAvailable >= 0 && vAvailable <= 32)
                int c;
                if (vastatesLength >= 0) {
                    c = v & mask;
                    v = v >>> bitsPerCharIncludingQuality;
                    vAvailableBits = vastatesLength;
                } else {
                    // we need bits from the next int
                    int nextIntBits = -vastatesLength;
                    // The bits left in the current int become the high part of the code and the
                    // low nextIntBits of the next int are added below them, matching
                    // readPackedCharValue.
                    c = v << nextIntBits;
                    intOffset++;
                    v = getInt(intOffset);
                    // After nextIntBits are taken from the fresh int, 32 minus that many bits
                    // remain for later characters.
                    vAvailableBits = Integer.SIZE - nextIntBits;
                    c += (v & ((1 << nextIntBits) - 1));
                    v = v >>> nextIntBits;
                }
                // The packed code indexes states directly here, without the modulo fold used by
                // charAtIgnoringEndGaps.
                characterDestinationArray[destinationOffset++] = (byte) states[c];
            }
        } else {
            int maxCharactersMask;
            int qualityShift;
            if (maxChars == 4) {
                maxCharactersMask = 0x3;
                qualityShift = 2;
            } else if (maxChars == 8) {
                maxCharactersMask = 0x7;
                qualityShift = 3;
            } else if (maxChars == 16) {
                maxCharactersMask = 0xF;
                qualityShift = 4;
            } else {
                maxCharactersMask = 0;
                qualityShift = 0;
            }
            for (int i = 0; i < count; i++) {
                int vastatesLength = vAvailableBits - bitsPerCharIncludingQuality;
                // assume (vAvailable >= 0 && vAvailable <= 32)
                int c;
                if (vastatesLength >= 0) {
                    c = v & mask;
                    v = v >>> bitsPerCharIncludingQuality;
                    vAvailableBits = vastatesLength;
                } else {
                    // we need bits from the next int
                    int nextIntBits = -vastatesLength;
                    c = v << nextIntBits;
                    intOffset++;
                    v = getInt(intOffset);
                    vAvailableBits = Integer.SIZE - nextIntBits;
                    c += (v & ((1 << nextIntBits) - 1));
                    v = v >>> nextIntBits;
                }
                if (maxCharactersMask != 0) {
                    characterDestinationArray[destinationOffset] = (byte) states[c & maxCharactersMask];
                    if (qualitiesDestinationArray != null) {
                        qualitiesDestinationArray[destinationOffset] = (byte) (c >>> qualityShift);
                    }
                } else {
                    int quality = 0;
                    if (c >= maxChars) {
                        quality = c / maxChars;
                        if (quality > 255) {
                            quality = 255;
                        }
                        c = c % maxChars;
                    }
                    characterDestinationArray[destinationOffset] = (byte) states[c];
                    if (qualitiesDestinationArray != null) {
                        qualitiesDestinationArray[destinationOffset] = (byte) quality;
                    }
                }
                destinationOffset++;
            }
        }
    }

    /**
     * Reads the bi-bit code of an internal character. When the code spans two ints, the upper bits
     * of the first int form the high part and the low bits of the next int form the low part; e.g.
     * bi 5 at bit 30 takes 2 bits from int 0, shifts them left by 3, and adds the low 3 bits of
     * int 1.
     */
    int readPackedCharValue(int offset) {
        final int bi = getBitsPerCharIncludingQuality();
        int startBitIndex = (offset * bi) + getCharSequenceDataBitOffset();
        int endBitIndex = startBitIndex + bi - 1;
        int startBitInt = startBitIndex >>> 5; // divide by 32
        int endBitInt = endBitIndex >>> 5;
        int charValue = getInt(startBitInt) >>> (startBitIndex & 0x1F);
        if (startBitInt == endBitInt) { // value is in 0 or 1 int
            return charValue & (((1) << bi) - 1);
        } else {
            assert startBitInt == endBitInt - 1; // value is in at most 2 ints
            int endBitOffset = (endBitIndex & 0x1F) + 1;
            charValue = (charValue << endBitOffset) + (getInt(endBitInt) & (((1) << endBitOffset) - 1));
            return charValue;
        }
    }

    /**
     * Same two-int read as readPackedCharValue, but for any bit position and width; the trim
     * length getters use it.
     */
    private int readPackedBits(int bitOffset, int bitLength) {
        int endBitIndex = bitOffset + bitLength - 1;
        int startBitInt = bitOffset >>> 5; // divide by 32
        int endBitInt = endBitIndex >>> 5;
        int charValue = getInt(startBitInt) >>> (bitOffset & 0x1F);
        if (startBitInt == endBitInt) { // value is in 0 or 1 int
            return charValue & (((1) << bitLength) - 1);
        } else {
            assert startBitInt == endBitInt - 1; // value is in at most 2 ints
            int endBitOffset = (endBitIndex & 0x1F) + 1;
            charValue = (charValue << endBitOffset) + (getInt(endBitInt) & (((1) << endBitOffset) - 1));
            return charValue;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data starts right after the last packed character.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims exist they take two length-sized fields, leading then trailing, and name data
        // follows them.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }

    /**
     * With end gaps the length includes leading and trailing gaps; otherwise it is only the packed
     * character count.
     */
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps enabled '-' is reported present even if both gap counts are zero.
        if (c == '-' && hasEndGaps()) {
            return true;
        }

        SequenceCharacterSets.CharacterSet nscs = getCharacterSet();
        // A character missing from the case-sensitive index cannot be stored, so it is rejected
        // before the linear scan.
        final int[] index = nscs.getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= index.length || index[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // End gap positions count as '-' first; if the character set also maps '-', internal '-'
        // characters are added by the scan.
        if (c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }

        SequenceCharacterSets.CharacterSet nscs = getCharacterSet();
        final int[] index = nscs.getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= index.length || index[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, in int 1 after the leading gap int,
        // or in int 2 when storage1 also holds the total; the mask strips the character bits
        // packed above it in that int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // storage0 holds the leading gap count whenever end gaps are enabled.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever the total leaves after leading gaps and packed characters;
        // e.g. a total of 20 with 3 leading gaps and 12 internal characters gives 5.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-sized field after the character data.
        return readPackedBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int trimInt = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading trim field, one length width further on.
        return readPackedBits(getTrimDataBitOffset() + trimInt, trimInt);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int offset) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length including end gaps; end gap positions return
        // Integer.MIN_VALUE instead of a quality.
        if(offset < 0 || offset >= length()) {
            throw new IndexOutOfBoundsException("Index " + offset + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityAt(offset);
        }
        
        int leadingGapsLength = getLeadingGapsLength();
        if (offset < leadingGapsLength) {
            return Integer.MIN_VALUE; // leading gap quality symbol
        }
        offset -= leadingGapsLength;
        if (offset < getInternalSequenceLength()) {
            return getQualityAt(offset);
        }
        // is after end gaps
        return Integer.MIN_VALUE;
    }

    /**
     * The offset is an internal position that ignores end gaps; because hasSequenceQualities is
     * false here, this always throws UnsupportedOperationException.
     */
    int getQualityAt(int offset) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        final int c = readPackedCharValue(offset);
        return c / getStates().length;
    }

    /**
     * The character is folded like in charAtIgnoringEndGaps; quality is added above bit 8 only
     * when hasSequenceQualities holds, which it does not in this class.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int offset) {
        int c = readPackedCharValue(offset);
        char[] states = getStates();
        int statesLength = states.length;
        int charValue;
        if (c < statesLength) {
            charValue = states[c];
        }
        else {
            charValue = states[c % statesLength];
        }
        if (hasSequenceQualities()) {
            charValue += ((c / statesLength) << 8);
        }
        return charValue;
    }

    /**
     * Counts the gaps in the range from firstBase (inclusive) to endBase (exclusive).
     */
    public int countGaps(final int firstBase, final int endBase) {
        // The end bound is exclusive. When the range reaches the internal sequence, its leading
        // and trailing gap parts are counted by arithmetic and only the inner part is scanned;
        // e.g. with 3 leading gaps and 10 internal characters (trailing start 13), range 1 to 15
        // counts 2 leading and 2 trailing gaps, then scans positions 3 to 12.
        int gapCount = 0;
        int firstBaseToCheck = firstBase;
        int endBaseToCheck = endBase;
        if (endBaseToCheck >= getLeadingGapsLength() && firstBaseToCheck < getTrailingGapsStartIndex()) {
            if (firstBaseToCheck < getLeadingGapsLength()) {
                // add leading gaps to start of output
                gapCount += (getLeadingGapsLength() - firstBaseToCheck);
                firstBaseToCheck = getLeadingGapsLength();
            }
            if (endBaseToCheck > getTrailingGapsStartIndex()) {
                gapCount += endBaseToCheck - getTrailingGapsStartIndex();
                endBaseToCheck = getTrailingGapsStartIndex();
            }
            // If the character set has no '-', no internal position can hold a gap, so the scan is
            // skipped.
            final int gapCharIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
            if (gapCharIndex >= 0) {
                for(int i = firstBaseToCheck; i < endBaseToCheck; i++) {
                    if (charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
            return gapCount;
        }
        // the range lies entirely within the end gaps
        return endBaseToCheck - firstBaseToCheck;
    }

    /**
     * Offsets inside the end gaps return true after a check that calls throwIndexOutOfBounds for
     * negative offsets or offsets at or past length. Offsets between the gaps return false without
     * a check, and without end gaps every offset returns false.
     */
    public boolean isEndGap(int offset) {
        if (!hasEndGaps()) {
            return false;
        }
        if (offset < getLeadingGapsLength()) {
            if (offset < 0) {
                throwIndexOutOfBounds(offset);
            }
            return true;
        } else if (offset >= getTrailingGapsStartIndex()) {
            if (offset >= length()) {
                throwIndexOutOfBounds(offset);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int base) {
        // Short-circuits, so charAt is only called for positions outside the end gaps.
        return isEndGap(base) || charAt(base) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor1) {
        // Stored in a static field, so one accessor serves all instances of this class.
        constructorAccessor = constructorAccessor1;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

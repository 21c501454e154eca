/*
 * Stores one nucleotide sequence with per-residue qualities as a bit-packed record in eleven int
 * fields, while the layout (bits per character, length-field width, end-gap and trim settings,
 * character set) lives in static fields shared by every instance. The record holds, in order: an
 * optional leading-gap int, an optional total-length int when lengths vary, the internal length in
 * the low bits of the next int, the packed characters at a fixed width, optional trim lengths, and
 * then name data. The static setters configure the layout before any decoding. setHasEndGapsStatic
 * and setNumberOfBitsUsedToStoreLengthStatic each recompute the character-data offset, so calling
 * them in either order gives the same result. Each packed value is the quality times the alphabet
 * size plus the character index, and the character and quality readers go through getInt to decode
 * it.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * 11 integers of storage.
 *
 * WARNING - the static fields are shared between all instances of this class. Changing one of them
 * changes it for every instance of the class.
 */

class ImmutableSequenceBackedBy11IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * The eleven fields act as an int array indexed 0 to 10 through getInt and setInt. Bits are
     * numbered from the least significant bit of storageInt0 upward, 32 per field, which gives 352
     * bits for the whole record.
     */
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

    public ImmutableSequenceBackedBy11IntegersNucleotideGraph() {
    }

    @Override
    public int getInt(int i) {
        // Indexes 0 to 10 map to the fields. Any other index, including a negative one, throws
        // IllegalArgumentException, so a bit position past 351 in the readers surfaces as this
        // exception.
        switch (i) {
            case 0:
                return storageInt0;
            case 1:
                return storageInt1;
            case 2:
                return storageInt2;
            case 3:
                return storageInt3;
            case 4:
                return storageInt4;
            case 5:
                return storageInt5;
            case 6:
                return storageInt6;
            case 7:
                return storageInt7;
            case 8:
                return storageInt8;
            case 9:
                return storageInt9;
            case 10:
                return storageInt10;
        }
        throw new IllegalArgumentException("invalid index " + i + ". Expected less than 11");
    }

    @Override
    public void setInt(int i, int value) {
        // Uses the same mapping as getInt. An out-of-range index writes nothing and throws.
        switch (i) {
            case 0:
                storageInt0 = value;
                return;
            case 1:
                storageInt1 = value;
                return;
            case 2:
                storageInt2 = value;
                return;
            case 3:
                storageInt3 = value;
                return;
            case 4:
                storageInt4 = value;
                return;
            case 5:
                storageInt5 = value;
                return;
            case 6:
                storageInt6 = value;
                return;
            case 7:
                storageInt7 = value;
                return;
            case 8:
                storageInt8 = value;
                return;
            case 9:
                storageInt9 = value;
                return;
            case 10:
                storageInt10 = value;
                return;
        }
        throw new IllegalArgumentException("invalid index " + i + ". Expected less than 11");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 11;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int num) {
        // The storage width is fixed at eleven ints by the field declarations, so this always
        // throws instead of resizing.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always true, so every packed value is decoded as a combined character index and quality.
        return true;
    }

    /**
     * No chromatogram data is held here: the value getters throw UnsupportedOperationException,
     * the has-methods report false, and the length is zero.
     */
    public int getChromatogramValue(int i, int trace) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int traceIndex) {
        return false;
    }

    public int getChromatogramPositionForResidue(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }

    /**
     * Gives the width in bits of the internal length field and of each trim length. It is set only
     * through setNumberOfBitsUsedToStoreLengthStatic, which also derives lengthMask and the data
     * offset from it.
     */
    private static int bitsUsedToStoreLength;

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return bitsUsedToStoreLength;
    }

    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Holds the bit position of the first packed character. It depends on bitsUsedToStoreLength,
     * endGaps and lengthIncludingEndGapsStatic, and is recomputed whenever either setter that
     * changes them runs.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    private static int lengthIncludingEndGapsStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A static value of zero yields zero even when end gaps are on, and no storage is read.
        if (lengthIncludingEndGapsStatic == 0) {
            return 0;
        }
        // -1 means the length varies per sequence and is stored in the second int
        if (lengthIncludingEndGapsStatic == -1) {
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
    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        this.namePatternObject = compactNamePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerNucleotideCharIncludingQuality) {
        this.characterSet = characterSet;
        // The index into states is the character index used in packed values, so states.length is
        // the divisor that separates the character from the quality.
        states = characterSet.getCharacterSet();
        bitsPerCharIncludingQuality = bitsPerNucleotideCharIncludingQuality;
    }


    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        bitsUsedToStoreLength = bits;
        // Each pass shifts in a one bit. For example, bits = 12 gives 0xFFF (4095), and bits = 0
        // leaves the mask at zero.
        lengthMask = 0;
        for (int i = 0; i < bitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The length field shares an int with the start of the character data, so the offset is
        // the length width plus 32 bits for each whole int placed before it. With end gaps, a
        // 20-bit length and varying lengths, the offset is 20 + 32 + 32 = 84, so characters begin
        // at bit 20 of storageInt2.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) + //one int for the leading gaps length
                (endGaps && lengthIncludingEndGapsStatic == -1 ? 32 : 0); //get an extra int for the length if the sequence lengths vary
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int totalLength) {
        endGaps = hasEndGaps;
        lengthIncludingEndGapsStatic = totalLength;
        // The offset is recomputed here as well, so it is correct whichever of the two setters
        // runs last. It uses whatever length width was set before.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) + //one int for the leading gaps length
                (endGaps && lengthIncludingEndGapsStatic == -1 ? 32 : 0); //get an extra int for the length if the sequence lengths vary

    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    private int getCharSequenceBitLength() {
        // Gives the total number of bits of character data; the trim data starts directly after
        // it.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Positions in the leading and trailing gap regions are returned as '-' without reading
        // storage. For example, with 3 leading gaps and an internal length of 5, index 9 gives
        // internal index 6, which is past 5, so the result is '-'.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if (index < leadingGaps) {
            return '-';
        }
        int internalIndex = index - leadingGaps;
        if (internalIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(internalIndex);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // The remainder recovers the character index. With 4 states, the value 122 gives 122 % 4 =
        // 2, which is the third state. Values below states.length carry quality zero and skip the
        // division.
        int val = readPackedValue(index);
        if (val < states.length) {
            return states[val];
        }
        return states[val % states.length];
    }

    @Override
    public void getData(int startIndex, int length, byte[] sequenceDataDestination, byte[] qualityDataDestination, int destinationStartIndex) {
        // A zero length returns before any storage is read.
        if(length == 0){
            return;
        }
        int bits = getBitsPerCharIncludingQuality();
        // Converts the character index into an absolute bit position, then splits it into an int
        // index (position / 32) and a bit within that int. The variable value keeps the
        // not-yet-consumed upper bits of the current int, and bitsLeft counts how many of them
        // remain.
        startIndex = bits * startIndex + getCharSequenceDataBitOffset();
        int index = startIndex >> 5;
        int bitsShiftedOut = startIndex & 31;
        int value = getInt(index) >>> bitsShiftedOut;
        int bitsLeft = 32 - bitsShiftedOut;
        int mask = (1 << bits) - 1;

        char[] states = getStates();
        int size = states.length;
        if (!hasSequenceQualities()) {

            if (qualityDataDestination != null) {
                Arrays.fill(qualityDataDestination, 0, length, (byte) 0);
            }
            for (int i = 0; i < length; i++) {
                int bitsLeftAfterThisValue = bitsLeft - bits;
                int val;
                if (bitsLeftAfterThisValue >= 0) {
                    val = value & mask;
                    value >>>= bits;
                    bitsLeft = bitsLeftAfterThisValue;
                } else {
                    //value spans two ints
                    int extraBitsNeeded = -(bitsLeftAfterThisValue);
                    val = (value << extraBitsNeeded);

                    index++;
                    value = getInt(index);

                    bitsLeft = 32 - extraBitsNeeded;
                    val += (value) & ((1 << extraBitsNeeded) - 1);
                    value >>>= extraBitsNeeded;
                }

                sequenceDataDestination[destinationStartIndex++] = (byte) states[val];

            }
            return;
        }
        int qualityMask;
        int qualityEdge;
        int qualityShift;
        // For alphabets of 4, 8 or 16 states, the character index is the low log2(size) bits and
        // the quality is the bits above them, so masking and shifting replace % and /. qualityMask
        // only marks this fast path.
        if (size == 4) {
            qualityMask = 1;
            qualityEdge = 3;
            qualityShift = 2;
        } else if (size == 8) {
            qualityMask = 1;
            qualityEdge = 7;
            qualityShift = 3;
        } else if (size == 16) {
            qualityMask = 1;
            qualityEdge = 15;
            qualityShift = 4;
        } else {
            qualityMask = 0;
            qualityEdge = 0;
            qualityShift = 0;
        }
        // Each step takes the next bits-wide value from the low end of value. When fewer bits
        // remain than are needed, the leftover bits become the high part, and the low
        // extraBitsNeeded bits of the next int are added below them, the same way readPackedValue
        // does it.
        for (int i = 0; i < length; i++) {
            int bitsLeftAfterThisValue = bitsLeft - bits;
            int val;
            if (bitsLeftAfterThisValue >= 0) {
                val = value & mask;
                value >>>= bits;
                bitsLeft = bitsLeftAfterThisValue;
            } else {
                //value spans two ints
                int extraBitsNeeded = -(bitsLeftAfterThisValue);
                val = (value << extraBitsNeeded);

                index++;
                value = getInt(index);

                bitsLeft = 32 - extraBitsNeeded;
                val += (value) & ((1 << extraBitsNeeded) - 1);
                value >>>= extraBitsNeeded;
            }
            // For example, with 4 states, val 13 (binary 1101) gives the character states[13 & 3]
            // = states[1] and the quality 13 >>> 2 = 3.
            if (qualityMask != 0) {
                sequenceDataDestination[destinationStartIndex] = (byte) states[val & qualityEdge];
                if (qualityDataDestination != null) {
                    qualityDataDestination[destinationStartIndex] = (byte) (val >>> qualityShift);
                }
            } else {
                int qual = 0;
                // Other alphabet sizes use division. For example, with 5 states, val 23 gives
                // quality 4 and the character states[3]. The quality is capped at 255 before the
                // byte cast.
                if (val >= size) {
                    //we do need to get the quality
                    qual = val / size;
                    if (qual > 255) {
                        qual = 255;
                    }
                    val = val % size;
                }
                sequenceDataDestination[destinationStartIndex] = (byte) states[val];
                if (qualityDataDestination != null) {
                    qualityDataDestination[destinationStartIndex] = (byte) qual;
                }
            }
            destinationStartIndex++;
        }
    }

    /**
     * Reads the bits-wide value for one character index. When the value straddles two ints, the
     * bits from the lower int form the high part. Example with bits 5, offset 20 and index 2: the
     * start bit is 30 and the end bit is 34, so 2 bits come from storageInt0 (value >>> 30),
     * bitsShiftedIn is 3, and the result is (those 2 bits << 3) + (storageInt1 & 7).
     */
    int readPackedValue(int index) {
        int bits = getBitsPerCharIncludingQuality();
        index = bits * index + getCharSequenceDataBitOffset();
        int end = index + bits - 1;
        int l = index >>> 5;
        int r = end >>> 5;
        int value = getInt(l) >>> (index & 31);
        if (l == r) {
            return value & ((1 << bits) - 1);
        }
        assert (l == r - 1);
        int bitsShiftedIn = (end & 31) + 1;
        return (value << bitsShiftedIn) + (getInt(r) & ((1 << bitsShiftedIn) - 1));
    }

    /**
     * Performs the same two-int read as readPackedValue, but at an absolute bit position with an
     * explicit width. The trim getters use it.
     */
    private int readBits(int index, int length) {
        int end = index + length - 1;
        int l = index >>> 5;
        int r = end >>> 5;
        int value = getInt(l) >>> (index & 31);
        if (l == r) {
            return value & ((1 << length) - 1);
        }
        assert (l == r - 1);
        int bitsShiftedIn = (end & 31) + 1;
        return (value << bitsShiftedIn) + (getInt(r) & ((1 << bitsShiftedIn) - 1));
    }

    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim lengths, each bitsUsedToStoreLength wide. When there are
        // no trims, it starts right at the trim offset.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Gives the index of the first trailing gap. It equals length() when there are no trailing
        // gaps.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char ch) {
        // The end gaps contain '-', so that case is answered without scanning. A character outside
        // the case-sensitive lookup, or one with no index in the set, returns false before the
        // linear scan of the stored characters.
        if (ch == '-' && hasEndGaps()) {
            return true;
        }
        int[] charToCaseSensitiveIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (ch >= charToCaseSensitiveIndex.length || ch < 0) {
            return false;
        }
        if (charToCaseSensitiveIndex[ch] < 0) {
            return false;
        }
        int len = getInternalSequenceLength();
        for (int i = 0; i < len; i++) {
            if (charAtIgnoringEndGaps(i) == ch) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char ch) {
        int count = 0;
        if (ch == '-' && hasEndGaps()) {
            // End-gap dashes are counted arithmetically here. Dashes stored inside the sequence
            // are still added by the scan below if '-' is in the character set.
            count += length() - getInternalSequenceLength();
        }
        int[] charToCaseSensitiveIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (ch >= charToCaseSensitiveIndex.length || ch < 0) {
            return count;
        }
        if (charToCaseSensitiveIndex[ch] < 0) {
            return count;
        }
        int len = getInternalSequenceLength();
        for (int i = 0; i < len; i++) {
            if (charAtIgnoringEndGaps(i) == ch) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of one int. That is int 0 without end gaps, int
        // 1 after the leading-gap int, or int 2 when int 1 also holds a varying total length. The
        // mask strips the character bits that share that int.
        return getInt((hasEndGaps() ? lengthIncludingEndGapsStatic == -1 ? 2 : 1 : 0)) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 100 with 10 leading gaps and an internal length of 80 gives 10
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is the first of the two length-width fields at the trim offset; the
        // trailing trim is the second.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int len = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + len, len);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {

        // The bounds check covers the full length including end gaps. End-gap positions have no
        // stored quality and return Integer.MIN_VALUE.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if (index < leadingGaps) {
            return Integer.MIN_VALUE;
        }
        int internalIndex = index - leadingGaps;
        if (internalIndex < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(internalIndex);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Integer division drops the character index and leaves the quality.
        return (readPackedValue(index)) / (getStates().length);
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        // Combines the character code with the quality shifted left by 8 bits. For example, 'A'
        // (65) with quality 30 gives 65 + 30 × 256 = 7745.
        int value = readPackedValue(i);
        char[] states = getStates();
        int size = states.length;
        int charAndQuality;
        if (value < size) {
            charAndQuality = states[value];
        } else {
            charAndQuality = states[value % size];
        }
        if (hasSequenceQualities()) {
            charAndQuality += (value / size) << 8;
        }
        return charAndQuality;
    }

    @Override
    public int countGaps(int startIndex, int endIndex) {
        int count = 0;
        // A range lying wholly inside one end-gap region is counted as all gaps. Otherwise the
        // end-gap parts are counted arithmetically and clipped off. For example, with 3 leading
        // gaps and an internal length of 5, the range 1 to 10 counts 2 leading and 2 trailing
        // gaps, then scans 3 to 8.
        if (endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndex - startIndex;
        }
        if (startIndex < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndex > getTrailingGapsStartIndex()) {
            count += endIndex - getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }
        // Stored dashes can only exist when '-' is in the character set, so the scan is skipped
        // otherwise.
        int dashIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if (dashIndex >= 0) {
            for (int i = startIndex; i < endIndex; i++) {
                if (charAt(i) == '-') {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps, every index returns false with no range check. With end gaps, an index
        // below zero, or at or past length(), is passed to reportIndexOutOfRange.
        if (!hasEndGaps()) {
            return false;
        }
        if (index < getLeadingGapsLength()) {
            if (index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        if (index < getTrailingGapsStartIndex()) {
            return false;
        }
        if (index >= length()) {
            reportIndexOutOfRange(index);
        }
        return true;
    }

    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // The accessor is held statically alongside the layout, so a single accessor is shared by
        // every instance.
        this.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores an immutable sequence's residues as bit-packed values in nine int fields, while the
 * layout that describes them lives in static fields shared by every instance of the class. The
 * *Static setters fix that shared layout: the bit count used for lengths, the end-gap mode, the
 * character set, the bits per character and whether trims are present. Accessors then find
 * per-instance data in this order: an optional leading-gap int, an optional total-length int, the
 * internal length in the low bits of the next int, the packed characters, optional trim lengths,
 * then name data. Each packed value holds quality * states.length + stateIndex, which the
 * character and quality readers decode.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy9IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * Together these form 288 bits of per-instance storage, read and written only through getInt
     * and setInt by index 0 to 8.
     */
    private int storage0, storage1, storage2, storage3, storage4, storage5, storage6, storage7, storage8;
    /**
     * Class-wide layout values: lengthIncludingEndGaps is 0, -1 (each instance stores its own
     * total length in int 1) or a length shared by all instances.
     */
    private static int lengthBitCount,bitsPerChar, lengthMask, charSequenceDataBitOffset, lengthIncludingEndGaps;
    private static boolean hasEndGapsFlag, hasTrimsFlag;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    /**
     * Only stored and returned by the accessor pair at the end of the class; nothing else here
     * reads it.
     */
    private static ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy9IntegersNucleotideGraph() {
    }

    /**
     * Maps an int index to its field; any bit offset that falls past bit 287 ends up here with an
     * index of 9 or more and throws IllegalArgumentException.
     */
    public int getInt(int index) {
        switch(index) {
            case 0: return storage0;
            case 1: return storage1;
            case 2: return storage2;
            case 3: return storage3;
            case 4: return storage4;
            case 5: return storage5;
            case 6: return storage6;
            case 7: return storage7;
            case 8: return storage8;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 9");
        }
    }

    public void setInt(int index, int value) {
        switch(index) {
            case 0: storage0 = value; break;
            case 1: storage1 = value; break;
            case 2: storage2 = value; break;
            case 3: storage3 = value; break;
            case 4: storage4 = value; break;
            case 5: storage5 = value; break;
            case 6: storage6 = value; break;
            case 7: storage7 = value; break;
            case 8: storage8 = value; break;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 9");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 9;
    }

    /**
     * The storage size is fixed at nine ints, so resizing is always rejected.
     */
    public void setNumberOfIntegersOfStorage(int size) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true, so getData, getQualityOfResidue and getCharAndQualityAtIgnoringEndGaps always
     * treat the bits above the state index as a quality.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    public int getChromatogramValue(int base, int trace) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int trace) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residue) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }


    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
    }


    public int getLengthMask() {
        return lengthMask;
    }


    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    /**
     * A shared length of 0 returns 0; -1 reads this instance's own total from int 1; any other
     * value is the shared total.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) return 0;
        if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    public char[] getStates() {
        return states;
    }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object namePattern) {
        this.namePattern = namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet cs, int bitsPerChar) {
        characterSet = cs;
        states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy9IntegersNucleotideGraph.lengthBitCount = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of lengthBitCount low one-bits, e.g. 5 bits gives 31 (binary 11111).
        for(int i=0; i<lengthBitCount; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Both this setter and setHasEndGapsStatic recompute the offset from the current values of
        // both settings, so the offset is right once both have been called, in either order.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * @param hasEndGapsFlag Whether this NucleotideGraph contains information about sequence end gaps
     * @param lengthIncludingEndGapsStatic the length of the sequence including end gaps shared by all instances, or -1 if each instance stores its own length
     */
    @Override
    public void setHasEndGapsStatic(boolean hasEndGapsFlag, int lengthIncludingEndGapsStatic) {
        ImmutableSequenceBackedBy9IntegersNucleotideGraph.hasEndGapsFlag = hasEndGapsFlag;
        lengthIncludingEndGaps = lengthIncludingEndGapsStatic;

        // Example: 10 length bits with per-instance end-gap lengths gives 10 + 32 + 32 = 74, so
        // character data starts at bit 10 of int 2, just above the stored internal length.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsFlag = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    /**
     * @return the number of bits used to store the character sequence data
     */
    private int getCharSequenceDataLength() {
        // Example: 6 bits per character and 20 residues occupy 120 bits, which places the trim
        // data 120 bits after the character data offset.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }


    /**
     * @param i an integer in the range 0->(sequence length including end gaps)
     * @return the character at the specified position in the sequence taking end gaps into account
     */
    public char charAt(int i) {
        // Without end gaps the index goes straight to the packed data; otherwise positions before
        // the leading gaps or past the internal residues return '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(i);
        }
        int leadingGaps = getLeadingGapsLength();
        if(i < leadingGaps) {
            return '-';
        }
        i -= leadingGaps;
        if(i < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(i);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int i) {
        // Values below states.length carry no quality bits; larger values have the quality removed
        // by the modulo.
        int packedValue = getPackedCharValue(i);
        if(packedValue < states.length) {
            return states[packedValue];
        }
        return states[packedValue % states.length];
    }

    /**
     * Decodes noOfBases packed values starting at internal position startBase, streaming through
     * the ints once instead of recomputing offsets per base, and writes characters and optional
     * qualities from destinationOffset onward.
     */
    @Override
    public void getData(int startBase, int noOfBases, byte[] bases, byte[] qualities, int destinationOffset) {
        if(noOfBases == 0) {
            return;
        }

        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Converts the start position to an absolute bit, then splits it into an int index (bit /
        // 32) and a bit within that int (bit % 32).
        int firstBit = (startBase * bitsPerCharIncludingQuality) + getCharSequenceDataBitOffset();
        int index = firstBit >> 5;
        int firstBitInInt = firstBit & 0x1F;
        // The unsigned shift leaves only the bitsLeft unread bits in current, with zeros above
        // them.
        int current = getInt(index) >>> firstBitInInt;
        int bitsLeft = 32 - firstBitInInt;

        int mask = (1 << bitsPerCharIncludingQuality) - 1;

        char[] characterSet = getStates();
        int statesLength = characterSet.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, noOfBases, (byte)0);
            }
            for(int i=0; i<noOfBases; i++) {
                int value;
                // A value that straddles two ints takes its high bits from what remains of current
                // and its low bitsOfValue bits from the next int, e.g. 6 bits with 2 left gives
                // bitsOfValue 4.
                if(bitsLeft - bitsPerCharIncludingQuality < 0) {
                    // When bitsLeft equals the width exactly, the else branch empties current and
                    // the next value is read entirely from the following int through this path.
                    int bitsOfValue = -(bitsLeft - bitsPerCharIncludingQuality);
                    value = current << bitsOfValue;
                    index++;
                    current = getInt(index);
                    bitsLeft = 32 - bitsOfValue;

                    value += current & ((1 << bitsOfValue) - 1);

                    current = current >>> bitsOfValue;
                }
                else {
                    value = current & mask;
                    current = current >>> bitsPerCharIncludingQuality;
                    bitsLeft -= bitsPerCharIncludingQuality;
                }
                bases[destinationOffset++] = (byte) characterSet[value];
            }
            return;
        }
        final boolean fastPath;
        final int qualMask;
        final int qualShift;
        // For 4, 8 or 16 states the state index is the low log2(n) bits and the quality is the
        // rest, e.g. with 4 states the value 11 gives state 3 and quality 2.
        if(statesLength == 4) {
            fastPath = true;
            qualMask = 4 - 1;
            qualShift = 2;
        }
        else if(statesLength == 8) {
            fastPath = true;
            qualMask = 8 - 1;
            qualShift = 3;
        }
        else if(statesLength == 16) {
            fastPath = true;
            qualMask = 16 - 1;
            qualShift = 4;
        }
        else {
            fastPath = false;
            qualMask = 0;
            qualShift = 0;
        }
        for(int i=0; i<noOfBases; i++) {
            int value;
            if(bitsLeft - bitsPerCharIncludingQuality < 0) {
                int bitsOfValue = -(bitsLeft - bitsPerCharIncludingQuality);
                value = current << bitsOfValue;
                index++;
                current = getInt(index);
                bitsLeft = 32 - bitsOfValue;
                value += current & ((1 << bitsOfValue) - 1);
                current = current >>> bitsOfValue;
            }
            else {
                value = current & mask;
                current = current >>> bitsPerCharIncludingQuality;
                bitsLeft -= bitsPerCharIncludingQuality;
            }
            if(fastPath) {
                // The cast to byte keeps only the low 8 bits of the shifted quality.
                bases[destinationOffset] = (byte) characterSet[value & qualMask];
                if(qualities != null) {
                    qualities[destinationOffset] = (byte) (value >>> qualShift);
                }
            }
            else {
                // Other state counts need division: with 5 states the value 23 gives quality 4 and
                // state 3, and quality is capped at 255 before being stored as a byte.
                int qual = 0;
                if(value >= statesLength) {
                    qual = value / statesLength;
                    if(qual > 255) {
                        qual = 255;
                    }
                    value = value % statesLength;
                }
                bases[destinationOffset] = (byte) characterSet[value];
                if(qualities != null) {
                    qualities[destinationOffset] = (byte) qual;
                }
            }
            destinationOffset++;
        }
    }

    /**
     * Reads the packed value of internal residue offset, which can span at most two adjacent ints
     * because one value is narrower than an int.
     */
    int getPackedCharValue(int offset) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int firstIndex = (offset * bitsPerCharIncludingQuality) + getCharSequenceDataBitOffset();
        int lastIndex = firstIndex + bitsPerCharIncludingQuality - 1;
        int firstIntIndex = firstIndex >>> 5;
        int lastIntIndex = lastIndex >>> 5;
        int mask = ((1 << bitsPerCharIncludingQuality) - 1);
        int packedValue = getInt(firstIntIndex);
        packedValue = packedValue >>> (firstIndex & 0x1F);
        if(firstIntIndex == lastIntIndex) {
            return packedValue & mask;
        }
        assert (firstIntIndex == lastIntIndex - 1);
        // This is the number of bits taken from the second int, e.g. a 6-bit value starting at bit
        // 30 ends at bit 35, so 4 bits come from the second int and bits 30 and 31 of the first
        // int become the high bits.
        int bitsOfFirstValue = (lastIndex & 0x1F) + 1;
        int secondValue = getInt(lastIntIndex);
        secondValue = ((1 << bitsOfFirstValue)-1) & secondValue;
        packedValue = (packedValue << bitsOfFirstValue) + secondValue;
        return packedValue;
    }

    /**
     * @param bitIndex index within the storage of the first bit in this value
     * @param bits number of bits used to store this value
     * @return the integer value
     */
    private int readPackedValue(int bitIndex, int bits) {
        // Same two-int reassembly as getPackedCharValue, but for an arbitrary bit position and
        // width, as used for the trim lengths.
        int lastIndex = bitIndex + bits - 1;
        int firstIntIndex = bitIndex >>> 5;
        int lastIntIndex = lastIndex >>> 5;
        int packedValue = getInt(firstIntIndex);
        packedValue = packedValue >>> (bitIndex & 0x1F);
        if(firstIntIndex == lastIntIndex) {
            return packedValue & ((1 << bits) - 1);
        }
        assert (firstIntIndex == lastIntIndex - 1);
        int bitsOfFirstValue = (lastIndex & 0x1F) + 1;
        int secondValue = getInt(lastIntIndex);
        secondValue = ((1 << bitsOfFirstValue)-1) & secondValue;
        packedValue = (packedValue << bitsOfFirstValue) + secondValue;
        return packedValue;
    }

    /**
     * Trim data follows the character data directly.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataLength();
    }

    /**
     * @return the bit at which the names of sequences in this document are stored if available
     */
    @Override
    public int getNameDataBitOffset() {
        // When trims are present they take two length-sized fields, leading then trailing, so name
        // data starts after both.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps the reported length includes leading and trailing gaps; otherwise it is just
     * the stored residue count.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' is always reported when end gaps exist; other characters outside the character set's
     * index table, or mapped to a negative index, are rejected before scanning the residues.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        if(c < 0 || c >= getCharacterSet().getIndexByCharacterCaseSensitive().length) {
            return false;
        }
        if(getCharacterSet().getIndexByCharacterCaseSensitive()[c] < 0) {
            return false;
        }
        int sequenceLength = getInternalSequenceLength();
        for(int i=0; i<sequenceLength; i++) {
            char ch = charAtIgnoringEndGaps(i);
            if(ch == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Every end-gap position counts as one '-', in addition to any '-' residues found in
            // the scan below.
            count += length() - getInternalSequenceLength();
        }
        if(c < 0 || c >= getCharacterSet().getIndexByCharacterCaseSensitive().length) {
            return count;
        }
        if(getCharacterSet().getIndexByCharacterCaseSensitive()[c] < 0) {
            return count;
        }
        int sequenceLength = getInternalSequenceLength();
        for(int i=0; i<sequenceLength; i++) {
            char ch = charAtIgnoringEndGaps(i);
            if(ch == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length lives after the optional leading-gap int and the optional total-length int,
        // i.e. in int 0, 1 or 2, masked to lengthBitCount bits because character data shares that
        // int.
        int index = hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0;
        return getInt(index) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the whole leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 100, leading 10 and 80 residues leave 10 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * The leading trim is the first length-sized field at the trim offset; the trailing trim is
     * the one after it.
     */
    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readPackedValue(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int lengthBitCount = getNumberOfBitsUsedToStoreLength();
        return readPackedValue(getTrimDataBitOffset() + lengthBitCount, lengthBitCount);
    }

    public int getSequenceLength() {
        return this.length();
    }

    /**
     * @param index an integer in the range 0->(sequence length including end gaps)
     * @return the quality of the specified character including end gaps
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Positions inside end gaps return Integer.MIN_VALUE instead of a quality; residue
        // positions are mapped back to internal offsets before decoding.
        if(index < 0 || index >= this.length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+this.length());
        }
        if(!hasEndGaps()) {
            return getQualityOfResidue(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if(index < leadingGaps) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGaps;

        if(index < getInternalSequenceLength()) {
            return getQualityOfResidue(index);
        }
        return Integer.MIN_VALUE;
    }
    /**
     * The quality is the packed value divided by the number of states, e.g. 4 states and value 11
     * gives quality 2.
     */
    int getQualityOfResidue(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int packedValue = getPackedCharValue(i);
        return packedValue / getStates().length; //quality score is packed value / states.length
    }

    /**
     * Returns the character code plus the quality shifted left by 8, e.g. 'A' (65) with quality 30
     * gives 65 + 7680 = 7745.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        int packedValue = getPackedCharValue(i);
        int charAndQuality = 0;
        char[] states = getStates();
        int statesLength = states.length;
        int qual = 0;
        if(packedValue < statesLength) {
            charAndQuality = states[packedValue];
        }
        else {
            charAndQuality = states[packedValue % statesLength];
        }
        if(hasSequenceQualities()) {
            qual = packedValue / statesLength;
            charAndQuality += (qual << 8);
        }
        return charAndQuality;
    }

    public boolean isGap(int i) {
        return isEndGap(i) || charAt(i) == '-';
    }

    /**
     * Only end-gap positions are range-checked here: a negative index inside the leading region or
     * one at or past length() calls throwIndexOutOfBounds.
     */
    public boolean isEndGap(int i) {
        if(!hasEndGaps()) {
            return false;
        }
        int leadingGaps = getLeadingGapsLength();
        if(i < leadingGaps) {
            if(i<0) {
                throwIndexOutOfBounds(i);
            }
            return true;
        }
        if(i >= getTrailingGapsStartIndex()) {
            if(i >= length()) {
                throwIndexOutOfBounds(i);
            }
            return true;
        }
        return false;
    }

    /**
     * Counts gaps in the half-open range [r1start, r1end): a range lying wholly in the end gaps
     * counts every position, overlaps with the end gaps are counted arithmetically, and the
     * remaining middle is scanned only if '-' is in the character set.
     */
    @Override
    public int countGaps(int r1start, int r1end) {
        if(r1end < getLeadingGapsLength() || r1start >= getTrailingGapsStartIndex()) {
            return r1end - r1start;
        }
        int gapCount = 0;
        // Example: leading gaps 5 and range starting at 2 counts 3 gaps and moves the start to 5.
        if(r1start < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - r1start;
            r1start = getLeadingGapsLength();
        }
        if(r1end > getTrailingGapsStartIndex()) {
            gapCount += r1end - getTrailingGapsStartIndex();
            r1end = getTrailingGapsStartIndex();
        }
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=r1start; i<r1end; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Writes the class-wide accessor, so the value is shared by every instance.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

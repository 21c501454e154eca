/*
 * Stores one nucleotide-graph sequence in five int fields, packing residue states (with quality
 * folded into each value), optional end-gap lengths and trim lengths at bit positions. The layout
 * settings live in static fields that every instance of the class shares. The static setters fix
 * that layout, and charSequenceOffset depends on both the length width and the end-gap settings,
 * so both setters recompute it. getInt maps word indexes to fields, and readPackedValue, readBits
 * and getData turn bit positions into values. charAt, getSequenceQuality and the counting methods
 * add end-gap handling on top of those reads, while chromatogram queries report that no trace
 * exists.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy5IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * The five 32-bit words holding all per-instance data; bit position p lives in word p >> 5 at
     * bit p & 31.
     */
    private int storage0;
    private int storage1;
    private int storage2;
    private int storage3;
    private int storage4;
    /**
     * Layout settings are static, so they apply to every instance of this class at once; the
     * setters below write them through this, which still changes the class-wide value.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    /**
     * Bit position where residue data begins, derived from lengthBits, endGaps and
     * lengthIncludingEndGaps.
     */
    private static int charSequenceOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * A value of 0 makes the gapped length report 0, -1 means each instance stores the gapped
     * length in word 1, and any other value is a gapped length shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy5IntegersNucleotideGraph() {
    }

    @Override
    public int getInt(int index) {
        // Maps a word index to its field; anything outside 0 to 4 falls through to the exception
        // below.
        switch (index) {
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
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 5");
    }

    @Override
    public void setInt(int index, int value) {
        switch (index) {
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
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 5");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 5;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int integerCount) {
        // The word count is fixed by the five fields, so it cannot be changed.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }
    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram trace is kept: value and position lookups throw, the has-checks answer false
     * and the trace length is 0.
     */
    public int getChromatogramValue(int residueIndex, int valueIndex) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int residueIndex) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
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
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // With a static 0 the gapped length is 0; with -1 it is read from word 1 of this instance;
        // otherwise the shared static value applies.
        if (lengthIncludingEndGaps == 0) return 0;
        if (lengthIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthIncludingEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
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
        this.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        // Caches the state array so lookups can index it directly by state number.
        this.states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        this.lengthBits = lengthBits;
        // Builds a mask of lengthBits low one-bits by shifting in a 1 each pass; for lengthBits 10
        // the mask is 1023.
        lengthMask = 0;
        for (int i = 0; i < this.lengthBits ; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Residue data starts after the length field, plus one word for the leading gap count and
        // one more when the gapped length is stored per instance. setHasEndGapsStatic uses the
        // same formula, so the offset is right whichever setter runs last. Example: 10 length bits
        // with per-instance end gaps gives 10 + 32 + 32 = 74.
        charSequenceOffset = getNumberOfBitsUsedToStoreLength()
                + (endGaps ? 32 : 0)
                + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean endGaps, int lengthIncludingEndGaps) {
        this.endGaps = endGaps;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, now using the new end-gap
        // settings.
        this.charSequenceOffset = getNumberOfBitsUsedToStoreLength()
                + (this.endGaps ? 32 : 0)
                + (this.endGaps && this.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trims) {
        this.trims = trims;
    }
    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    /**
     * Total bits taken by residue data, used to find where trim data starts.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Positions before the leading gaps, or at or past the leading gaps plus the stored
        // residues, read as '-'. Example: with 3 leading gaps and 5 residues, index 2 gives '-',
        // index 3 gives residue 0 and index 8 gives '-'.
        int leadingLength = getLeadingGapsLength();

        if(index < leadingLength) {
            return '-';
        }
        int actualBase = index - leadingLength;
        if(actualBase < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(actualBase);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // The packed value may carry a quality above the state bits, and taking it modulo the
        // state count recovers the state; with 4 states, value 13 gives states[1].
        int valueToLookup = readPackedValue(index);
        if(valueToLookup < states.length) {
            return states[valueToLookup];
        }else {
            return states[valueToLookup % states.length];
        }
    }

    @Override
    public void getData(int position, int length, byte[] sequenceDestination, byte[] qualityDestination, int index) {
        // Copies length residues from residue position into sequenceDestination, and their
        // qualities into qualityDestination when it is given, both starting at index.
        if(length == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Converts the residue position to an absolute bit, then to a word index (divide by 32)
        // and a bit within it. With 5 bits per char, offset 74 and position 3, bit 89 falls in
        // word 2 at bit 25.
        int dataBitOffset = position * bitsPerChar + getCharSequenceDataBitOffset();
        int dataOffset = dataBitOffset >> 5;
        int bitPosition = dataBitOffset & 31;  // modulus 32

        // currentData holds the unread bits of the current word shifted down to bit 0, and
        // remainingBits counts them.
        int currentData = getInt(dataOffset) >>> bitPosition;
        int remainingBits = 32 - bitPosition;

        int mask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int nStates = states.length;

        // In this branch each packed value is used directly as a state index and every quality
        // byte is written as zero.
        if(!hasSequenceQualities()) {
            if(qualityDestination != null) Arrays.fill(qualityDestination, 0, length, (byte)0);
            for(int i=0; i<length; i++) {
                // Takes the next char from the low bits when enough remain. Otherwise the leftover
                // bits of this word form the high part and the low intLeft bits of the next word
                // form the low part, the same order readPackedValue uses. Reading then resumes in
                // the next word just after those bits.
                remainingBits = remainingBits - bitsPerChar;

                int base;
                if(remainingBits >= 0) {
                    base = currentData & mask;
                    currentData = currentData >>> bitsPerChar;
                }else{
                    int intLeft = -remainingBits;
                    base = (currentData << intLeft) + (getInt(++dataOffset) & ((1 << intLeft) - 1));
                    remainingBits = 32 - intLeft;
                    currentData = getInt(dataOffset) >>> intLeft;
                }
                sequenceDestination[index++] = (byte)states[base];
            }
        }else {
            boolean isExtendedQualities;
            int qualityModulus;
            int qualityDivisor;
            // For 4, 8 or 16 states the state count is a power of two, so the state is the low 2,
            // 3 or 4 bits (mask 3, 7 or 15) and the quality is the rest. Example with 4 states: 13
            // gives state 13 & 3 = 1 and quality 13 >>> 2 = 3.
            if (nStates == 4) {
                qualityModulus = 2;
                isExtendedQualities = true;
                qualityDivisor = 3;
            } else if (nStates == 8) {
                qualityModulus = 3;
                isExtendedQualities = true;
                qualityDivisor = 7;
            } else if (nStates == 16) {
                qualityModulus = 4;
                isExtendedQualities = true;
                qualityDivisor = 15;
            } else {
                isExtendedQualities = false;
                qualityModulus = qualityDivisor = 0;
            }
            for(int i=0; i<length; i++) {
                remainingBits = remainingBits - bitsPerChar;

                int base;
                if(remainingBits >= 0) {
                    base = currentData & mask;
                    currentData = currentData >>> bitsPerChar;
                }else{
                    int intLeft = -remainingBits;
                    base = (currentData << intLeft) + (getInt(++dataOffset) & ((1 << intLeft) - 1));
                    remainingBits = 32 - intLeft;
                    currentData = getInt(dataOffset) >>> intLeft;
                }
                if(isExtendedQualities) {
                    sequenceDestination[index] = (byte) states[base & qualityDivisor];
                    if(qualityDestination != null) {
                        qualityDestination[index] = (byte)(base >>> qualityModulus);
                    }
                } else {
                    // Other state counts use division and modulo, with the quality capped at 255
                    // for the destination byte; with 5 states, value 17 gives state 2 and quality
                    // 3.
                    int quality = 0;
                    if(base >= nStates) {
                        quality = base / nStates;
                        if(quality > 0xFF) {
                            quality = 0xFF;
                        }
                        base = base % nStates;
                    }
                    sequenceDestination[index] = (byte)states[base];
                    if(qualityDestination != null) {
                        qualityDestination[index] = (byte)quality;
                    }
                }
                index++;
            }
        }
    }

    /**
     * Reads the bitsPerChar-wide value of residue index, ignoring end gaps. Example with 5 bits
     * and offset 10: index 4 spans bits 30 to 34, so 2 bits come from word 0 as the high part and
     * 3 from word 1, giving ((word0 >>> 30) << 3) + (word1 & 7).
     */
    int readPackedValue(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitPosition = index * bitsPerChar + getCharSequenceDataBitOffset();
        int lastBitPosition = bitPosition + bitsPerChar - 1;
        int startInt = bitPosition >>> 5;
        int endInt = lastBitPosition >>> 5;
        int startData = getInt(startInt) >>> (bitPosition & 31);
        if (startInt == endInt) {
            return startData & ((1 << bitsPerChar) - 1);
        }
        assert startInt == endInt - 1; //We shouldn't be reading bits across more than 2 integers
        int bitsFromEndInt = (lastBitPosition & 31) + 1;
        return (startData << bitsFromEndInt) + (getInt(endInt) & ((1 << bitsFromEndInt) - 1));
    }

    /**
     * Same two-word read as readPackedValue, but for any bit position and width; used for the trim
     * length fields.
     */
    private int readBits(int bitPosition, int bitLength) {
        int lastBitPosition = bitPosition + bitLength - 1;
        int startInt = bitPosition >>> 5;
        int endInt = lastBitPosition >>> 5;
        int startData = getInt(startInt) >>> (bitPosition & 31);
        if (startInt == endInt) {
            return startData & ((1 << bitLength) - 1);
        }
        assert startInt == endInt - 1; //We shouldn't be reading bits across more than 2 integers
        int bitsFromEndInt = (lastBitPosition & 31) + 1;
        return (startData << bitsFromEndInt) + (getInt(endInt) & ((1 << bitsFromEndInt) - 1));
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows directly after the last residue.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }
    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim fields, each lengthBits wide, or follows the residues
        // directly when trims are off.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // Returns true as soon as end gaps are enabled, without checking their lengths.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] charLookup = getCharacterSet().getIndexByCharacterCaseSensitive();

        // A character missing from the set's case-sensitive lookup cannot be stored, so the scan
        // over residues is skipped.
        if(c < 0 || c >= charLookup.length || charLookup[c] < 0) {
            return false;
        }else {
            int length = getInternalSequenceLength();
            for(int i=0; i<length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // End gaps are the positions outside the stored residues, so their count is the gapped
            // length minus the internal length.
            count += length() - getInternalSequenceLength();
        }
        int[] charLookup = getCharacterSet().getIndexByCharacterCaseSensitive();

        if(c < 0 || c >= charLookup.length || charLookup[c] < 0) {
            return count;
        }else {
            int length = getInternalSequenceLength();
            for(int i=0; i<length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
            return count;
        }
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low lengthBits of word 0 without end gaps, of word 1
        // when word 0 holds leading gaps, or of word 2 when word 1 also holds the gapped length.
        // The mask drops residue bits packed above it.
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) return 0;
        // With end gaps on, word 0 is entirely the leading gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) return 0;
        // Example: a gapped length of 100, with 10 leading gaps and 80 residues, leaves 10
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim occupies the first lengthBits after the residues, and the trailing trim
        // the next lengthBits.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numBits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + numBits, numBits);
    }

    /**
     * The length of the sequence in residues.
     *
     * @return The length of the sequence in residues.
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * Gets the quality score at a specified position within the sequence.
     * End gap positions return Integer.MIN_VALUE.
     *
     * @param index The index to get the quality at
     * @return The quality score at the index
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The range check uses the gapped length, so end-gap positions are valid and answer
        // Integer.MIN_VALUE below.
        if (index<0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }

        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }else {
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            int localIndex = index - leadingGapsLength;
            if(localIndex < getInternalSequenceLength()) {
                return getQualityIgnoringEndGaps(localIndex);
            }else {
                return Integer.MIN_VALUE;
            }
        }
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Quality is the packed value divided by the state count; with 4 states, 13 gives 3.
        int i = readPackedValue(index);
        return i / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int i = readPackedValue(index);
        char[] states = getStates();
        int nStates = states.length;
        int base;
        if(i < nStates) {
            base = states[i];
        }else {
            base = states[i % nStates];
        }

        // Puts the character code in the low bits and the quality from bit 8 up; with 4 states,
        // value 13 gives the code of states[1] plus 768.
        return hasSequenceQualities() ? base + ((i / nStates) << 8) : base;
    }

    @Override
    public int countGaps(int start, int end) {
        int count = 0;
        // The range is [start, end) in gapped coordinates, and one lying wholly before the end of
        // the leading gaps or wholly in the trailing gaps counts entirely as gaps.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }

        // Otherwise the parts overlapping end gaps are counted and clipped off, leaving only
        // internal positions to scan.
        if(start < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }

        if(end > getTrailingGapsStartIndex()) {
            count += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // Internal '-' residues can exist only when the character set includes '-', so without it
        // the scan is skipped.
        int gapIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if(gapIndex >= 0) {
            for(int i=start; i<end; i++) {
                if(charAt(i) == '-') {
                    count++;
                }
            }
        }
        return count;
    }
    @Override
    public boolean isEndGap(int index) {
        // Without end gaps this answers false with no range check; out-of-range indexes are
        // reported only when they fall on the gap sides.
        if(!hasEndGaps()) {
            return false;
        }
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
        // Short-circuits, so charAt runs only for positions that are not end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor newInstance) {
        // Stored class-wide, like the other static settings.
        constructorAccessor = newInstance;
    }
    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }


}

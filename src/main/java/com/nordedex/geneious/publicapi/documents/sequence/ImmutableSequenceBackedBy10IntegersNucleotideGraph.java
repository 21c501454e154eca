/*
 * Holds one immutable nucleotide sequence with per-residue quality in ten int fields, read as a
 * bit stream in which bit b sits in word b/32 at bit position b%32, least significant first. The
 * layout (width of the stored length, bits per residue, end-gap and trim flags, alphabet) lives in
 * static fields set through the *Static setters. Every instance of the class therefore shares one
 * layout, and readers depend on those setters having run. Readers find the header words, then
 * decode packed residue values with readPackedValue, readBits or getData. Each packed value is
 * quality times the alphabet size plus the state index. End gaps are not stored; they are produced
 * as '-' around the stored residues.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy10IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {



    /**
     * Ten words of packed data. Without end gaps, word 0 starts with the residue count in its low
     * lengthBits bits, and residue, trim and name bits follow in that order.
     */
    private int storage0;
    private int storage1;
    private int storage2;
    private int storage3;
    private int storage4;
    private int storage5;
    private int storage6;
    private int storage7;
    private int storage8;
    private int storage9;
    /**
     * Leaves all ten words zero; the class itself writes them only through setInt.
     */
    public ImmutableSequenceBackedBy10IntegersNucleotideGraph() {
    }




    @Override
    public int getInt(int index) {
        // Maps a word index onto one of the ten fields; any index outside 0..9, negatives
        // included, falls through to the exception.
        switch (index) {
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
        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 10");
    }
    @Override
    public void setInt(int index, int value) {
        switch (index) {
        case 0: storage0 = value; return;
        case 1: storage1 = value; return;
        case 2: storage2 = value; return;
        case 3: storage3 = value; return;
        case 4: storage4 = value; return;
        case 5: storage5 = value; return;
        case 6: storage6 = value; return;
        case 7: storage7 = value; return;
        case 8: storage8 = value; return;
        case 9: storage9 = value; return;
        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 10");
    }
    @Override
    public int getNumberOfIntegersOfStorage() {
        // Fixed capacity of ten words, so 320 bits hold the header, residues, trims and name
        // together.
        return 10;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        // The word count is fixed by the ten fields, so resizing always fails.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always true, so every packed value carries a quality and getData takes its quality
        // branch.
        return true;
    }
    /**
     * No trace data is held: the chromatogram getters throw, the has* checks report false and the
     * length is 0.
     */
    public int getChromatogramValue(int whichTrace, int index) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }
    public boolean hasChromatogramValues(int trace) {
        return false;
    }
    public int getChromatogramPositionForResidue(int index) throws IndexOutOfBoundsException,UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }
    public int getChromatogramLength() {
        return 0;  //no chromatogram values
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    /**
     * Static layout fields shared by every instance; lengthBits is the bit width of the stored
     * residue count.
     */
    static private int lengthBits;
    static private int bitsPerChar;
    public int getLengthMask() {
        return lengthMask;
    }

    /**
     * lengthMask is 2^lengthBits - 1, built in setNumberOfBitsUsedToStoreLengthStatic;
     * charSequenceDataBitOffset is the first bit of residue data.
     */
    static private int lengthMask;
    static private int charSequenceDataBitOffset;
    static private boolean endGaps;
    static private boolean trims;
    /**
     * 0 means no total length, -1 means each instance stores its own total in word 1, and any
     * other value is a total shared by all instances.
     */
    static private int lengthIncludingEndGaps;
    static private char[] states;
    static private SequenceCharacterSets.CharacterSet characterSet;
    static private Object compactNamePattern;
    static private ConstructorAccessor constructorAccessor;

    @Override
    public boolean hasEndGaps() {
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        else if(lengthIncludingEndGaps == -1) {
            // The -1 marker: the total is per instance, held in word 1 after the leading-gap count
            // in word 0.
            return getInt(1);
        }
        else {
            return lengthIncludingEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static value, including the 0 and -1 markers.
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
        return compactNamePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        ImmutableSequenceBackedBy10IntegersNucleotideGraph.compactNamePattern = compactNamePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy10IntegersNucleotideGraph.characterSet = characterSet;
        // states is cached from the character set so charAt and getData can index it directly.
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy10IntegersNucleotideGraph.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        ImmutableSequenceBackedBy10IntegersNucleotideGraph.lengthBits = lengthBits;
        // Shifts in one set bit per length bit; for lengthBits 12 the mask is 4095.
        lengthMask = 0;
        for (int i = 0; i < ImmutableSequenceBackedBy10IntegersNucleotideGraph.lengthBits; i++) {
            lengthMask *= 2;
            lengthMask++;
        }
        // Residue data begins after the length bits, plus one word for the leading-gap count when
        // there are end gaps, plus a second word for the per-instance total when
        // lengthIncludingEndGaps is -1. setHasEndGapsStatic recomputes the same sum, so whichever
        // of the two setters runs last sees the other's value. For example, 12 length bits with
        // per-instance totals give 12 + 32 + 32 = 76.
        charSequenceDataBitOffset =
                getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) +
                (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        endGaps = hasEndGaps;
        ImmutableSequenceBackedBy10IntegersNucleotideGraph.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset =
                getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) +
                (endGaps && ImmutableSequenceBackedBy10IntegersNucleotideGraph.lengthIncludingEndGaps == -1 ? 32 : 0);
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
        // Bits occupied by the stored residues only, since end gaps take no storage.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        else {
            // Example: 3 leading gaps and 5 stored residues map index 2 to '-', index 3 to stored
            // residue 0, and index 8 onwards to '-'.
            int leadingGaps = getLeadingGapsLength();
            if(index < leadingGaps) {
                return '-';
            }
            index -= leadingGaps;
            if(index < getInternalSequenceLength()) {
                return charAtIgnoringEndGaps(index);
            }
            else {
                return '-';
            }
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int i;
        // The modulo drops the quality part of the packed value and leaves the state index; values
        // below the alphabet size have quality 0 and index directly.
        if((i = readPackedValue(index)) < states.length) {
            return states[i];
        }
        else {
            return states[i % states.length];
        }
    }

    @Override
    public void getData(final int start, final int length, final byte[] characters, final byte[] quality, int outputStart) {
        // Decodes length residues, counted from stored residue start and ignoring end gaps, into
        // characters and, when it is non-null, quality, writing from outputStart.
        if (length == 0) return;

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startBit = start * bitsPerChar + getCharSequenceDataBitOffset();

        // Word index and bit position of the first residue. value holds that word shifted so its
        // next unread bit is bit 0, and valueBitsRemaining counts its unread bits.
        int valueIndex = startBit >> 5;
        final int valueBitOffset = startBit & 31;

        int value = getInt(valueIndex) >>> valueBitOffset;
        int valueBitsRemaining = 32 - valueBitOffset;

        // valueMask keeps one residue's worth of bits, e.g. 63 for 6 bits per residue.
        final int valueMask = (1 << bitsPerChar) - 1;
        final char[] states = getStates();
        final int statesLength = states.length;

        if (!hasSequenceQualities()) {
            if (quality != null) {
                Arrays.fill(quality, 0, length, (byte)0);
            }

            int extracted;
            for (int i = 0; i < length; i++) {
                if ((valueBitsRemaining -= bitsPerChar) >= 0) {
                    extracted = value & valueMask;
                    value >>>= bitsPerChar;
                } else {
                    // A residue straddles two words: the unread bits of this word become its high
                    // part and the low bitsRequired bits of the next word its low part, as in
                    // readPackedValue. With 6 bits per residue and 2 bits left, bitsRequired is 4
                    // and value restarts as the next word shifted right by 4.
                    final int bitsRequired = -valueBitsRemaining;
                    extracted = (value << bitsRequired) + (getInt(++valueIndex) & ((1 << bitsRequired) - 1));
                    valueBitsRemaining = 32 - bitsRequired;
                    value = getInt(valueIndex) >>> bitsRequired;
                }
                characters[outputStart++] = (byte)states[extracted];
            }
        }
        else {
            int mask, bitShift;
            boolean powerOfTwo;
            // For 4, 8 or 16 states the packed value splits by mask and shift; with 4 states,
            // value 122 gives state 122 & 3 = 2 and quality 122 >>> 2 = 30.
            if (statesLength == 4) {
                mask = 3;
                bitShift = 2;
                powerOfTwo = true;
            } else if (statesLength == 8) {
                mask = 7;
                bitShift = 3;
                powerOfTwo = true;
            } else if (statesLength == 16) {
                mask = 15;
                bitShift = 4;
                powerOfTwo = true;
            } else {
                mask = bitShift = 0;
                powerOfTwo = false;
            }

            int extracted = 0;
            for (int i = 0; i < length; i++) {
                if ((valueBitsRemaining -= bitsPerChar) >= 0) {
                    extracted = value & valueMask;
                    value >>>= bitsPerChar;
                } else {
                    final int bitsRequired = -valueBitsRemaining;
                    extracted = (value << bitsRequired) + (getInt(++valueIndex) & ((1 << bitsRequired) - 1));
                    valueBitsRemaining = 32 - bitsRequired;
                    value = getInt(valueIndex) >>> bitsRequired;
                }
                if (powerOfTwo) {
                    characters[outputStart] = (byte)states[extracted & mask];
                    if (quality != null) {
                        quality[outputStart] = (byte)(extracted >>> bitShift);
                    }
                } else {
                    // Other alphabet sizes need division, and quality is clamped to 255 before the
                    // byte cast; e.g. 5 states and value 17 give quality 3 and state 2.
                    int qualityValue = 0;
                    if (extracted >= statesLength) {
                        qualityValue = extracted / statesLength;
                        if (qualityValue > 255) {
                            qualityValue = 255;
                        }
                        extracted %= statesLength;
                    }
                    characters[outputStart] = (byte)states[extracted];
                    if (quality != null) {
                        quality[outputStart] = (byte)qualityValue;
                    }
                }
                outputStart++;
            }
        }
    }

    /**
     * Reads the bitsPerChar-wide value of stored residue index, expecting it to span at most two
     * words. With 6 bits per residue and startBit 30, the top 2 bits of word 0 are shifted left by
     * 4 and the low 4 bits of word 1 are added.
     */
    int readPackedValue(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int endBit = startBit + bitsPerChar-1;
        int startIntIndex = startBit>>>5;
        int endInt = endBit>>>5;
        int resInt = getInt(startIntIndex);
        resInt = resInt >>> (startBit & 31);
        if(startIntIndex == endInt) {
            int mask = (1 << bitsPerChar) - 1;
            return resInt & mask;
        }
        assert startIntIndex == endInt - 1;

        int secondToLast = getInt(endInt);
        int newMask = (1 <<  ((endBit & 31)+1)) - 1;
        secondToLast = secondToLast & newMask;
        return (resInt << ((endBit & 31)+1)) + secondToLast;
    }

    /**
     * The same two-word read as readPackedValue for any start bit and width; the trim lengths are
     * read through it.
     */
    private int readBits(int startIndex, int numberOfBits) {
        int endBitIndex = startIndex + numberOfBits-1;
        int startIntIndex = startIndex>>>5;
        int endInt = endBitIndex>>>5;
        int resInt = getInt(startIntIndex);
        resInt = resInt >>> (startIndex & 31);
        if(startIntIndex == endInt) {
            int mask = (1 << numberOfBits) - 1;
            return resInt & mask;
        }
        assert startIntIndex == endInt - 1;

        int secondToLast = getInt(endInt);
        int newMask = (1 << ((endBitIndex & 31)+1)) - 1;
        secondToLast = secondToLast & newMask;
        return (resInt << ((endBitIndex & 31)+1)) + secondToLast;
    }

    /**
     * Note this function gives the bit Offset, NOT the int offset.
     */
    @Override
    public int getTrimDataBitOffset() {
        // Trims follow the residue data: 12 length bits, no end gaps, 8 bits per residue and 20
        // residues put them at bit 12 + 160 = 172.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }
    /**
     * Note this function gives the bit Offset, NOT the int offset.
     */
    @Override
    public int getNameDataBitOffset() {
        // Name data follows two length-wide trim fields when trims are present, so it starts at
        // 172 + 24 = 196 in that example.
        return getTrimDataBitOffset() + (hasTrims() ? 2 * getNumberOfBitsUsedToStoreLength() : 0);
    }


    public int length() {
        // Gapped length when end gaps are present, otherwise only the stored residues.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // '-' counts as present whenever the end-gap flag is set, without checking whether any end
        // gap has nonzero length.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        final int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set's lookup table, or mapped to a negative index, cannot be
        // among the stored residues, so the scan is skipped.
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            return false;
        }
        if(indexByCharacterCaseSensitive[c] < 0) {
            return false;
        }
        final int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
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
            // Every position outside the stored residues is an end gap.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            return count;
        }
        if(indexByCharacterCaseSensitive[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The residue count sits in word 0 without end gaps, in word 1 after the leading-gap
        // count, or in word 2 when word 1 holds the per-instance total. The mask strips the
        // residue bits that share that word.
        int index = hasEndGaps() ? ((lengthIncludingEndGaps == -1) ? 2 : 1) : 0;
        return getInt(index) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        else {
            return getInt(0);
        }
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        else {
            // Total length minus the leading gaps in word 0 minus the stored residues.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        else {
            // The leading trim is the first length-wide field at the trim offset; the trailing
            // trim is the one right after it.
            return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        else {
            int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
            return readBits(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
        }
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index >= 0 && index < length()) {
            if(!hasEndGaps()) {
                return getQualityAt(index);
            }
            else {
                int leadingGaps = getLeadingGapsLength();
                if(index < leadingGaps) {
                    // End-gap positions have no quality and report Integer.MIN_VALUE instead of
                    // throwing.
                    return Integer.MIN_VALUE;
                }
                index -= leadingGaps;
                if(index < getInternalSequenceLength()) {
                    return getQualityAt(index);
                }
                else {
                    return Integer.MIN_VALUE;
                }
            }
        }
        else {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Dividing by the alphabet size drops the state index; e.g. 4 states and value 122 give
        // quality 30.
        return readPackedValue(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int x) {
        int i = readPackedValue(x);
        char[] chars = getStates();
        int length = chars.length;
        // Adds the quality shifted left by 8 to the character, so 4 states and value 122 return
        // states[2] + 30 * 256.
        int charValue = i < length ? chars[i] : chars[i % length];
        if (hasSequenceQualities()) {
            int quality = i / length;
            return charValue + (quality << 8);
        }
        else {
            return charValue;
        }
    }

    @Override
    public int countGaps(int start, int end) {
        int count = 0;
        // Counts gaps in [start, end); a range wholly inside the leading or trailing end gaps is
        // all gaps.
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }
        // Otherwise the end-gap overlap is counted and the range is clipped to the stored
        // residues. With 2 leading gaps, 5 residues and range 0..10, this counts 2 + 3 and then
        // scans 2..6.
        if (start < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            count += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // If '-' is not in the character set, no stored residue can be a gap, so the scan is
        // skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return count;
        }
        for(int i = start; i < end; i++) {
            if(charAt(i) == '-')
                count++;
        }
        return count;
    }


    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Negative or too-large indexes are passed to reportIndexOutOfRange; if that returns, the
        // index still counts as an end gap.
        if(index < getLeadingGapsLength()) {
            if(index<0) {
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
        // End gaps are checked first; any other position is a gap only if its stored residue is
        // '-'.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // The accessor is held statically, so one value serves every instance.
        ImmutableSequenceBackedBy10IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

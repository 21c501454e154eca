/*
 * Stores one nucleotide sequence with per-base quality scores as a bit stream packed into 21 int
 * fields (672 bits) per instance. The layout settings live in static fields shared by every
 * instance of the class: length bit width, bits per symbol, end-gap mode, trims, character set and
 * name pattern. The stream holds, in order: an optional leading-gap int, an optional full-length
 * int, the internal length, the packed symbols, two optional trim lengths, and then name data.
 * Each packed symbol is quality * stateCount + stateIndex, so charAt, getData and the quality
 * getters split it with % and /. The *Static setters must run before any read, because the bit
 * offsets depend on them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Immutable sequence class for a NucleotideGraph sequence that has 21 32 bit
 * integers
 */
class ImmutableSequenceBackedBy21IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * Bit b of the stream lives in storedInt(b >> 5) at position b & 31, read from low bits
     * upward; getInt and setInt give index access to these 21 fields.
     */
    private int storedInt0;
    private int storedInt1;
    private int storedInt2;
    private int storedInt3;
    private int storedInt4;
    private int storedInt5;
    private int storedInt6;
    private int storedInt7;
    private int storedInt8;
    private int storedInt9;
    private int storedInt10;
    private int storedInt11;
    private int storedInt12;
    private int storedInt13;
    private int storedInt14;
    private int storedInt15;
    private int storedInt16;
    private int storedInt17;
    private int storedInt18;
    private int storedInt19;
    private int storedInt20;

    /**
     * All fields from here on are static, so every instance shares one layout and must have been
     * packed with it.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    /**
     * lengthMask is lengthBits low one-bits, rebuilt whenever lengthBits is set.
     */
    private static int lengthMask;
    /**
     * charDataBitOffset is the first bit of packed symbol data, recomputed by both the length-bits
     * and end-gap setters.
     */
    private static int charDataBitOffset;
    private static boolean endGapsFlag;
    private static boolean trimsFlag;
    /**
     * 0 makes getLengthOfSequenceIncludingEndGaps return 0, and -1 means each instance keeps its
     * full length in int 1. Any other value is a full length shared by all instances.
     */
    private static int lengthWithEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    /**
     * Only stored and returned here.
     */
    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy21IntegersNucleotideGraph() {
        super();
    }

    @Override
    public int getInt(int i) {
        // Maps a stream int index to its field; any index outside 0..20 throws
        // IllegalArgumentException.
        switch (i) {
            case 0:
                return storedInt0;
            case 1:
                return storedInt1;
            case 2:
                return storedInt2;
            case 3:
                return storedInt3;
            case 4:
                return storedInt4;
            case 5:
                return storedInt5;
            case 6:
                return storedInt6;
            case 7:
                return storedInt7;
            case 8:
                return storedInt8;
            case 9:
                return storedInt9;
            case 10:
                return storedInt10;
            case 11:
                return storedInt11;
            case 12:
                return storedInt12;
            case 13:
                return storedInt13;
            case 14:
                return storedInt14;
            case 15:
                return storedInt15;
            case 16:
                return storedInt16;
            case 17:
                return storedInt17;
            case 18:
                return storedInt18;
            case 19:
                return storedInt19;
            case 20:
                return storedInt20;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than 21");
        }
    }

    @Override
    public void setInt(int i, int value) {
        switch (i) {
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
            case 4:
                storedInt4 = value;
                return;
            case 5:
                storedInt5 = value;
                return;
            case 6:
                storedInt6 = value;
                return;
            case 7:
                storedInt7 = value;
                return;
            case 8:
                storedInt8 = value;
                return;
            case 9:
                storedInt9 = value;
                return;
            case 10:
                storedInt10 = value;
                return;
            case 11:
                storedInt11 = value;
                return;
            case 12:
                storedInt12 = value;
                return;
            case 13:
                storedInt13 = value;
                return;
            case 14:
                storedInt14 = value;
                return;
            case 15:
                storedInt15 = value;
                return;
            case 16:
                storedInt16 = value;
                return;
            case 17:
                storedInt17 = value;
                return;
            case 18:
                storedInt18 = value;
                return;
            case 19:
                storedInt19 = value;
                return;
            case 20:
                storedInt20 = value;
                return;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than 21");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // Storage is fixed at 21 fields, which is why the setter below always throws.
        return 21;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Returns true in this class, so getData takes the quality branch and getQualityAt does
        // not throw UnsupportedOperationException.
        return true;
    }

    /**
     * No chromatogram data is stored, so the chromatogram methods report none or throw.
     */
    public int getChromatogramValue(int index, int wavelengthIndex) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int wavelength) {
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
        return endGapsFlag;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // With per-instance lengths (-1), the full length comes from int 1. For example, a stream
        // whose int 1 holds 120 returns 120.
        if (lengthWithEndGaps == 0) {
            return 0;
        }
        if (lengthWithEndGaps == -1) {
            return getInt(1);
        }
        return lengthWithEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthWithEndGaps;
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
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object pattern) {
        namePattern = pattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bitsPerChar) {
        // Setting the character set replaces the states array and bits per symbol for all
        // instances at once.
        characterSet = characters;
        states = characters.getCharacterSet();
        ImmutableSequenceBackedBy21IntegersNucleotideGraph.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        lengthBits = numberOfBits;
        lengthMask = 0;
        // Builds the mask by doubling and adding one per bit, e.g. 10 bits gives 1023. 32 bits
        // wraps to -1, which is all ones.
        for(int i=0;i<lengthBits;i++) {
            lengthMask = 2*lengthMask+1;
        }

        // Example: 12 length bits with per-instance full length gives 12 + 32 + 32 = 76, since
        // ints 0 and 1 come first and the internal length sits in the low 12 bits of int 2.
        // Without end gaps the result is just 12.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + (endGapsFlag && lengthWithEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean value, int lengthIncludingEndGaps) {
        endGapsFlag = value;
        lengthWithEndGaps = lengthIncludingEndGaps;

        // Recomputed here as well, so the offset matches both settings whichever setter is called
        // last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + (endGapsFlag && lengthWithEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean value) {
        trimsFlag = value;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsFlag;
    }

    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Example with 3 leading gaps and internal length 5: index 2 gives '-', index 4 reads
        // internal index 1, and index 8 gives '-'.
        int leadingEndGapLength = getLeadingGapsLength();
        if(index < leadingEndGapLength) {
            return '-';
        }

        index -= leadingEndGapLength;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }

        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        final int val = getPackedCharValue(index);
        final char[] characters = states;
        // Values at or above the state count carry quality in their upper part, and the modulo
        // removes it. For example, with 4 states, 14 maps to states[2].
        if(val < characters.length) {
            return characters[val];
        }
        else {
            return characters[val % characters.length];
        }
    }

    @Override
    public void getData(int start, int length, byte[] bytes, byte[] qualities, int startIndexInSink) {
        if(length == 0) {
            return;
        }

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // Bit cursor for the first symbol; numIntInl is the current int and bitOffset is the
        // position inside it.
        final int bitIndex = start * bitsPerChar + getCharSequenceDataBitOffset();
        int numIntInl = bitIndex >> 5;
        int bitOffset = bitIndex & 31;
        int usedBits = 32 - bitOffset;
        int tempInt = getInt(numIntInl);
        // tempBits holds the unread bits of the current int shifted down to bit 0, and usedBits
        // counts them.
        int tempBits = tempInt >>> bitOffset;
        final int mask = (1 << bitsPerChar) - 1;
        final char[] characters = getStates();
        final int snum = characters.length;
        if(!hasSequenceQualities()) {
            // For sequence without quality scores, symbol numbers are simply sequential
            if(qualities != null) {
                Arrays.fill(qualities, 0, length, (byte)0);
            }
            for(int i=0;i<length;i++) {
                final int usedBitsAfter = usedBits - bitsPerChar;
                final int symbol;
                if(usedBitsAfter >= 0) {
                    symbol = tempBits & mask;
                    tempBits >>>= bitsPerChar;
                    usedBits = usedBitsAfter;
                }
                else {
                    // The symbol straddles two ints. The leftover bits become its high part and
                    // the next int's low missingBits bits become its low part, matching
                    // getPackedCharValue. Example: 6 bits per symbol with 2 left gives missingBits
                    // 4 and usedBits 28.
                    int missingBits = -usedBitsAfter;
                    int tempBits2 = tempBits << missingBits;
                    numIntInl++;
                    tempInt = getInt(numIntInl);
                    usedBits = 32 - missingBits;
                    symbol = tempBits2 + (tempInt & ((1 << missingBits) - 1));
                    tempBits = tempInt >>> missingBits;
                }
                bytes[startIndexInSink++] = (byte)characters[symbol];
            }
        }
        else {
            // This is optimised so that it will only attempt to do the fast shifting approach for
            // 4 and 8 and 16 state
            final boolean fastMode;
            final int fastMask;
            final int fastShift;
            // For 4, 8 or 16 states, masking and shifting give the same state and quality as % and
            // /. For example, with 4 states, 14 & 3 = 2 and 14 >>> 2 = 3.
            if(snum == 4) {
                fastMode = true;
                fastMask = 3;
                fastShift = 2;
            }
            else if(snum == 8) {
                fastMode = true;
                fastMask = 7;
                fastShift = 3;
            }
            else if(snum == 16) {
                fastMode = true;
                fastMask = 0xF;
                fastShift = 4;
            }
            else {
                fastMode = false;
                fastMask = 0;
                fastShift = 0;
            }

            for(int i=0;i<length;i++) {
                final int usedBitsAfter = usedBits - bitsPerChar;
                final int symbol;
                if(usedBitsAfter >= 0) {
                    symbol = tempBits & mask;
                    tempBits >>>= bitsPerChar;
                    usedBits = usedBitsAfter;
                }
                else {
                    int missingBits = -usedBitsAfter;
                    int tempBits2 = tempBits << missingBits;
                    numIntInl++;
                    tempInt = getInt(numIntInl);
                    usedBits = 32 - missingBits;
                    symbol = tempBits2 + (tempInt & ((1 << missingBits) - 1));
                    tempBits = tempInt >>> missingBits;
                }

                if(fastMode) {
                    int bits = symbol & fastMask;
                    bytes[startIndexInSink] = (byte)characters[bits];
                    if (qualities != null) {
                        qualities[startIndexInSink] = (byte)(symbol >>> fastShift);
                    }
                }
                else {
                    // General case: quality is symbol / snum capped at 255, and the state is
                    // symbol % snum. Example with 5 states: 23 gives states[3] and quality 4.
                    int quality = 0;
                    if(symbol >= snum) {
                        quality = symbol / snum;
                        if(quality > 255) {
                            quality = 255;
                        }
                    }
                    bytes[startIndexInSink] = (byte)characters[symbol % snum];
                    if (qualities != null) {
                        qualities[startIndexInSink] = (byte) quality;
                    }
                }
                // The sink index advances once per symbol in both modes.
                startIndexInSink++;
            }
        }
    }

    /**
     * Example with 6 bits per symbol and offset 12. Index 4 gives bitIndex 36 inside int 1, so the
     * result is (int1 >>> 4) & 63. Index 3 gives bits 30..35, so 2 bits come from the top of int 0
     * and usedInPrev = 4, giving (val << 4) + (int1 & 15).
     */
    int getPackedCharValue(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int bitIndex = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int lastBit = bitIndex + bitsPerChar - 1;
        
        final int start = bitIndex >>> 5;
        final int end = lastBit >>> 5;

        int val = getInt(start) >>> (bitIndex&31);
        if(start == end) {
            return val & ((1 << bitsPerChar)- 1);
        }
        else {
            // A value can span at most two adjacent ints, so bitsPerChar is expected not to exceed
            // 32.
            assert start == end - 1;

            // Data is split over two integers
            final int usedInPrev = (lastBit&31)+1;
            return (val << usedInPrev) + (getInt(end) & ((1 << usedInPrev) - 1));
        }
    }

    /**
     * Same split-read as getPackedCharValue but with an explicit start bit and width; the trim
     * getters use it. The mask formula covers widths 1 to 31.
     */
    private int readBits(int startBit, int bitCount) {
        final int lastBit = startBit + bitCount - 1;

        final int firstStoredInt = startBit >>> 5;
        final int secondStoredInt = lastBit >>> 5;

        int val = getInt(firstStoredInt) >>> (startBit & 31);
        if (firstStoredInt == secondStoredInt) {
            // The data is stored within a single integer. We only need to mask off the unneeded bits and we're done.
            return val & ((1 << bitCount) - 1);
        } else {
            assert firstStoredInt == secondStoredInt - 1;

            // The hangover bits after the first integer was accessed
            final int usedInPrev = (lastBit & 31) + 1;

            // get bits in the next integer and append them to the bits in the first integer that were grabbed earlier
            return (val << usedInPrev) + (getInt(secondStoredInt) & ((1 << usedInPrev) - 1));
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data starts directly after the last packed symbol.
        return getCharSequenceDataBitOffset()+getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims exist, two length-width fields (leading, then trailing) sit before the name
        // data.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Example: 3 leading gaps and internal length 15 put the trailing gaps at index 18.
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps count as '-' without scanning. Characters outside the set return early, since
        // no packed symbol can decode to them.
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indices.length) {
            return false;
        }
        if(indices[c] < 0) {
            return false;
        }

        int len = getInternalSequenceLength();
        for(int i=0;i<len;i++) {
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
            // End-gap dashes are total minus internal length, e.g. 20 - 15 = 5, before any
            // internal '-' is counted.
            count += length() - getInternalSequenceLength();
        }

        int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indices.length) {
            return count;
        }
        if(indices[c] < 0) {
            return count;
        }

        int len = getInternalSequenceLength();
        for(int i=0;i<len;i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, in int 1 when int 0 holds leading
        // gaps, and in int 2 when int 1 also holds the full length.
        return (getInt(hasEndGaps() ? (lengthWithEndGaps == -1 ? 2 : 1) : 0) & getLengthMask());
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: full length 20, 3 leading gaps and internal length 15 leave 2 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int lengthBitCount = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading trim, one length-width further on.
        return readBits(getTrimDataBitOffset() + lengthBitCount, lengthBitCount);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length including end gaps, and end-gap positions
        // return Integer.MIN_VALUE.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }

        int leadingEndGapLength = getLeadingGapsLength();
        if(index < leadingEndGapLength) {
            return Integer.MIN_VALUE;
        }

        index -= leadingEndGapLength;
        if(index < getInternalSequenceLength()) {
            return getQualityAt(index);
        }
        else {
            return Integer.MIN_VALUE;
        }
    }

    int getQualityAt(int characterIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int mod = getStates().length;
        // Quality is the packed value divided by the state count, e.g. 14 with 4 states gives 3.
        return getPackedCharValue(characterIndex) / mod;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int val = getPackedCharValue(index);
        final char[] characters = getStates();
        final int mod = characters.length;
        int sym = val < mod ? characters[val] : characters[val % mod];

        if(hasSequenceQualities()) {
            // Returns the character in the low 8 bits and the quality above them. Example: 'G'
            // (71) with quality 30 gives 71 + 7680 = 7751.
            sym += (val/mod<<8);
        }
        return sym;
    }

    @Override
    public int countGaps(int start, int end) {
        int gaps = 0;

        // A range lying fully inside one end-gap region is all gaps. Otherwise the overlap with
        // each region is counted and start and end are clipped to the internal part.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end-start;
        }

        if(start < getLeadingGapsLength()) {
            gaps += getLeadingGapsLength()-start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            gaps += end-getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
        // If '-' is not in the character set, the internal part cannot contain it, so the scan is
        // skipped.
        if(indices['-'] < 0) {
            return gaps;
        }


        // charAt takes full indexes including leading gaps, so the clipped range is used directly.
        for(int i=start;i<end;i++) {
            if(charAt(i) == '-') {
                gaps++;
            }
        }
        return gaps;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                // Indexes that are negative or at or beyond length() go to reportIndexOutOfRange.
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
        // Internal '-' characters count as gaps too, not only end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor c) {
        // Held statically, so it is shared by all instances.
        constructorAccessor = c;
    }

    @Override
    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

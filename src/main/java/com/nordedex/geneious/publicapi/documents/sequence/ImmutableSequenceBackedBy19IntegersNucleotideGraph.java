/*
 * Stores a nucleotide sequence as one bit stream packed into nineteen int fields and decodes it on
 * demand; the stream can also hold end-gap counts, per-residue quality and trim lengths. Layout
 * parameters live in static fields: bits per length, bits per residue, character set, and the
 * end-gap and trim flags. Every instance of this class therefore shares one layout, and the static
 * setters must run before any instance is read. The stream starts with a header of lengths, then
 * bitsPerChar bits per residue, then two trim lengths when trims are enabled, then the area
 * located by getNameDataBitOffset. charAt, getData and getQuality all find a residue through
 * getCharSequenceDataBitOffset and decode it as state index plus quality times the number of
 * states.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Fixed-size implementation: storage is exactly the nineteen integer fields, reached by index
 * through getInt and setInt, and no chromatogram data is ever present.
 */
@SuppressWarnings("UnusedDeclaration")
class ImmutableSequenceBackedBy19IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    /**
     * Storage words; bit n of the stream is bit (n & 31) of word n >> 5, so nineteen words hold
     * 608 bits.
     */
    private int integer0;
    private int integer1;
    private int integer2;
    private int integer3;
    private int integer4;
    private int integer5;
    private int integer6;
    private int integer7;
    private int integer8;
    private int integer9;
    private int integer10;
    private int integer11;
    private int integer12;
    private int integer13;
    private int integer14;
    private int integer15;
    private int integer16;
    private int integer17;
    private int integer18;

    /**
     * Bits used for each stored length, both the internal length and each trim length; shared by
     * all instances.
     */
    private static int lengthBitCount;
    private static int bitsPerChar;
    /**
     * Value with the low lengthBitCount bits set, applied to the header word that holds the
     * internal length.
     */
    private static int lengthMaskValue;
    /**
     * First bit of residue data: the length bits, plus 32 for the leading-gap word, plus 32 more
     * when the total length is stored per instance.
     */
    private static int charDataBitOffset;
    private static boolean endGapsEnabled;
    private static boolean trimsEnabled;
    /**
     * Class-wide total length including end gaps; 0 yields a total of 0, and -1 means each
     * instance stores its own total in word 1.
     */
    private static int lengthIncludingEndGaps;

    /**
     * Cached char array of characterSet; a residue's decoded state index selects its character
     * here.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    /**
     * Only stored and returned by the static accessor pair at the end of the class.
     */
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy19IntegersNucleotideGraph() {}

    /**
     * Maps an index 0..18 to its field; any other index, including a negative one, throws
     * IllegalArgumentException.
     */
    public int getInt(int index) {
        switch(index) {
            case 0: return integer0;
            case 1: return integer1;
            case 2: return integer2;
            case 3: return integer3;
            case 4: return integer4;
            case 5: return integer5;
            case 6: return integer6;
            case 7: return integer7;
            case 8: return integer8;
            case 9: return integer9;
            case 10: return integer10;
            case 11: return integer11;
            case 12: return integer12;
            case 13: return integer13;
            case 14: return integer14;
            case 15: return integer15;
            case 16: return integer16;
            case 17: return integer17;
            case 18: return integer18;
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than 19");
        }
    }
    public void setInt(int index, int value) {
        switch (index) {
            case 0: integer0 = value; break;
            case 1: integer1 = value; break;
            case 2: integer2 = value; break;
            case 3: integer3 = value; break;
            case 4: integer4 = value; break;
            case 5: integer5 = value; break;
            case 6: integer6 = value; break;
            case 7: integer7 = value; break;
            case 8: integer8 = value; break;
            case 9: integer9 = value; break;
            case 10: integer10 = value; break;
            case 11: integer11 = value; break;
            case 12: integer12 = value; break;
            case 13: integer13 = value; break;
            case 14: integer14 = value; break;
            case 15: integer15 = value; break;
            case 16: integer16 = value; break;
            case 17: integer17 = value; break;
            case 18: integer18 = value; break;
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than 19");
        }
    }
    public int getNumberOfIntegersOfStorage() {return 19;}
    /**
     * Storage size is fixed by the field count, so resizing always throws.
     */
    public void setNumberOfIntegersOfStorage(int i) { throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");}

    /**
     * Always true here, so decoders treat every packed value as state index plus quality times the
     * number of states.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram is stored: value and position lookups throw UnsupportedOperationException
     * and the queries report none.
     */
    public int getChromatogramValue(int residueIndex, int curveIndex) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int curveIndex) {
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

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
    }

    public int getLengthMask() {
        return lengthMaskValue;
    }

    public boolean hasEndGaps() {
        return endGapsEnabled;
    }

    /**
     * Word 1 is read only in the -1 case; otherwise the same static value is returned for every
     * instance.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) {
            return 0;
        } else if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    public char[] getStates() {
        return states;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object namePattern) {
        this.namePattern = namePattern;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    /**
     * Builds the mask by appending one set bit per length bit, e.g. 3 bits gives 0b111 = 7, then
     * recomputes the data offset. setHasEndGapsStatic does the same recomputation, so the offset
     * is right whichever of the two is called last.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        this.lengthBitCount = numberOfBits;
        this.lengthMaskValue = 0;
        for(int i=0; i<this.lengthBitCount; i++) {
            lengthMaskValue *= 2;
            lengthMaskValue += 1;
        }

        // Example: 10 length bits with end gaps and a per-instance total give 10 + 32 + 32 = 74,
        // which is bit 10 of word 2, straight after the internal length in that word's low bits.
        this.charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsEnabled ? 32 : 0) + (endGapsEnabled && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasGaps, int finalLength) {
        this.endGapsEnabled = hasGaps;
        this.lengthIncludingEndGaps = finalLength;
        this.charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsEnabled ? 32 : 0) + (endGapsEnabled && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        this.trimsEnabled = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return trimsEnabled;
    }

    /**
     * @return the number of bits used to store chars and quality scores
     */
    private int getCharDataBitLength() {
        // Total residue bits: bits per residue times the internal length, which excludes end gaps.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions inside the leading or trailing end gaps read as '-' without touching storage;
     * other positions are shifted by the leading-gap count onto the stored residues.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            int beforeEndGaps = getLeadingGapsLength();
            if(index < beforeEndGaps) {
                // In beforeEndGaps portion
                return '-';
            } else {
                index -= beforeEndGaps;
                // In actual sequence or after end gaps
                if(index < getInternalSequenceLength()) {
                    // In actual sequence
                    return charAtIgnoringEndGaps(index);
                }
                // In after end gaps
                return '-';
            }

        }
    }

    public char charAtIgnoringEndGaps(int index) {
        int value = getPackedValue(index);
        // A packed value at or above the number of states also carries a quality, which the modulo
        // drops; e.g. 4 states and value 9 give states[1].
        if(value < states.length) {
            return states[value];
        } else {
            return states[value%states.length];
        }
    }

    /**
     * Decodes length consecutive residues, starting at stored residue index with end gaps
     * excluded, into seq from seqQualityIndex onward. It fills qual too when qual is non-null, and
     * streams through the words instead of calling getPackedValue for each residue.
     */
    public void getData(int index, final int length, byte[] seq, byte[] qual, int seqQualityIndex) {
        // Returning here means an empty request reads no storage word.
        if (length == 0) {
            return;
        }
        
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bitOffset = index * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        // Word index and bit position within it, e.g. bit offset 74 gives word 2, shift 10.
        int intOffset = bitOffset >> 5;
        int bitShift = bitOffset & 31;
        int i = getInt(intOffset);
        // Counts the unread bits left in i; i is shifted right as residues are consumed, so its
        // low bits are always the next residue.
        int bitDepletionCounter = 32 - bitShift;
        i >>>= bitShift;

        // Mask of bitsPerChar ones, e.g. 6 bits gives 63.
        int onlyBitsPerChar = (1 << bitsPerCharIncludingQuality) - 1;
        char[] states = getStates();
        int numberOfStates = states.length;

        // Without qualities each packed value is a plain state index, and qual is zeroed over the
        // requested range.
        if (!hasSequenceQualities()) {
            if(qual != null) {Arrays.fill(qual, 0, length, ((byte) 0));}
            for (int x = 0; x < length; x++) {
                int charData;
                bitDepletionCounter -= bitsPerCharIncludingQuality;
                if (bitDepletionCounter >= 0) {
                    charData = i & onlyBitsPerChar;
                    i >>>= bitsPerCharIncludingQuality;
                } else {
                    // The residue is split across words: the remaining bits of i form the high
                    // part, shifted left by the missing bit count, and the low bits of the next
                    // word fill it in, in the same order getPackedValue uses.
                    int shift = -bitDepletionCounter;
                    int tmp = i << shift;
                    i = getInt(++intOffset);
                    bitDepletionCounter = 32 - shift;
                    charData = tmp + (i & ((1 << shift) - 1));
                    i >>>= shift;
                }
                seq[seqQualityIndex++] = (byte) states[charData];
            }
        } else {
            // For 4, 8 or 16 states the state index is the low bits and the quality is the rest,
            // so a mask and a shift replace division; e.g. 4 states and value 9 give states[1] and
            // quality 2.
            boolean numberOfStatesIsPowerOfTwo = false;
            int mask = 0;
            int shift = 0;
            if(numberOfStates == 4) {
                numberOfStatesIsPowerOfTwo = true;
                mask = 0x03;
                shift = 2;
            } else if(numberOfStates == 8) {
                numberOfStatesIsPowerOfTwo = true;
                mask = 0x07;
                shift = 3;
            } else if(numberOfStates == 16) {
                numberOfStatesIsPowerOfTwo = true;
                mask = 0x0F;
                shift = 4;
            }

            for (int x = 0; x < length; x++) {
                int charData;
                bitDepletionCounter -= bitsPerCharIncludingQuality;
                if (bitDepletionCounter >= 0) {
                    charData = i & onlyBitsPerChar;
                    i >>>= bitsPerCharIncludingQuality;
                } else {
                    int shift2 = -bitDepletionCounter;
                    int tmp = i << shift2;
                    i = getInt(++intOffset);
                    bitDepletionCounter = 32 - shift2;
                    charData = tmp + (i & ((1 << shift2) - 1));
                    i >>>= shift2;
                }

                if(numberOfStatesIsPowerOfTwo) {
                    seq[seqQualityIndex] = (byte)states[charData & mask];
                    if(qual != null){qual[seqQualityIndex] = (byte)(charData >>> shift);}
                } else {
                    // Other state counts divide: e.g. 5 states and value 13 give quality 2 and
                    // state index 3; qualities above 255 are clamped so they fit a byte.
                    int quality = 0;
                    if(charData >= numberOfStates) {
                        quality = charData/numberOfStates;
                        if(quality > 255) {
                            quality = 255;
                        }
                        charData = charData%numberOfStates;
                    }
                    seq[seqQualityIndex] = (byte)states[charData];
                    if(qual != null){qual[seqQualityIndex] = (byte)quality;}
                }
                seqQualityIndex++;
            }
        }
    }

    /**
     * Reads the packed character and quality bits stored for the residue at the given index,
     * which may span two adjacent storage integers.
     *
     * @param index the 0-based index of the residue, ignoring end gaps
     * @return the packed value for that residue
     */
    int getPackedValue(int index) {
        final int bpc = getBitsPerCharIncludingQuality();
        int bitOffset = index * bpc + getCharSequenceDataBitOffset();
        // Bit position of the residue's last bit; if it falls in the next word, the value spans
        // two words.
        int eghBitOffset = bitOffset + bpc - 1;
        int intStartIndex = bitOffset >>> 5;
        int intEndIndex = eghBitOffset >>> 5;

        int innerBitOffset = bitOffset & 31;
        int p1 = getInt(intStartIndex) >>> innerBitOffset;

        assert intStartIndex == intEndIndex || intStartIndex == intEndIndex - 1;

        // Single word: keep the low bpc bits, since ~(-(1 << n)) equals (1 << n) - 1.
        if (intStartIndex == intEndIndex) {
            return p1 & (~ (- (1 << bpc)));
        }

        innerBitOffset = eghBitOffset & 31;

        // Example: 6 bits at offset 30 take bits 30-31 of word 0 as the high part and bits 0-3 of
        // word 1 as the low part, giving (p1 << 4) + p2.
        int shift = innerBitOffset + 1;
        int p2 = getInt(intEndIndex);

        p2 = p2 & (~ (- (1 << shift)));
        return (p1 << shift) + p2;
    }

    /**
     * Same two-word decoding as getPackedValue, for any bit offset and width; used to read the
     * trim lengths stored after the residue data.
     */
    private int readBits(int bitOffset, int bitCount) {
        int eghBitOffset = bitOffset + bitCount - 1;
        int intStartIndex = bitOffset >>> 5;
        int intEndIndex = eghBitOffset >>> 5;

        int innerBitOffset = bitOffset & 31;
        int p1 = getInt(intStartIndex) >>> innerBitOffset;

        assert intStartIndex == intEndIndex || intStartIndex == intEndIndex - 1;

        if (intStartIndex == intEndIndex) {
            return p1 & (~ (- (1 << bitCount)));
        }

        innerBitOffset = eghBitOffset & 31;

        int shift = innerBitOffset + 1;
        int p2 = getInt(intEndIndex);

        p2 = p2 & (~ (- (1 << shift)));
        return (p1 << shift) + p2;
    }

    /**
     * @return the offset from the start of the data array at which the length trim data is stored.  If this sequence does not store trims, the result of this method is meaningless.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    /**
     * @return offset from the start of the data array where the name is stored.  The results of this method is meaningless if this sequence does not store a name.
     */
    public int getNameDataBitOffset() {
        // The name area follows the two trim lengths, each lengthBitCount bits, when trims are
        // stored.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if (hasEndGaps())
        {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else
        {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' is reported present whenever end gaps are enabled; any other character missing from the
     * character set's index is rejected before the stored residues are scanned.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] fastIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        int characterIndex = c;
        if (characterIndex < 0 || characterIndex >= fastIndex.length) {
            return false;
        }
        if (fastIndex[characterIndex] < 0) {
            return false;
        }
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // length() minus the internal length is the number of leading plus trailing end-gap
            // positions.
            count += length() - getInternalSequenceLength();
        }
        int[] fastIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        int characterIndex = c;
        if (characterIndex < 0 || characterIndex >= fastIndex.length) {
            return count;
        }
        if (fastIndex[characterIndex] < 0) {
            return count;
        }
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length sits in word 0 without end gaps, in word 1 after the leading-gap
        // word, or in word 2 when word 1 holds a per-instance total. It is masked to
        // lengthBitCount bits because residue data may share that word.
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps enabled, word 0 holds the leading-gap count unmasked.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps())
        {
            return 0;
        }
        // Example: a total of 100, 5 leading gaps and 80 stored residues give 15 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length field after the residue data, and the trailing trim
        // follows it.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        int bitOffset = getTrimDataBitOffset() + numberOfBitsUsedToStoreLength;
        return readBits(bitOffset, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * End-gap positions have no quality and return Integer.MIN_VALUE; other positions are mapped
     * to stored indexes as in charAt.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length())
        {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQuality(index);
        } else {
            int beforeEndGaps = getLeadingGapsLength();
            if(index < beforeEndGaps) {
                // In beforeEndGaps portion
                return Integer.MIN_VALUE;
            } else {
                index -= beforeEndGaps;
                // In actual sequence or after end gaps
                if(index < getInternalSequenceLength()) {
                    // In actual sequence
                    return getQuality(index);
                }
                // In after end gaps
                return Integer.MIN_VALUE;
            }
        }
    }

    int getQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int value = getPackedValue(index);
        // Integer division drops the state index, e.g. 4 states and value 9 give quality 2.
        return value / getStates().length;
    }

    /**
     * Puts the character in the low 8 bits and the quality above them, e.g. 4 states and value 9
     * give states[1] + (2 << 8).
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int value = getPackedValue(index);
        char[] states = getStates();
        int numberOfStates = states.length;

        int toReturn;
        if(value < numberOfStates) {
            toReturn = states[value];
        } else {
            toReturn = states[value%numberOfStates];
        }

        if(hasSequenceQualities()) {
            toReturn += ((value/numberOfStates) << 8);
        }

        return toReturn;
    }

    public int countGaps(int start, int end) {
        // A range lying entirely in either end-gap region is all gaps. When end equals the
        // leading-gap count, the range falls through to the general path, which gives the same
        // count.
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex())
        {
            return end - start;
        }
        int count = 0;
        // Clips the range to the stored residues, counting the clipped end-gap positions first;
        // e.g. 3 leading gaps, 10 residues and range 1..15 count 2 + 2, then scan 3..12.
        if (start < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            count += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // When the character set has no '-', no stored residue can be a gap, so the scan is
        // skipped.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            //there are no gaps in this sequence
            return count;
        }
        for (int i = start; i < end; i++) {
            if (charAt(i) == '-')
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Out-of-range positions are passed to reportIndexOutOfRange, and true is returned if that
     * call returns; positions inside the stored residues are never end gaps.
     */
    public boolean isEndGap(int position) {
        if(!hasEndGaps()) {return false;}
        if(position < getLeadingGapsLength()) {
            if(position < 0) {
                reportIndexOutOfRange(position);
            }
            return true;
        } else if(position >= getTrailingGapsStartIndex()) {
            if(position >= length()) {
                reportIndexOutOfRange(position);
            }
            return true;
        } else {
            // We're in the actual sequence
            return false;
        }
    }
    public boolean isGap(int position) {
        // Gaps inside the stored residues are found by reading the stored character.
        return isEndGap(position) || charAt(position) == '-';
    }

    /**
     * The accessor goes into a static field, so one value is shared by all instances.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy19IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores a sequence of residues with a per-residue quality as a bit stream packed into an int
 * array, and decodes characters, qualities, lengths, end gaps and trims from it. The layout
 * settings (bits per character, width of the length field, end-gap mode, trims, character set)
 * live in static fields shared by every instance, and are set through the methods ending in
 * Static. Words are laid out in this order: an optional leading-gap count, an optional
 * total-length word, a length field of getNumberOfBitsUsedToStoreLength() bits, then each
 * character's packed value, two trim fields and finally name data. Every packed value is quality
 * times the number of states plus the state index, and charAt, getData, getStateIndex and readBits
 * all decode it. Chromatogram queries report no data or throw.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedByIntegerArrayNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * Backing words for one sequence. Bit positions count from bit 0 of storage[0], and each word
     * is consumed from its low-order bits upward.
     */
    private int[] storage;

    /**
     * Width of the internal-length field, which also sets the width of each trim field.
     */
    private static int bitsUsedToStoreLength;
    private static int bitsPerCharStatic;
    private static int lengthMask;
    /**
     * First bit of character data. It is derived from the length-field width and the end-gap mode,
     * and both setters that change those recompute it.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * 0 means no stored total, -1 means each instance stores its own total in storage[1], and any
     * other value is a total length shared by all instances.
     */
    private static int endGapsLength;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedByIntegerArrayNucleotideGraph() {
    }


    @Override
    public int getInt(int index) {
        return storage[index];
    }

    @Override
    public void setInt(int index, int value) {
        storage[index] = value;
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return storage.length;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        storage = new int[numberOfIntegersOfStorage];
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    public int getChromatogramValue(int channel, int index) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    /**
     * @param channel The channel to check.
     * @return always false, this sequence has no chromatogram values.
     */
    public boolean hasChromatogramValues(int channel) {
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
        if(endGapsLength == 0) {
            return 0;
        } else if(endGapsLength == -1) {
            return getInt(1);
        } else {
            return endGapsLength;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapsLength;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharStatic;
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
    protected void setCompactNamePatternStatic(Object compactNamePatternImpl) {
        ImmutableSequenceBackedByIntegerArrayNucleotideGraph.namePatternObject = compactNamePatternImpl;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        bitsPerCharStatic = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        bitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        // Builds a mask of the low n bits one bit at a time. For 3 this gives 1, 3, 7. For 32 it
        // gives all bits set, whereas (1<<32)-1 would give 0 because Java masks shift counts to 5
        // bits.
        lengthMask = 0;
        for(int i=0; i<bitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask*2)+1;
        }

        // Example: with 20 length bits and end gaps with per-instance totals, character data
        // starts at bit 20+32+32 = 84.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) +
                (endGaps && endGapsLength == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        endGaps = hasEndGaps;
        endGapsLength = lengthOfSequenceIncludingEndGaps;

        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) +
                (endGaps && endGapsLength == -1 ? 32 : 0);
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
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leading = getLeadingGapsLength();
        if(index < leading) {
            return '-';
        }
        int internalIndex = index - leading;
        if(internalIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(internalIndex);
        } else {
            return '-';
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // The packed value combines quality and state. When it is at least states.length, the
        // modulo removes the quality and leaves the state index.
        int pos = getStateIndex(index);

        if(pos < states.length) {
            return states[pos];
        }

        return states[pos%states.length];

    }

    @Override
    public void getData(int startIndex, int numberInternal, final byte[] residues, final byte[] qualities, int residueQualityIndex) {
        if(numberInternal == 0) { // optimisation for empty sequences
            return;
        }

        // intValue is the word index (bitPos/32) and bitsOffsetInInt is the bit within that word.
        // value keeps only the unread high bits of the current word, shifted down.
        int bitPos =  startIndex*getBitsPerCharIncludingQuality()+getCharSequenceDataBitOffset();

        int intValue = bitPos >> 5;
        int bitsOffsetInInt = bitPos & 31;


        int value = getInt(intValue) >>> bitsOffsetInInt;
        int availableBits = 32 - bitsOffsetInInt;
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();


        int valueMask = (1 << bitsPerCharIncludingQuality) - 1;
        char[] states = getStates();
        int lengthOfStates = states.length;

        int posInInternal, currentVal;
        if(!hasSequenceQualities()) {
            posInInternal = 0;
            if(qualities != null) {
                Arrays.fill(qualities, 0, numberInternal, (byte)0);
            }

            while(posInInternal < numberInternal) {
                availableBits -= bitsPerCharIncludingQuality;

                int val;

                if(availableBits >= 0) {
                    val = value & valueMask;
                    value >>>= bitsPerCharIncludingQuality;
                } else {
                    int bitsFromNextIntegerEntry = -availableBits;
                    int a = (value << bitsFromNextIntegerEntry);
                    intValue++;
                    currentVal = getInt(intValue);

                    availableBits = Integer.SIZE-bitsFromNextIntegerEntry;
                    int mask = (1 << bitsFromNextIntegerEntry)-1;
                    val = a+(currentVal & mask);
                    value = currentVal >>> bitsFromNextIntegerEntry;
                }


                residues[residueQualityIndex++] = (byte)states[val];
                ++posInInternal;
            }
        } else {
            int sequenceQualitiesHelper;
            int charValMask;
            int qualityRightShift;
            // For 4, 8 or 16 states the state index fills the low 2, 3 or 4 bits, so masking and
            // shifting give the same result as modulo and division.
            if(lengthOfStates == 4) {
                sequenceQualitiesHelper = 1;
                charValMask = 0x3;
                qualityRightShift = 2;

            } else if(lengthOfStates == 8) {
                sequenceQualitiesHelper = 1;
                charValMask = 0x7;
                qualityRightShift = 3;
            } else if(lengthOfStates == 16) {
                sequenceQualitiesHelper = 1;
                charValMask = 0xf;
                qualityRightShift = 4;
            } else {
                sequenceQualitiesHelper = 0;
                charValMask = 0;
                qualityRightShift = 0;
            }

            posInInternal = 0;
            while(posInInternal < numberInternal) {

                    // Subtracting bits per character first means a negative availableBits says how
                    // many of this value's bits must come from the next word.
                    availableBits -= bitsPerCharIncludingQuality;

                int val;

                if(availableBits >= 0) {
                    val = value & valueMask;
                    value >>>= bitsPerCharIncludingQuality;
                } else {
                    // When a value spans two words, the bits left in the current word become the
                    // high part and the low bits of the next word become the low part. Example: 5
                    // bits per character with 2 bits left gives a = value<<3 plus the low 3 bits
                    // of the next word, which leaves 29 bits available.
                    int bitsFromNextIntegerEntry = -availableBits;
                    int a = (value << bitsFromNextIntegerEntry);
                    intValue++;
                    currentVal = getInt(intValue);

                    availableBits = Integer.SIZE-bitsFromNextIntegerEntry;
                    int mask = (1 << bitsFromNextIntegerEntry)-1;
                    val = a+(currentVal & mask);
                    value = currentVal >>> bitsFromNextIntegerEntry;
                }



                int quality;
                // Example with 4 states and val 89: the state is 89&3 = 1 and the quality is
                // 89>>>2 = 22. With 5 states and val 23, the division path gives quality 4 and
                // state 3.
                if(sequenceQualitiesHelper != 0) {
                    int charValue = val & charValMask;
                    quality = val >>> qualityRightShift;
                    val = charValue;
                } else {
                    if(val >= lengthOfStates) {
                        quality = val/lengthOfStates;
                        // Quality is capped at 255 because it is stored in a byte. Values above
                        // 127 come out negative as signed bytes.
                        if(quality > 255) quality = 255;
                        val = val % lengthOfStates;
                    } else {
                        quality = 0;
                    }
                }

                // The state character is narrowed to a byte, so only its low 8 bits are kept.
                residues[residueQualityIndex] = (byte)states[val];
                if(qualities != null) {
                    qualities[residueQualityIndex] = (byte)quality;
                }
                ++residueQualityIndex;
                ++posInInternal;
            }
        }
    }

    /**
     * Returns the full packed value, quality included, for internal position pos. It uses the same
     * two-word split as getData.
     */
    int getStateIndex(int pos) {        
        int bp = getBitsPerCharIncludingQuality();
        int bitPos = pos * bp + getCharSequenceDataBitOffset();
        int endPos = bitPos + bp - 1; 

        int startIndex = bitPos >>> 5;
        int endIndex = endPos >>> 5;


        int a =  getInt(startIndex) >>> (bitPos & 31);
        if(startIndex == endIndex) {
           return a & ((1 << bp)-1);
        } else {
            assert startIndex == endIndex -1;
            // Example: 6 bits at bitPos 60 give endPos 65. The top 4 bits of storage[1] are taken,
            // then (65&31)+1 = 2 low bits of storage[2] are appended.
            int bitsFromNextIntegerEntry = (endPos & 31) + 1;
            return a << bitsFromNextIntegerEntry | (getInt(endIndex) & ((1 << bitsFromNextIntegerEntry) - 1));
        }
    }

    /**
     * Reads an integer value stored at a specific bit offset.
     * @param offset offset from the beginning in bits
     * @param length length to read in bits
     * @return the value of the specified bit length
     */
    private int readBits(int offset, int length) {
        // A field that crosses a word boundary is reassembled with the same high/low ordering used
        // for character values.
        int endPos = offset + length - 1;

        int startIndex = offset >>> 5;
        int endIndex = endPos >>> 5;

        int a =  getInt(startIndex) >>> (offset & 31);
        if(startIndex == endIndex) {
           return a & ((1 << length)-1);
        } else {
            assert startIndex == endIndex -1;
            int bitsFromNextIntegerEntry = (endPos & 31) + 1;
            return (a << bitsFromNextIntegerEntry) | (getInt(endIndex) & ((1 << bitsFromNextIntegerEntry) - 1));
        }
    }

    /**
     * @return The position in bits where the trim data begins
     */
    @Override
    public int getTrimDataBitOffset() {
        // Trim fields follow directly after the last character, at the data offset plus bits per
        // character times the internal length.
        return getCharSequenceDataBitOffset()+getCharSequenceBitLength();
    }

    /**
     * @return The position in bits where the name data begins
     */
    @Override
    public int getNameDataBitOffset() {
        // Two trim fields of the length-field width come first, but only when trims are enabled.
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength() <<1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps enabled, '-' is reported present without checking that any end gap is
        // non-empty. Characters missing from the set's lookup table are rejected before the linear
        // scan.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] lookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= lookup.length) {
            return false;
        }
        if(lookup[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int toReturn = 0;
        if(c == '-' && hasEndGaps()) {
            // Each end-gap position counts as a '-', giving the total length minus the internal
            // length.
            toReturn += length()-getInternalSequenceLength();
        }
        int[] lookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= lookup.length) {
            return toReturn;
        }
        if(lookup[c] < 0) {
            return toReturn;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                toReturn++;
            }
        }
        return toReturn;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field shares its word with the first character bits, which is why it is
        // masked. It sits in word 0 without end gaps, word 1 with a shared total, or word 2 with a
        // per-instance total.
        return getInt(hasEndGaps() ?
                            endGapsLength == -1 ? 2 : 1
                            : 0) & getLengthMask();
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
        // storage[0] holds the leading gap count, so the trailing gap count is the total minus
        // leading minus internal.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first trim field. The trailing trim follows immediately after it
        // at the same width.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int nBitsForStoreLength = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset()+nBitsForStoreLength, nBitsForStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }



    /**
     * End-gap positions have no stored quality and return Integer.MIN_VALUE. Other positions are
     * mapped to their internal index.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityAtInternalIndex(index);
        }
        int adjustedIndex = getLeadingGapsLength();
        if(index < adjustedIndex) {
            return Integer.MIN_VALUE;
        }
        int internalIndex = index - adjustedIndex;
        if(internalIndex < getInternalSequenceLength()) {
            return getQualityAtInternalIndex(internalIndex);
        } else {
            return Integer.MIN_VALUE;
        }
    }

    int getQualityAtInternalIndex(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Integer division removes the state index. Example: 89/4 = 22 with 4 states.
        return getStateIndex(index)/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int charValue = getStateIndex(index);

        char[] states = getStates();
        int lengthOfStates = states.length;

        int residue;
        if(charValue < lengthOfStates) {
            residue = states[charValue];
        } else {
            residue = states[charValue%lengthOfStates];
        }

        if(hasSequenceQualities()) {
            // The quality goes from bit 8 upward with the character below it. Example: 4 states
            // and value 89 give states[1] + (22<<8).
            residue += ((charValue/lengthOfStates << 8));
        }

        return residue;
    }

    @Override
    public int countGaps(int start, int stop) {
        int numGaps = 0;
        // Counts gaps over the range [start, stop). A range lying entirely inside the leading
        // gaps, or starting at or after the trailing gaps, is all gaps. Otherwise both end-gap
        // overlaps are added and the range is clamped to the internal residues.
        if(stop < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return stop - start;
        } else {
            if(start < getLeadingGapsLength()) {
                numGaps += getLeadingGapsLength()-start;
                start = getLeadingGapsLength();
            }
            if(stop > getTrailingGapsStartIndex()) {
                numGaps += stop - getTrailingGapsStartIndex();
                stop = getTrailingGapsStartIndex();
            }
            // If '-' is not in the character set, no internal residue can be a gap, so the scan is
            // skipped. Example: 3 leading gaps, 10 residues and range [1,15) add 2+2 and then scan
            // positions 3 to 12.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
                return numGaps;
            }
            for(int i=start; i < stop; i++) {
                if(charAt(i) == '-') {
                    numGaps++;
                }
            }
            return numGaps;
        }

    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }

        if(index < getLeadingGapsLength()) {
            // Index range is only checked inside the end-gap regions. Without end gaps, any index
            // returns false.
            if(index < 0) reportIndexOutOfRange(index);
            return true;
        } else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) reportIndexOutOfRange(index);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isGap(int index) {
        // End-gap positions count as gaps; other positions are gaps only if they store '-'.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

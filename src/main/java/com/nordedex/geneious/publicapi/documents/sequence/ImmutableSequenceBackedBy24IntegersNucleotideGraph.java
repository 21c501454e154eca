/*
 * Stores one nucleotide sequence, with a quality for each residue, as a bit stream packed into
 * twenty-four int fields, and decodes characters, qualities, end gaps and trims from it. getInt
 * and setInt map a slot number to a field, and every reader works on absolute bit positions in
 * that stream: a length header first, then fixed-width character codes, then two trim lengths,
 * then name data. The layout settings (length bit width, bits per character, character set,
 * end-gap and trim flags, fixed total length) live in static fields, so one configuration is
 * shared by every instance and must be set through the static setters before any instance is read.
 * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic both recompute where character
 * data starts, so either may be called last.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * {@link com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequenceImplementation} designed to store a sequence in no more than 24 ints.
 * Chromatograms are not supported.
 */
class ImmutableSequenceBackedBy24IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * The 24 slots hold 768 bits in all. Bit position p is bit p & 31 of slot p >> 5, counted from
     * the least significant end, so the stream starts at the low bit of slot0.
     */
    private int slot0;
    private int slot1;
    private int slot2;
    private int slot3;
    private int slot4;
    private int slot5;
    private int slot6;
    private int slot7;
    private int slot8;
    private int slot9;
    private int slot10;
    private int slot11;
    private int slot12;
    private int slot13;
    private int slot14;
    private int slot15;
    private int slot16;
    private int slot17;
    private int slot18;
    private int slot19;
    private int slot20;
    private int slot21;
    private int slot22;
    private int slot23;

    public ImmutableSequenceBackedBy24IntegersNucleotideGraph() {
    }

    @Override
    public int getInt(int slotNumber) {
        // Dispatches a slot number to its field; any number outside 0 to 23, negative ones
        // included, ends in the IllegalArgumentException.
        switch(slotNumber) {
            case 0: return slot0;
            case 1: return slot1;
            case 2: return slot2;
            case 3: return slot3;
            case 4: return slot4;
            case 5: return slot5;
            case 6: return slot6;
            case 7: return slot7;
            case 8: return slot8;
            case 9: return slot9;
            case 10: return slot10;
            case 11: return slot11;
            case 12: return slot12;
            case 13: return slot13;
            case 14: return slot14;
            case 15: return slot15;
            case 16: return slot16;
            case 17: return slot17;
            case 18: return slot18;
            case 19: return slot19;
            case 20: return slot20;
            case 21: return slot21;
            case 22: return slot22;
            case 23: return slot23;
            default: throw new IllegalArgumentException("invalid index " + slotNumber + ". Expected less than " + 24);
        }
    }

    @Override
    public void setInt(int intNumber, int additionalData) {
        // Writes one whole slot. Readers see the change right away because they decode straight
        // from these fields each time.
        switch(intNumber) {
            case 0: slot0 = additionalData; return;
            case 1: slot1 = additionalData; return;
            case 2: slot2 = additionalData; return;
            case 3: slot3 = additionalData; return;
            case 4: slot4 = additionalData; return;
            case 5: slot5 = additionalData; return;
            case 6: slot6 = additionalData; return;
            case 7: slot7 = additionalData; return;
            case 8: slot8 = additionalData; return;
            case 9: slot9 = additionalData; return;
            case 10: slot10 = additionalData; return;
            case 11: slot11 = additionalData; return;
            case 12: slot12 = additionalData; return;
            case 13: slot13 = additionalData; return;
            case 14: slot14 = additionalData; return;
            case 15: slot15 = additionalData; return;
            case 16: slot16 = additionalData; return;
            case 17: slot17 = additionalData; return;
            case 18: slot18 = additionalData; return;
            case 19: slot19 = additionalData; return;
            case 20: slot20 = additionalData; return;
            case 21: slot21 = additionalData; return;
            case 22: slot22 = additionalData; return;
            case 23: slot23 = additionalData; return;
            default: throw new IllegalArgumentException("invalid index " + intNumber + ". Expected less than " + 24);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // Fixed at 24 to match the slot fields. The storage size cannot be changed, so the setter
        // below always throws.
        return 24;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // True for every instance, so each character code is decoded as quality * numberOfStates +
        // stateIndex. getQualityIgnoringEndGaps therefore never throws here.
        return true;
    }

    /**
     * No chromatogram data is kept. Value and position lookups throw, the has-checks return false
     * and the length is 0.
     */
    public int getChromatogramValue(int peakIndex, int channel) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int channel) {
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

    /**
     * Layout settings shared by all instances. Changing one after data has been written changes
     * how existing instances decode their bits.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean endGapsEnabled;
    private static boolean trimsEnabled;
    private static int lengthIncludingEndGapsStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        // Width in bits of each stored length field: the internal sequence length and each trim
        // length.
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        // Holds 2^n - 1 for n = numberOfBitsUsedToStoreLength. It is applied to the slot that
        // holds the internal length, so only its low n bits count.
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGapsEnabled;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A static value of -1 means each instance stores its own total in slot 1; any other value
        // is the shared total for all instances.
        if(lengthIncludingEndGapsStatic == 0) {
            return 0;
        } else if(lengthIncludingEndGapsStatic == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGapsStatic;
    }

    /**
     * Get the length of the sequence including end gaps that is fixed for all instances. Note that this isn't
     * representative of the length of the sequence as {@link #getLengthOfSequenceIncludingEndGaps} may return
     * a different value when various flags (such as gaps enabled) are set. If you just care about the length of the
     * sequence it's better to use {@link #getLengthOfSequenceIncludingEndGaps()}
     *
     * @return either -1 when the length is stored in each instance, or a value &geq;0 indicating the length.
     */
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
    protected void setCompactNamePatternStatic(Object namePatternObject) {
        ImmutableSequenceBackedBy24IntegersNucleotideGraph.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        // The states array is cached beside the character set, and its length is the divisor that
        // splits each code into a state index and a quality.
        ImmutableSequenceBackedBy24IntegersNucleotideGraph.characterSet = characterSet;
        ImmutableSequenceBackedBy24IntegersNucleotideGraph.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy24IntegersNucleotideGraph.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy24IntegersNucleotideGraph.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        // Rebuilds the mask one bit at a time. For n = 10 it goes 1, 3, 7, … and ends at 1023.
        ImmutableSequenceBackedBy24IntegersNucleotideGraph.lengthMask = 0;
        for(int i = 0; i < ImmutableSequenceBackedBy24IntegersNucleotideGraph.numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }

        // Character data follows the header. The header is the length field, plus 32 bits for the
        // leading-gap count when end gaps are on, plus 32 more for a per-instance total length.
        // Example: 10 length bits with end gaps and a -1 total gives 10 + 32 + 32 = 74.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()
                + (endGapsEnabled ? 32 : 0)
                + ((endGapsEnabled && lengthIncludingEndGapsStatic == -1) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean endGaps, int lengthIncludingEndGaps) {
        endGapsEnabled = endGaps;
        lengthIncludingEndGapsStatic = lengthIncludingEndGaps;

        // Same offset formula as in the length-width setter, so the offset is right whichever of
        // the two setters runs last.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()
                + (endGapsEnabled ? 32 : 0)
                + ((endGapsEnabled && lengthIncludingEndGapsStatic == -1) ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trimsEnabled) {
        ImmutableSequenceBackedBy24IntegersNucleotideGraph.trimsEnabled = trimsEnabled;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsEnabled;
    }

    private int getCharSequenceBitLength() {
        // Bits taken by the character codes alone; end gaps store no codes and add nothing here.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Maps an index that counts end gaps onto stored data. Example: with 2 leading gaps and 3
        // stored residues, indexes 0 and 1 give '-', 2 to 4 read stored codes 0 to 2, and 5 onward
        // give '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int code = readCharacterCode(index);
        char[] states = ImmutableSequenceBackedBy24IntegersNucleotideGraph.states;
        // Codes at or above the state count carry a quality, and the remainder after dividing by
        // the state count strips it off.
        if (code < states.length) {
           return states[code];
        }
        return states[code % states.length];
    }

    @Override
    public void getData(int internalIndex, int length, byte[] dst, byte[] quals, int offset) {
        // Decodes length residues starting at internal index internalIndex into dst, and qualities
        // into quals when it is not null, both written from offset. It walks the bit stream once,
        // keeping a shifted copy of the current slot rather than calling readCharacterCode for
        // each residue.
        if(length == 0){
            return;
        }
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        final int dataBitIndex = internalIndex * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int intIndex = dataBitIndex >> 5;
        int bitOffset = dataBitIndex & 31;
        // nextInts keeps the not-yet-used high bits of the current slot shifted down to bit 0, and
        // dataBitsAvailable says how many of them are left.
        int nextInts = getInt(intIndex) >>> bitOffset;
        int dataBitsAvailable = 32 - bitOffset;
        int bitsPerCharMask = (1 << bitsPerCharIncludingQuality) - 1;
        
        final char[] states = getStates();
        final int numberOfStates = states.length;

        if(!hasSequenceQualities()){
            if(quals != null){
                Arrays.fill(quals, 0, length, (byte)0);
            }
            for(int i = 0; i < length; i++){
                int newDataBitsAvailable = dataBitsAvailable-bitsPerCharIncludingQuality;
                int charCode;
                if(newDataBitsAvailable >= 0){
                    charCode = nextInts & bitsPerCharMask;
                    nextInts = nextInts >>> bitsPerCharIncludingQuality;
                    dataBitsAvailable=newDataBitsAvailable;
                } else {
                    //we need to fetch some bits from the next int
                    charCode = (nextInts << -newDataBitsAvailable);

                    intIndex++;
                    int next = getInt(intIndex);
                    dataBitsAvailable = 32 - (-newDataBitsAvailable);
                    charCode += next & ((1 << (-newDataBitsAvailable)) - 1);
                    nextInts = next >>> (-newDataBitsAvailable);
                }
                dst[offset++] = (byte)states[charCode];
            }
        } else {
            int multiplier;
            int and;
            int mod;

            // For 4, 8 or 16 states the code splits by mask and shift: with 4 states, code 45
            // gives state 45 & 3 = 1 and quality 45 >>> 2 = 11. Any other state count uses
            // division below.
            if(numberOfStates == 4) {
                multiplier = 1;
                and = 3;
                mod = 2;
            } else if(numberOfStates == 8) {
                multiplier = 1;
                and = 7;
                mod = 3;
            } else if(numberOfStates == 16) {
                multiplier =1;
                and = 15;
                mod = 4;
            } else {
                multiplier = 0;
                and = 0;
                mod = 0;
            }

            
            for(int i = 0; i < length; i++){
                int newDataBitsAvailable = dataBitsAvailable-bitsPerCharIncludingQuality;
                int charCode;
                if(newDataBitsAvailable >= 0){
                    charCode = nextInts & bitsPerCharMask;
                    nextInts = nextInts >>> bitsPerCharIncludingQuality;
                    dataBitsAvailable=newDataBitsAvailable;
                } else {
                    //we need to fetch some bits from the next int
                    charCode = (nextInts << -newDataBitsAvailable);

                    intIndex++;
                    int next = getInt(intIndex);
                    dataBitsAvailable = 32 - (-newDataBitsAvailable);
                    charCode += next & ((1 << (-newDataBitsAvailable)) - 1);
                    nextInts = next >>> (-newDataBitsAvailable);
                }

                // multiplier is only a flag that picks the mask-and-shift branch; its value is
                // never used in arithmetic.
                if(multiplier != 0) {
                    dst[offset] = (byte)states[charCode & and];
                    if(quals != null) {
                        quals[offset] = (byte)(charCode >>> mod);
                    }
                } else {

                    int quality = 0;

                    // For codes below the state count the quality stays 0. Otherwise quality =
                    // code / numberOfStates, capped at 255 so it fits the byte, and the state is
                    // the remainder.
                    if (charCode >= numberOfStates) {
                        quality = (charCode / numberOfStates);
                        if(quality > 255) {
                            quality = 255;
                        }
                        charCode = charCode%numberOfStates;
                    }
                    dst[offset] = (byte)states[charCode];
                    if(quals != null) {
                        quals[offset] = (byte)quality;
                    }
                }
                offset++;
            }
        }
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the trim block, which takes two length-width fields (leading then
        // trailing) only when trims are on.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * @param index the index within the character sequence data.
     *              Note that this is not the same as returned by {@link #charAt(int)}, because gaps at the ends
     *              of the sequence don't have any data stored
     * @return the code of the character at the specified index
     */
    int readCharacterCode(int index) {
        // Reads code number index from the character data, which has no entries for end gaps. The
        // code is masked to charBitSize bits, where charBitSize must be under 32 for the mask to
        // hold.
        int charSeqDataBitOffset = getCharSequenceDataBitOffset();
        int charBitSize = getBitsPerCharIncludingQuality();
        int from = index * charBitSize + charSeqDataBitOffset;
        int to = from + charBitSize - 1;
        int fromWord = from >>> 5;
        int toWord = to >>> 5;
        int value = getInt(fromWord) >>> (from & 31);
        // A code that crosses a slot boundary takes its high bits from the end of fromWord and its
        // low bits from the start of toWord. Example: 6-bit code at bit 30 gives 2 bits from slot
        // 0 shifted left by 4, plus the low 4 bits of slot 1.
        if(fromWord == toWord) {
            return value & ((1 << charBitSize) - 1);
        } else {
            assert fromWord == toWord - 1;
            int shift = (to & 31) + 1;
            return (value << shift) + (getInt(toWord) & ((1 << shift) - 1));
        }
    }

    /**
     * Same bit extraction as readCharacterCode but at any bit position and width. It is used for
     * the trim lengths, and numberOfBits must be below 32 for the mask to hold.
     */
    private int readBits(int from, int numberOfBits) {
        int to = from + numberOfBits - 1;
        int fromWord = from >>> 5;
        int toWord = to >>> 5;
        int value = getInt(fromWord) >>> (from & 31);
        if(fromWord == toWord) {
            return value & ((1 << numberOfBits) - 1);
        } else {
            assert fromWord == toWord - 1;
            int shift = (to & 31) + 1;
            return (value << shift) + (getInt(toWord) & ((1 << shift) - 1));
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trims start right after the last character code. Example: a header of 10 bits and 20
        // codes of 6 bits put it at bit 130.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    public int length() {
        // With end gaps the length is the full total including gaps; without them it is just the
        // stored residues.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override public boolean contains(char base) {
        // '-' counts as present whenever end gaps are enabled. Any other character must be indexed
        // by the character set before the stored codes are scanned.
        if(base == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character beyond the lookup table, or one the table marks with a negative index,
        // cannot be stored, so the scan is skipped.
        if(base < 0 || base >= indexByCharacterCaseSensitive.length) {
            return false;
        }
        if(indexByCharacterCaseSensitive[base] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == base) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char base) {
        int count = 0;
        if(base == '-' && hasEndGaps()) {
            // End gaps are not stored, so they are added as total length minus stored residues
            // before any stored '-' codes are counted.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(base < 0 || base >= indexByCharacterCaseSensitive.length) {
            return count;
        }
        if(indexByCharacterCaseSensitive[base] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == base) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return The length of the sequence, excluding gaps at the ends of the sequence.
     */
    @Override
    public int getInternalSequenceLength() {
        // The length slot moves with the header: slot 0 without end gaps, slot 1 after the
        // leading-gap count, or slot 2 when slot 1 holds a per-instance total. The mask drops any
        // higher bits.
        return getInt(hasEndGaps() ? (lengthIncludingEndGapsStatic == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * @return The number of gaps ('-'s) at the start of the sequence.
     */
    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The whole of slot 0 is the leading-gap count when end gaps are on.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 10, 3 leading gaps and 5 stored residues give 2 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field after the character data.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int trimLengthBitSize = getNumberOfBitsUsedToStoreLength();
        // The trailing trim directly follows the leading trim field.
        return readBits(getTrimDataBitOffset() + trimLengthBitSize, trimLengthBitSize);
    }

    /**
     * @return The length of the sequence, including any gaps at the ends of the sequence.
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * @param index index to check
     * @return the quality of the residue at the index, or {@link Integer#MIN_VALUE} if the index is an end gap
     * @throws IndexOutOfBoundsException if the index isn't in the range 0-(length - 1)
     * @throws UnsupportedOperationException if there are no sequenceQualities.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checks against the full length with end gaps, so end-gap positions pass and return
        // Integer.MIN_VALUE instead of throwing.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Gets the quality for the character at the given index in the stored character sequence data.
     *
     * @param indexExcludingGaps the index of the character in question.  Note that this index excludes gaps at
     * the start and end of the sequence.  If you want to use indexes including gaps you will need to add/subtract
     * from your index the leading and trailing gaps lengths.
     * @return the quality as an int.
     * @throws UnsupportedOperationException if there are no sequenceQualities.
     */
    int getQualityIgnoringEndGaps(int indexExcludingGaps) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Integer division drops the state index, so code 45 with 4 states gives quality 11. No
        // 255 cap is applied here.
        return readCharacterCode(indexExcludingGaps)/getStates().length;
    }

    /**
     * Fetch a character at the requested index plus the quality of that character, both stored in a single integer.
     *
     * @param indexExcludingEndGaps index of character to retrieve taking no account of extra gaps at the very end
     * @return an integer packing together the character unicode value and, shifted left by 8 bits, the quality of that character
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int indexExcludingEndGaps) {
        int code = readCharacterCode(indexExcludingEndGaps);
        final char[] states = getStates();
        final int numberOfStates = states.length;
        int result;
        // Example: with 4 states, code 45 gives states[1] in the low bits plus 11 << 8 = 2816, so
        // the quality is read back by shifting right 8.
        if (code < numberOfStates) {
           result = (int)states[code];
        } else {
            result = (int)states[code % numberOfStates];
        }
        if(hasSequenceQualities()) {
            result += (code / numberOfStates) << 8;
        }
        return result;
    }

    /**
     * Count the number of gaps between the start and end indexes where indexes are zero-based.
     *
     * @param start First index to include in the count.
     * @param end Index after the last one to include in the count.
     *
     * @return The number of gaps between start and end.
     */
    @Override
    public int countGaps(int start, int end){
        int gapsCount = 0;
        // end is exclusive, so end equal to the leading-gap count still lands here and returns the
        // whole range as gaps.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            // the requested region is all gaps
            return end - start;
        }

        // Each end-gap part of the range is counted and then trimmed off. Example: 3 leading gaps,
        // trailing gaps from 8, range 1 to 9 adds 2 + 1 and leaves 3 to 8 to scan.
        if(start < getLeadingGapsLength()) {
            gapsCount += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            gapsCount += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // If the character set gives '-' no index, no stored code can decode to '-', so the scan
        // of stored residues is skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapsCount;
        }

        for(int i = start; i < end; i++){
            if(charAt(i) == '-'){
                gapsCount++;
            }
        }
        return gapsCount;
    }

    @Override
    public boolean isEndGap(int index){
        // Without end gaps no index is an end gap, and no range check is made.
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()){
            // Out-of-range indexes are passed to reportIndexOutOfRange only when they fall on the
            // end-gap side, negative before the leading check and length or more after the
            // trailing one.
            if(index < 0) reportIndexOutOfRange(index);
            return true;
        } else if(index >= getTrailingGapsStartIndex()){
            if(index >= length()) reportIndexOutOfRange(index);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isGap(int index){
        // End gaps are checked first because charAt is only meaningful for them when end gaps are
        // on; stored '-' codes are caught by charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * One ConstructorAccessor shared by all instances, stored and returned as given by the static
     * setter and getter below.
     */
    private static ConstructorAccessor constructorAccessor;

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy24IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

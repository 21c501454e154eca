/*
 * Reads and writes a nucleotide sequence packed into a bit stream spread over fifteen int slots
 * per instance, while the layout that describes that stream (length bit width, bits per character,
 * end-gap and trim flags, state alphabet, name pattern) lives in static fields shared by every
 * instance of this class. The stream holds length fields, then one fixed-width code per residue
 * carrying a state index and a quality, then optional leading and trailing trim lengths, then name
 * data. getInt supplies the slots to the bit readers getPackedCharValue, readPackedBits and
 * getData. The public accessors build on these readers to answer characters, qualities, gaps and
 * trims.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy15IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument{
    /**
     * Bit n of the stream lives in slot n >>> 5 at bit position n & 31, so the fifteen slots give
     * 480 bits in total.
     */
    private int integerSlot0;
    private int integerSlot1;
    private int integerSlot2;
    private int integerSlot3;
    private int integerSlot4;
    private int integerSlot5;
    private int integerSlot6;
    private int integerSlot7;
    private int integerSlot8;
    private int integerSlot9;
    private int integerSlot10;
    private int integerSlot11;
    private int integerSlot12;
    private int integerSlot13;
    private int integerSlot14;
    /**
     * Width of each stored length field; lengthMask holds the matching all-ones value.
     */
    private static int bitsForLength;
    private static int bitsPerChar;
    private static int lengthMask;
    /**
     * Bit where residue codes begin, recomputed by both layout setters from the length width and
     * the end-gap settings.
     */
    private static int charSequenceDataBitOffset;

    private static boolean hasEndGapsFlag;

    private static boolean hasTrimsFlag;



    /**
     * Zero gives a total length of zero, -1 means each instance stores its total length in slot 1,
     * and any other value is a total length shared by all instances.
     */
    private static int endGapsLength;
    /**
     * State alphabet taken from characterSet; a residue code below its length is a plain state
     * index, and larger codes also carry a quality.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    /**
     * Stored here and returned unchanged by getConstructorAccessorStatic.
     */
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy15IntegersNucleotideGraph(){}

    @Override
    @SuppressWarnings({"MagicNumber"})
    public int getInt(int offset) {
        // Maps a slot index to its field; any index outside 0..14 throws instead of reading.
        switch (offset) {
            case 0: return integerSlot0;
            case 1: return integerSlot1;
            case 2: return integerSlot2;
            case 3: return integerSlot3;
            case 4: return integerSlot4;
            case 5: return integerSlot5;
            case 6: return integerSlot6;
            case 7: return integerSlot7;
            case 8: return integerSlot8;
            case 9: return integerSlot9;
            case 10: return integerSlot10;
            case 11: return integerSlot11;
            case 12: return integerSlot12;
            case 13: return integerSlot13;
            case 14: return integerSlot14;
            default: throw new IllegalArgumentException("invalid index "+offset+". Expected less than 15");
        }
    }

    @Override
    @SuppressWarnings({"MagicNumber"})
    public void setInt(int offset, int value) {
        // Same index-to-field mapping as getInt, with the same exception outside 0..14.
        switch (offset) {
            case 0: integerSlot0 = value;
                return;
            case 1: integerSlot1 = value;
                return;
            case 2: integerSlot2 = value;
                return;
            case 3: integerSlot3 = value;
                return;
            case 4: integerSlot4 = value;
                return;
            case 5: integerSlot5 = value;
                return;
            case 6: integerSlot6 = value;
                return;
            case 7: integerSlot7 = value;
                return;
            case 8: integerSlot8 = value;
                return;
            case 9: integerSlot9 = value;
                return;
            case 10: integerSlot10 = value;
                return;
            case 11: integerSlot11 = value;
                return;
            case 12: integerSlot12 = value;
                return;
            case 13: integerSlot13 = value;
                return;
            case 14: integerSlot14 = value;
                return;
            default: throw new IllegalArgumentException("invalid index "+offset+". Expected less than 15");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 15;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersForStorage) {
        // Storage is fixed at the fifteen fields, so any request to resize is rejected.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always true here, so getData takes its quality branch and getQualityIgnoringEndGaps
        // never throws.
        return true;
    }

    /**
     * No chromatogram data is stored: the value getters throw and the presence checks report none.
     */
    public int getChromatogramValue(int index, int tag) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int tag) {
        return false;
    }

    public int getChromatogramPositionForResidue(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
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
        return bitsForLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Total length is the static value unless it is 0 or the -1 marker, which means the
        // per-instance total in slot 1.
        if(endGapsLength == 0) {
            return 0;
        }
        else if(endGapsLength == -1) {
            return getInt(1);
        }
        return endGapsLength;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapsLength;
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
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bitsPerChar) {
        this.characterSet = characters;
        this.states = characters.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        this.bitsForLength = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds an all-ones mask one bit per pass; for 12 bits the mask becomes 4095.
        for(int i = 0; i < bitsForLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // With end gaps, slot 0 holds the leading gap count and, under the -1 marker, slot 1 holds
        // the total; for 20 length bits and the -1 marker codes start at 20 + 32 + 32 = 84.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && endGapsLength == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        // Both this setter and setNumberOfBitsUsedToStoreLengthStatic recompute the offset from
        // both settings, so whichever runs last leaves it consistent.
        this.hasEndGapsFlag = hasEndGaps;
        endGapsLength = lengthIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (this.hasEndGapsFlag ? 32 : 0) + (this.hasEndGapsFlag && endGapsLength == -1 ? 32 : 0);
    }


    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsFlag = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }


    @Override
    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    /**
     * Number of bits taken by all residue codes; the trim fields start right after them.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int sequenceIndex) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(sequenceIndex);
        }

        // Indices below the leading gap count, and at or past the stored residues, read as '-'
        // without touching the bit stream.
        final int innerStartIndex = getLeadingGapsLength();
        if (sequenceIndex < innerStartIndex) {
            return '-';
        }

        final int innerSequenceIndex = sequenceIndex - innerStartIndex;
        if (innerSequenceIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(innerSequenceIndex);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(final int sequenceIndex) {
        // cache static data
        final int packedCharValue = getPackedCharValue(sequenceIndex);
        // A local copy of the shared alphabet, so the check and the lookup below use the same
        // array.
        final char[] states = ImmutableSequenceBackedBy15IntegersNucleotideGraph.states;

        // get the unquaified char in the sequence
        if (packedCharValue < states.length) {
            return states[packedCharValue];
        } else {
            // A code past the alphabet also carries quality; the remainder gives the state, so
            // with 4 states code 13 gives state 1.
            return states[packedCharValue % states.length];
        }
    }

    @Override
    public void getData(final int location, int length, final byte[] dataChar, final byte[] dataQual, int offset) {
        // Nothing is read or written when no characters are requested.
        if(length == 0) {
            return;
        }

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // Indices count stored residues only, without end gaps; for 5-bit codes and offset 84,
        // location 2 starts at bit 94.
        final int startBit = location * bitsPerChar + getCharSequenceDataBitOffset();

        // Slot index and bit position inside it, found as startBit / 32 and startBit % 32.
        int bitArrayIndex = startBit >> 5;
        int bitsToSkip = startBit & (32 - 1);

        // The unsigned shift drops the bits before the start and leaves zeros above the bits still
        // unread.
        int integer = getInt(bitArrayIndex) >>> bitsToSkip; //fill the int
        int numberOfBitsAvailable = 32 - bitsToSkip;
        // Mask of bitsPerChar low bits, for example 31 for 5-bit codes.
        final int charBitMask = (1 << bitsPerChar) - 1;

        final char[] states = getStates();
        final int numberOfStates = states.length;

        // various things to figure out before we start reading the sequence
        if (!hasSequenceQualities()) { // sequence quality neither loaded nor stored per character
            // Qualities are zeroed for the requested span, since none are stored in this branch.
            if (dataQual != null) {
                Arrays.fill(dataQual, 0, length, (byte)0);
            }
            for (int i = 0; i < length; i++) {
                int value;
                // A negative remainder means the code runs into the next slot.
                int remainder = numberOfBitsAvailable - bitsPerChar;
                if (remainder >= 0) {
                    value = integer & charBitMask;
                    integer = integer >>> bitsPerChar;
                    numberOfBitsAvailable = remainder;
                }
                else {
                    // Bits left in the current slot become the high part and the first bits of the
                    // next slot the low part, the same order getPackedCharValue uses; with 2 bits
                    // left and 5-bit codes, 3 bits come from the next slot.
                    int nextNumberOfBits = -remainder;
                    int top = integer << nextNumberOfBits;
                    bitArrayIndex++;
                    integer = getInt(bitArrayIndex);
                    numberOfBitsAvailable = 32 - nextNumberOfBits;
                    value = top + (integer & ((1 << nextNumberOfBits) - 1));
                    integer = integer >>> nextNumberOfBits;
                }
                // The code is used directly as the state index.
                dataChar[offset++] = (byte)states[value];
            }
        } else {
            // with 4, 8 or 16 states the state index sits in the low bits and the quality in the bits above;
            // otherwise state and quality are recovered by division
            int qualityIntSize;
            int qualityIntMask;
            int qualityIntShift;

            // For 4, 8 or 16 states, masking with states - 1 and shifting by log2(states) give the
            // same results as the remainder and division used elsewhere; with 4 states the mask is
            // 3 and the shift is 2.
            if (numberOfStates == 4) {
                qualityIntSize = 4/2;
                qualityIntMask = numberOfStates - 1;
                qualityIntShift = Integer.bitCount(qualityIntMask);
            }
            else if (numberOfStates == 8) {
                qualityIntSize = 8/2;
                qualityIntMask = numberOfStates - 1;
                qualityIntShift = Integer.bitCount(qualityIntMask);
            }
            else if (numberOfStates == 16) {
                qualityIntSize = 16/2;
                qualityIntMask = numberOfStates - 1;
                qualityIntShift = Integer.bitCount(qualityIntMask);
            }
            else {
                // Other alphabet sizes leave qualityIntSize at 0, which selects the division path
                // below.
                qualityIntSize = 0;
                qualityIntMask = 0; //not used
                qualityIntShift = 0;
            }

            // Decodes codes with the same cross-slot reading as the branch above, then splits each
            // one into state and quality.
            for (int i = 0; i < length; i++) {
                int value;
                int remainder = numberOfBitsAvailable - bitsPerChar;
                if (remainder >= 0) {
                    value = integer & charBitMask;
                    integer = integer >>> bitsPerChar;
                    numberOfBitsAvailable = remainder;
                }
                else {
                    int nextNumberOfBits = -remainder;
                    int top = integer << nextNumberOfBits;
                    bitArrayIndex++;
                    integer = getInt(bitArrayIndex);
                    numberOfBitsAvailable = 32 - nextNumberOfBits;
                    value = top + (integer & ((1 << nextNumberOfBits) - 1));
                    integer = integer >>> nextNumberOfBits;
                }

                if (qualityIntSize != 0) {
                    // place the character in the output array
                    dataChar[offset] = (byte)states[value & qualityIntMask];

                    // place the quality in the output array
                    if (dataQual != null) {
                        // The quality here is not capped and is truncated to its low 8 bits by the
                        // byte cast.
                        dataQual[offset] = (byte)(value >>> qualityIntShift);
                    }
                }
                else {
                    // Codes below the alphabet size carry quality 0; larger ones split as quotient
                    // and remainder, with the quality capped at 255 to fit a byte.
                    int quality = 0;
                    if (value >= numberOfStates) {
                        quality = value / numberOfStates;
                        if (quality > 255) {
                            quality = 255;
                        }
                        value = value % numberOfStates;
                    }

                    // place the character in the output array
                    dataChar[offset] = (byte)states[value];

                    // place the quality in the output array
                    if (dataQual != null) {
                        dataQual[offset] = (byte) quality;
                    }
                }

                offset++;
            }
        }
    }


    /**
     * Reads the fixed-width code of stored residue sequenceIndex (end gaps excluded), low bits
     * first within each slot.
     */
    int getPackedCharValue(int sequenceIndex) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        int startBit = sequenceIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int endBit = startBit+bitsPerChar-1;

        int startPosition = startBit >>> 5;
        final int endPosition = endBit >>> 5;

        // Only the bits at and above the start position remain, shifted down to bit 0.
        int value = getInt(startPosition) >>> (startBit & 31);

        // When the code fits inside one slot, masking to bitsPerChar bits finishes the read.
        if(startPosition == endPosition) {
            return value & ((1 << bitsPerChar) - 1);
        }
        else { // the value spans two consecutive integers
             assert(startPosition == endPosition -1);

            //bit operations >> and << only shift by the lower 5 bits.  So we must shift bottom <<, and top >>
            int shiftDistance = (endBit&31) + 1;        //+1 since its features "bits of top you want to take"

            // For start bit 30 and 5-bit codes, the end bit is 34, so 3 bits come from slot 1 with
            // mask 7, and the result is (slot0 >>> 30) << 3 plus those bits.
            int topFullIntegerMask = (1 << shiftDistance) -1;   //NOTE! needs to be an int, not a long
            int top = getInt(endPosition) & topFullIntegerMask;
            return (value << shiftDistance) + top;
        }

    }

    /**
     * Same two-slot read as getPackedCharValue, but for a caller-given start bit and width; used
     * for the trim lengths.
     */
    private int readPackedBits(int startBit, int numberOfBits) {

        int endBit = startBit+numberOfBits-1;

        int startPosition = startBit >>> 5;
        final int endPosition = endBit >>> 5;

        int value = getInt(startPosition) >>> (startBit & 31);

        if(startPosition == endPosition) {
            return value & ((1 << numberOfBits) - 1);
        }
        else { // the value spans two consecutive integers
            assert(startPosition == endPosition -1);

            //bit operations >> and << only shift by the lower 5 bits.  So we must shift bottom <<, and top >>
            int shiftDistance = (endBit&31) + 1;        //+1 since its features "bits of top you want to take"

            int topFullIntegerMask = (1 << shiftDistance) -1;   //NOTE! needs to be an int, not a long
            int top = getInt(endPosition) & topFullIntegerMask;
            return (value << shiftDistance) + top;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the last residue code.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }


    @Override
    public int getNameDataBitOffset() {
        // Two length-width fields, leading then trailing trim, come before the name data when
        // trims are present.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap, that is the leading gap count plus the stored residue
        // count.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps read as '-', so '-' is reported as present whenever end gaps exist, without
        // scanning.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByChar = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the alphabet's index table, or with a negative index, cannot be
        // stored, so the scan is skipped.
        if(c < 0 || c >= indexByChar.length) {
            return false;
        }

        if(indexByChar[c] < 0) {
            return false; //the sequence can not be carrying this character.
        }

        // Scans stored residues only, decoding each through charAtIgnoringEndGaps.
        for(int i = 0, length = getInternalSequenceLength(); i < length; i++) {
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
            // Every end-gap position counts as one '-'; with a total length of 12 and 8 stored
            // residues, 4 are added before any '-' stored inside the sequence is counted.
            count += length() - getInternalSequenceLength(); //the internal sequence length does not include end gaps
        }
        int[] indexByChar = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByChar.length) {
            return count;
        }
        if(indexByChar[c] < 0) {
            return count; //the sequence can not be carrying this character.
        }

        for(int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The stored length field sits in slot 0 without end gaps, slot 1 after the leading gap
        // count, or slot 2 under the -1 total-length marker, and is masked to the length width.
        return getInt(hasEndGaps() ? (endGapsLength == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps, slot 0 holds the leading gap count as a full int.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Whatever is left of the total length after the leading gaps and stored residues; total
        // 12, leading 3 and 5 residues give 4.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int leadingTrimIndex = getTrimDataBitOffset();
        // Leading trim is the first length-width field after the residue codes.
        return readPackedBits(leadingTrimIndex, getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // Trailing trim is the second field, one length width further on.
        int trailingTrimIndex = getTrimDataBitOffset() + numberOfBitsUsedToStoreLength;
        return readPackedBits(trailingTrimIndex, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int sequenceIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Valid indices run over the full length including end gaps.
        if(sequenceIndex < 0 || sequenceIndex >= length()) {
            throw new IndexOutOfBoundsException("Index "+sequenceIndex + " is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(sequenceIndex);
        }
        else {
            int startIndex = getLeadingGapsLength();
            if(sequenceIndex < startIndex) {
                // End-gap positions carry no quality and report Integer.MIN_VALUE.
                return Integer.MIN_VALUE;
            }
            int newIndex = sequenceIndex - startIndex;
            if(newIndex < getInternalSequenceLength()) {
                return getQualityIgnoringEndGaps(newIndex);
            }
            else {
                return Integer.MIN_VALUE;
            }
        }
    }

    int getQualityIgnoringEndGaps(int sequenceIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int value = getPackedCharValue(sequenceIndex);
        // Quality is the code divided by the alphabet size; with 4 states, code 13 gives quality
        // 3.
        return value / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int sequenceIndex) {
        int value = getPackedCharValue(sequenceIndex);
        char[] states = getStates();
        // Packs the state character in the low 8 bits and the quality above them; with 4 states
        // code 13 gives states[1] + (3 << 8).
        return (value < states.length ? states[value] : states[value % states.length]) + (hasSequenceQualities() ? ((value / states.length) << 8) : 0);
    }

    @Override
    public int countGaps(int startIndex, int endIndex) {
        int count = 0;
        // The range is half-open; when it overlaps the stored residues, end-gap parts are counted
        // outright and the rest is scanned. With 3 leading gaps and 5 residues, countGaps(1, 10)
        // adds 2, then 2, then scans indices 3 to 7.
        if(endIndex >= getLeadingGapsLength() && startIndex < getTrailingGapsStartIndex()) {
            if(startIndex < getLeadingGapsLength()) {
                count += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength();
            }
            if(endIndex > getTrailingGapsStartIndex()) {
                count += endIndex - getTrailingGapsStartIndex();
                endIndex = getTrailingGapsStartIndex();
            }
            // The scan runs only if the alphabet contains '-' at all.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for(int i = startIndex; i < endIndex; i++) {
                    if(charAt(i) == '-') {
                        count++;
                    }
                }
            }
        }
        else {
            // A range entirely inside one end-gap region is all gaps, so its width is the count.
            count += endIndex - startIndex;
        }

        return count;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps this answers false without checking the index range.
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                // Negative indices, and indices at or past length() below, are handed to
                // reportIndexOutOfRange.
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
        // End gaps are checked first, and stored '-' characters are read through charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // Writes the class-wide accessor that getConstructorAccessorStatic returns.
        ImmutableSequenceBackedBy15IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

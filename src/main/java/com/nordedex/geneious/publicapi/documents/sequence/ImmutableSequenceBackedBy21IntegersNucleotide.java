/*
 * Stores one nucleotide sequence bit-packed into 21 int fields, while the layout settings (length
 * field width, bits per character, end-gap mode, trims, character set) are static, so every
 * instance of this class shares one layout. getInt and setInt map a word number to a field, and
 * getPackedCharValue, readBits and getData walk a bit offset across those words. With end gaps,
 * word 0 holds the leading-gap count and word 1 may hold the full length; then comes the length
 * field, the character data from charSequenceDataOffset, two trim lengths when trims are on, and
 * then name data. The static setters must run before instances are read.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy21IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * The 21 storage words, addressed by number through getInt and setInt; bit n of the packed
     * stream is bit (n & 31) of word n >> 5.
     */
    private int packedInt0;
    private int packedInt1;
    private int packedInt2;
    private int packedInt3;
    private int packedInt4;
    private int packedInt5;
    private int packedInt6;
    private int packedInt7;
    private int packedInt8;
    private int packedInt9;
    private int packedInt10;
    private int packedInt11;
    private int packedInt12;
    private int packedInt13;
    private int packedInt14;
    private int packedInt15;
    private int packedInt16;
    private int packedInt17;
    private int packedInt18;
    private int packedInt19;
    private int packedInt20;
    /**
     * Shared layout state: each static setter below changes how every instance's words are
     * decoded, not just the one it is called on.
     */
    private static int lengthBitWidth;
    private static int bitsPerCharWithQuality;
    private static int lengthMaskValue;
    /**
     * Bit where character data begins, which is the length field width plus 32 for the leading-gap
     * word and another 32 when each instance stores its own total length; recomputed by both
     * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic.
     */
    private static int charSequenceDataOffset;
    private static boolean endGapsPresent;
    private static boolean trimsPresent;
    /**
     * 0 means no length, -1 means each instance keeps its total length in word 1, and any other
     * value is the one total length shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object compactNamePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy21IntegersNucleotide() {
    }

    /**
     * Maps word numbers 0 to 20 to the matching field; any other number, including a negative one,
     * throws IllegalArgumentException.
     */
    public int getInt(int wordNumber) {
        switch (wordNumber) {
            case 0:
                return packedInt0;
            case 1:
                return packedInt1;
            case 2:
                return packedInt2;
            case 3:
                return packedInt3;
            case 4:
                return packedInt4;
            case 5:
                return packedInt5;
            case 6:
                return packedInt6;
            case 7:
                return packedInt7;
            case 8:
                return packedInt8;
            case 9:
                return packedInt9;
            case 10:
                return packedInt10;
            case 11:
                return packedInt11;
            case 12:
                return packedInt12;
            case 13:
                return packedInt13;
            case 14:
                return packedInt14;
            case 15:
                return packedInt15;
            case 16:
                return packedInt16;
            case 17:
                return packedInt17;
            case 18:
                return packedInt18;
            case 19:
                return packedInt19;
            case 20:
                return packedInt20;
            default:
                throw new IllegalArgumentException("invalid index " + wordNumber + ". Expected less than " + 21);
        }
    }

    /**
     * Write counterpart of getInt with the same 0 to 20 range and the same exception for other
     * numbers.
     */
    public void setInt(int wordNumber, int value) {
        switch (wordNumber) {
            case 0:
                packedInt0 = value;
                break;
            case 1:
                packedInt1 = value;
                break;
            case 2:
                packedInt2 = value;
                break;
            case 3:
                packedInt3 = value;
                break;
            case 4:
                packedInt4 = value;
                break;
            case 5:
                packedInt5 = value;
                break;
            case 6:
                packedInt6 = value;
                break;
            case 7:
                packedInt7 = value;
                break;
            case 8:
                packedInt8 = value;
                break;
            case 9:
                packedInt9 = value;
                break;
            case 10:
                packedInt10 = value;
                break;
            case 11:
                packedInt11 = value;
                break;
            case 12:
                packedInt12 = value;
                break;
            case 13:
                packedInt13 = value;
                break;
            case 14:
                packedInt14 = value;
                break;
            case 15:
                packedInt15 = value;
                break;
            case 16:
                packedInt16 = value;
                break;
            case 17:
                packedInt17 = value;
                break;
            case 18:
                packedInt18 = value;
                break;
            case 19:
                packedInt19 = value;
                break;
            case 20:
                packedInt20 = value;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + wordNumber + ". Expected less than " + 21);
        }
    }



    public int getNumberOfIntegersOfStorage() {
        return 21;
    }



    /**
     * The word count is fixed by the 21 declared fields, so resizing always throws.
     */
    public void setNumberOfIntegersOfStorage(int ints) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false here, so getData takes its no-quality branch and getQualityAt throws.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitWidth;
    }

    public int getLengthMask() {
        return lengthMaskValue;
    }

    public boolean hasEndGaps() {
        return endGapsPresent;
    }

    /**
     * Resolves the static sentinel: for -1 the length is read from this instance's word 1;
     * otherwise the shared static value is returned as is.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        else if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        else {
            return lengthIncludingEndGaps;
        }
    }

    /**
     * Returns the raw static value, so callers may see the 0 or -1 sentinel rather than a real
     * length.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharWithQuality;
    }

    public char[] getStates() {
        return states;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return compactNamePattern;
    }

    protected void setCompactNamePatternStatic(Object pattern) {
        compactNamePattern = pattern;
    }

    /**
     * Also caches the set's characters in states, which charAtIgnoringEndGaps and getData index by
     * packed value.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharWithQuality) {
        ImmutableSequenceBackedBy21IntegersNucleotide.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy21IntegersNucleotide.bitsPerCharWithQuality = bitsPerCharWithQuality;
    }

    /**
     * Builds the mask by doubling and adding one, so 3 bits give 1, 3, 7; a width of 32 yields all
     * ones, which (1 << 32) - 1 would not, since Java masks int shift counts to five bits.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsForLength) {
        lengthBitWidth = bitsForLength;
        lengthMaskValue = 0;
        for (int i = 0; i < lengthBitWidth; i++) {
            lengthMaskValue = (lengthMaskValue * 2) + 1;
        }
        // Uses the current end-gap settings, so calling either setter last leaves the offset
        // consistent with both.
        charSequenceDataOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent?32:0) + (endGapsPresent && lengthIncludingEndGaps==-1?32:0);
    }

    /**
     * The data offset depends on the length field width, so that width should be set before or
     * again after this call.
     */
    public void setHasEndGapsStatic(boolean gaps, int lengthIncludingEndGaps) {
        endGapsPresent = gaps;
        ImmutableSequenceBackedBy21IntegersNucleotide.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent?32:0) + (endGapsPresent && ImmutableSequenceBackedBy21IntegersNucleotide.lengthIncludingEndGaps==-1?32:0);
    }

    protected void setHasTrimsStatic(boolean useTrims) {
        trimsPresent = useTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataOffset;
    }

    public boolean hasTrims() {
        return trimsPresent;
    }

    /**
     * Total bits taken by the character data, which places the trim fields directly after it.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * With 2 leading gaps and 5 stored characters, indices 0 and 1 give '-', 2 to 6 give stored
     * characters 0 to 4, and 7 or more give '-' without a bounds check.
     */
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int gapsAtStart = getLeadingGapsLength();
        if (index < gapsAtStart)  {
            return '-';
        }

        index -= gapsAtStart;
        if (index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }

        return '-';
    }

    /**
     * Packed values at or above the number of states wrap by modulo, which discards any quality
     * part stored above the character index.
     */
    public char charAtIgnoringEndGaps(int index) {
        int intValue = getPackedCharValue(index);
        if (intValue < states.length) {
            return states[intValue];
        }
        return states[intValue % states.length];
    }

    /**
     * Decodes length characters from position start into dataToFill from writeIndex, keeping a
     * cache of the current word so each word is read once instead of once per character.
     */
    public void getData(int start, int length, byte[] dataToFill, byte[] qualities, int writeIndex) {
        if (length == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startBit = (start)*bitsPerChar + getCharSequenceDataBitOffset();
        // Word index and bit position of the first character; the cache is shifted so its low bits
        // are the next character.
        int startInt = startBit >> 5;
        int offset = startBit & 0x1f;
        int bitCache =  getInt(startInt) >>> offset;
        int bitsAvailableInCache = 32 - offset;
        int bitMask = (1 << bitsPerChar) -1;
        char[] characterArray = getStates();
        int arrayLength = characterArray.length;

        // Because hasSequenceQualities is false in this class, this branch always runs and
        // qualities, when given, are zeroed for the requested range.
        if (!hasSequenceQualities()) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, length, (byte)0);
            }
            for (int i = 0; i < length; i++) {
                int bitsLeft = bitsAvailableInCache-bitsPerChar;
                final int intValue;
                if (bitsLeft >= 0) {
                    intValue = (bitCache & bitMask);
                    bitCache = bitCache >>> bitsPerChar;
                    bitsAvailableInCache = bitsLeft;
                } else {
                    // For example, with 2 bits left in the cache and 3 bits per character,
                    // bitsLeft becomes 1, and the next word's lowest bit is appended with 31 bits
                    // then left available.
                    bitsLeft = -bitsLeft;
                    int firstHalf = (bitCache << bitsLeft);

                    bitCache = getInt(++startInt);
                    bitsAvailableInCache = 32 - bitsLeft;
                    int extractMask = (1<<bitsLeft) - 1;
                    int secondHalf = bitCache&extractMask;
                    intValue = firstHalf + secondHalf;
                    bitCache = bitCache >>> bitsLeft;
                }

                dataToFill[writeIndex++] = (byte)characterArray[intValue];
            }
        } else {
            int bitShiftLimit = 0;
            int rightShift = 0;
            boolean lookupInArray = false;
            // For 4, 8 or 16 states the character index is the low bits and the quality the
            // remaining high bits, so a mask and a shift replace division; for 4 states, 29 gives
            // character 29 & 3 = 1 and quality 29 >>> 2 = 7, the same as 29 % 4 and 29 / 4.
            switch (arrayLength) {
                case 4:
                    rightShift = 2;
                    bitShiftLimit = 3;
                    lookupInArray = true;
                    break;
                case 8:
                    rightShift = 3;
                    bitShiftLimit = 7;
                    lookupInArray = true;
                    break;
                case 16:
                    rightShift = 4;
                    bitShiftLimit = 15;
                    lookupInArray = true;
                    break;
            }
            for (int i = 0; i < length; i++) {
                int bitsLeft = bitsAvailableInCache-bitsPerChar;
                final int charValue;
                if (bitsLeft >= 0) {
                    charValue = (bitCache & bitMask);
                    bitCache = bitCache >>> bitsPerChar;
                    bitsAvailableInCache = bitsLeft;
                } else {
                    bitsLeft = -bitsLeft;
                    int firstHalf = (bitCache << bitsLeft);

                    bitCache = getInt(++startInt);
                    bitsAvailableInCache = 32 - bitsLeft;
                    int extractMask = (1<<bitsLeft) - 1;
                    int secondHalf = bitCache&extractMask;
                    charValue = firstHalf + secondHalf;
                    bitCache = bitCache >>> bitsLeft;
                }

                if(lookupInArray) {
                    dataToFill[writeIndex] = (byte)characterArray[charValue & bitShiftLimit];
                    if(qualities != null){
                        qualities[writeIndex] = (byte)(charValue >>> rightShift);
                    }
                }
                else {
                    // Other state counts use division, where the quotient is the quality capped at
                    // 255 to fit a byte and the remainder is the character index.
                    int qualityValue = 0;
                    int baseValue = charValue;
                    if (baseValue >= arrayLength) {
                        qualityValue = baseValue / arrayLength;
                        if (qualityValue > 255) {
                            qualityValue = 255;
                        }
                        baseValue = baseValue % arrayLength;
                    }
                    dataToFill[writeIndex] = (byte)characterArray[baseValue];
                    if(qualities != null){
                        qualities[writeIndex] = (byte)qualityValue;
                    }
                }
                writeIndex++;
            }
        }
    }

    /**
     * Reads one packed character value at index without a cache, using the same bit order as
     * getData.
     */
    int getPackedCharValue(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int endBit = startBit + bitsPerChar - 1;
        int startInt = startBit >>> 5;
        int endInt = endBit >>> 5;
        int offset = startBit & 0x1f;
        //check if we're shorter than an integer before continuing.
        int result = getInt(startInt) >>> offset;
        // When the start bit and end bit share a word, masking to bitsPerChar bits is enough.
        if (startInt == endInt) {
            return result & ((1 << bitsPerChar) -1);
        }
        assert startInt == endInt - 1;
        //some trailing bits from the integer before this I am offsetting with
        offset = (endBit & 0x1f) + 1;
        int masked = getInt(endInt) & ((1 << offset) -1);
        return (result << offset) + masked;
    }

    /**
     * Same extraction as getPackedCharValue but from an explicit bit position and width, used for
     * the trim fields which can also straddle a word boundary.
     */
    private int readBits(int startBit, int bitsPerChar) {
        int endBit = startBit + bitsPerChar - 1;
        int startInt = startBit >>> 5;
        int endInt = endBit >>> 5;
        int offset = startBit & 0x1f;
        //check if we're shorter than an integer before continuing.
        int result = getInt(startInt) >>> offset;
        if (startInt == endInt) {
            return result & ((1 << bitsPerChar) -1);
        }
        assert startInt == endInt - 1;
        //some trailing bits from the integer before this I am offsetting with
        offset = (endBit & 0x1f) + 1;
        int masked = getInt(endInt) & ((1 << offset) -1);
        return (result << offset) + masked;
    }

    /**
     * Trim lengths are stored right after the last character bit.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }


    /**
     * Skips two length-width trim fields when trims are on, so name data starts after the leading
     * and trailing trim lengths.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims()?(getNumberOfBitsUsedToStoreLength() << 1):0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Rejects characters outside the set's case-sensitive map before scanning, so a character the
     * set cannot encode costs no scan; with end gaps enabled '-' is reported at once, whatever the
     * gap counts are.
     */
    public boolean contains(char character) {
        if (character == '-' && hasEndGaps()) {
            return true;
        }

        int[] charCaseMap = getCharacterSet().getIndexByCharacterCaseSensitive();

        if (character < 0 || character >= charCaseMap.length) {
            return false;
        }

        if (charCaseMap[character] < 0) {
            return false;
        }

        int sequenceLength = getInternalSequenceLength();
        for (int c = 0; c < sequenceLength; c++) {
            if (charAtIgnoringEndGaps(c) == character) {
                return true;
            }
        }

        return false;
    }

    public int count(char character) {
        int count = 0;
        if (character == '-' && hasEndGaps()) {
            // Counts end gaps as total length minus stored length before counting stored '-'
            // characters.
            count += length() - getInternalSequenceLength();
        }

        int[] charCaseMap = getCharacterSet().getIndexByCharacterCaseSensitive();

        if (character < 0 || character >= charCaseMap.length) {
            return count;
        }

        if(charCaseMap[character] < 0) {
            return count;
        }

        int sequenceLength = getInternalSequenceLength();
        for (int c = 0; c < sequenceLength; c++) {
            if (charAtIgnoringEndGaps(c) == character) {
                count++;
            }
        }

        return count;
    }

    /**
     * Without end gaps the length field is in word 0; with them it sits after the leading-gap word
     * and, for the -1 mode, after the per-instance total in word 1.
     */
    public int getInternalSequenceLength() {
        final int lengthBits;
        if (!hasEndGaps()) {
            lengthBits = getInt(0);
        } else {
            int skip =1;
            if(lengthIncludingEndGaps==-1) {
                skip+=1;
            }
            lengthBits=getInt(skip);
        }
        // Only the low lengthBitWidth bits are the length; the higher bits of that word belong to
        // the character data.
        return lengthBits & getLengthMask(); //get rid of all but the first few digits
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps())
            return 0;

        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps())
            return 0;

        // Whatever the total has left after leading gaps and stored characters; with a total of
        // 10, 2 leading gaps and 5 characters this gives 3.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        int trimLengthBits = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width after the leading trim.
        return readBits(getTrimDataBitOffset()+ trimLengthBits, trimLengthBits);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions inside end gaps return Integer.MIN_VALUE instead of a quality; stored positions
     * delegate to getQualityAt.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }

        if(!hasEndGaps()) {
            return getQualityAt(index);
        }
        else {
            int leadingGaps = getLeadingGapsLength();
            if(index < leadingGaps) {
                return Integer.MIN_VALUE;
            }
            index -= leadingGaps;

            int length = getInternalSequenceLength();
            if(index < length) {
                return getQualityAt(index);
            }

            return Integer.MIN_VALUE;
        }
    }

    /**
     * The quality is the packed value divided by the number of states, matching getData's division
     * path.
     */
    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int charValue = getPackedCharValue(index);
        return charValue / getStates().length;
    }

    /**
     * Returns the character code with the quality, when present, added from bit 8 upward.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int value = 0;
        int bits = getPackedCharValue(index);
        char[] characterArray = getStates();
        int numberOfBases = characterArray.length;
        if (bits < numberOfBases) {
            value = characterArray[bits];
        } else {
            value = characterArray[bits % numberOfBases];
        }
        if (hasSequenceQualities()) {
            int qualityValue = bits / numberOfBases;
            value += qualityValue << 8;
        }
        return value;
    }

    /**
     * Counts gaps in the half-open range from startIndex to endIndex, first answering by
     * subtraction when the range lies only in leading or only in trailing end gaps.
     */
    public int countGaps(int startIndex, int endIndex) {
        int gaps = 0;
        if (endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            //simple case of only gaps in range
            return endIndex - startIndex;
        }

        // Clips the range to the stored characters, adding the clipped end-gap parts; with 3
        // leading gaps, 4 stored characters and range 1 to 9, this adds 2 and 2 and leaves 3 to 7
        // to scan.
        if (startIndex < getLeadingGapsLength()) {
            gaps += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }

        if (endIndex > getTrailingGapsStartIndex()) {
            gaps += endIndex - getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }

        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Internal gaps can only exist if the character set encodes '-', so otherwise the scan is
        // skipped.
        boolean includesInsertionGap = indexByCharacterCaseSensitive['-'] >= 0;
        if (!includesInsertionGap) {
            return gaps;
        }

        for (int i=startIndex; i<endIndex; i++) {
            char c = charAt(i);

            if(c == '-') {
                gaps++;
            }
        }
        return gaps;
    }

    /**
     * Out-of-range indices reach reportIndexOutOfRange only through the end-gap checks, and then
     * true is still returned if that call returns.
     */
    public boolean isEndGap(int index) {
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

    public boolean isGap(int index) {
        // End gaps are checked first, so charAt only decides for positions outside them.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Kept in a static field, so one accessor is shared by all instances of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor cons) {
        constructorAccessor = cons;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

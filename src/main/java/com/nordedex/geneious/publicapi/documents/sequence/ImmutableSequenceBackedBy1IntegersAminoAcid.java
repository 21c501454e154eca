/*
 * Represents an amino acid sequence whose whole packed encoding lives in one int, while the layout
 * parameters sit in static fields shared by every instance of the class. The static setters record
 * the length-field width, the end-gap and trim flags, the character set and the bits per
 * character, and derive the bit offset where character data starts. Reads go through getInt to
 * pull bit fields in this order: length and end-gap fields, character codes of bitsPerChar bits
 * each, optional leading and trailing trim lengths, then name data. Characters decode by indexing
 * the cached states array, and positions in the leading or trailing end gaps report '-'.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy1IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * The only per-instance state; every bit field this class decodes is taken from this value
     * through getInt.
     */
    private int packedStorage;

    public ImmutableSequenceBackedBy1IntegersAminoAcid() {

    }

    /**
     * Only word index 0 exists, and the assert checks this only when assertions are enabled.
     */
    public int getInt(int arrayIndex) {
        assert arrayIndex == 0;
        return packedStorage;
    }

    public void setInt(int arrayIndex, int value) {
        assert arrayIndex == 0;
        packedStorage = value;
    }

    public int getNumberOfIntegersOfStorage() {
        return 1;
    }

    public void setNumberOfIntegersOfStorage(int size) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    /**
     * These layout fields are static, so a call to any *Static setter changes how every instance
     * of this class decodes its packed int.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean endGapsFlag;
    private static boolean trimsFlag;
    /**
     * Zero makes getLengthOfSequenceIncludingEndGaps return 0, and -1 makes it read the length per
     * instance from word 1; any other value is one total length shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object compactNamePattern;
    private static ConstructorAccessor constructorAccessor;

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return endGapsFlag;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthIncludingEndGaps == -1) {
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
        return compactNamePattern;
    }

    protected void setCompactNamePatternStatic(Object namePattern) {
        compactNamePattern = namePattern;
    }

    /**
     * The states array is cached from the character set here, so charAtIgnoringEndGaps and getData
     * index it directly instead of asking the set each time.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        ImmutableSequenceBackedBy1IntegersAminoAcid.states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    /**
     * The loop sets the low numberOfBits bits, for example 10 bits gives a mask of 1023.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        lengthBits = numberOfBits;
        lengthMask = 0;
        for(int i=0; i<lengthBits; i++) {
            lengthMask = (lengthMask*2)+1;
        }
        // Character data starts after the length bits, plus 32 bits when there are end gaps, plus
        // another 32 when the total length is stored per instance; with 10 length bits, end gaps
        // and -1, the offset is 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(endGapsFlag ? 32 : 0)+(endGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean doesHaveEndGaps, int includingEndGaps) {
        endGapsFlag = doesHaveEndGaps;
        lengthIncludingEndGaps = includingEndGaps;
        // This setter and setNumberOfBitsUsedToStoreLengthStatic both recompute the offset from
        // the other's stored value, so after both have run the offset is right in either call
        // order.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(endGapsFlag ? 32 : 0)+(endGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean doesHaveTrims) {
        trimsFlag = doesHaveTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return trimsFlag;
    }

    private int getCharDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * With 3 leading gaps and 10 stored characters, index 2 gives '-', index 5 reads stored
     * character 2, and index 13 gives '-'.
     */
    public char charAt(int sequenceIndex) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(sequenceIndex);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(sequenceIndex < leadingGapsLength) {
            return '-';
        }
        sequenceIndex -= leadingGapsLength;
        if(sequenceIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(sequenceIndex);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int sequenceIndex) {
        int packedValue = getPackedCharValue(sequenceIndex);
        // A packed value at or above the alphabet size folds quality into the code; with 20
        // states, packed 45 decodes to state 5.
        return states[packedValue < states.length ? packedValue : (packedValue % states.length)];
    }

    /**
     * Decodes numberToRead characters from sequenceIndex into dataToDecodeInto starting at
     * arrayOffset, streaming through the words instead of calling getPackedCharValue for each
     * character.
     */
    public void getData(int sequenceIndex, int numberToRead, byte[] dataToDecodeInto, byte[] qualityToDecodeInto, int arrayOffset) {
        if(numberToRead == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitOffset = sequenceIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int wordIndex = bitOffset >> 5;
        int offsetInWord = bitOffset & 31;
        // temp keeps only the not-yet-consumed high bits of the current word, because the unsigned
        // shifts bring in zeros from the top.
        int temp = getInt(wordIndex) >>> offsetInWord;
        int wordOffsetRemaining = 32 - offsetInWord;
        int mask = (1 << bitsPerChar) - 1;

        char[] charactersToDecodeTo = getStates();
        int numCharacters = charactersToDecodeTo.length;

        if(!hasSequenceQualities()) {
            if(qualityToDecodeInto != null) {
                // Without qualities, the first numberToRead quality entries are set to zero.
                Arrays.fill(qualityToDecodeInto, 0, numberToRead, (byte)0);
            }
            for(int i=0; i<numberToRead; i++) {
                int bitsRemaining = wordOffsetRemaining - bitsPerChar;
                int characterValue;
                if(bitsRemaining >= 0) {
                    characterValue = temp & mask;
                    temp >>>= bitsPerChar;
                    wordOffsetRemaining = bitsRemaining;
                } else {
                    // A code that spans two words takes its high bits from what is left in temp
                    // and its low bits from the next word; with 5 bits per character and 2 bits
                    // left, the 2 old bits are shifted up 3 and the low 3 bits of the next word
                    // are added.
                    int bitsFromCurrentWord = -bitsRemaining;
                    characterValue = temp <<  bitsFromCurrentWord;
                    wordIndex++;
                    temp = getInt(wordIndex);
                    wordOffsetRemaining = 32 - bitsFromCurrentWord;
                    characterValue += temp & ((1 << bitsFromCurrentWord)-1);
                    temp >>>= bitsFromCurrentWord;
                }
                dataToDecodeInto[arrayOffset++] = (byte)charactersToDecodeTo[characterValue];
            }
        } else {
            int characterMask;
            int qualityMask;
            int qualityShift;
            // For alphabets of 4, 8 or 16 states the character is the low bits of the code and the
            // quality is the bits above qualityShift; any other size falls back to division below.
            if(numCharacters == 4) {
                characterMask = 1;
                qualityMask = 3;
                qualityShift = 2;
            } else if(numCharacters == 8) {
                characterMask = 1;
                qualityMask = 7;
                qualityShift = 3;
            } else if(numCharacters == 16) {
                characterMask = 1;
                qualityMask = 15;
                qualityShift = 4;
            } else {
                characterMask = 0;
                qualityMask = 0;
                qualityShift = 0;
            }
            for(int i=0; i<numberToRead; i++) {
                int bitsRemaining = wordOffsetRemaining - bitsPerChar;
                int characterValue;
                if(bitsRemaining >= 0) {
                    characterValue = temp & mask;
                    temp >>>= bitsPerChar;
                    wordOffsetRemaining = bitsRemaining;
                } else {
                    int bitsFromCurrentWord = -bitsRemaining;
                    characterValue = temp <<  bitsFromCurrentWord;
                    wordIndex++;
                    temp = getInt(wordIndex);
                    wordOffsetRemaining = 32 - bitsFromCurrentWord;
                    characterValue += temp & ((1 << bitsFromCurrentWord)-1);
                    temp >>>= bitsFromCurrentWord;
                }
                if(characterMask != 0) {
                    dataToDecodeInto[arrayOffset] = (byte)charactersToDecodeTo[characterValue & qualityMask];
                    if(qualityToDecodeInto != null) {
                        qualityToDecodeInto[arrayOffset] = (byte)(characterValue >>> qualityShift);
                    }
                } else {
                    int quality = 0;
                    if(characterValue >= numCharacters) {
                        // The code is quality times numCharacters plus the state, so with 20
                        // states a code of 45 gives quality 2 and state 5; quality is capped at
                        // 255 so it fits in a byte.
                        quality = characterValue / numCharacters;
                        if(quality > 255) {
                            quality = 255;
                        }
                        characterValue = characterValue % numCharacters;
                    }
                    dataToDecodeInto[arrayOffset] = (byte)charactersToDecodeTo[characterValue];
                    if(qualityToDecodeInto != null) {
                        qualityToDecodeInto[arrayOffset] = (byte)quality;
                    }
                }
                arrayOffset++;
            }
        }
    }

    /**
     * Returns the raw bitsPerChar-wide code at sequenceIndex, quality included, without mapping it
     * to a character.
     */
    int getPackedCharValue(int sequenceIndex) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitOffset = sequenceIndex * bitsPerChar + getCharSequenceDataBitOffset();

        // This is the bit position of the field's last bit; if it falls in the next word, the
        // field spans two words.
        int bitOffsetOfNextOrderLSB = bitOffset+bitsPerChar-1;
        int minorIntegerIndex = bitOffset >>> 5;
        int majorIntegerIndex = bitOffsetOfNextOrderLSB >>> 5;
        int offsetInMinorInteger = bitOffset & 31;
        int charAtMinorInteger = getInt(minorIntegerIndex) >>> offsetInMinorInteger;
        if(minorIntegerIndex == majorIntegerIndex) { //original integer contains all the bits
            return charAtMinorInteger & ((1 << bitsPerChar)-1);
        }
        assert minorIntegerIndex == majorIntegerIndex - 1;
        int offsetInMajorInteger = bitOffsetOfNextOrderLSB & 31;   //ie % 32  top bits are for next order lsb (least significant bits belong to the most significant integer value)
        int charAtMajorInteger = getInt(majorIntegerIndex) & ((1<<(offsetInMajorInteger+1))-1);
        // With 5 bits per character starting at bit 30, the 2 bits above bit 30 of word 0 become
        // the high bits (shifted left 3), and bits 0 to 2 of word 1 are added as the low bits.
        return (charAtMinorInteger << (offsetInMajorInteger+1))+charAtMajorInteger;
    }

    /**
     * Uses the same two-word layout as getPackedCharValue, but for a field of any width at any bit
     * offset; it serves the trim lengths.
     */
    private int readBits(int fieldOffset, int length) {
        int bitOffsetOfNextOrderLSB = fieldOffset+length-1;
        int minorIntegerIndex = fieldOffset >>> 5;
        int majorIntegerIndex = bitOffsetOfNextOrderLSB >>> 5;
        int offsetInMinorInteger = fieldOffset & 31;
        int charAtMinorInteger = getInt(minorIntegerIndex) >>> offsetInMinorInteger;
        if(minorIntegerIndex == majorIntegerIndex) { //original integer contains all the bits
            return charAtMinorInteger & ((1 << length)-1);
        }
        assert minorIntegerIndex == majorIntegerIndex - 1;
        int offsetInMajorInteger = bitOffsetOfNextOrderLSB & 31;   //ie % 32  top bits are for next order lsb (least significant bits belong to the most significant integer value)
        int charAtMajorInteger = getInt(majorIntegerIndex) & ((1<<(offsetInMajorInteger+1))-1);
        return (charAtMinorInteger << (offsetInMajorInteger+1))+charAtMajorInteger;
    }

    /**
     * Trim data starts right after the last character code.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getCharDataBitLength();
    }

    public int getNameDataBitOffset() {
        // When trims are present, the two trim lengths each take as many bits as the length field,
        // so name data starts two length-field widths later.
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }


    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // A negative entry in this character-to-index map means the character is outside the
        // alphabet, so the scan below can be skipped.
        int[] characterMapFromCharacterToIndex = getCharacterSet().getIndexByCharacterCaseSensitive();

        if(c < 0 || c >= characterMapFromCharacterToIndex.length) {
            return false;
        }

        if(characterMapFromCharacterToIndex[c] < 0) {
            return false; //char not in this alphabet
        }
        int internalLength = getInternalSequenceLength();
        for(int i=0; i<internalLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }

        return false;

    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Every position outside the stored stretch is an end gap and counts as '-'.
            count += length() - getInternalSequenceLength();
        }
        int[] characterMapFromCharacterToIndex = getCharacterSet().getIndexByCharacterCaseSensitive();

        if(c < 0 || c >= characterMapFromCharacterToIndex.length) {
            return count;
        }

        if(characterMapFromCharacterToIndex[c] < 0) {
            return count; //char not in this alphabet
        }
        int internalLength = getInternalSequenceLength();
        for(int i=0; i<internalLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }

        return count;
    }


    public int getInternalSequenceLength() {
        // The stored length is in word 0 without end gaps, in word 1 when they exist, and in word
        // 2 when word 1 holds the per-instance total length; the mask removes any higher bits.
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever the total length leaves after the leading gaps in word 0 and
        // the stored characters.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim length is the first of the two length-field-wide values at the trim
        // offset.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int length = getNumberOfBitsUsedToStoreLength();
        // The trailing trim length comes right after the leading one.
        return readBits(getTrimDataBitOffset()+length, length);
    }




    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bounds check uses the full length, end gaps included.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End-gap positions have no quality, and Integer.MIN_VALUE marks them.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;        
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            // In this class hasSequenceQualities returns false, so this throws before any
            // decoding.
            throw new UnsupportedOperationException();
        }
        int packedValue = getPackedCharValue(index);
        // The quality is the part of the code above the alphabet size; with 20 states, packed 45
        // gives quality 2.
        return packedValue/getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int sequenceIndex) {
        int packedValue = getPackedCharValue(sequenceIndex);
        char[] states = getStates();
        int numStates = states.length;
        int result = (packedValue < numStates ? states[packedValue] : states[packedValue % numStates]);
        if(hasSequenceQualities()) {
            // Quality goes above the low 8 bits, so state 'A' with quality 2 returns 'A' + 512.
            result += 256*(packedValue/numStates);
        }
        return result;
    }

    /**
     * Counts gaps in the half-open range from startIndex to endIndex, in coordinates that include
     * end gaps.
     */
    public int countGaps(int startIndex, int endIndex) {
        int result = 0;
        // A range that ends before the stored characters or starts at or after the trailing gaps
        // is all gap, so its width is returned.
        if(endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndex-startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            // With 3 leading gaps, 10 stored characters and a range 1 to 15, this adds 2 and the
            // trailing step adds 2, leaving 3 to 13 to scan.
            result += getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndex > getTrailingGapsStartIndex()) {
            result += endIndex-getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }
        // If '-' is not in the alphabet, no stored character can be a gap, so only end gaps count.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) { //char not in this alphabet
            return result;
        }
        for(int i=startIndex; i<endIndex; i++) {
            if(charAt(i) == '-') {
                result++;
            }

        }
        return result;
    }

    public boolean isEndGap(int index)  {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                // Out-of-range indexes are passed to reportIndexOutOfRange; if that returns, the
                // index is still treated as an end gap.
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
        // The end-gap check runs first, so charAt only sees indexes that isEndGap has already
        // range-checked when end gaps exist.
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // The accessor is stored in a static field, so one value is shared by all instances.
        ImmutableSequenceBackedBy1IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

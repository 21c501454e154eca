/*
 * Holds one nucleotide sequence as a bit stream packed into five int fields per instance, while
 * the layout (bits per character, width of the length field, end-gap mode, character states, trim
 * flag, name pattern) lives in static fields that every instance of the class shares. When end
 * gaps are kept, the bit layout is the leading-gap count in int 0, then optionally a per-instance
 * total length, then the internal length in getNumberOfBitsUsedToStoreLength bits. After that come
 * the character codes, then two trim lengths when trims exist, then name data; without end gaps
 * the length field starts at bit 0. Every reader (charAt, getData, the length and trim getters)
 * decodes through getInt against the shared statics, so the static setters must have run before
 * any instance is read.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy5IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {


    /**
     * Bit storage in ascending order: storedInt0 holds bits 0-31 of the stream, storedInt1 bits
     * 32-63, and so on, matching the index passed to getInt.
     */
    private int storedInt0;
    private int storedInt1;
    private int storedInt2;
    private int storedInt3;
    private int storedInt4;
    /**
     * Width of the internal length field and also of each of the two trim lengths.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low numberOfBitsUsedToStoreLength bits set, for example 1023 for a width of 10.
     */
    private static int lengthMask;
    /**
     * First bit of the character codes, recomputed by both setters that change the length width or
     * the end-gap settings.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsStatic, hasTrimsStatic;
    /**
     * A value of 0 means a total length of zero, -1 means each instance stores its own total in
     * int 1, and any other value is a total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGapsStatic;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration", "UnusedAssignment"})
    private static char[] states;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration", "UnusedAssignment"})
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy5IntegersNucleotide() {
    }

    @Override
    public int getInt(int fromInt) {
        // Any index outside 0-4 throws, so a bit offset that runs past 160 bits fails here instead
        // of reading stale data.
        switch(fromInt) {
            case 0 : return storedInt0;
            case 1 : return storedInt1;
            case 2 : return storedInt2;
            case 3 : return storedInt3;
            case 4 : return storedInt4;
            default : throw new IllegalArgumentException("invalid index "+fromInt+". Expected less than 5");
        }
    }

    @Override
    public void setInt(int fromInt, int toInt) {
        switch(fromInt) {
            case 0 : storedInt0 = toInt;
                     break;
            case 1 : storedInt1 = toInt;
                     break;
            case 2 : storedInt2 = toInt;
                     break;
            case 3 : storedInt3 = toInt;
                     break;
            case 4 : storedInt4 = toInt;
                     break;
            default : throw new IllegalArgumentException("invalid index "+fromInt+". Expected less than 5");
        }
    }


    @Override
    public int getNumberOfIntegersOfStorage() {
        // The storage size is fixed by the five fields, which is also why the setter below refuses
        // to change it.
        return 5;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // With false, getData fills any requested qualities with zero and getQualityAtIndex
        // throws.
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsStatic;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A total of 0 short-circuits before the -1 check, and -1 switches to the per-instance
        // value held in int 1.
        if(lengthOfSequenceIncludingEndGapsStatic == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGapsStatic == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGapsStatic;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGapsStatic;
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
        ImmutableSequenceBackedBy5IntegersNucleotide.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy5IntegersNucleotide.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy5IntegersNucleotide.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy5IntegersNucleotide.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Appends one set bit per pass, e.g. a width of 3 gives 1, 3, 7; a width of 32 ends at -1,
        // all bits set.
        for (int i = 0; i < ImmutableSequenceBackedBy5IntegersNucleotide.numberOfBitsUsedToStoreLength; i++) {
          lengthMask = lengthMask * 2 + 1;
        }
        // Character data starts right after the length field, which sits in int 0, 1 or 2; e.g.
        // width 12 with a per-instance total gives 12+32+32 = 76.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGapsStatic ? Integer.SIZE : 0)+(hasEndGapsStatic && lengthOfSequenceIncludingEndGapsStatic == -1 ? Integer.SIZE : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingGaps) {
        ImmutableSequenceBackedBy5IntegersNucleotide.hasEndGapsStatic = hasEndGaps;
        lengthOfSequenceIncludingEndGapsStatic = lengthIncludingGaps;
        // Computed the same way as in setNumberOfBitsUsedToStoreLengthStatic, so the offset is
        // correct whichever of the two setters is called last.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGapsStatic ? Integer.SIZE : 0)+(hasEndGapsStatic && lengthOfSequenceIncludingEndGapsStatic == -1 ? Integer.SIZE : 0);

    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy5IntegersNucleotide.hasTrimsStatic = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsStatic;
    }

    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int i) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(i);
        }
        // Positions before the leading gaps and from the end of the internal sequence onward read
        // as '-' without touching the bit storage.
        int leadingGaps = getLeadingGapsLength();
        if(i < leadingGaps) {
            return '-';
        }
        i -= leadingGaps;
        int internalSequenceLength = getInternalSequenceLength();
        if (i < internalSequenceLength) {
            return charAtIgnoringEndGaps(i);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int i) {
        int index = getPackedCharacterIndex(i);
        char[] states = ImmutableSequenceBackedBy5IntegersNucleotide.states;
        // A packed code at or past the letter count carries a quality part above the letter, so
        // the modulo recovers the letter index.
        if(index < states.length) {
            return states[index];
        }
        return states[index % states.length];
    }

    @Override
    public void getData(int positionToStartReading, int numberOfCharsToGet, byte[] output, byte[] outputQualities, int outputOffset) {
        // Returning early avoids the initial getInt, which would throw when the start position
        // lies exactly at the end of the storage.
        if(numberOfCharsToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // endOffset counts the bits still unread in the current int, and lastRead holds them
        // right-aligned; e.g. start bit 30 gives index 0, endOffset 2, lastRead = int0 >>> 30.
        int startPosition = positionToStartReading*bitsPerChar+getCharSequenceDataBitOffset();
        int index = startPosition>>5;
        int endOffset = 32-(startPosition & 31);
        int lastRead = getInt(index)>>>(32-endOffset);
        int mask = (1<<bitsPerChar)-1;
        char[] letters = getStates();
        final int letterCount = letters.length;

        if(!hasSequenceQualities()) {
            // Only the first numberOfCharsToGet entries are zeroed, starting at index 0 instead of
            // outputOffset.
            if(outputQualities != null) {
                Arrays.fill(outputQualities, 0, numberOfCharsToGet, (byte)0);
            }
            for (int j = 0; j < numberOfCharsToGet; j++) {
                int newEndOffset = endOffset-bitsPerChar;
                int character;
                // The code fits in the remaining bits, so it is taken from the low end and the
                // rest shifted down for the next character.
                if(newEndOffset >= 0) {

                    character = lastRead & mask;
                    lastRead>>>=bitsPerChar;
                    endOffset=newEndOffset;
                }
                else {
                    // The code spans two ints: the bits left in this int become its high part and
                    // the low overhang bits of the next int its low part, matching
                    // getPackedCharacterIndex; e.g. 3 bits per char with 2 bits left gives
                    // overhang 1.
                    int overhang = -newEndOffset;
                    lastRead = lastRead<<overhang;
                    index++;
                    int nextRead = getInt(index);
                    endOffset = 32-overhang;
                    character = lastRead + (nextRead&((1<<overhang)-1));
                    lastRead = nextRead>>>overhang;
                }
                output[outputOffset++] = (byte) letters[character];
            }
        }
        else {
            int lowerCharacterMask;
            int qualityRightShiftAmount;
            boolean canOptimize;
            // For power-of-two letter counts, code = quality * count + letter equals (quality <<
            // shift) | letter, so a mask and shift replace division; e.g. count 4, code 14 gives
            // letter 2, quality 3.
            if(letterCount == 4) {
                canOptimize = true;
                lowerCharacterMask = 3; //0000 0003
                qualityRightShiftAmount = 2;
            }
            else if(letterCount == 8) {
                canOptimize = true;
                lowerCharacterMask = 7; //0000 0007
                qualityRightShiftAmount = 3;
            }
            else if(letterCount == 16) {
                canOptimize = true;
                lowerCharacterMask = 15; //0000 000f
                qualityRightShiftAmount = 4;
            }
            else {
                lowerCharacterMask = 0;
                qualityRightShiftAmount = 0;
                canOptimize = false;
            }
            for (int j = 0; j < numberOfCharsToGet; j++) {
                int newEndOffset = endOffset-bitsPerChar;
                int character;
                if(newEndOffset >= 0) {

                    character = lastRead & mask;
                    lastRead>>>=bitsPerChar;
                    endOffset=newEndOffset;
                }
                else {
                    int overhang = -newEndOffset;
                    lastRead = lastRead<<overhang;
                    index++;
                    int nextRead = getInt(index);
                    endOffset = 32-overhang;
                    character = lastRead + (nextRead&((1<<overhang)-1));
                    lastRead = nextRead>>>overhang;
                }
                if(canOptimize) { //to avoid a division operation
                    output[outputOffset] = (byte) letters[character & lowerCharacterMask];
                    if(outputQualities != null) {
                        outputQualities[outputOffset] = (byte)(character >>> qualityRightShiftAmount);
                    }
                }
                else {
                    // Division fallback for other counts; e.g. count 5, code 13 gives quality 2,
                    // letter 3, with quality capped at 255 to fit a byte.
                    int quality = 0;
                    if(character >= letterCount) {
                        quality = (character / letterCount);
                        if(quality > 255) {
                            quality = 255;
                        }
                        character = character % letterCount;
                    }
                    output[outputOffset] = (byte) letters[character];
                    if(outputQualities != null) {
                        outputQualities[outputOffset] = (byte)quality;
                    }
                }
                outputOffset++;
            }
        }
    }

    int getPackedCharacterIndex(int position) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Locates the code by absolute bit position; e.g. 4 bits per char, offset 10, position 5
        // spans bits 30-33, so ints 0 and 1.
        int startPosition = position*bitsPerChar+getCharSequenceDataBitOffset();
        int endPosition = startPosition+bitsPerChar-1;
        int startIndex = startPosition>>>5;
        int endIndex = endPosition>>>5;
        int character = getInt(startIndex)>>>(startPosition & 31);
        // In the one-int case the upper bits of the shifted int belong to later data and must be
        // masked off.
        if(startIndex == endIndex) {
            return character & ((1<<bitsPerChar)-1);
        }
        assert startIndex == endIndex-1;
        int endOffset = 1+(endPosition & 31);
        // In the spanning case the unsigned shift already leaves only this code's bits from the
        // first int, so only the next int's low endOffset bits need masking.
        character = (character<<endOffset)+(getInt(endIndex) & ((1<<endOffset)-1));
        return character;
    }

    // reads a value of the given bit length starting at the given bit offset in the stored integers
    private int readBits(int offset, int length) {
        // Same two-int extraction as getPackedCharacterIndex but for any field width; the assert
        // expects a field of at most 32 bits to touch no more than two adjacent ints.
        int endOffset = offset + length - 1;
        int startIndex = offset >>> 5;
        int endIndex = endOffset >>> 5;
        int value = getInt(startIndex) >>> (offset & 31);
        if (startIndex == endIndex) {
            return value & ((1 << length) - 1);
        }
        assert startIndex == endIndex - 1;
        int overflowBits = 1 + (endOffset & 31);
        value = (value << overflowBits) + (getInt(endIndex) & ((1 << overflowBits) - 1));
        return value;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the characters directly; e.g. offset 12, 2 bits per char and 30
        // characters put it at bit 72.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Each trim length takes one length-field width, so in that example with width 12 the name
        // data begins at bit 96.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }


    public int length() {
        // With end gaps the length includes the leading and trailing gaps, so indices passed to
        // charAt range over that total.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Without end gaps the leading length is 0, so this equals the internal length.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }


    @Override
    public boolean contains(char c) {
        // A gap counts as present whenever end gaps are enabled, without checking the actual gap
        // counts.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] characterIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the character set's index table or mapped to a negative index cannot
        // be stored, so no scan is needed.
        if(c < 0 || c >= characterIndex.length) {
            return false;
        }
        if(characterIndex[c] < 0) {
            return false;
        }
        for(int i = 0, len = getInternalSequenceLength(); i < len; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }


    @Override
    public int count(char c) {
        int count = 0;
        // The end-gap count is the total length minus the internal length, added before scanning
        // the stored characters.
        if(c == '-' && hasEndGaps()) {
            count += length()-getInternalSequenceLength();
        }
        int[] characterIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= characterIndex.length) {
            return count;
        }
        if(characterIndex[c] < 0) {
            return count;
        }
        for(int i = 0, len = getInternalSequenceLength(); i < len; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, int 1 after the leading-gap count,
        // or int 2 when a per-instance total also precedes it; the mask strips character bits
        // sharing that int.
        int initialIndex = hasEndGaps()?(lengthOfSequenceIncludingEndGapsStatic == -1 ? 2 : 1):0;
        return getInt(initialIndex) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The whole of int 0 is the leading-gap count when end gaps are kept.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // e.g. total 100, leading 10, internal 80 leaves 10 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // Leading trim is the first length-width field at the trim offset; the trailing trim
        // follows immediately after it.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int lengthBits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + lengthBits, lengthBits);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * @param index base index
     * @return sequence quality
     * @throws IndexOutOfBoundsException if <code>index</code> is not in the range [0, {@link #getSequenceLength()})
     * @throws UnsupportedOperationException if {@link #hasSequenceQualities()} returns false
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds use length(), so with end gaps the valid range includes gap positions, which
        // report Integer.MIN_VALUE below.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityAtIndex(index);
        } else {
            int leadingGaps = getLeadingGapsLength();
            if (index < leadingGaps) {
                return Integer.MIN_VALUE;
            } else {
                index -= leadingGaps;
                int internalSequenceLength = getInternalSequenceLength();
                if (index < internalSequenceLength) {
                    return getQualityAtIndex(index);
                } else {
                    return Integer.MIN_VALUE;
                }
            }
        }
    }


    int getQualityAtIndex(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int characterCodeAndQuality = getPackedCharacterIndex(index);
        // The quality is the part of the packed code above the letter index, i.e. code divided by
        // the letter count.
        return characterCodeAndQuality / getStates().length;
    }


    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        //todo consider optimizing this or at least removing duplicated code
        int index = getPackedCharacterIndex(i);
        char[] chars = getStates();
        int charCount = chars.length;
        int result;
        if(index < charCount) {
            result = chars[index];
        }
        else {
            // The letter goes in the low bits and, when qualities exist, the quality is shifted
            // above bit 8; e.g. 4 letters and code 14 give letter index 2 plus 3 << 8.
            result = chars[index%charCount];
        }
        if(hasSequenceQualities()) {
            result += (index/charCount) << 8;
        }
        return result;
    }


    @Override
    public int countGaps(int from, int to) {
        int gapCount = 0;
        // Counts gaps in the half-open range from..to; a range wholly before the leading-gap end
        // or at or after the trailing-gap start is all gap.
        if(to < getLeadingGapsLength() || from >= getTrailingGapsStartIndex()) {
            return to-from; //entirely in leading or trailing gap collections
        }
        // Partial overlaps add the end-gap part and clip the range, e.g. leading 5, trailing start
        // 50, range 2-60 adds 3 and 10 and then scans 5-50.
        if(from < getLeadingGapsLength()) {
            gapCount+=getLeadingGapsLength()-from;
            from = getLeadingGapsLength();
        }
        if(to > getTrailingGapsStartIndex()) {
            gapCount+=to-getTrailingGapsStartIndex();
            to = getTrailingGapsStartIndex();
        }
        // Stored '-' characters are only possible when the character set indexes '-', so otherwise
        // the scan is skipped.
        boolean hasGapCharacter = getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0;
        if(hasGapCharacter) {
            for (int i=from; i<to; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int pos) {
        // Without end gaps no position is an end gap and out-of-range positions are not reported
        // here.
        if (!hasEndGaps()) return false;
        if (pos < getLeadingGapsLength()) {
            if (pos < 0) reportIndexOutOfRange(pos);
            return true;
        }
        // Out-of-range positions are passed to reportIndexOutOfRange only when they fall in the
        // leading or trailing regions.
        if (pos >= getTrailingGapsStartIndex()) {
            if (pos >= length()) reportIndexOutOfRange(pos);
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int pos) {
        // End gaps are checked first so positions in the gap regions count as gaps before charAt
        // is consulted.
        return isEndGap(pos) || (charAt(pos) == '-');
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructor) {
        // Stored in a static field, so one accessor is shared by every instance of this class.
        constructorAccessor = constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

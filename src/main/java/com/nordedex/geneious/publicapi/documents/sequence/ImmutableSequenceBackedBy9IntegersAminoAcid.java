/*
 * Reads an immutable amino-acid sequence packed as one bit stream across nine int fields, which
 * getInt and setInt expose as if they were an array. The stream holds, in order: optional end-gap
 * ints, a length field, the packed character codes, two optional trim lengths, and then name data.
 * All layout parameters are static, so every instance of this class shares one layout, and the
 * static setters must run before any instance is read. Each accessor finds its part of the stream
 * by adding up offsets: data offset, then bitsPerChar times the internal length, then the trim
 * fields.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Amino acid sequence whose packed data is held in nine int fields instead of an array.
 * The layout parameters shared by all instances (bits per char, length bits, end gaps, trims,
 * character set) are kept in static fields of this class.
 */
class ImmutableSequenceBackedBy9IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * The nine storage ints give 288 bits in all, and every header, character, trim and name bit
     * must fit within them.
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

    /**
     * Width of each length field; the internal length and each trim length use this many bits.
     */
    private static int bitsForLength;
    private static int bitsPerCharStatic;
    private static int lengthMask;
    /**
     * Bit position where the first character code starts, derived from bitsForLength and the
     * end-gap settings.
     */
    private static int dataBitOffsetStatic;
    private static boolean endGapsEnabled;
    private static boolean trimsEnabled;

    /* Total length including end gaps shared by all instances.
     * -1 means the length is stored per instance in the second int instead.
     */
    private static int endGapsLength;
    /**
     * Symbols of the current character set; a packed code indexes this array after reduction
     * modulo its length.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy9IntegersAminoAcid() {
    }

    @Override
    public int getInt(int i) {
        // Maps indexes 0 to 8 onto the fields so the shared bit-reading code can treat them as an
        // array; any other index, including a negative one, throws.
        switch(i) {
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
            case 5:
                return storage5;
            case 6:
                return storage6;
            case 7:
                return storage7;
            case 8:
                return storage8;
            default:
                throw new IllegalArgumentException("invalid index "+i+". Expected less than "+9);
        }
    }

    @Override
    public void setInt(int i, int x) {
        switch(i) {
            case 0:
                this.storage0 = x;
                return;
            case 1:
                this.storage1 = x;
                return;
            case 2:
                this.storage2 = x;
                return;
            case 3:
                this.storage3 = x;
                return;
            case 4:
                this.storage4 = x;
                return;
            case 5:
                this.storage5 = x;
                return;
            case 6:
                this.storage6 = x;
                return;
            case 7:
                this.storage7 = x;
                return;
            case 8:
                this.storage8 = x;
                return;
            default:
                throw new IllegalArgumentException("invalid index "+i+". Expected less than "+9);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 9;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int intsOfStorage) {
        // The storage size is fixed at nine fields by the class itself, so this setter always
        // throws.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always false here, so getData never takes its quality branch, and getQualityAt always
        // throws.
        return false;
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
        return endGapsEnabled;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A shared length of 0 returns 0 without reading storage; -1 means each instance keeps its
        // own total in int 1.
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
    protected void setCompactNamePatternStatic(Object o) {
        ImmutableSequenceBackedBy9IntegersAminoAcid.namePatternObject = o;
    }

    /**
     * sets the {@code characterSet}, {@code states} and {@link #bitsPerCharStatic} together.
     * @param characterSet the {@code CharacterSet} after this call
     * @param bitsPerChar the number of bits that now each character uses
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy9IntegersAminoAcid.characterSet = characterSet;
        ImmutableSequenceBackedBy9IntegersAminoAcid.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy9IntegersAminoAcid.bitsPerCharStatic = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        bitsForLength = bits;
        // Builds a mask of bitsForLength low one-bits, for example 10 bits gives 1023.
        lengthMask = 0;
        for(int i = 0; i < bitsForLength; i++) {
            lengthMask = (lengthMask*2+1);
        }
        // Header size: the length bits, plus 32 for the leading-gap int when end gaps are on, plus
        // another 32 when the total length is stored per instance; with 10 length bits and
        // per-instance totals the data starts at bit 74.
        dataBitOffsetStatic = getNumberOfBitsUsedToStoreLength()+(endGapsEnabled?32:0)+((endGapsEnabled && endGapsLength==-1)?32:0);
    }

    @Override
    public void setHasEndGapsStatic(boolean endGapsEnabled, int endGapsLengthIncludingEndGaps) {
        ImmutableSequenceBackedBy9IntegersAminoAcid.endGapsEnabled = endGapsEnabled;
        endGapsLength = endGapsLengthIncludingEndGaps;
        // Recomputes the offset with the current length width, so whichever of the two setters
        // runs last leaves a consistent offset.
        dataBitOffsetStatic = getNumberOfBitsUsedToStoreLength()+(endGapsEnabled?32:0)+((endGapsEnabled && endGapsLength==-1)?32:0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trimsEnabled) {
        ImmutableSequenceBackedBy9IntegersAminoAcid.trimsEnabled = trimsEnabled;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return dataBitOffsetStatic;
    }

    @Override
    public boolean hasTrims() {
        return trimsEnabled;
    }

    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps, positions map straight onto stored characters; with them, positions
        // before the leading gaps or after the stored characters read as '-'.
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
        // The packed value may include quality multiples of the state count, so it is reduced
        // modulo the number of states; the branch skips the modulo when the value is already a
        // plain state index.
        int startIndex = getPackedIndex(index);
        char[] states = ImmutableSequenceBackedBy9IntegersAminoAcid.states;
        if (startIndex < states.length) {
            return states[startIndex];
        }
	    return states[startIndex % states.length];
    }

    @Override
    public void getData(int charStart, int numberToGet, byte[] returnedSequence, byte[] returnedQualities, int arrayStart) {
        // Returning here also avoids reading a storage int that may lie past the end of the data.
        if(numberToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startDataPos = charStart * bitsPerChar + getCharSequenceDataBitOffset();

        // Splits the absolute bit position into an int index (divide by 32) and a bit position
        // within that int.
        int index = startDataPos >> 5;
        int bitStart = (startDataPos & 31);

        /*
            the bits of the current int that have not been consumed yet, shifted down to bit 0
         */
        int nextField = getInt(index) >>> bitStart;
        int remainingFieldBits = 32-bitStart;

        // Low bitsPerChar ones, for example 31 for 5 bits per character.
        int mask = (1 << bitsPerChar)-1;

        char[] states = getStates();
        int numStates = states.length;

        if (!hasSequenceQualities()) {
            if(returnedQualities != null) {
                //no qualities are stored, so they are all reported as 0
                Arrays.fill(returnedQualities, 0, numberToGet, (byte)0);
            }

            for (int i=0;i<numberToGet;i++) {
                int nextChar;
                int charCode;

                //remainingFieldBits is the number of bits left in nextField before the next int has to be read

                remainingFieldBits -= bitsPerChar;
                if (remainingFieldBits >= 0) {
                    charCode = (nextField & mask);
                    nextField >>>= bitsPerChar;
                } else {//we are reading a char that crosses an int boundary
                    // For example, with 5 bits per character and 2 bits left, remainingFieldBits
                    // becomes -3, so 3 bits come from the next int; the 2 leftover bits become the
                    // high part of the code.
                    nextChar = -remainingFieldBits;
                    charCode = nextField << nextChar;

                    nextField = getInt(++index);
                    remainingFieldBits = 32 - nextChar;
                    charCode += (nextField & ((1 << nextChar) - 1));
                    nextField >>>= nextChar;
                }

                returnedSequence[arrayStart++] = (byte) states[charCode];
            }
        } else {//has qualities
            boolean optimizedIfMapEntry;
            final int mapValue;
            final int shiftAmount;

            // With 4, 8 or 16 states the code is quality times states plus the symbol, so a bit
            // mask gives the symbol and a shift gives the quality, with no division.
            if(numStates == 4) {
                optimizedIfMapEntry = true;
                mapValue = 3;
                shiftAmount = 2;
            }
            else if(numStates == 8) {
                optimizedIfMapEntry = true;
                mapValue = 7;
                shiftAmount = 3;
            }
            else if(numStates == 16) {
                optimizedIfMapEntry = true;
                mapValue = 15;
                shiftAmount = 4;
            }
            else {
                optimizedIfMapEntry = false;
                mapValue = 0;
                shiftAmount = 0;
            }

            for (int j=0;j<numberToGet;j++) {
                int nextChar;
                int charCode;

                remainingFieldBits -= bitsPerChar;
                if (remainingFieldBits >= 0) {
                    charCode = (nextField & mask);
                    nextField >>>= bitsPerChar;
                } else {//we are reading a char that crosses an int boundary
                    nextChar = -remainingFieldBits;
                    charCode = nextField << nextChar;

                    nextField = getInt(++index);
                    remainingFieldBits = 32 - nextChar;
                    charCode += (nextField & ((1 << nextChar) - 1));
                    nextField >>>= nextChar;
                }

                if(optimizedIfMapEntry) {
                    returnedSequence[arrayStart] = (byte) states[charCode & mapValue];
                    if(returnedQualities != null) {
                        returnedQualities[arrayStart] = (byte) (charCode >>> shiftAmount);
                    }
                }
                else {
                    int qualLevel = 0;
                    // General case: for example, with 20 states a code of 45 gives quality 2 and
                    // symbol 5; quality is capped at 255 so it fits the byte output.
                    if (charCode >= numStates) {
                        qualLevel = charCode/numStates;
                        if (qualLevel > 255) qualLevel = 255;
                        charCode %= numStates;
                    }
                    returnedSequence[arrayStart] = (byte) states[charCode];
                    if(returnedQualities != null) {
                        returnedQualities[arrayStart] = (byte) qualLevel;
                    }
                }
                arrayStart++;
            }// for
        } // hasSequenceQualities
    }


    /**
     * Reads the packed value of the character at <code>index</code>.
     * @param index the index
     * @return a number representing both the symbol value + quality needed to access the symbol (by modding by the number of symbols expected like 4, 20, 64)
     */
    int getPackedIndex(final int index) {
        // Computes the bit span of one character; a code can span at most two adjacent ints, which
        // the assert checks.
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startDataPos = index*bitsPerChar+getCharSequenceDataBitOffset();
        final int endDataPos = startDataPos+bitsPerChar-1;

        final int startArrayIndex = startDataPos >>> 5;
        final int endArrayIndex = endDataPos >>> 5;

        // The unsigned shift drops the bits below the field and leaves only the top bits of the
        // int, so the same-int case only has to mask off the higher bits.
        int firstPiece = getInt(startArrayIndex) >>> (startDataPos & 31);
        if (startArrayIndex == endArrayIndex) {
            return (firstPiece & ((1 << bitsPerChar) - 1));
        }
        assert startArrayIndex == endArrayIndex - 1;

        // Number of low bits taken from the second int. For example, with 5 bits starting at bit
        // 30, 2 bits come from int 0 and 3 from int 1, giving (first << 3) + (second & 7).
        int fromFirstPiece = (endDataPos & 31) + 1;
        return (firstPiece << fromFirstPiece) + (getInt(endArrayIndex) & ((1 << fromFirstPiece) - 1));
    }


    /**
     * Reads a bit field of the given width starting at the given bit position.
     * @param startDataPos the starting bit position where the value is stored
     * @param bitsPerChar the number of bits in the value
     * @return the value stored in the bit field
     */
    private int readBitField(int startDataPos, final int bitsPerChar) {
        // Uses the same two-int splitting as getPackedIndex, but with an explicit position and
        // width so that trim fields can be read with it too.
        final int endDataPos = startDataPos+bitsPerChar-1;

        final int startArrayIndex = startDataPos >>> 5;
        final int endArrayIndex = endDataPos >>> 5;

        int firstPiece = getInt(startArrayIndex) >>> (startDataPos & 31);
        if (startArrayIndex == endArrayIndex) {
            return (firstPiece & ((1 << bitsPerChar) - 1));
        }
        assert startArrayIndex == endArrayIndex - 1;

        int fromFirstPiece = (endDataPos & 31) + 1;
        return (firstPiece << fromFirstPiece) + (getInt(endArrayIndex) & ((1 << fromFirstPiece) - 1));
    }


    @Override
    public int getTrimDataBitOffset() {
        // Trim lengths follow straight after the last character code.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }


    @Override
    public int getNameDataBitOffset() {
        // Name data follows two trim fields of bitsForLength bits each when trims are on, for
        // example a trim offset of 160 with 10-bit lengths puts names at 180.
        return getTrimDataBitOffset()+(hasTrims()?(getNumberOfBitsUsedToStoreLength()<<1):0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();//end gaps stored with real length in this case
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(final char toCompare) {
        if (toCompare == '-' && hasEndGaps()) {
            return true;
        }
        // Looking the character up first skips the scan when the character set cannot hold it; the
        // lookup is case-sensitive.
        int[] stringToIndexMap = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (toCompare < 0 || toCompare >= stringToIndexMap.length) {
            return false;
        }
        int interestedIndex = stringToIndexMap[toCompare];
        if (interestedIndex < 0) {
            return false;
        }
        int sequenceLength = getInternalSequenceLength();
        for (int i = 0; i < sequenceLength; i++) {
            if (charAtIgnoringEndGaps(i) == toCompare) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int count(final char toCompare) {
        int toReturn = 0;
        if (toCompare == '-' && hasEndGaps()) {
            // With end gaps, every leading and trailing gap position counts as '-', which adds
            // length minus internal length before the stored characters are scanned.
            toReturn += length() - getInternalSequenceLength();
        }
        int[] stringToIndexMap = getCharacterSet().getIndexByCharacterCaseSensitive();

        if (toCompare < 0 || toCompare >= stringToIndexMap.length) {
            return toReturn;
        }
        int interestedIndex = stringToIndexMap[toCompare];
        if (interestedIndex < 0) {
            return toReturn;
        }

        int sequenceLength = getInternalSequenceLength();
        for (int currentIndex = 0; currentIndex < sequenceLength; currentIndex++) {
            if (charAtIgnoringEndGaps(currentIndex) == toCompare) {
                toReturn++;
            }
        }

        return toReturn;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field sits in int 0 without end gaps, in int 1 after the leading-gap int, or
        // in int 2 when int 1 holds a per-instance total; the mask keeps only the length bits,
        // because character data shares that int.
        return getInt(hasEndGaps()?(endGapsLength==-1?2:1):0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the leading gap count in full.
        return getInt(0);
    }


    @Override
    public int getTrailingGapsLength() {

        if(!hasEndGaps()) {
            return 0;
        }

        // For example, a total of 100 with 10 leading gaps and 80 stored characters leaves 10
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0)  - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first of the two length-width fields at the trim offset.
        return readBitField(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        final int bitsPerLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading trim field.
        return readBitField(getTrimDataBitOffset()+bitsPerLength, bitsPerLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checks against the full length including end gaps; end-gap positions return
        // Integer.MIN_VALUE instead of a quality.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityAt(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        if (index < getInternalSequenceLength()) {
            return getQualityAt(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityAt(final int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Quality is the packed value divided by the state count, the inverse of the quality times
        // states plus symbol encoding.
        return getPackedIndex(index)/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        // Returns the symbol in the low bits and, only when qualities are stored, the quality
        // shifted left by 8.
        final int startIndex = getPackedIndex(index);

        final char[] acceptedChars = getStates();

        final int numOfAcceptedChars = acceptedChars.length;

        int toReturn;
        if (startIndex < numOfAcceptedChars) {
            toReturn = acceptedChars[startIndex];
        } else {
            toReturn = (acceptedChars[startIndex % numOfAcceptedChars]) ;
        }

        if (hasSequenceQualities()) {
            toReturn += ((startIndex / numOfAcceptedChars) << 8);
        }

        return toReturn;
    }

    /**
     * counts the number of gaps, including end gaps, in the range from-to.
     *
     * @param from inclusive start
     * @param to   exclusive end
     * @return the number of gaps in the range
     */
    @Override
    public int countGaps(final int from, final int to) {
        int toReturn = 0;
        int start = from;
        int end = to;

        // For example, with 3 leading gaps and trailing gaps starting at 13, the range 1 to 15
        // counts 2 leading and 2 trailing gaps, then scans positions 3 to 12.
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {// the range lies entirely in end gaps
            return end - start;
        }

        if (start < getLeadingGapsLength()) {// count the leading stuff
            toReturn += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }

        if (end > getTrailingGapsStartIndex()) {
            toReturn += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // Gaps inside the stored characters can occur only if '-' is in the character set, so the
        // scan is skipped otherwise.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = start; i < end; i++) {
                if (charAt(i) == '-') {
                    toReturn++;
                }
            }
        }

        return toReturn;
    }


    @Override
    public boolean isEndGap(int p) {
        if (!hasEndGaps()) {
            return false;
        }
        // Positions outside 0 to length minus 1 are passed to reportIndexOutOfRange before the
        // end-gap answer is returned.
        if (p < getLeadingGapsLength()) {
            if (p < 0) {
                reportIndexOutOfRange(p);
            }
            return true;
        } else if (p >= getTrailingGapsStartIndex()) {
            if (p >= length()) {
                reportIndexOutOfRange(p);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int p) {
        // End gaps are checked first because charAt never reads storage for them.
        return isEndGap(p) || charAt(p) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // Held statically, like the layout fields, so one accessor is shared by every instance of
        // this class.
        ImmutableSequenceBackedBy9IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

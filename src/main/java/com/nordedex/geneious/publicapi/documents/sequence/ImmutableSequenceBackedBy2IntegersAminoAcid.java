/*
 * Holds a sequence of characters packed into two 32-bit words per instance, and decodes them using
 * layout settings kept in static fields that every instance shares. The static setters fix the
 * character set, the bits per character, the width of the length field and whether end gaps and
 * trims are present. Two of those setters recompute the bit offset where character data begins, so
 * the configuration needs to be complete before any instance is read. Within an instance's bits
 * come an optional leading-gap word, an optional total-length word, the internal length, the
 * packed characters, optional leading and trailing trim lengths, and then name data. Reads such as
 * charAt, count, countGaps and getData map a gapped index to a bit offset and extract values that
 * may straddle the two words.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharacterSets.CharacterSet;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Instances carry only firstWord and secondWord; everything describing the layout is static, so
 * all instances of this class decode under one shared configuration.
 */
class ImmutableSequenceBackedBy2IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument
{
    /**
     * Bit storage seen as words 0 and 1; bit n lives in word n>>5 at position n&31, filled from
     * the low bits up.
     */
    private int firstWord, secondWord;

    /**
     * Both words start at zero, so a fresh instance reads as internal length 0 until setInt fills
     * it.
     */
    public ImmutableSequenceBackedBy2IntegersAminoAcid()
    {
    }

    /**
     * Indexes above 1 are rejected only when assertions are enabled; otherwise any nonzero index
     * reads secondWord.
     */
    public int getInt(int whichInteger)
    {
        assert whichInteger == 0 || whichInteger == 1;
        return whichInteger == 0 ? firstWord : secondWord;
    }

    public void setInt(int whichInteger, int value)
    {
        assert whichInteger == 0 || whichInteger == 1;
        if(whichInteger == 0)
        {
            firstWord = value;
        }
        else
        {
            secondWord = value;
        }
    }

    public int getNumberOfIntegersOfStorage()
    {
        return 2;
    }

    /**
     * Storage is fixed at two words, so resizing is always refused.
     */
    public void setNumberOfIntegersOfStorage(int newSize)
    {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false here, so getQualityIgnoringEndGaps always throws and getData fills any quality
     * array with zeros.
     */
    public boolean hasSequenceQualities()
    {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength()
    {
        return lengthBits;
    }

    public int getLengthMask()
    {
        return lengthMask;
    }

    // if true, the document had gaps before/after the sequence chars
    public boolean hasEndGaps()
    {
        return endGaps;
    }

    /**
          * By default lengthIncludingEndGaps is 0. If this value is not 0 or -1, then
          * its value represents the length of the sequence including end gaps.  A value
          * of -1 indicates that the length+endGap count will be used (and takes one int-per-sequence)
          */
    public int getLengthOfSequenceIncludingEndGaps()
    {
        if (lengthIncludingEndGaps == 0)
            return 0;
        if (lengthIncludingEndGaps == -1)
            return getInt(1);
        return lengthIncludingEndGaps;
    }

    /**
     * Returns the raw shared value, including the 0 and -1 markers, whereas the method above
     * resolves -1 to the per-instance word 1.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic()
    {
        return lengthIncludingEndGaps;
    }




    public int getBitsPerCharIncludingQuality()
    {
        return bitsPerChar;
    }


    public char[] getStates()
    {
        return states;
    }

    public CharacterSet getCharacterSet()
    {
        return characterSet;
    }


    public Object getNamePatternObject()
    {
        return namePatternObject;
    }

    protected void setCompactNamePatternStatic(Object namePatternObject)
    {
        this.namePatternObject = namePatternObject;

    }

    /**
     * The set's character array is cached in states so that charAt can index it directly.
     */
    public void setCharactersAndBitsPerCharStatic(CharacterSet characterSet, int bitsPerChar)
    {
        this.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    /**
     * Example: 6 length bits make lengthMask go 1, 3, 7, 15, 31, 63; data then starts at bit 6, or
     * 38 with end gaps, or 70 with end gaps and a per-instance total. This setter and
     * setHasEndGapsStatic each recompute the offset from the other's current value, so the offset
     * is right only after both have run, in either order.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength)
    {
        lengthBits = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < lengthBits; i++)
        {
            lengthMask = lengthMask*2+1;
        }
        dataBitOffset = getNumberOfBitsUsedToStoreLength()+(endGaps?32:0) + (endGaps&&lengthIncludingEndGaps==-1?32:0);
    }

    /**
     * The total is stored even when end gaps are absent, but it changes dataBitOffset only when
     * they are present.
     */
    public void setHasEndGapsStatic(boolean enoGapsPresent, int lengthIncludingEndGaps)
    {
        this.endGaps = enoGapsPresent;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        dataBitOffset = getNumberOfBitsUsedToStoreLength()+(endGaps?32:0) + (endGaps&&this.lengthIncludingEndGaps==-1?32:0);
    }

    /**
     * Nothing is recomputed here because the trim and name offsets are derived on each call.
     */
    protected void setHasTrimsStatic(boolean hasTrims)
    {
        this.trims = hasTrims;
    }



    protected int getCharSequenceDataBitOffset()
    {
        return dataBitOffset;
    }


    // if true, the document has left/right trim values
    public boolean hasTrims()
    {
        return trims;
    }


    /**
     * Counts only the stored internal characters; end gaps are never stored as characters.
     */
    private int getSequenceDataBitLength()
    {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /*
          * access methods store char values including trims and endgaps, with the trims being stored as left and right trims
          * the endgaps as left/right endgaps.  right endgaps can either be stored implicitly (the length+endgap) or explicitly
          */

    public char charAt(int index) {
        // With end gaps the index is in gapped coordinates, and positions before the leading-gap
        // count or at or past leading plus internal length read as '-' without touching storage.
        // Example: 3 leading gaps and 5 internal characters give index 2 as '-', index 4 as stored
        // character 1, and index 8 as '-'.
        if(!hasEndGaps())
        {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength)
        {
            return '-';
        }
        index-=leadingGapsLength;
        if(index < getInternalSequenceLength())
        {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * The packed value may combine a state and a quality; its remainder by states.length picks the
     * character. Example: with 20 states, a value of 45 gives states[5].
     */
    public char charAtIgnoringEndGaps(int index) {
        int nowork = readPackedValue(index);
        if(nowork < states.length)
        {
            return states[nowork];
        }
        return states[nowork%states.length];
    }

    /**
     * Decodes length internal characters starting at start into bases from startingIndex,
     * streaming through the words rather than calling readPackedValue for each character; quals,
     * if given, receives qualities at the same positions.
     */
    public void getData(int start, int length, byte[] bases, byte[] quals, int startingIndex) {
        if (length == 0)
            return;
        int bitsPerNucleotide = getBitsPerCharIncludingQuality();
        int dataBitOffset = start*bitsPerNucleotide;
        dataBitOffset += getCharSequenceDataBitOffset();
        int indexOfInteger = dataBitOffset>>5;
        int bitOffsetWithinFirstInteger = (dataBitOffset & 31);
        int wordValue = getInt(indexOfInteger)>>>bitOffsetWithinFirstInteger;
        // unusedBits counts bits of the current word not yet consumed; each step subtracts the
        // width, and a negative result means the value runs into the next word.
        int unusedBits = (32-bitOffsetWithinFirstInteger);

        int mask = (1<<bitsPerNucleotide)-1;
        char[] states = getStates();
        int complement = states.length;
        int value, oldSplit;
        if (!hasSequenceQualities()) {
            if (quals != null)
                Arrays.fill(quals, 0, length, (byte)0);

            for (int q=0; q < length; q++) {
                if ((unusedBits-=bitsPerNucleotide)>=0) {
                    value = wordValue & mask;
                    wordValue>>>=bitsPerNucleotide;
                }
                else {
                    // oldSplit is the number of low bits taken from the next word, and the
                    // leftover bits of the current word become the high part. Example: 3 bits left
                    // at width 5 give oldSplit 2, value = (left<<2) + (next & 3), and 30 bits of
                    // the next word remain.
                    oldSplit = -unusedBits;
                    value = (wordValue << oldSplit);
                    wordValue = getInt(++indexOfInteger);
                    value+=(wordValue & ((1<<oldSplit)-1));
                    wordValue>>>=oldSplit;
                    unusedBits = 32-oldSplit;
                }
                bases[startingIndex++] = (byte)states[value];
            }
        } else {
            int useMask, rightShift;
            boolean packedValues;
            // With 4, 8 or 16 states the state sits in the low bits and the quality in the bits
            // above; for any other count the value is quality times the state count plus the
            // state.
            if (complement == 4) {
                packedValues = true;
                useMask = 3;
                rightShift = 2;
            } else if (complement == 8) {
                packedValues = true;
                useMask = 7;
                rightShift = 3;
            } else if (complement == 16) {
                packedValues = true;
                useMask = 15;
                rightShift = 4;
            } else {
                packedValues = false;
                useMask = 0;
                rightShift = 0;
            }

            int quality;
            for (int q=0; q < length; q++) {
                if ((unusedBits-=bitsPerNucleotide)>=0) {
                    value = wordValue & mask;
                    wordValue>>>=bitsPerNucleotide;
                }
                else {
                    oldSplit = -unusedBits;
                    value = (wordValue << oldSplit);
                    wordValue = getInt(++indexOfInteger);
                    value+=(wordValue & ((1<<oldSplit)-1));
                    wordValue>>>=oldSplit;
                    unusedBits = 32-oldSplit;
                }
                if (packedValues) {
                    bases[startingIndex] = (byte)states[value&useMask];
                    if (quals != null)
                        quals[startingIndex] = (byte)(value>>>rightShift);
                } else {
                    // Quality is capped at 255 to fit a byte. Example: with 7 states a value of 23
                    // gives state 2 and quality 3.
                    quality = 0;
                    if (value >= complement) {
                        quality = value/complement;
                        if (quality > 255) {
                            quality = 255;
                        }
                        value = value % complement;
                    }
                    bases[startingIndex] = (byte)states[value];
                    if (quals != null)
                        quals[startingIndex] = (byte)quality;
                }
                startingIndex++;
            }
        }
    }

    /**
     * Reads the width-bit value for an internal index. Example: width 5 at data offset 30 covers
     * bits 30 to 34, so two bits come from word 0 as the high part and splitPoint 3 low bits come
     * from word 1, giving (left<<3)+(word1&7).
     */
    int readPackedValue(int index)
    {
        int bitsPerNucleotide = getBitsPerCharIncludingQuality();
        int dataBitOffset = index*bitsPerNucleotide;
        dataBitOffset += getCharSequenceDataBitOffset();
        int valueBitEnd = dataBitOffset + bitsPerNucleotide - 1;
        int indexOfInteger = dataBitOffset>>>5;
        int indexOfIntegerEnd = valueBitEnd>>>5;
        int bitOffsetWithinFirstInteger = (dataBitOffset & 31);
        int left = getInt(indexOfInteger)>>>bitOffsetWithinFirstInteger;
        if(indexOfInteger == indexOfIntegerEnd)
        {
            return (left & ((1<<bitsPerNucleotide)-1));
        }
        assert indexOfInteger == indexOfIntegerEnd-1;
        int splitPoint = (valueBitEnd&31)+1;
        return (left << splitPoint)+(getInt(indexOfIntegerEnd) & ((1<<splitPoint)-1));
    }


    /**
     * Uses the same two-word extraction as readPackedValue but for an arbitrary bit range; it
     * reads the trim lengths stored after the characters.
     */
    private int readBits(int firstBit, int numberOfBits)
    {
        int valueBitEnd = firstBit + numberOfBits - 1;
        int indexOfInteger = firstBit>>>5;
        int indexOfIntegerEnd = valueBitEnd>>>5;
        int bitOffsetWithinFirstInteger = (firstBit & 31);
        int left = getInt(indexOfInteger)>>>bitOffsetWithinFirstInteger;
        if(indexOfInteger == indexOfIntegerEnd)
        {
            return (left & ((1<<numberOfBits)-1));
        }
        assert indexOfInteger == indexOfIntegerEnd-1;
        int splitPoint = (valueBitEnd&31)+1;
        return (left << splitPoint)+(getInt(indexOfIntegerEnd) & ((1<<splitPoint)-1));
    }

    /**
     * Trims follow the characters directly. Example: 6 length bits, width 5, 4 characters and no
     * end gaps put the characters at bits 6 to 25 and the trims from bit 26.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+ getSequenceDataBitLength();
    }

    /**
     * The trim area holds two fields, leading then trailing, each lengthBits wide; in the example
     * above, name data starts at bit 38.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims()?getNumberOfBitsUsedToStoreLength()<<1:0);
    }

    public int length() {
        // this includes end gaps
        if (hasEndGaps())
            return getLengthOfSequenceIncludingEndGaps();
        return getInternalSequenceLength();
    }

    /**
     * First gapped index after the internal characters; it equals the internal length when there
     * are no end gaps.
     */
    public int getTrailingGapsStartIndex()
    {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }



    /**
     * '-' counts as present whenever end gaps exist, even with no stored gap. Symbols outside the
     * set's lookup table, or mapped to a negative index, return false without scanning.
     */
    public boolean contains(char symbol)
    {
        if (symbol == '-' && hasEndGaps())
            return true;
        CharacterSet characterSet = getCharacterSet();
        int[] indexByCharacter = characterSet.getIndexByCharacterCaseSensitive();
        if (symbol >= indexByCharacter.length || symbol < 0) {
            return false;
        }
        if (indexByCharacter[symbol] < 0)
            return false;
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == symbol)
                return true;
        }
        return false;
    }

    /**
     * For '-', the end-gap positions (total minus internal length) are added first, then any
     * stored '-' characters. Example: total 12, internal 8 and two stored '-' give 6.
     */
    public int count(char symbol)
    {
        int count = 0;
        if (symbol == '-' && hasEndGaps()) {
            count+= (length() - getInternalSequenceLength());
        }
        CharacterSet characterSet = getCharacterSet();
        int[] indexByCharacter = characterSet.getIndexByCharacterCaseSensitive();
        if (symbol >= indexByCharacter.length || symbol < 0) {
            return count;
        }
        if (indexByCharacter[symbol] < 0)
            return count;
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == symbol)
                count++;
        }
        return count;
    }

    /**
     * The word holding the length depends on the header: word 0 with no end gaps, word 1 after the
     * leading-gap word, and word 2 when the total is also stored per instance. Only the low
     * lengthBits bits are the length; higher bits of that word hold character data.
     */
    public int getInternalSequenceLength()
    {
        return (getInt(hasEndGaps()?(lengthIncludingEndGaps==-1?2:1):0) & getLengthMask());
    }

    /**
     * The leading-gap count occupies all of word 0.
     */
    public int getLeadingGapsLength() {
        if (!hasEndGaps())
            return 0;
        return getInt(0);
    }


    /**
     * Example: total 20, 3 leading gaps and 12 internal characters leave 5 trailing gaps.
     */
    public int getTrailingGapsLength() {
        if (!hasEndGaps())
            return 0;
        return (getLengthOfSequenceIncludingEndGaps()-getInt(0))-getInternalSequenceLength();
    }




    public int getLeadingTrimLength()
    {
        if (!hasTrims())
            return 0;
        // The trim position depends on the internal length, because the trims are stored after the
        // character data.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength()
    {
        if (!hasTrims())
            return 0;
        int n = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset()+n, n);
    }



    public int getSequenceLength() {
        return length();
    }

    /**
     * The index is in gapped coordinates and bounded by length(); end-gap positions report
     * Integer.MIN_VALUE instead of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        if(!hasEndGaps())
        {
            return getQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength)
        {
            return Integer.MIN_VALUE;
        }
        index-=leadingGapsLength;
        if(index < getInternalSequenceLength())
        {
            return getQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities())
            throw new UnsupportedOperationException();
        // The quality is the quotient of the packed value by the state count, the counterpart of
        // the remainder used for the character.
        return readPackedValue(index)/getStates().length;
    }

    /**
     * Returns the character code plus, only when qualities are stored, the quotient shifted left
     * by 8; here hasSequenceQualities is false, so the result is the character code alone.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index)
    {
        int nowork = readPackedValue(index);
        char[] states = getStates();
        int numberOfStates = states.length;
        int result;
        if(nowork < numberOfStates)
        {
            result = states[nowork];
        }
        else
        {
            result = states[nowork%numberOfStates];
        }
        if(hasSequenceQualities())
        {
            result+=(nowork/numberOfStates)<<8;
        }
        return result;
    }

    /**
     * Counts gaps from start inclusive to end exclusive. A range wholly inside the leading or
     * trailing gaps returns its width; otherwise the overlap with the end gaps is added and
     * clipped off, and the middle is scanned only if the set contains '-'. Example: 3 leading
     * gaps, 5 internal characters and range 1 to 10 give 2 + 2 plus any stored '-'.
     */
    public int countGaps(int start, int end)
    {
        int numberOfGaps = 0;
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex())
        {
            return end-start;
        }
        if(start < getLeadingGapsLength())
        {

            numberOfGaps+=getLeadingGapsLength()-start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex())
        {
            numberOfGaps+=end-getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        CharacterSet characterSet = getCharacterSet();
        int[] indexByCharacter = characterSet.getIndexByCharacterCaseSensitive();
        if(indexByCharacter['-']>=0)
        {
            for(int i = start; i < end; i++)
            {
                if(charAt(i) == '-')
                {
                    numberOfGaps++;
                }
            }
        }
        return numberOfGaps;
    }

    /**
     * Without end gaps this returns false for any index, with no range check. Negative indices
     * land in the leading branch and indices at or past length() land in the trailing branch, and
     * both are passed to reportIndexOutOfRange.
     */
    public boolean isEndGap(int index)
    {
        if(!hasEndGaps())
        {
            return false;
        }
        if(index < getLeadingGapsLength())
        {
            if(index < 0)
            {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex())
        {
            if(index >= length())
            {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Storage is read only when the index is not an end gap.
     */
    public boolean isGap(int index)
    {
        return isEndGap(index) || charAt(index) == '-';
    }


    /**
     * The accessor is held statically, so one value serves the whole class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor accessor)
    {
            constructorAccessor = accessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic()
    {
            return constructorAccessor;
    }

    /**
     * These fields are shared by every instance, so changing any of them changes how all existing
     * instances decode their words; dataBitOffset is derived, and it is kept in step by the two
     * setters for length width and end gaps.
     */
    private static int lengthBits, bitsPerChar, lengthMask, dataBitOffset;
    private static boolean endGaps, trims;
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

}

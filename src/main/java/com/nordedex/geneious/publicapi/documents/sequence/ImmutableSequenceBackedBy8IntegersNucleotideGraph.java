package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

// Nucleotide sequence with qualities, packed into eight int fields instead of an int array.
class ImmutableSequenceBackedBy8IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    public ImmutableSequenceBackedBy8IntegersNucleotideGraph() {}

    private int storage0;
    private int storage1;
    private int storage2;
    private int storage3;
    private int storage4;
    private int storage5;
    private int storage6;
    private int storage7;

    @Override
    public int getInt(int i) {
        switch (i) {
            case 0: return storage0;
            case 1: return (storage1);
            case 2: return (storage2);
            case 3: return (storage3);
            case 4: return (storage4);
            case 5: return storage5;
            case 6: return storage6;
            case 7: return storage7;
        }
        // Only indices 0 to 7 map to a field.
        throw new IllegalArgumentException("invalid index "+i+". Expected less than 8");
    }

    @Override
    public void setInt(int i, int value) {
        switch (i) {
            case 0: this.storage0 = (value); return;
            case 1: this.storage1 = (value); return;
            case 2: this.storage2 = (value); return;
            case 3: this.storage3 = (value); return;
            case 4: this.storage4 = (value); return;
            case 5: this.storage5 = (value); return;
            case 6: this.storage6 = (value); return;
            case 7: this.storage7 = (value); return;
        }
        throw new IllegalArgumentException("invalid index "+i+". Expected less than 8");
    }	

    /**
     * @return the number of ints backing this sequence
     */
    @Override
    public int getNumberOfIntegersOfStorage() {
        return 8;
    }
    
    /**
     * only supported by array-backed implementations
     * @param numberOfIntegers
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at eight ints and cannot be resized.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * this implementation has sequence qualities
     * @return true
     */
    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * @return 0
     */
    public int getChromatogramLength() {
        return 0;
    }


    /**
     * @throws UnsupportedOperationException always
     */
    public int getChromatogramPositionForResidue(int residueIndex)
            throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * @throws UnsupportedOperationException always
     */
    public int getChromatogramValue(int chromatogramPosition, int traceNumber)
            throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    
    /**
     * @return false
     */
    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }


    /**
     * @return false
     */
    public boolean hasChromatogramValues(int traceNumber) {
        return false;
    }
    

    private static int numberOfBitsUsedToStoreLengthValue;
    @Override
    public int getNumberOfBitsUsedToStoreLength() {return numberOfBitsUsedToStoreLengthValue;}
    private static int lengthMaskValue;
    public int getLengthMask() {return lengthMaskValue;}

    private static int charSequenceDataStartBit;
    
    private static boolean endGapsEnabled;
    @Override
    public boolean hasEndGaps() {return endGapsEnabled;}

    private static int endGapLengthCode;

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A code of 0 gives 0, and any other value except -1 is a total length shared by every
        // instance.
        if (endGapLengthCode == 0) {
            return 0;
        }
        // -1 means the total length is stored per instance in the second int
        if (endGapLengthCode == -1) {
            return getInt(1);
        }
        return endGapLengthCode;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapLengthCode;
    }

    private static int bitsPerCharStoredValue;
    @Override
    public int getBitsPerCharIncludingQuality() {return bitsPerCharStoredValue;}

    
    private static char[] states;
    @Override
    public char[] getStates() {return states;}

    private static SequenceCharacterSets.CharacterSet characterSet;
    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {return characterSet;}



    private static Object namePattern;

    @Override
    public Object getNamePatternObject() {
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object p) {
        ImmutableSequenceBackedBy8IntegersNucleotideGraph.namePattern = p;
    }
    
    
    /**
     * setCharactersAndBitsPerChar sets characterSet and bitsPerChar
     * @param characters
     * @param bitsPerCharToSet
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bitsPerCharToSet) {
        ImmutableSequenceBackedBy8IntegersNucleotideGraph.characterSet = characters;
        // A stored character index is a position in this states array.
        states = characters.getCharacterSet();        
        bitsPerCharStoredValue = bitsPerCharToSet;
    }
    
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLengthToSet) {
        numberOfBitsUsedToStoreLengthValue = numberOfBitsUsedToStoreLengthToSet;
        lengthMaskValue = 0;
        // This sets the low numberOfBitsUsedToStoreLength bits, for example 20 bits gives 0xFFFFF.
        // With 32 the overflow leaves all bits set.
        for (int j = 0; j < numberOfBitsUsedToStoreLengthValue; j++) {
            lengthMaskValue = (lengthMaskValue * 2) + 1;
        }
        // now initialize charSequenceDataStartBit (which involves numberOfBitsUsedToStoreLength)
        charSequenceDataStartBit = getNumberOfBitsUsedToStoreLength()
                + (endGapsEnabled ? 32 : 0)
                + (endGapsEnabled && endGapLengthCode==-1 ? 32 : 0)
                ;

    }


    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int endGapLength) {
        endGapsEnabled = hasEndGaps;
        this.endGapLengthCode = endGapLength;

        // now again initialize charSequenceDataStartBit (since end gaps affect it)
        charSequenceDataStartBit = getNumberOfBitsUsedToStoreLength()
                + (endGapsEnabled ? 32 : 0)
                + (endGapsEnabled && endGapLengthCode==-1 ? 32 : 0)
                ;
    }

    private static boolean trimsEnabled;

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trimsEnabled = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {return charSequenceDataStartBit;}

    



    @Override
    public boolean hasTrims() {
        return trimsEnabled;
    }
    
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }


    
    @Override
    public char charAt(int i) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(i);
        }
        int leadingGapsLength = getLeadingGapsLength();
        // Positions before the internal sequence fall in the leading end gaps.
        if (i<leadingGapsLength) return '-';
        i-=leadingGapsLength;
        if (i<getInternalSequenceLength())
            return charAtIgnoringEndGaps(i);
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int i) {
        int value = readPackedCharacter(i);
        // Values at or past states.length carry a quality above the character index, and the
        // modulo strips it off. Example with 4 states: 22 gives states[2].
        if (value<states.length) return states[value];
        return states[value%states.length];
    }


    
    /**
     * Reads characters and qualities into byte arrays.
     * @param startingPosition      the position to start reading from
     * @param numberToRead          number to read
     * @param characters            array to write characters to
     * @param qualities             array to write qualities to. If null then qualities will not be returned
     * @param indexInDataArray      the index in the data array where the returned bases will be placed
     */
    @Override
    public void getData(int startingPosition, int numberToRead, byte[] characters, byte[] qualities, int indexInDataArray) {
        // Returning here stops the first word from being read when nothing is wanted. At the end
        // of the data that word index can be 8, and getInt rejects it.
        if(numberToRead == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int offset = (startingPosition * bitsPerChar) + getCharSequenceDataBitOffset();
        int value;
        // This is the word index plus the bit within that word. Example: offset 70 is word 2, bit
        // 6.
        int int1 = offset >> 5;
        int offsetLessFullWords = offset & 0x1F;
        value = (getInt(int1) >>> offsetLessFullWords);
        int numberOfExtraValueBits = 32 - offsetLessFullWords;
        // The mask keeps bitsPerChar low bits, for example 5 bits gives 31. bitsPerChar must stay
        // below 32, because 1 << 32 is 1 in Java and the mask would become 0.
        int valueMask = (1 << bitsPerChar) - 1;
        char[] statesArray = getStates();
        int numStates = statesArray.length;
        int index = indexInDataArray;
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, numberToRead, (byte)0);
            }
            for(int i = 0; i < numberToRead; i++) {
                //get more values from the int array if needed
                int newNumberOfExtraValueBits = numberOfExtraValueBits - bitsPerChar;
                int packed;
                // The next character fits entirely within the bits left in the current word.
                if (newNumberOfExtraValueBits >= 0) {
                    //if not, we have enough extra
                    packed = value & valueMask;
                    value = value >>> bitsPerChar;
                    numberOfExtraValueBits = newNumberOfExtraValueBits;
                }
                else {
                    //here we continue reading the next int, value becomes all of the unused bits of the current int
                    int numberOfNeededBitsFromNextInt = -newNumberOfExtraValueBits;
                    // Bits left in the current word are the high-order part of the value and the
                    // next word supplies the low part. Example: 3 bits left and bitsPerChar 5
                    // gives needed 2, packed = (value << 2) + (next word & 3), and 30 bits remain.
                    int oldValue = value << numberOfNeededBitsFromNextInt;
                    int1++;
                    int existingBit2 = getInt(int1);
                    // After taking the needed bits from the next word, 32 minus that count remain
                    // unread in it.
                    numberOfExtraValueBits = 32 - numberOfNeededBitsFromNextInt;
                    packed = oldValue + (existingBit2 & ((1 << numberOfNeededBitsFromNextInt) - 1));
                    value = existingBit2 >>> numberOfNeededBitsFromNextInt;
                }
                characters[index++] = (byte)statesArray[packed];
            }
        }
        else {
            final int numBitsToCheckForQuality;
            final int valInputCharMask;
            final int numValueToCheckBits;
            // With 4, 8 or 16 states the character index fills the low bits and the quality the
            // bits above, so a mask and a shift match % and /. Example with 4 states: packed 22
            // gives character 22 & 3 = 2 and quality 22 >>> 2 = 5.
            if(numStates == 4) {
                numBitsToCheckForQuality = 1;
                valInputCharMask = 3;
                numValueToCheckBits = 2;
            }
            else if(numStates == 8) {
                numBitsToCheckForQuality = 1;
                valInputCharMask = 7;
                numValueToCheckBits = 3;
            }
            else if(numStates == 16) {
                numBitsToCheckForQuality = 1;
                valInputCharMask = 15;
                numValueToCheckBits = 4;
            }
            else {
                numBitsToCheckForQuality = 0;
                valInputCharMask = 0; //this is unused
                numValueToCheckBits = 0;
            }
            for(int i = 0; i < numberToRead; i++) {
                //get more values from the int array if needed
                int newNumberOfExtraValueBits = numberOfExtraValueBits - bitsPerChar;
                int packed;
                if (newNumberOfExtraValueBits >= 0) {
                    //if not, we have enough extra
                    packed = value & valueMask;
                    value = value >>> bitsPerChar;
                    numberOfExtraValueBits = newNumberOfExtraValueBits;
                }
                else {
                    //here we continue reading the next int, value becomes all of the unused bits of the current int
                    int numberOfNeededBitsFromNextInt = -newNumberOfExtraValueBits;
                    int oldValue = value << numberOfNeededBitsFromNextInt;
                    int1++;
                    int existingBit2 = getInt(int1);
                    numberOfExtraValueBits = 32 - numberOfNeededBitsFromNextInt;
                    packed = oldValue + (existingBit2 & ((1 << numberOfNeededBitsFromNextInt) - 1));
                    value = existingBit2 >>> numberOfNeededBitsFromNextInt;
                }
                if(numBitsToCheckForQuality == 1) { //this is the optimized case
                    characters[index] = (byte)statesArray[packed & valInputCharMask];
                    if(qualities != null) {
                        qualities[index] = (byte)(packed >>> numValueToCheckBits);
                    }
                }
                else { //this will get the character and qualities properly but is very slow
                    // For other state counts, packed is characterIndex + quality * numStates. The
                    // quality is capped at 255 because it is written into a byte.
                    int phred = 0;
                    if(packed >= numStates) {
                        phred = packed / numStates;
                        if(phred > 255) {
                            phred = 255;
                        }
                        packed = packed % numStates;
                    }
                    characters[index] = (byte)statesArray[packed];
                    if(qualities != null) {
                        qualities[index] = (byte)phred;
                    }
                }
                index++;
            }
        }
    }

    int readPackedCharacter(int i) {
        // now get the character from (bitsPerChar) bits
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (i * bitsPerChar) + getCharSequenceDataBitOffset();
        int retVal =  readBits(startingBit, bitsPerChar);
        return retVal;
    }

    private int readBits(int startingBit, int bitsPerChar) {
        int endingBit = startingBit+ bitsPerChar - 1;

        // optimization: if 32bit word containing start is the same as the end, don't need
        // to touch next word
        int startingWord = startingBit >>> 5;
        int endingWord = endingBit >>> 5;

        int value = getInt(startingWord);
        int offsetLessFullWords = startingBit & 0x1F;
        value >>>= offsetLessFullWords; // drop the bits before the starting bit
        // we have the full value now if ALL of the bits we are reading are contained in 1 word
        if (startingWord == endingWord) {
            int returnValue = value & ((1 << bitsPerChar) - 1);
            return returnValue;
        }
        // some bits are not contained by this word, read next int and
        // fill in extra bits
        assert(startingWord == endingWord - 1); // should only be 2 consecutive words
        // This is the count of low bits taken from the second word. Example: startingBit 30 and 5
        // bits gives endingBit 34, so 2 bits come from word 0 and (34 & 31) + 1 = 3 bits come from
        // word 1.
        int destBit = endingBit & 0x1F;
        destBit++; // number of bits needed from the next word
        // ok now we have to fill in needed (leading 'destBit') bits from
        // the next word of the int sequence
        int newBits = getInt(endingWord) & ((1 << destBit) - 1);
        // Bits from the earlier word become the high-order bits. This is the same order getData
        // uses, so both readers decode the same layout.
        int returnValue = (value << destBit) + newBits;
        return returnValue;
    }

    @Override
    public int getTrimDataBitOffset() {return getCharSequenceDataBitOffset()+ getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data comes after the two trim fields, leading then trailing, each
        // numberOfBitsUsedToStoreLength bits wide.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    public int length() { return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() : getInternalSequenceLength(); }
        
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char base) {
        // End gaps read as '-' even when '-' is not in the character set.
        if(base == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set's index table, or mapped to a negative index, can never be
        // stored, so the scan is skipped.
        if(base < 0 || base >= indexByCharacterCaseSensitive.length) {
            return false;
        }
        if(indexByCharacterCaseSensitive[base] < 0) {
            return false;
        }
        for(int i = 0, len = getInternalSequenceLength(); i < len; i++) {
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
            // With end gaps on, every position outside the internal sequence is a '-'.
            count+= length() - getInternalSequenceLength();  // total endgap count
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(base < 0 || base >= indexByCharacterCaseSensitive.length) {
            return count;
        }
        if(indexByCharacterCaseSensitive[base] < 0) {
            return count;
        }
        for(int i = 0, len = getInternalSequenceLength(); i < len; i++) {
            if(charAtIgnoringEndGaps(i) == base) {
                count++;
            }
        }
        return count;
    }


    @Override
    public int getInternalSequenceLength() {
        
        // The length sits in int 0 without end gaps, in int 1 with a shared total length, and in
        // int 2 when the total is stored per instance. It is masked because character bits follow
        // it in the same int.
        return (getInt(hasEndGaps() ? (endGapLengthCode==-1 ? 2 : 1) : 0) & getLengthMask());
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        return getInt(0);

    }

    
    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are the total length minus the leading gaps (int 0) minus the internal
        // length.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0)- getInternalSequenceLength();
    }

    
    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }
    
    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        final int bitsPerField = getNumberOfBitsUsedToStoreLength();
        final int offset = getTrimDataBitOffset() + bitsPerField;
        return readBits(offset,bitsPerField);
    }

    /**
     * same as length()
     */
    public int getSequenceLength() {
        return length();
    }
    
    public int getSequenceQuality(int index)
            throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        // Positions inside end gaps have no stored quality, so Integer.MIN_VALUE marks them.
        if(index<leadingGapsLength) return Integer.MIN_VALUE;
        index-=leadingGapsLength;
        if(index<getInternalSequenceLength()) {
            return getQualityAt(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityAt(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int value = readPackedCharacter(i);
        // now divide by number of states
        return value/getStates().length;
    }


    /**
     * This returns an integer with the character at the given position in the low byte and, if the sequence has qualities,
     * the quality shifted into the bits above it
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        int value = readPackedCharacter(i);
        char[] states = getStates();
        int nBasePairs = states.length;
        int value2;
        if (value<nBasePairs) {
            value2 = states[value];
        }
        else {
            value2 = states[value%nBasePairs];
        }
        if(hasSequenceQualities()) {
            // The quality goes above the low byte. Example: character index 2 with quality 5 in a
            // 4-state set gives states[2] + (5 << 8).
            value2+= ((value/nBasePairs) << 8);
        }
        return value2;
    }

    @Override
    public int countGaps(int start, int end) {
        int total = 0;
        // end is exclusive. A range lying wholly inside the leading or trailing end gaps is
        // counted as all gaps without reading characters.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) { // dealing with only end gaps
            return end - start;
        }
        if(start < getLeadingGapsLength()) {
            total += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            total += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // If '-' is not in the character set, the interior cannot hold a gap, so only the end gaps
        // counted so far apply.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) { //If the sequence has no gap characters then we don't need to loop
            return total;
        }
        for(int i = start; i < end; i++) {
            if(charAt(i) == '-') {
                total++;
            }
        }
        return total;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // A negative index is passed to handleIndexOutOfRange before the end-gap answer is
            // given.
            if(index < 0) reportIndexOutOfRange(index);
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            // An index at or past length() is passed to handleIndexOutOfRange in the same way.
            if(index >= length()) reportIndexOutOfRange(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index)=='-';
    }
    
    

    /**
     * @param a the ConstructorAccessor to cache for this class
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor a) {
        ImmutableSequenceBackedBy8IntegersNucleotideGraph.constructorAccessor = a;
    }

    /**
     * @return constructorAccessor, the cached ConstructorAccessor for this class
     */
    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
    private static ConstructorAccessor constructorAccessor;
}

/*
 * Stores a nucleotide sequence in a fixed block of 29 int fields, read as one bit string from the
 * low bit of word 0 upward. Layout settings are kept in static fields shared by every instance of
 * the class. The static setters fix the length-field width, the state alphabet, the bits per
 * character, the end-gap mode and the trim flag, and the character data offset is recomputed from
 * them. All reads turn a logical position into a bit offset from that start and pull words through
 * getInt. The layout is an optional leading-gap word, an optional total-length word, the length
 * field, the packed characters, two optional trim fields, and then the name data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Only the 29 words are per-instance state; every other setting below is static, so changing one
 * reconfigures all existing instances at once.
 */
class ImmutableSequenceBackedBy29IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Backing store of 928 bits, addressed only by index through getInt and setInt; each packed
     * value may straddle two adjacent words.
     */
    private int packedWord0, packedWord1, packedWord2, packedWord3, packedWord4, packedWord5, packedWord6, packedWord7, packedWord8, packedWord9, packedWord10, packedWord11,
                packedWord12, packedWord13, packedWord14, packedWord15, packedWord16, packedWord17, packedWord18, packedWord19, packedWord20, packedWord21,
                packedWord22, packedWord23, packedWord24, packedWord25, packedWord26, packedWord27, packedWord28;

    /**
     * Width of each length field: the internal sequence length and, when trims are on, each of the
     * two trim lengths.
     */
    private static int lengthFieldBits;
    /**
     * Bits taken by one packed character value, including any quality part folded into it.
     */
    private static int bitsPerChar;
    /**
     * Low lengthFieldBits bits set, used to strip the character data that shares the length word.
     */
    private static int lengthMask;
    /**
     * Bit position where packed characters begin, cached because every character read needs it.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps, trims;
    /**
     * 0 means the total length is zero, -1 means each instance keeps its own total in word 1, and
     * any other value is a total shared by all instances.
     */
    private static int lengthIncludingEndGaps;

    /**
     * Characters indexed by packed state value, copied from characterSet when it is set.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    /**
     * All 29 words start at zero and are filled later through setInt.
     */
    public ImmutableSequenceBackedBy29IntegersNucleotide() {
    }

    @Override
    public int getInt(int index) {
        // A switch stands in for array indexing because the storage is separate fields; valid
        // indexes are 0 to 28.
        switch(index) {
            case 0: return packedWord0;
            case 1: return packedWord1;
            case 2: return packedWord2;
            case 3: return packedWord3;
            case 4: return packedWord4;
            case 5: return packedWord5;
            case 6: return packedWord6;
            case 7: return packedWord7;
            case 8: return packedWord8;
            case 9: return packedWord9;
            case 10: return packedWord10;
            case 11: return packedWord11;
            case 12: return packedWord12;
            case 13: return packedWord13;
            case 14: return packedWord14;
            case 15: return packedWord15;
            case 16: return packedWord16;
            case 17: return packedWord17;
            case 18: return packedWord18;
            case 19: return packedWord19;
            case 20: return packedWord20;
            case 21: return packedWord21;
            case 22: return packedWord22;
            case 23: return packedWord23;
            case 24: return packedWord24;
            case 25: return packedWord25;
            case 26: return packedWord26;
            case 27: return packedWord27;
            case 28: return packedWord28;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 29");
        }
    }

    @Override
    public void setInt(int index, int value) {
        // Same index mapping as getInt, so a value written at index k is read back from index k.
        switch(index) {
            case 0: packedWord0 = value; break;
            case 1: packedWord1 = value; break;
            case 2: packedWord2 = value; break;
            case 3: packedWord3 = value; break;
            case 4: packedWord4 = value; break;
            case 5: packedWord5 = value; break;
            case 6: packedWord6 = value; break;
            case 7: packedWord7 = value; break;
            case 8: packedWord8 = value; break;
            case 9: packedWord9 = value; break;
            case 10: packedWord10 = value; break;
            case 11: packedWord11 = value; break;
            case 12: packedWord12 = value; break;
            case 13: packedWord13 = value; break;
            case 14: packedWord14 = value; break;
            case 15: packedWord15 = value; break;
            case 16: packedWord16 = value; break;
            case 17: packedWord17 = value; break;
            case 18: packedWord18 = value; break;
            case 19: packedWord19 = value; break;
            case 20: packedWord20 = value; break;
            case 21: packedWord21 = value; break;
            case 22: packedWord22 = value; break;
            case 23: packedWord23 = value; break;
            case 24: packedWord24 = value; break;
            case 25: packedWord25 = value; break;
            case 26: packedWord26 = value; break;
            case 27: packedWord27 = value; break;
            case 28: packedWord28 = value; break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 29");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        // Fixed capacity of this class; callers size their data to fit 928 bits.
        return 29;
    }

    public void setNumberOfIntegersOfStorage(int n) {
        // Capacity cannot change because the words are fields rather than an array.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthFieldBits;
    }

    public  int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Zero is checked first so that it is never confused with the -1 per-instance marker.
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthIncludingEndGaps == -1) {
            // In per-instance mode the total length, end gaps included, is the whole of word 1.
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    public  char[] getStates() {
        return states;
    }

    public  SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    @Override
    public  Object getNamePatternObject() {
        return namePatternObject;
    }

    @Override
    protected void setCompactNamePatternStatic(Object np) {
        namePatternObject = np;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy29IntegersNucleotide.characterSet = characterSet;
        // states must be replaced together with characterSet, because reads index into states
        // while lookups go through characterSet.
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy29IntegersNucleotide.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        // Builds a mask of numberOfBits ones, e.g. 5 bits gives 31 (binary 11111); 32 bits gives
        // -1, all bits set.
        lengthFieldBits = numberOfBits;
        lengthMask = 0;
        for(int i=0; i<lengthFieldBits; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Recomputed here and in setHasEndGapsStatic so that the two setters may be called in
        // either order. Example: 10 length bits with per-instance end gaps gives 10 + 32 + 32 =
        // 74.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()
                +(endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);

    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int endGapsLength) {
        // Both end-gap settings change where the length word and the character data sit, so the
        // offset is rebuilt right after them.
        endGaps = hasEndGaps;
        lengthIncludingEndGaps = endGapsLength;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()
                +(endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);

    }



    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trims = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return trims;
    }

    private int getCharSequenceBitLength() {
        // Total bits used by the character data; trim fields start immediately after it.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            // With end gaps, positions before the leading gap count and at or past leading plus
            // internal length read as '-' without touching the bit store.
            int gapLength = getLeadingGapsLength();
            if(index < gapLength) {
                return '-';
            }
            int dataIndex = index - gapLength;
            if(dataIndex < getInternalSequenceLength()) {
                return charAtIgnoringEndGaps(dataIndex);
            }
            return '-';
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // Values at or above the state count are reduced modulo the count, which drops a quality
        // multiple folded into the value.
        int nucleotideIndex = readPackedValue(index);
        if(nucleotideIndex < states.length) {
            return states[nucleotideIndex];
        } else {
            return states[nucleotideIndex % states.length];
        }
    }

    @Override
    public void getData(int start, int count, byte[] charOut, byte[] qualOut, int offsetInOutputArrays) {
        if(count == 0) {
            return;
        }
        // Decodes count characters in one pass, keeping a shifted copy of the current word instead
        // of recomputing the bit offset for every character as readPackedValue does.
        int bitsForEachState = getBitsPerCharIncludingQuality();

        int bitPositionInSequenceDataStart = start * bitsForEachState + getCharSequenceDataBitOffset();

        // Word number is the bit position divided by 32, and the bit within that word is the
        // remainder.
        int wordIndex = bitPositionInSequenceDataStart >> 5;
        int indexInWord = bitPositionInSequenceDataStart & 31;

        // wordData holds the unread bits moved down to bit 0, and wordDataBitLength says how many
        // of them are valid.
        int wordData = getInt(wordIndex) >>> indexInWord;

        int wordDataBitLength = 32 - indexInWord;
        // Selects one packed value, e.g. 2 bits per character gives 3.
        int mask = (1<<bitsForEachState)-1;

        char[] states = getStates();
        int nStates = states.length;

        if(!hasSequenceQualities()) {
            if(qualOut != null) {
                // Only the first count entries of qualOut are zeroed, whatever
                // offsetInOutputArrays is.
                Arrays.fill(qualOut, 0, count, (byte)0);
            }
            for(int i=0; i<count; i++, offsetInOutputArrays++) {
                int packedValue;
                // A negative result means fewer bits remain in wordData than one value needs.
                // Example: 2 bits left and 4 needed gives -2, so 2 bits come from the next word.
                int nextIndexInWord = wordDataBitLength - bitsForEachState;
                if(nextIndexInWord >= 0) {
                    packedValue = wordData & mask;
                    wordData >>>= bitsForEachState;
                    wordDataBitLength = nextIndexInWord;
                } else {
                    // value spans into the next word: remaining bits are the high part
                    int bitsInNextWord = -nextIndexInWord;
                    int highBits = wordData << bitsInNextWord;
                    wordIndex++;
                    int nextWord = getInt(wordIndex);
                    wordDataBitLength = 32 - bitsInNextWord;
                    // The leftover bits of the previous word were shifted up, and the low bits of
                    // the next word fill the space under them.
                    packedValue = highBits + (nextWord & ((1 << bitsInNextWord) - 1));
                    wordData = nextWord >>> bitsInNextWord;
                }
                charOut[offsetInOutputArrays] = (byte) states[packedValue];
            }
        } else {
            int e = 0;
            boolean optimise = false;
            int mask2 = 0;
            // When the state count is a power of two, the state is the low e bits and the quality
            // is the rest, so a mask and a shift replace division.
            if(nStates ==4) {
                optimise = true;
                mask2 = 3;
                e = 2;
            } else if(nStates == 8) {
                optimise = true;
                mask2 = 7;
                e = 3;
            } else if(nStates == 16) {
                optimise = true;
                e = 4;
                mask2 = 15;
            }
            for(int i=0; i<count; i++) {
                int packedValue;
                int nextIndexInWord = wordDataBitLength - bitsForEachState;
                if(nextIndexInWord >= 0) {
                    packedValue = wordData & mask;
                    wordData >>>= bitsForEachState;
                    wordDataBitLength = nextIndexInWord;
                } else {
                    // value spans into the next word: remaining bits are the high part
                    int bitsInNextWord = -nextIndexInWord;
                    int highBits = wordData << bitsInNextWord;
                    wordIndex++;
                    int nextWord = getInt(wordIndex);
                    wordDataBitLength = 32 - bitsInNextWord;
                    packedValue = highBits + (nextWord & ((1 << bitsInNextWord) - 1));
                    wordData = nextWord >>> bitsInNextWord;
                }
                if(optimise) {
                    // Example with 4 states: packed 23 (binary 10111) gives state 23 & 3 = 3 and
                    // quality 23 >>> 2 = 5.
                    charOut[offsetInOutputArrays] = (byte) states[packedValue & mask2];
                    if(qualOut != null) {
                        qualOut[offsetInOutputArrays] = (byte) (packedValue >>> e);
                    }
                } else {
                    // Other state counts split the value by division. Example with 5 states:
                    // packed 23 gives quality 4 and state 3; a quality above 255 is clamped so it
                    // fits the byte output.
                    int qual = 0;
                    if(packedValue < nStates) {
                        qual = 0;
                    } else {
                        qual = packedValue / nStates;
                        if(qual > 255) {
                            qual = 255;
                        }
                        packedValue = packedValue % nStates;
                    }
                    charOut[offsetInOutputArrays] = (byte) states[packedValue];
                    if(qualOut != null) {
                        qualOut[offsetInOutputArrays] = (byte)qual;
                    }
                }
                offsetInOutputArrays++;
            }
        }
    }
    int readPackedValue(int index) {
        int compactStateIndex = getBitsPerCharIncludingQuality();

        // i1 is the first bit of the value and i2 the last; the value spans two words only when
        // they fall in different words.
        int i1 = index * compactStateIndex + getCharSequenceDataBitOffset();
        int i2 = i1 + compactStateIndex -1;

        int wordIndex1 = i1 >>> 5;
        int wordIndex2 = i2 >>> 5;

        int startBit = i1 & 31;

        int stateData = getInt(wordIndex1) >>> startBit;
        if(wordIndex1 == wordIndex2) { //Character does not cross word boundary
            // Within one word the bits are already shifted down, so masking to the value width
            // finishes the read.
            int nucleotideIndex = stateData & ((1<<compactStateIndex)-1);
            return nucleotideIndex;
        } else {
            assert wordIndex1 == wordIndex2 -1;
            // Count of the value's bits in the second word. Example: with 4 bits starting at bit
            // 30, i2 is bit 1 of the next word, so 2 bits come from there.
            int bitsInNextWord = (i2&31)+1;
            stateData = (stateData << bitsInNextWord) + (getInt(wordIndex2) & ((1<<bitsInNextWord)-1));
            return stateData;
        }
    }

    /**
     * Same two-word extraction as readPackedValue, but for an arbitrary bit offset and width; used
     * for the trim fields.
     */
    private int readBitsAt(int bitOffset, int length) {
        int i1 = bitOffset;
        int i2 = i1 + length -1;

        int wordIndex1 = i1 >>> 5;
        int wordIndex2 = i2 >>> 5;

        int startBit = i1 & 31;

        int stateData = getInt(wordIndex1) >>> startBit;
        if(wordIndex1 == wordIndex2) { //Character does not cross word boundary
            int nucleotideIndex = stateData & ((1<<length)-1);
            return nucleotideIndex;
        } else {
            assert wordIndex1 == wordIndex2 -1;
            int bitsInNextWord = (i2&31)+1;
            stateData = (stateData << bitsInNextWord) + (getInt(wordIndex2) & ((1<<bitsInNextWord)-1));
            return stateData;
        }
    }

    public int getTrimDataBitOffset() {
        // Trim fields sit right after the last packed character, so this shifts whenever the
        // internal length changes.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two length-width trim fields, leading then trailing, come before the name data only when
        // trims are enabled.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        // With end gaps the reported length counts the gaps around the stored characters; without
        // them it is just the stored count.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        // Example: 3 leading gaps and 5 stored characters means trailing gaps begin at index 8.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c){
        // '-' is answered from the end-gap mode alone, before any stored character is read.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // Characters missing from the set's case-sensitive index cannot be stored, so they are
        // rejected before the linear scan.
        final int[] lookupTable = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= lookupTable.length) {
            return false;
        }
        else if(lookupTable[c] < 0) {
            return false;
        } else { //worst possible behaviour if it is not there
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i)==c)
                {
                    return true;
                }
            }

            return false;
        }
    }

    public int count(char c){
        int n = 0;

        if(c == '-' && hasEndGaps()) {
            // All end-gap positions count as '-', that is the leading plus the trailing gaps.
            n = length() - getInternalSequenceLength();
        }
        final int[] lookupTable = getCharacterSet().getIndexByCharacterCaseSensitive();

        if(c < 0 || c >= lookupTable.length) {
            return n;
        }
        else if(lookupTable[c] < 0) {
            return n;
        } else {//worst possible behaviour if it is not there
            // '-' stored inside the sequence is added on top of the end-gap count when the
            // character set contains it.
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i)==c)
                {
                    n ++;
                }
            }

            return n;
        }
    }

    public int getInternalSequenceLength() {
        // The length shares its word with the start of the character data: word 0 without end
        // gaps, word 1 after the leading-gap word, or word 2 when word 1 holds a per-instance
        // total; the mask strips the character bits.
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Word 0 is reserved entirely for the leading-gap count whenever end gaps are on.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Whatever is left after the leading gaps and the stored characters is trailing gap.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBitsAt(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int nBitsInLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim field follows the leading one, one length width further on.
        return readBitsAt(getTrimDataBitOffset()+nBitsInLength, nBitsInLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bound is the length including end gaps, so end-gap positions pass the check and
        // return Integer.MIN_VALUE.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityAt(index);
        } else {
            int gapLength = getLeadingGapsLength();
            if(index < gapLength) {
                return Integer.MIN_VALUE;
            }
            int dataIndex = index - gapLength;
            if(dataIndex < getInternalSequenceLength()) {
                return getSequenceQualityAt(dataIndex);
            }
            return Integer.MIN_VALUE;
        }
    }

    int getSequenceQualityAt(int rawIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // hasSequenceQualities returns false in this class, so this always throws
        // UnsupportedOperationException here.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Quality is the packed value divided by the state count, the counterpart of the modulo
        // used for the character.
        return readPackedValue(rawIndex)/getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedValue = readPackedValue(index);

        char[] states = getStates();
        int nStates = states.length;

        int ret;
        // Result packs the character in the low 8 bits and, when qualities are present, the
        // quality above them. Example with 4 states: packed 23 gives states[3] plus 5 << 8.
        if(packedValue < nStates) {
            ret = states[packedValue];
        } else {
            ret = states[packedValue % nStates];
        }
        if(hasSequenceQualities()) {
            ret+= (packedValue/nStates)<<8;
        }
        return ret;
    }

    public int countGaps(int startInclusive, int endExclusive){
        int gapsIfEndgaps = 0;

        // A range lying wholly outside the stored characters is all end gap, so its width is the
        // answer.
        if(endExclusive < getLeadingGapsLength() || startInclusive >= getTrailingGapsStartIndex()) {
            return endExclusive-startInclusive;
        }
        // Example: 3 leading gaps, 5 stored characters, range 1 to 10 adds 2 leading and 2
        // trailing gaps and then scans only indexes 3 to 7.
        if(startInclusive < getLeadingGapsLength()) {
            gapsIfEndgaps += getLeadingGapsLength() - startInclusive;
            startInclusive = getLeadingGapsLength();
        }

        if(endExclusive > getTrailingGapsStartIndex()) {
            gapsIfEndgaps += endExclusive  - getTrailingGapsStartIndex();
            endExclusive = getTrailingGapsStartIndex();
        }

        int[] lookupTable = getCharacterSet().getIndexByCharacterCaseSensitive();
        // If '-' is not in the character set, none can be stored, so only end gaps count.
        if(lookupTable['-'] < 0)
        {
            return gapsIfEndgaps;
        }
        else
        {
            int n = gapsIfEndgaps;
            for(int i=startInclusive; i < endExclusive; i++)
            {
                if(charAt(i) == '-')
                {
                    n++;
                }
            }
            return n;
        }
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // reportIndexOutOfRange is called only for indexes outside the whole length; positions
            // inside the gaps fall through and return true.
            if(index < 0) reportIndexOutOfRange(index);
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) reportIndexOutOfRange(index);
            return true;
        }
        return false;
    }

    @Override
    public  boolean isGap(int index) {
        // End gaps are checked first, so charAt only runs for positions that can hold stored
        // characters.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // Kept in a static field like the other settings, so every instance of this class returns
        // the same accessor.
        ImmutableSequenceBackedBy29IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }


}

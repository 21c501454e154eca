/*
 * Stores an amino-acid sequence as bits packed into thirteen int fields, while the layout (length
 * field width, bits per character, end-gap and trim settings, character table) lives in static
 * fields shared by every instance. The residue count sits in the low lengthBits of one word, after
 * a leading-gap word and, in dynamic end-gap mode, a total-length word. Residue state indexes
 * follow, packed upward from the least significant bit, then optional leading and trailing trim
 * lengths, then name data. Readers such as charAt, getData, count and countGaps decode through
 * getStateIndex or an inline bit walk over getInt, then map each state index to a character
 * through the states table. The static setters must run before any instance is read, and changing
 * them reinterprets every existing instance.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Capacity is fixed at thirteen ints, 416 bits, so the length field, end-gap words, packed
 * residues, trims and name data must all fit; reading past word 12 throws in getInt.
 */
@SuppressWarnings({"UnnecessaryLocalVariable", "PointlessBitwiseExpression", "NonStaticFieldReferencedFromStaticContext"})
class ImmutableSequenceBackedBy13IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    // Data members, initialized to zero
    private int word0;
    private int word1;
    private int word2;
    private int word3;
    private int word4;
    private int word5;
    private int word6;
    private int word7;
    private int word8;
    private int word9;
    private int word10;
    private int word11;
    private int word12;

    // Static state shared by every instance of this implementation
    private static int lengthBits;
    private static int bitsPerChar;  // Bits per character (including quality)
    // Holds lengthBits low ones and is rebuilt whenever the length width is set.
    private static int lengthMask;
    // Bit index of the first residue, derived from lengthBits and the end-gap settings.
    private static int charDataBitOffset;
    private static boolean endGapsFlag;
    private static boolean trimsFlag;
    // 0 means no stored total, -1 means each instance keeps its own total in word1, and any other
    // value is the total length shared by all instances.
    private static int endGapsLength;
    // Maps a state index, with any quality multiple removed, to its character; always replaced
    // together with characterSet.
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy13IntegersAminoAcid() {
    }

    // Indexes outside 0..12 throw, so a bit offset computed past the 416 stored bits fails here.
    public int getInt(int i) {
        switch (i) {
            case 0:
                return word0;
            case 1:
                return word1;
            case 2:
                return word2;
            case 3:
                return word3;
            case 4:
                return word4;
            case 5:
                return word5;
            case 6:
                return word6;
            case 7:
                return word7;
            case 8:
                return word8;
            case 9:
                return word9;
            case 10:
                return word10;
            case 11:
                return word11;
            case 12:
                return word12;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 13);
        }
    }

    public void setInt(int i, int val) {
        switch (i) {
            case 0:
                word0 = val;
                return;
            case 1:
                word1 = val;
                return;
            case 2:
                word2 = val;
                return;
            case 3:
                word3 = val;
                return;
            case 4:
                word4 = val;
                return;
            case 5:
                word5 = val;
                return;
            case 6:
                word6 = val;
                return;
            case 7:
                word7 = val;
                return;
            case 8:
                word8 = val;
                return;
            case 9:
                word9 = val;
                return;
            case 10:
                word10 = val;
                return;
            case 11:
                word11 = val;
                return;
            case 12:
                word12 = val;
                return;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 13);
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 13;
    }

    // The thirteen fields fix the storage size, so resizing always throws.
    public void setNumberOfIntegersOfStorage(int size) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    // Returning false sends getData down its no-quality branch and makes getQualityAt throw.
    public boolean hasSequenceQualities() {
        return false;
    }

    //
    // implementing low level state
    //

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
        if(endGapsLength == 0) {  //no end gaps
            return 0;
        }
        if(endGapsLength == -1) {  //dynamic end gaps
            return getInt(1);
        }
        return endGapsLength;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapsLength;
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
        return namePatternObject;
    }

    protected void setCompactNamePatternStatic(Object namePattern) {
        namePatternObject = namePattern;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy13IntegersAminoAcid.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy13IntegersAminoAcid.bitsPerChar = bitsPerChar;
    }


    // Every instance decodes its length through lengthMask and its residues through
    // charDataBitOffset, so this call changes how all existing instances read.
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfLengthBits) {
        lengthBits = numberOfLengthBits;
        lengthMask = 0;
        // Builds lengthBits low ones: 10 bits gives 1023; 32 bits wraps to -1, all ones.
        for(int b=0; b<lengthBits; b++) {
            lengthMask = (lengthMask*2) + 1;
        }
        // Computed here and in setHasEndGapsStatic, so the offset is right whichever setter runs
        // last. With 12 length bits and static end gaps it is 44, bit 12 of word1; with dynamic
        // end gaps it is 76, bit 12 of word2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + ((endGapsFlag && endGapsLength == -1) ? 32 : 0);
    }

    // Also sets the mode getInternalSequenceLength uses to pick the word that holds the length.
    public void setHasEndGapsStatic(boolean newEndGapsFlag, int endGapsLength) {
        ImmutableSequenceBackedBy13IntegersAminoAcid.endGapsFlag = newEndGapsFlag;
        ImmutableSequenceBackedBy13IntegersAminoAcid.endGapsLength = endGapsLength;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + ((endGapsFlag && endGapsLength == -1) ? 32 : 0);

    }

    // Trims follow the residue bits, so this flag moves only the name data offset, not
    // charDataBitOffset.
    protected void setHasTrimsStatic(boolean trimsFlag) {
        ImmutableSequenceBackedBy13IntegersAminoAcid.trimsFlag = trimsFlag;

    }
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }


    public boolean hasTrims() {
        return trimsFlag;
    }


    // Bits taken by the packed residues; 5 bits per char times 40 residues is 200.
    private int getCharDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    //
    // methods needed to support publicly accessible methods e.g charAt(), getData
    //

    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        // Positions before the leading gap count or after the stored residues are '-' without
        // reading any bits.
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

    public char charAtIgnoringEndGaps(int index) {
        int stateIndex = getStateIndex(index);
        // A state index at or above states.length carries a quality multiple, which the modulo
        // strips: with 25 states, index 27 gives states[2].
        return stateIndex < states.length ? states[stateIndex] : states[stateIndex % states.length];
    }

    // Decodes length residues from start into charBuffer at bufOffset, walking the packed bits
    // once instead of calling getStateIndex per residue; qualBuffer may be null.
    public void getData(int start, int length, byte[] charBuffer, byte[] qualBuffer, int bufOffset) {
        if(length != 0) {

            // Move to correct word
            int charDataBitsPerChar = getBitsPerCharIncludingQuality();
            // Turns the first residue's absolute bit position into a word index and a bit within
            // that word; offset 44 gives word 1, bit 12.
            int extractBitOffset = (start * charDataBitsPerChar) + getCharSequenceDataBitOffset();
            int intIndex = extractBitOffset >> 5;
            int bitIndex = extractBitOffset & 31;

            // data keeps the unread bits of the current word shifted down to bit 0, and
            // bitsLeftOnCurrentInt counts them.
            int data = getInt(intIndex) >>> bitIndex;
            int bitsLeftOnCurrentInt = 32 - bitIndex;
            int extractBits = (1 << charDataBitsPerChar)-1;

            char[] chars = getStates();
            int nValidStates = chars.length;
            int posEnd = start + length;
            if(!hasSequenceQualities()) {
                if(qualBuffer != null) Arrays.fill(qualBuffer,0,length,(byte)0);
                for(int i=start; i<posEnd;i++) {
                    // Subtracting first means a negative count marks a residue that crosses into
                    // the next word.
                    bitsLeftOnCurrentInt -= charDataBitsPerChar;
                    int stateIndex;
                    // No data spillover
                    if(bitsLeftOnCurrentInt>=0) {
                        stateIndex = data & extractBits;
                        data >>>= charDataBitsPerChar;
                    }
                    else {
                        // w is how many of the residue's bits lie in the next word; the leftover
                        // bits in data form the high part and the next word's low w bits the low
                        // part, matching getStateIndex. With 5 bits per char and 2 bits left, w is
                        // 3 and stateIndex is (data<<3) + (next & 7).
                        int w = -bitsLeftOnCurrentInt;
                        int low = data << w;
                        int high = getInt(++intIndex);

                        // The next word now has 32 - w unread bits, since w were just consumed.
                        bitsLeftOnCurrentInt += 32;
                        stateIndex = low + (high & ((1 << w)-1));
                        data = high >>> w;
                    }
                    charBuffer[bufOffset++] = (byte)chars[stateIndex];
                }
            }
            else {
                // A state index holds quality * nValidStates + character index; mask set to 1
                // marks a fast path where dataBitsPerChar masks out the character and shift drops
                // it to leave the quality.
                int mask = 0;
                int dataBitsPerChar = 0;
                int shift = 0;
                // fast paths for power-of-two state counts
                if(nValidStates == 4) {
                    mask = 1;
                    dataBitsPerChar = 3;
                    shift = 2;
                }
                else if(nValidStates == 8) {
                    mask = 1;
                    dataBitsPerChar = 7;
                    shift = 3;
                }
                else if(nValidStates == 16) {
                    mask = 1;
                    dataBitsPerChar = 15;
                    shift = 4;
                }


                // Same bit walk as the branch above; only the split into character and quality
                // differs.
                for(int i=start; i<posEnd;i++) {
                    bitsLeftOnCurrentInt -= charDataBitsPerChar;
                    int stateIndex;
                    // No data spillover
                    if(bitsLeftOnCurrentInt>=0) {
                        stateIndex = data & extractBits;
                        data >>>= charDataBitsPerChar;
                    }
                    else {
                        int w = -bitsLeftOnCurrentInt;
                        int low = data << w;
                        int high = getInt(++intIndex);

                        bitsLeftOnCurrentInt += 32;
                        stateIndex = low + (high & ((1 << w)-1));
                        data = high >>> w;
                    }

                    if(mask != 0) {
                        charBuffer[bufOffset] = (byte)chars[stateIndex & dataBitsPerChar];
                        if(qualBuffer != null) qualBuffer[bufOffset] = (byte)(stateIndex >>> shift);
                    }
                    else {
                        // Division and modulo split the index for other state counts: with 20
                        // states, index 47 gives quality 2 and character 7.
                        int quality = 0;
                        if(stateIndex >= nValidStates) {
                            quality = stateIndex / nValidStates;
                            if(quality > 255) { // if quality is larger than 8 bits (highly unlikely) - just say its 255
                                quality = 255;
                            }
                            stateIndex %= nValidStates;
                        }

                        charBuffer[bufOffset] = (byte)chars[stateIndex];
                        if(qualBuffer != null) qualBuffer[bufOffset] = (byte)quality;
                    }

                    bufOffset++;

                }
            }
        }
    }

    // Reads one residue's state index; a residue spans at most two words, as the assert records.
    // For 5 bits at offset 30, word0 bits 30-31 become the high two bits and word1 bits 0-2 the
    // low three.
    int getStateIndex(int index) {
        int charDataBitsPerChar = getBitsPerCharIncludingQuality();
        int extractBitOffset = (index * charDataBitsPerChar) + getCharSequenceDataBitOffset();
        int highestBit = extractBitOffset + charDataBitsPerChar - 1;
        int lowestWord = extractBitOffset >>> 5;
        int highestWord = highestBit >>> 5;
        int rtn = getInt(lowestWord) >>> (extractBitOffset & 31);
        if(lowestWord == highestWord) {
            // The shift already dropped the lower bits, and this mask drops the bits of later
            // residues.
            return rtn & (((int)1 << charDataBitsPerChar ) - 1);
        }

        assert lowestWord == highestWord - 1;
        // lowestWordBits is the count of bits taken from highestWord, (34 & 31) + 1 = 3 in the
        // example above; rtn needs no mask since the unsigned shift left only the residue's own
        // bits.
        int lowestWordBits = (highestBit & 31)+1;
        return rtn << (lowestWordBits) | (getInt(highestWord) & (1 << (lowestWordBits))-1);
    }

    // Same two-word split as getStateIndex but with an explicit width, used for the trim length
    // fields.
    private int readBits(int bitOffset, int numberOfBits) {
        int highestBit = bitOffset + numberOfBits - 1;
        int lowestWord = bitOffset >>> 5;
        int highestWord = highestBit >>> 5;
        int rtn = getInt(lowestWord) >>> (bitOffset & 31);
        if(lowestWord == highestWord) {
            return rtn & ((1<< numberOfBits) - 1);
        }

        assert lowestWord == highestWord - 1;
        int lowestWordBits = (highestBit & 31)+1;
        return rtn << (lowestWordBits) | (getInt(highestWord) & (1 << (lowestWordBits))-1);
    }

    //
    // methods needed to support natural sequence methods and derivative words
    //

    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    // Name data follows the two trim fields, each lengthBits wide, when trims are on.
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }


    //
    // Implementing Sequence Document
    //

    public int length() {
        // With end gaps the total including gaps is reported; otherwise only the stored residues
        // count.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    // First position after the stored residues; equals the internal length when there are no end
    // gaps.
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Test whether this sequence contains the given character
     *
     * @param c character to search sequence for
     * @return true if sequence contains c, false otherwise
     */
    public boolean contains(char c) {
        // End gaps make '-' present without scanning, and a character the set does not index
        // returns false before the scan.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            return false;
        }
        if(indexByCharacterCaseSensitive[c] < 0) {
            return false;
        }
        for(int i = 0, max = getInternalSequenceLength();i<max; i++) {
            char c1 = charAtIgnoringEndGaps(i);
            if(c1 == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;

        // End-gap positions count as '-': length() minus the stored residues is leading plus
        // trailing gaps.
        if(c == '-' && hasEndGaps()) {
            count += length()-getInternalSequenceLength();
        }

        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            return count;
        }
        if(indexByCharacterCaseSensitive[c] < 0) {
            return count;
        }
        for(int i = 0, max = getInternalSequenceLength();i<max; i++) {
            char c1 = charAtIgnoringEndGaps(i);
            if(c1 == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength()
    {
        // The length sits in word0 without end gaps, word1 with a fixed total, and word2 with a
        // dynamic total; only its low lengthBits count, since residue bits follow in the same
        // word.
        return getInt(hasEndGaps() ? (getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength()
    {
        // word0 holds the leading gap count whenever end gaps are on.
        return hasEndGaps() ? getInt(0) : 0;
    }

    public int getTrailingGapsLength() {
        // Total minus leading minus stored residues: a total of 50, with 5 leading and 40 stored,
        // gives 5.
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength() : 0;
    }

    public int getLeadingTrimLength() {
        // The leading trim is the first lengthBits-wide field after the residues.
        return hasTrims() ? readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength()) : 0;
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numBits = getNumberOfBitsUsedToStoreLength();
        // The trailing trim directly follows the leading trim field.
        return readBits(getTrimDataBitOffset() + numBits, numBits);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Retrieve the quality at <code>index</code>.  If this sequence does not support quality then {@link UnsupportedOperationException} will
     * be thrown.
     * @param index  index of quality to retrieve
     * @return  quality at <code>index</code>.   If <code>index</code> is inside the leading or trailing gaps (if any) then {@link Integer#MIN_VALUE} will be returned.
     * @throws IndexOutOfBoundsException if index is out of bounds
     * @throws UnsupportedOperationException if this document does not support quality
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against length(), so end-gap positions pass the check and then return
        // Integer.MIN_VALUE.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;

        if(index < getInternalSequenceLength()) {
            return getQualityAt(index);
        }

        return Integer.MIN_VALUE;
    }

    // Quality is the whole multiple of states.length in the state index; with no qualities it
    // throws.
    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int stateIndex = getStateIndex(index);
        return stateIndex / getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int stateIndex = getStateIndex(index);
        char[] states = getStates();
        int nPossibleStates = states.length;   // include Quality 0 state
        // The character value is the low part of the result, and quality is shifted above it by 8
        // bits when qualities exist: with 25 states, index 77 gives states[2] plus 3 << 8.
        int rtn = stateIndex < nPossibleStates ? states[stateIndex] : states[stateIndex % nPossibleStates];
        if(hasSequenceQualities()) {
            rtn += (stateIndex/nPossibleStates) << 8;
        }
        return rtn;
    }

    // Counts gap positions in start inclusive to end exclusive; with 3 leading, 5 stored and 10
    // total, countGaps(1, 9) adds 2 leading and 1 trailing, then scans positions 3 to 7.
    public int countGaps(int start, int end) {
        int rtn = 0;
        // range lies entirely within the leading or trailing end gaps
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }

        if(start < getLeadingGapsLength()) {
            rtn += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }

        if(end > getTrailingGapsStartIndex()) {
            rtn += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // Stored residues are scanned for '-' only when the character set indexes '-'.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i = start; i < end; i++) {
                if(charAt(i) == '-') {
                    rtn++;
                }
            }
        }

        return rtn;
    }

    public boolean isEndGap(int position) {
        if(!hasEndGaps()) return false;
        // Negative positions fall in this branch and positions at or past length() in the trailing
        // one, and both go to reportIndexOutOfRange.
        if(position < getLeadingGapsLength()) {
            if(position < 0) {
                reportIndexOutOfRange(position);
            }

            return true;
        }
        if(position >= getTrailingGapsStartIndex()) {
            if(position >= length()) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        return false;
    }
    // True for an end gap or for a stored residue that decodes to '-'.
    public boolean isGap(int position) {
        return isEndGap(position) || charAt(position)=='-';
    }

    // Kept in a static field, so every instance shares one accessor; this class only stores and
    // returns it.
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy13IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

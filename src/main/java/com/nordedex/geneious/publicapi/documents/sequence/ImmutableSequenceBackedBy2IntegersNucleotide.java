/*
 * Reads a nucleotide sequence that is bit-packed into two int fields, decoding characters,
 * optional qualities, end-gap counts and trim lengths from fixed bit positions. The layout
 * settings (length-field width, bits per character, character set, end-gap and trim flags, name
 * pattern) are static fields, so every instance of this class shares one layout, and the static
 * setters must run before any instance is read. Bits are read from the low end of getInt(0)
 * upward, continuing into getInt(1). An optional end-gap header comes first, then the length
 * field, then the packed characters, then two trim lengths, then name data. charAt, getData and
 * the counting methods decode through readPackedChar or an equivalent rolling reader, and map each
 * packed value to a character through the state table.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy2IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * Backing storage: getInt and setInt address these as offsets 0 and 1, and every packed bit
     * read goes through getInt.
     */
    private int firstInt;
    private int secondInt;

    public ImmutableSequenceBackedBy2IntegersNucleotide() {
    }

    /**
     * Offsets other than 0 and 1 are caught only by the assert; with assertions off, any nonzero
     * offset returns secondInt.
     */
    public int getInt(int offset) {
        assert offset==0 || offset == 1;
        return offset==0 ? firstInt : secondInt;
    }

    /**
     * With assertions off, any nonzero offset writes secondInt.
     */
    public void setInt(int offset, int toSet) {
        assert offset==0 || offset == 1;
        if(offset==0)
            firstInt = toSet;
        else
            secondInt = toSet;
    }

    public int getNumberOfIntegersOfStorage() {
        return 2;
    }

    /**
     * Storage is fixed at two ints, so any requested size is rejected.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");

    }

    @Override
    public boolean hasSequenceQualities() {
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
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A stored total of 0 is returned as 0, and -1 means the total is held per instance in
        // getInt(1) instead of in the shared static field.
        if(lengthWithEndGaps == 0) {
            return 0;
        }
        if(lengthWithEndGaps == -1) {
            return getInt(1);
        }
        return lengthWithEndGaps;
    }
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthWithEndGaps;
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
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object compactObj) {
        namePattern = compactObj;
    }

    /**
     * These layout fields are static, so setting them through one instance changes how every
     * instance of this class decodes its ints.
     */
    private static boolean endGaps;
    private static boolean trims;
    private static int lengthWithEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static int bitsPerChar;
    private static int bitsForLength;
    private static int lengthMask;

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy2IntegersNucleotide.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy2IntegersNucleotide.bitsPerChar = bitsPerChar;
    }

    /**
     * Builds a mask of numberOfBits low ones; for example, 5 bits steps through 1, 3, 7, 15, 31,
     * so lengthMask becomes 31.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        bitsForLength = numberOfBits;
        lengthMask = 0;
        for(int i=0; i<bitsForLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }

        // The character offset depends on both the length width and the end-gap settings, so it is
        // recomputed here and in setHasEndGapsStatic; either call order leaves it right once both
        // have run.
        charDataBitOffset = 
                getNumberOfBitsUsedToStoreLength()
                        +(endGaps ? 32 : 0)
                        +((endGaps && lengthWithEndGaps == -1) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthWithGaps) {
        ImmutableSequenceBackedBy2IntegersNucleotide.endGaps = hasEndGaps;
        ImmutableSequenceBackedBy2IntegersNucleotide.lengthWithEndGaps = lengthWithGaps;

        // Character data starts after the length field, plus one 32-bit word for end gaps and
        // another when the total length is stored per instance; for example, 5 length bits with no
        // end gaps gives offset 5.
        charDataBitOffset = 
                getNumberOfBitsUsedToStoreLength()
                        +(endGaps ? 32 : 0)
                        +((endGaps && lengthWithEndGaps == -1) ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trims = hasTrims;
    }

    private static int charDataBitOffset;

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    /**
     * Bits taken by the packed characters, used to locate the trim data that follows them.
     */
    private int charDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * With end gaps, index 0 is the first leading gap; for example, 2 leading gaps and internal
     * length 4 map index 3 to internal index 1, and index 6 or more to '-'.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        return index < getInternalSequenceLength() ? charAtIgnoringEndGaps(index) : '-';
    }

    /**
     * Packed values at or above the state count also carry a quality, so the state is the
     * remainder; for example, with 4 states a value of 6 yields states[2].
     */
    public char charAtIgnoringEndGaps(int index) {
        int characterData = readPackedChar(index);
        return states[characterData < states.length ? characterData : (characterData%states.length)];
    }

    /**
     * Decodes len characters starting at pos into bytes from startIndex, and qualities into the
     * same indices when that array is given. Instead of calling readPackedChar for each base, it
     * keeps the current int shifted right in val, counts its unread bits, and pulls the next int
     * only when a character crosses a word boundary.
     */
    public void getData(int pos, int len, byte[] bytes, byte[] qualities, int startIndex) {
        if(len == 0) {
            return;
        }

        final int bitsPerChar = getBitsPerCharIncludingQuality();//cached for speed

        // Converts the character index to an absolute bit, then splits it into a word number
        // (bit/32) and a bit within that word (bit%32).
        int bitOffset = pos*bitsPerChar+getCharSequenceDataBitOffset();
        int intNo = bitOffset >> 5;
        int bitNo = bitOffset & 31;
        int val = getInt(intNo) >>> bitNo;
        int valRemainingBits = 32-bitNo;

        // bitsPerChar low ones; for example, 4 bits gives 0xF.
        final int mask = (1<<bitsPerChar)-1;
        final char[] bases = getStates();
        final int maskBitsPerBase = bases.length;

        if(!hasSequenceQualities()) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, len, (byte)0);
            }
            
            for(int i=0; i<len; i++) {
                int remainingBits = valRemainingBits-bitsPerChar;
                int base;
                if(remainingBits >= 0) {
                    base = val&mask;
                    val = val >>>bitsPerChar;
                    valRemainingBits = remainingBits;
                }
                else {
                    // The character straddles two ints: the bits left in val become the high part
                    // and the low rollOverBits of the next int the low part; for example, 2 bits
                    // left with bitsPerChar 4 gives rollOverBits 2 and base (val<<2) + (next & 3).
                    int rollOverBits = -remainingBits;
                    base = (val << rollOverBits) +
                            (getInt(++intNo)&((1<<rollOverBits)-1));
                    // Keeps the rest of the next int, minus the bits just consumed, for the
                    // characters that follow.
                    val = getInt(intNo) >>> rollOverBits;
                    valRemainingBits = 32-rollOverBits;
                }
                bytes[startIndex++] = (byte)bases[base];
            }
        }
        else {
            int baseMask = 0;
            int bitsPerQuality = 0;
            boolean useFastMethod = false;
            // When the state count is 4, 8 or 16, the combined value splits by bits, with the low
            // bits picking the state and the higher bits giving the quality, which avoids
            // division.
            if(maskBitsPerBase == 4) {
                useFastMethod = true;
                baseMask = 0x3;
                bitsPerQuality = 2;
            }
            else if(maskBitsPerBase == 8) {
                useFastMethod = true;
                baseMask = 0x7;
                bitsPerQuality = 3;
            }
            else if(maskBitsPerBase == 16) {
                useFastMethod = true;
                baseMask = 0xF;
                bitsPerQuality = 4;
            }

            if(useFastMethod) {
                for(int i=0; i<len; i++) {
                    int remainingBits = valRemainingBits-bitsPerChar;
                    int data;
                    if(remainingBits >= 0) {
                        data = val&mask;
                        val = val >>>bitsPerChar;
                        valRemainingBits = remainingBits;
                    }
                    else {
                        int rollOverBits = -remainingBits;
                        data = (val << rollOverBits) +
                                        (getInt(++intNo)&((1<<rollOverBits)-1)
                                        );
                        val = getInt(intNo) >>> rollOverBits;

                        valRemainingBits = 32-rollOverBits;
                    }
                    // For example, with 4 states, data 11 (binary 1011) gives state 11&3=3 and
                    // quality 11>>>2=2.
                    bytes[startIndex] = (byte)bases[data&baseMask];
                    if(qualities != null) {
                        qualities[startIndex] = (byte)(data>>>bitsPerQuality);
                    }
                    startIndex++;
                }
            }
            else {
                for(int i=0; i<len; i++) {
                    int remainingBits = valRemainingBits-bitsPerChar;
                    int data;
                    if(remainingBits >= 0) {
                        data = val&mask;
                        val = val >>>bitsPerChar;
                        valRemainingBits = remainingBits;
                    }
                    else {
                        int rollOverBits = -remainingBits;
                        data = (val << rollOverBits) +
                                        (getInt(++intNo)&((1<<rollOverBits)-1)
                                        );
                        val = getInt(intNo) >>> rollOverBits;

                        valRemainingBits = 32-rollOverBits;
                    }
                    // Other state counts split the value by arithmetic: the quotient is the
                    // quality, capped at 255 to fit a byte, and the remainder is the state; for
                    // example, 5 states and data 13 give quality 2 and state 3.
                    int qual = 0;
                    if(data >= maskBitsPerBase) {
                        qual = (data/maskBitsPerBase);
                        if(qual > 255) {
                            qual = 255;
                        }
                        data %= maskBitsPerBase;
                    }
                    bytes[startIndex] = (byte)bases[data];
                    if(qualities != null) {
                        qualities[startIndex] = (byte)qual;
                    }
                    startIndex++;
                }
            }
        }
    }

    /**
     * Returns the raw packed value, state plus any quality, for an internal index. A value spans
     * at most two ints, and when it crosses, the top bits of the first int form the high part; for
     * example, bitNo 30 with 4 bits per char gives ((getInt(0)>>>30)<<2) + (getInt(1)&3).
     */
    int readPackedChar(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();//cached for speed
        //Values of at least the number of states also carry a quality, as a multiple of the number of states

        //move to the beginning of the first required int
        int bitNo = index*bitsPerChar+getCharSequenceDataBitOffset();
        //Calculate the index of the first & last bit we need to read in
        int endBit = bitNo+bitsPerChar-1;
        int startIntNo = bitNo >>> 5;
        int endIntNo = endBit >>> 5;//right shift
        int startVal = getInt(startIntNo) >>> (bitNo&31);

        if(startIntNo == endIntNo) {//all on 1 int
            return startVal & (1<<bitsPerChar)-1;
        }

        assert startIntNo == endIntNo-1;//only spanned 2 ints
        int secondPartSize = (endBit & 31)+1;
        return (startVal << secondPartSize) + (getInt(endIntNo) & ((1<<secondPartSize)-1));
    }

    /**
     * The same two-word read as readPackedChar, but for any bit position and width; used for the
     * trim fields.
     */
    private int readBits(int bitNo, int numberOfBits) {
        //Calculate the index of the first & last bit we need to read in
        int endBit = bitNo+numberOfBits-1;
        int startIntNo = bitNo >>> 5;
        int endIntNo = endBit >>> 5;//right shift
        int startVal = getInt(startIntNo) >>> (bitNo&31);

        if(startIntNo == endIntNo) {//all on 1 int
            return startVal & (1<<numberOfBits)-1;
        }

        assert startIntNo == endIntNo-1;//only spanned 2 ints
        int secondPartSize = (endBit & 31)+1;
        return (startVal << secondPartSize) + (getInt(endIntNo) & ((1<<secondPartSize)-1));
    }

    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + charDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Trims store a leading and a trailing length, each as wide as the length field, so when
        // trims exist the name data starts two such widths after the trim offset.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength()<<1) : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // End gaps are not stored as characters, so '-' is present whenever they exist.
        if (c == '-' && hasEndGaps()) {
            return true;
        }

        int[] encodedCharacters = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set's lookup table, or mapped to a negative index, cannot appear
        // in the packed data, so the scan is skipped.
        if(c >= encodedCharacters.length || c < 0 || encodedCharacters[c] < 0) {
            return false;
        }

        int internalSequenceLength = getInternalSequenceLength();
        for (int i = 0; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }

        return false;
    }

    public int count(char c) {
        int total = 0;

        if (c == '-' && hasEndGaps()) {
            // length() minus the internal length is the combined count of leading and trailing
            // gaps.
            total += length() - getInternalSequenceLength();
        }


        int[] encodedCharacters = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= encodedCharacters.length || c < 0 || encodedCharacters[c] < 0) {
            return total;
        }

        int internalSequenceLength = getInternalSequenceLength();
        for (int i = 0; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                total++;
            }
        }

        return total;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the word after the end-gap header: int 0 with no end gaps,
        // int 1 after the leading-gap count, or int 2 when the total also takes a word; only the
        // low length-field bits are kept.
        int internalIndex = hasEndGaps() ? (lengthWithEndGaps == -1 ? 2 : 1) : 0;
        return getInt(internalIndex) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, the leading-gap count fills the whole first int.
        return getInt(0);

    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }

        // Trailing gaps are whatever remains of the total length after the leading gaps and
        // internal characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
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
        // The trailing trim follows the leading trim in a field of the same width.
        int trimBits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + trimBits, trimBits);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions inside end gaps report Integer.MIN_VALUE instead of a quality. Internal positions
     * go to getQualityAt, which throws UnsupportedOperationException when no qualities are stored.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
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
        return index < getInternalSequenceLength() ? getQualityAt(index) : Integer.MIN_VALUE;
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = readPackedChar(index);

        // The quality is the packed value divided by the state count; for example, 4 states and
        // value 11 give 2.
        return data/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int position) {
        // Returns the character in the low bits and, when qualities exist, the quality shifted
        // left by 8 above it.
        int data = readPackedChar(position);
        char[] bases = getStates();
        int maskLength = bases.length;
        int base = data < maskLength ? bases[data] : bases[data%maskLength];
        if (hasSequenceQualities()) {
            int qual = data /maskLength;
            base += (qual<<8);
        }
        return base;
    }

    /**
     * Counts gaps in the half-open range from start to end, working out end-gap parts by
     * arithmetic and scanning only the internal part. For example, with 3 leading gaps and
     * internal length 10, countGaps(1,15) adds 2 leading and 2 trailing gaps, then scans positions
     * 3 to 12.
     */
    @Override
    public int countGaps(int start, int end) {
        //The range lies entirely within the end gaps
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end-start;
        }

        int totalGaps = 0;

        if (start < getLeadingGapsLength()) {
            totalGaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            totalGaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // If the character set has no '-' entry, no internal character can be a gap, so the scan
        // is skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return totalGaps;
        }
        for (int i = start; i < end; i++) {
            if (charAt(i) == '-') {
                totalGaps++;
            }
        }
        return totalGaps;
    }

    @Override
    public boolean isEndGap(int i) {
        if (!hasEndGaps()) {
            return false;
        }
        // Negative and past-the-end indices are passed to reportIndexOutOfRange before the end-gap
        // answer is returned.
        if (i < getLeadingGapsLength()) {
            if (i < 0) {
                reportIndexOutOfRange(i);
            }
            return true;
        } else if (i >= getTrailingGapsStartIndex()) {
            if (i >= length()) {
                reportIndexOutOfRange(i);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isGap(int i) {
        // The short-circuit skips charAt for end-gap positions.
        return isEndGap(i) || charAt(i) == '-';
    }

    /**
     * Shared by every instance, like the other static layout fields; this class only stores and
     * returns it.
     */
    private static ConstructorAccessor constructorAccessor;

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy2IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

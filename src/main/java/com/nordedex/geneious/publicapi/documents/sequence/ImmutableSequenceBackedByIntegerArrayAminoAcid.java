/*
 * Stores an amino-acid sequence as bit-packed values in one int array, while the layout settings
 * (bits per character, width of the length field, end-gap and trim flags, the states alphabet)
 * live in static fields shared by every instance. The array opens with an optional leading-gap
 * word and an optional total-length word, then a word whose low bits hold the internal length,
 * followed at the char data bit offset by fixed-width state indices, two optional trim lengths and
 * then name data. Readers such as charAt, getData, contains and count decode indices and map them
 * through the states array, adding '-' for end gaps. The static setters must run before any
 * instance is read.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

@SuppressWarnings("UnusedDeclaration")
class ImmutableSequenceBackedByIntegerArrayAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Layout settings are static, so changing any of them changes how the data of every existing
     * instance of this class is decoded.
     */
    private static int bitsForLength;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * Zero makes the gapped length zero, -1 makes each instance keep its own gapped length in
     * data[1], and any other value is the gapped length for all instances.
     */
    private static int endGapsSequenceLength;
    /**
     * Decoded state indices below states.length map straight into this array; larger indices are
     * reduced modulo its length.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object compactNamePattern;
    private static ConstructorAccessor constructorAccessor;

    /**
     * Packed words read least significant bit first: a field starting at bit b lives at word b >>
     * 5, bit b & 31.
     */
    private int[] data;

    public ImmutableSequenceBackedByIntegerArrayAminoAcid() {
    }

    public int getInt(int index) {
        return data[index];
    }

    public void setInt(int index, int integer) {
        data[index] = integer;
    }

    public int getNumberOfIntegersOfStorage() {
        return data.length;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        // Allocates a new zero-filled array, so any previously stored words are dropped and must
        // be written again with setInt.
        data = new int[numberOfIntegersOfStorage];
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return bitsForLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    /**
     * Returns the length of the sequence including any end gaps (trailing and leading) that are present.
     *
     * @return The length of the sequence including any end gaps (trailing and leading) that are present
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        // Decides from the static setting alone; only the -1 case touches the instance data.
        if(endGapsSequenceLength == 0) {
            return 0;
        }
        // -1 means the full length is stored in the second integer of the data
        if(endGapsSequenceLength == -1) {
            return getInt(1);
        }
        return endGapsSequenceLength;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapsSequenceLength;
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
     * bitsPerChar must be wide enough to hold every state index the data uses, or getStateIndex
     * will return truncated values.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedByIntegerArrayAminoAcid.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedByIntegerArrayAminoAcid.bitsPerChar = bitsPerChar;
    }
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsPerChar) {
        bitsForLength = bitsPerChar;
        lengthMask = 0;
        // Builds a mask of bitsForLength low one bits; for example 12 bits gives 4095 and 0 bits
        // gives 0.
        for (int i = 0; i < bitsForLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }        
        // Characters start right after the length field, which sits in word 0, 1 or 2 depending on
        // how many whole header words the end-gap settings add; for example 12 length bits with
        // end gaps and a -1 length gives 12 + 32 + 32 = 76.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + ((hasEndGapsFlag && endGapsSequenceLength == -1) ? 32 : 0);
    }
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        hasEndGapsFlag = hasEndGaps;
        endGapsSequenceLength = lengthOfSequenceIncludingEndGaps;
        // The offset is recomputed here as well, so it ends up the same whichever of the two
        // setters is called last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + ((hasEndGapsFlag && endGapsSequenceLength == -1) ? 32 : 0);
    }
    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsFlag = hasTrims;
    }
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    private int getCharDataBitLength() {
        // Total bits taken by the character data; for example 5 bits per char over 100 residues is
        // 500 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Returns the character at the specified index, taking end gaps into account: '-' is returned
     * for an index inside the leading or trailing end gaps.
     *
     * @param index The index at which to return the character.  0 <= index < {@link #length()}
     * @return the character at the specified <code>index</code>
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // With 3 leading gaps and an internal length of 5, index 4 maps to stored residue 1, while
        // indexes 0 to 2 and 8 onward give '-'.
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


    /**
     * Returns the character at the specified index.  This method will ignore any end gaps that may
     * be present.  Use {@link #charAt(int)} if you also want to take into account end gaps.
     *
     * @param index The index at which to return the character.  0 <= index < {@link #getInternalSequenceLength()}
     * @return the character at the specified <code>index</code>
     */
    @SuppressWarnings("CodeDuplication")
    public char charAtIgnoringEndGaps(int index) {
        // For example, with 20 states a decoded index of 45 yields states[5].
        int charDataIndex = getStateIndex(index);

        // State indices beyond the states array wrap around
        char[] array = states;
        if(charDataIndex < array.length) {
            return array[charDataIndex];
        }
        return array[charDataIndex % array.length];
    }

    @SuppressWarnings("CodeDuplication")
    public void getData(int unguaranteedStart, int length, byte[] unguaranteedDest1, byte[] unguaranteedDest2, int destIndex) {
        // Returning early avoids reading a word at the start position when nothing is requested,
        // which could lie past the end of the data.
        if (length == 0) {
            return;
        }
        int start = unguaranteedStart;
        byte[] dest1 = unguaranteedDest1;
        byte[] dest2 = unguaranteedDest2;

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // The bit reader is set up once here and then walks forward one character at a time
        // instead of recomputing word positions per character.
        int dataBitIndex = start * bitsPerChar + getCharSequenceDataBitOffset();
        int wordIndex = (dataBitIndex >> 5);
        int currentBit = dataBitIndex & 31;
        // Unsigned shift leaves only the bits not yet consumed, with zeros above them, so
        // bitsLeftInCurrentWord always matches what currentWord still holds.
        int currentWord = getInt(wordIndex) >>> currentBit;
        int bitsLeftInCurrentWord = 32 - currentBit;

        char[] states = getStates();
        int nonAmbiguousCharLength = states.length;

        // For example, 5 bits per char gives mask 31.
        int mask = (1 << bitsPerChar) - 1;
        if(!hasSequenceQualities()) {
            // Without qualities the second destination, when given, is zero-filled for the whole
            // requested range.
            if (dest2 != null)
                Arrays.fill(dest2, destIndex, destIndex + length, (byte)0);

            for (int length_remaining = length; length_remaining > 0; length_remaining--) {
                int charDataIndex;
                // A negative result means the character straddles a word boundary and its low part
                // must come from the next word.
                int newBitsLeft = bitsLeftInCurrentWord - bitsPerChar;
                if (newBitsLeft >= 0) {
                    charDataIndex = currentWord & mask;
                    currentWord >>>= bitsPerChar;
                    bitsLeftInCurrentWord = newBitsLeft;
                } else {
                    // The bits left in the current word become the high part, matching how
                    // getStateIndex joins a straddling field; with 2 bits left and 5 needed, shift
                    // is 3 and the next word's low 3 bits are added.
                    int shift = -newBitsLeft;
                    int leftPart = currentWord << shift;
                    wordIndex++;
                    currentWord = getInt(wordIndex);
                    bitsLeftInCurrentWord = 32 - shift;
                    charDataIndex = leftPart + (currentWord & ((1 << shift) - 1));
                    currentWord >>>= shift;
                }
                dest1[destIndex++] = (byte)states[charDataIndex];
            }
        }
        else {
            // When the alphabet size is a power of two from 4 to 16, the state is split off with a
            // mask and shift instead of division.
            int shift = 0;
            int charMask = 0;
            boolean canUsePhasePhaseMeth = false;
            if(nonAmbiguousCharLength == 4) {
                canUsePhasePhaseMeth = true;
                charMask = 3;
                shift = 2;
            }
            else if(nonAmbiguousCharLength == 8) {
                canUsePhasePhaseMeth = true;
                charMask = 7;
                shift = 3;
            }
            else if(nonAmbiguousCharLength == 16) {
                canUsePhasePhaseMeth = true;
                charMask = 15;
                shift = 4;
            }

            for (int length_remaining = length; length_remaining > 0; length_remaining--) {
                int charDataIndex;
                int newBitsLeft = bitsLeftInCurrentWord - bitsPerChar;
                if (newBitsLeft >= 0) {
                    charDataIndex = currentWord & mask;
                    currentWord >>>= bitsPerChar;
                    bitsLeftInCurrentWord = newBitsLeft;
                } else {
                    int shift2 = -newBitsLeft;
                    int leftPart = currentWord << shift2;
                    wordIndex++;
                    currentWord = getInt(wordIndex);
                    bitsLeftInCurrentWord = 32 - shift2;
                    charDataIndex = leftPart + (currentWord & ((1 << shift2) - 1));
                    currentWord >>>= shift2;
                }
                // For 8 states, index 29 gives states[29 & 7] = states[5] and 29 >>> 3 = 3 in the
                // second array.
                if(canUsePhasePhaseMeth) {
                    dest1[destIndex] = (byte)states[charDataIndex & charMask];
                    if(dest2 != null) {
                        dest2[destIndex] = (byte)(charDataIndex >>> shift);
                    }
                }
                else {
                    // Otherwise the quotient by the alphabet size goes to the second array, capped
                    // at 255 so it fits a byte, and the remainder selects the state.
                    int ambiguousPart = 0;
                    if(charDataIndex >= nonAmbiguousCharLength) {
                        ambiguousPart = charDataIndex/nonAmbiguousCharLength;
                        if(ambiguousPart > 0xff) {
                            ambiguousPart = 0xff;
                        }
                        charDataIndex = charDataIndex % nonAmbiguousCharLength;
                    }
                    dest1[destIndex] = (byte)states[charDataIndex];
                    if(dest2 != null) {
                        dest2[destIndex] = (byte)ambiguousPart;
                    }
                }
                destIndex++;
            }
        }
    }

    @SuppressWarnings("CodeDuplication")
    int getStateIndex(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // The field spans bits firstBitIndex to lastBitIndex and may cross into the next word, but
        // never more than one.
        int firstBitIndex = index * bitsPerChar + getCharSequenceDataBitOffset();
        int lastBitIndex = firstBitIndex + bitsPerChar - 1;
        int firstWordIndex = firstBitIndex >>> 5;
        int lastWordIndex = lastBitIndex >>> 5;
        int firstWord = getInt(firstWordIndex);
        firstWord >>>= (firstBitIndex & 31);
        // For example, 5 bits per char at bit 30 crosses words: 2 bits come from word 0, shifted
        // left by 3, then the low 3 bits of word 1 are added.
        if(firstWordIndex == lastWordIndex) {
            return firstWord & ((1 << bitsPerChar) - 1);
        }
        else {
            assert firstWordIndex == lastWordIndex - 1;
            int shift = (lastBitIndex & 31) + 1;
            return (firstWord << shift) + (getInt(lastWordIndex) & ((1 << shift) - 1));
        }
    }

    /**
     * Same decoding as getStateIndex, but for any offset and width; used for the trim lengths
     * stored after the character data.
     */
    private int readBits(int firstBitIndex, int numBits) {
        int lastBitIndex = firstBitIndex + numBits - 1;
        int firstWordIndex = firstBitIndex >>> 5;
        int lastWordIndex = lastBitIndex >>> 5;
        int firstWord = getInt(firstWordIndex);
        firstWord >>>= (firstBitIndex & 31);
        if(firstWordIndex == lastWordIndex) {
            return firstWord & ((1 << numBits) - 1);
        }
        else {
            assert firstWordIndex == lastWordIndex - 1;
            int shift = (lastBitIndex & 31) + 1;
            return (firstWord << shift) + (getInt(lastWordIndex) & ((1 << shift) - 1));
        }
    }

    public int getTrimDataBitOffset() {
        // For example, a char data offset of 12 with 500 bits of characters puts the trim fields
        // at bit 512.
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    public int getNameDataBitOffset() {
        // The two trim lengths each take bitsForLength bits, so name data starts 2 * bitsForLength
        // bits later when trims are present.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * Returns the length of this sequence including any end gaps.
     *
     * @return the length of the sequence including any end gaps
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    /**
     * Returns the index at which the trailing end-gaps start (if there are any).
     *
     * @return The index at which trailing end gaps start.
     */
    public int getTrailingGapsStartIndex() {
        // For example, 3 leading gaps and 5 residues put the first trailing gap at index 8.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps count as '-' without reading any data.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        SequenceCharacterSets.CharacterSet set = getCharacterSet();
        int[] charindex = set.getIndexByCharacterCaseSensitive();
        // A character missing from the set's case-sensitive index table is rejected before
        // scanning the residues.
        if(c < 0 || c >= charindex.length) {
            return false;
        }
        else {
            if(charindex[c] < 0) {
                return false;
            }

            // Only stored residues are scanned, each decoded separately through
            // charAtIgnoringEndGaps.
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public int count(char c) {
        int result = 0;
        if (c == '-' && hasEndGaps()) {
            // Adds the number of leading and trailing end-gap positions, then also counts any
            // stored '-' residues below.
            result += length() - getInternalSequenceLength();
        }
        SequenceCharacterSets.CharacterSet set = getCharacterSet();
        int[] charindex = set.getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= charindex.length) {
            return result;
        }
        else {
            if(charindex[c] < 0) {
                return result;
            }

            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    result++;
                }
            }
            return result;
        }
    }

    /**
     * Returns the length of the sequence excluding an end gap that may be present
     *
     * @return The length of the sequence excluding any end gaps (leading and trailing)
     */
    public int getInternalSequenceLength() {
        // The length shares its word with the start of the character data, so the mask keeps only
        // its low bitsForLength bits; the word is data[0] without end gaps, data[1] with end gaps
        // and data[2] when the gapped length is stored per instance.
        return (getInt(hasEndGaps() ? (endGapsSequenceLength == -1 ? 2 : 1) : 0) & getLengthMask());
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading-gap count takes the whole first word, unmasked.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example, a gapped length of 12, 3 leading gaps and 5 residues leave 4 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

     public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim comes first in the trim area and the trailing trim directly after it.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numBitsPerLength = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + numBitsPerLength, numBitsPerLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Returns the sequence quality at the specified index
     *
     * @param index The index at which to check the quality (0 &le; <code>index</code> &lt; {@link #length()})
     * @return a non-negative number representing the quality at <code>index</code> or {@link Integer#MIN_VALUE} if the index is inside an end gap
     *
     * @throws IndexOutOfBoundsException IndexOutOfBoundsException
     * @throws UnsupportedOperationException if this sequence does not store any quality data
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Index range is checked against the gapped length, so end-gap positions are valid and
        // answer Integer.MIN_VALUE.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }
        // Indexes past the leading gaps are shifted by the leading-gap count to reach the stored
        // residue.
        int subtractNum = getLeadingGapsLength();
        if(index < subtractNum) {
            return Integer.MIN_VALUE;
        }
        index -= subtractNum;
        if(index < getInternalSequenceLength()) {
            return getQualityAt(index);
        }
        return Integer.MIN_VALUE;
    }

    // No bounds checking is done on the index.
    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Quality is the quotient of the state index by the alphabet size, matching how getData
        // splits it.
        return getStateIndex(index) / getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        // WARNING - if you change this method please ensure that charAt and getSequenceQuality are updated too

        int charDataIndex = getStateIndex(index);
        char[] array = getStates();
        int nonAmbiguousCharLength = array.length;
        char c;
        if(charDataIndex < nonAmbiguousCharLength) {
            c = array[charDataIndex];
        }
        else {
            c = array[charDataIndex % nonAmbiguousCharLength];
        }
        if(hasSequenceQualities()) {
            // Packs the character with the quotient shifted up 8 bits; for example, index 45 with
            // 20 states gives states[5] + (2 << 8).
            return c + ((charDataIndex / nonAmbiguousCharLength) << 8);
        }
        else {
            return c;
        }
    }

    public int countGaps(int start, int end) {
        int length = end - start;
        // The range is half-open [start, end); when it lies entirely inside the leading or the
        // trailing gaps, every position counts.
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return length; // All gaps
        }

        int gapCount = 0;
        // With 3 leading gaps, 5 residues and the range 1 to 10, this adds 2 leading gaps, then 2
        // trailing gaps, and only indexes 3 to 7 are scanned.
        if (start < getLeadingGapsLength()) {
            // All leading gaps count
            gapCount += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            // All trailing gaps count
            gapCount += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // Stored '-' residues are counted only when '-' is part of the character set; the scan
        // uses charAt because start and end are still gapped indexes.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            // If - IS a character, count it
            for (int i=start; i<end; i++) {
                if (this.charAt(i) == '-')
                    gapCount++;
            }
        }
        return gapCount;
    }


    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Out-of-range indexes are only reported inside these branches; without end gaps the
        // method returns false before any range check.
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
       // An end gap is checked first, so charAt is only reached for a position that is not an end
       // gap.
       return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Holds one accessor for the whole class, returned unchanged by the getter below.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor accessor) {
        constructorAccessor = accessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

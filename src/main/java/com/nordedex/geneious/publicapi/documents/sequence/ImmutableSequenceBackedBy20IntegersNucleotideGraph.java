/*
 * Stores a nucleotide sequence with per-base quality scores as a bit-packed record in twenty int
 * fields, and decodes characters, qualities, end gaps and trim lengths from it. The layout
 * settings (character set, bits per value, bits per length, end-gap and trim flags) are static, so
 * every instance of the class shares one layout, and the static setters must run before any
 * instance is read. A record holds a header of gap and length fields, then the packed character
 * values, then two trim lengths when trims are present, then name data. All reads go through
 * getInt, either one value at a time via getPackedStateIndex and readBitsAt or in runs via
 * getData. Each packed value combines a state index with its quality.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy20IntegersNucleotideGraph
    extends ImmutableSequenceImplementation
    implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument
{
    /**
     * Twenty words of packed data, 640 bits in all; bit positions count from the least significant
     * bit of storage0 upward, and getInt and setInt map a word index onto these fields.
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
    private int storage9;
    private int storage10;
    private int storage11;
    private int storage12;
    private int storage13;
    private int storage14;
    private int storage15;
    private int storage16;
    private int storage17;
    private int storage18;
    private int storage19;

    /**
     * Whether the sequence has end gaps.
     */
    private static boolean endGaps;

    /**
     * Width in bits of each stored length field: the internal sequence length and, when trims
     * exist, each trim length.
     */
    private static int lengthBits;

    private static boolean trims;

    private static SequenceCharacterSets.CharacterSet charSet;

    /**
     * Bits per packed value, which holds both a state index and its quality.
     */
    private static int bitsPerChar;

    /**
     * The length including end gaps shared by all instances. 0 means the length is 0 and -1 means each instance
     * keeps its own length in its second storage int.
     */
    private static int storedLengthIncludingEndGaps;

    /**
     * Has the low lengthBits bits set, so it strips other header bits from the word holding the
     * internal length.
     */
    private static int lengthBitMask;

    /**
     * First bit of the character data, derived from lengthBits and the end-gap settings and
     * recomputed by both layout setters.
     */
    private static int charDataBitOffset;

    /**
     * A packed value v decodes to state stateChars[v % stateChars.length] with quality v /
     * stateChars.length.
     */
    private static char[] stateChars;

    private static Object compactNamePattern;


    public ImmutableSequenceBackedBy20IntegersNucleotideGraph(){}


    /**
     * Maps word index 0..19 onto its field; any other index, negative included, throws, so a read
     * past bit 639 fails instead of wrapping.
     */
    @Override
    public int getInt(int wordIndex) {
        switch(wordIndex)  {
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
            case 9:
                return storage9;
            case 10:
                return storage10;
            case 11:
                return storage11;
            case 12:
                return storage12;
            case 13:
                return storage13;
            case 14:
                return storage14;
            case 15:
                return storage15;
            case 16:
                return storage16;
            case 17:
                return storage17;
            case 18:
                return storage18;
            case 19:
                return storage19;
            default:
                throw new IllegalArgumentException("invalid index " + wordIndex + ". Expected less than " + 20);
        }
    }

    /**
     * Same mapping as getInt, writing instead of reading, with the same exception for indices
     * outside 0..19.
     */
    @Override
    public void setInt(int wordIndex, int value) {
        switch(wordIndex)  {
            case 0:
                storage0 = value;
                break;
            case 1:
                storage1 = value;
                break;
            case 2:
                storage2 = value;
                break;
            case 3:
                storage3 = value;
                break;
            case 4:
                storage4 = value;
                break;
            case 5:
                storage5= value;
                break;
            case 6:
                storage6 = value;
                break;
            case 7:
                storage7 = value;
                break;
            case 8:
                storage8 = value;
                break;
            case 9:
                storage9 = value;
                break;
            case 10:
                storage10 = value;
                break;
            case 11:
                storage11 = value;
                break;
            case 12:
                storage12 = value;
                break;
            case 13:
                storage13 = value;
                break;
            case 14:
                storage14 = value;
                break;
            case 15:
                storage15 = value;
                break;
            case 16:
                storage16 = value;
                break;
            case 17:
                storage17 = value;
                break;
            case 18:
                storage18 = value;
                break;
            case 19:
                storage19 = value;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + wordIndex + ". Expected less than " + 20);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 20;
    }

    /**
     * The storage is a fixed set of fields, so the word count cannot change and any call throws.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numInts) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    
    /**
     * No chromatogram data is kept: value lookups throw, the presence checks return false and the
     * length is 0.
     */
    public int getChromatogramValue(int base, int signal) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    
    public boolean hasChromatogramValues(int signal) {
        return false;
    }

    
    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    
    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    
    public int getChromatogramLength() {
        return 0;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    
    public int getLengthMask() {
        return lengthBitMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A positive value is one total length shared by every instance; 0 returns 0 without
        // reading storage.
        if(storedLengthIncludingEndGaps == 0) {
            return 0;
        }
        // -1 means the length is kept per instance in the second storage int
        else if(storedLengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return storedLengthIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw shared setting, which may be the -1 marker rather than a length.
        return storedLengthIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    @Override
    public char[] getStates() {
        return stateChars;
    }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return charSet;
    }

    @Override
    public Object getNamePatternObject() {
        return compactNamePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object object) {
        ImmutableSequenceBackedBy20IntegersNucleotideGraph.compactNamePattern = object;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet charSet, int bitsPerChar) {
        ImmutableSequenceBackedBy20IntegersNucleotideGraph.charSet = charSet;
        // The state array is cached from the character set so decoding needs no further call per
        // character.
        stateChars = charSet.getCharacterSet();
        ImmutableSequenceBackedBy20IntegersNucleotideGraph.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        ImmutableSequenceBackedBy20IntegersNucleotideGraph.lengthBits = lengthBits;
        lengthBitMask = 0;
        // Builds a mask of lengthBits ones by doubling and adding one, e.g. 20 gives 0xFFFFF; 32
        // gives all ones, -1, through int wraparound.
        for(int i = 0; i < lengthBits; i++) {
            lengthBitMask = lengthBitMask*2 + 1;
        }
        // Header size in bits: e.g. lengthBits 20 with end gaps and per-instance total length
        // gives 20 + 32 + 32 = 84, so character data starts at bit 20 of storage2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && storedLengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int storedLengthIncludingEndGaps) {
        ImmutableSequenceBackedBy20IntegersNucleotideGraph.endGaps = hasEndGaps;
        ImmutableSequenceBackedBy20IntegersNucleotideGraph.storedLengthIncludingEndGaps = storedLengthIncludingEndGaps;
        // Same formula as the length setter; both compute it from all the current settings, so the
        // offset is consistent whichever setter runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && ImmutableSequenceBackedBy20IntegersNucleotideGraph.storedLengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy20IntegersNucleotideGraph.trims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }


    /**
     * @return the number of bits used to store the chars including their qualities
     */
    private int getCharDataBitLength() {
        // E.g. 6 bits per value and 100 internal bases give 600 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Maps a full-length index onto the internal data: with 3 leading gaps and 5 internal
        // bases, indices 0..2 and 8 onward give '-', and index 4 reads internal index 1.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int endGapEnd = getLeadingGapsLength();
        if(index < endGapEnd) {
            return '-';
        }
        index -= endGapEnd;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int packedIndex = getPackedStateIndex(index);
        char[] chars = ImmutableSequenceBackedBy20IntegersNucleotideGraph.stateChars;
        // Values below the state count have quality 0 and index the states directly; larger ones
        // use the modulo to drop the quality.
        if(packedIndex < chars.length) {
            return chars[packedIndex];
        }
        return chars[packedIndex % chars.length];
    }

    /**
     * Reads bases and qualities from the packed data, ignoring end gaps.
     * @param index index of first base you want
     * @param leng number of bases to get data for
     * @param bases the array to put base characters in
     * @param qualities the array to put quality scores in
     * @param bOffset what index you would like to start putting the data into in the byte arrays
     */
    @Override
    public void getData(int index, int leng, byte[] bases, byte[] qualities, int bOffset) {
        // Streams consecutive values from the words, keeping the unread bits of the current word
        // in currentWord rather than recomputing word positions for each base.
        if(leng == 0) {
            return;
        }
        final int lengthBitsPerChar = getBitsPerCharIncludingQuality();
        int startBit = index * lengthBitsPerChar + getCharSequenceDataBitOffset();
        int startWord = startBit >> 5;
        int storagePos = startBit & 0x1f;
        // Shifts away the bits before the first value, leaving 32 - storagePos unread bits, the
        // count held in wordRemainingBits.
        int currentWord = getInt(startWord) >>> storagePos;
        int wordRemainingBits = 32 - storagePos;
        final int mask = (1 << lengthBitsPerChar) - 1;
        char[] chars = getStates();
        int charsLength = chars.length;
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, leng, (byte) 0);
            }
            // Without qualities each packed value is a direct index into the states, and any
            // qualities array is zeroed for the requested length.
            for(int i = 0; i < leng; i++) {
                wordRemainingBits -= lengthBitsPerChar;
                int packedIndex;
                if (wordRemainingBits >= 0) {
                    packedIndex = currentWord & mask;
                    currentWord >>>= lengthBitsPerChar;
                } else {
                    // The value spans two words: the leftover high bits of the current word become
                    // the high part and the low bits of the next word the low part; e.g. 6-bit
                    // values at bit 28 take 4 bits, shift them left 2 and add 2 bits from the next
                    // word, leaving 30.
                    int secondPartBits = -wordRemainingBits;
                    packedIndex = (currentWord << secondPartBits);
                    startWord++;
                    currentWord = getInt(startWord);
                    wordRemainingBits = 32 - secondPartBits;
                    final int secondPartMask = (1 << secondPartBits) - 1;
                    packedIndex += (currentWord & secondPartMask);
                    currentWord = currentWord >>> secondPartBits;
                }
                bases[bOffset++] = (byte) chars[packedIndex];
            }
            return;
        }
        final int qualitySmallStorageMask;
        final int qualitySmallStorageShift;
        final boolean fillQualitiesEvenSlots;
        // With 4, 8 or 16 states the quality split is a mask and shift: with 4 states, value 122
        // gives state index 122 & 3 = 2 and quality 122 >>> 2 = 30.
        if (charsLength == 4) {
            fillQualitiesEvenSlots = true;
            qualitySmallStorageMask = 0x03;
            qualitySmallStorageShift = 2;
        }
        else if (charsLength == 8) {
            fillQualitiesEvenSlots = true;
            qualitySmallStorageMask = 0x07;
            qualitySmallStorageShift = 3;
        }
        else if (charsLength == 16) {
            fillQualitiesEvenSlots = true;
            qualitySmallStorageMask = 0x0F;
            qualitySmallStorageShift = 4;
        }
        else {
            fillQualitiesEvenSlots = false;
            qualitySmallStorageMask = 0;
            qualitySmallStorageShift = 0;
        }
        for(int i = 0; i < leng; i++) {
            int packedIndex;
            wordRemainingBits -= lengthBitsPerChar;
            if (wordRemainingBits >= 0) {
                packedIndex = currentWord & mask;
                currentWord >>>= lengthBitsPerChar;
            } else {
                int secondPartBits = -wordRemainingBits;
                packedIndex = (currentWord << secondPartBits);
                startWord++;
                currentWord = getInt(startWord);
                wordRemainingBits = 32 - secondPartBits;
                final int secondPartMask = (1 << secondPartBits) - 1;
                packedIndex += (currentWord & secondPartMask);
                currentWord = currentWord >>> secondPartBits;
            }
            if (fillQualitiesEvenSlots) {
                bases[bOffset] = (byte) chars[packedIndex & qualitySmallStorageMask];
                if (qualities != null) {
                    qualities[bOffset] = (byte) (packedIndex >>> qualitySmallStorageShift);
                }
            }
            else {
                // For other state counts, division splits the value: 5 states and value 153 give
                // quality 30 and state index 3; qualities above 255 are held at 255 to fit a byte.
                int quality = 0;
                if(packedIndex >= charsLength) {
                    quality = packedIndex / charsLength;
                    if(quality > 255) {
                        quality = 255;
                    }
                    packedIndex %= charsLength;
                }
                bases[bOffset] = (byte) chars[packedIndex];
                if(qualities != null) {
                    qualities[bOffset] = (byte) quality;
                }
            }

            bOffset++;
        }
    }

    // Decodes the packed char and quality value stored for the given internal index
    int getPackedStateIndex(int index) {
        // Finds the value's bit range from its index and the character data offset, reads from its
        // first word, and adds bits from the next word when the range crosses a word boundary.
        final int lengthBitsPerChar = getBitsPerCharIncludingQuality();
        int startBit = index * lengthBitsPerChar + getCharSequenceDataBitOffset();
        int endBit = startBit + lengthBitsPerChar - 1;
        int startWord = startBit >>> 5;
        int endWord = endBit >>> 5;
        int charPackedIndex = getInt(startWord) >>> (startBit & 0x1f);
        // Check if char and qual data are contained in the same word.
        if (startWord != endWord) {
            // The char and qual encoding extends into the next word.
            // At most 2 words are involved, because the character data
            // is at most as large as 1 word.

            assert (startWord == (endWord - 1));

            // Count of bits taken from the second word; e.g. 6 bits starting at bit 28 end at bit
            // 33, giving 2, so the 4 bits from the first word are shifted left 2 and become the
            // high part.
            final int startBitOffset = endBit & 0x1f;
            final int firstPartMask = (1 << (startBitOffset + 1)) - 1;
            charPackedIndex = (charPackedIndex << (startBitOffset + 1)) + (getInt(endWord) & firstPartMask);
        } else {
            final int mask = (1 << (lengthBitsPerChar)) - 1;
            // Inside one word the shifted word still carries later values in its high bits, so the
            // mask keeps only this value's bits.
            return charPackedIndex & mask;
        }
        return charPackedIndex;
    }

    /**
     * Same bit extraction as getPackedStateIndex for any start bit and width; used to read the
     * trim lengths after the character data.
     */
    private int readBitsAt(final int startBit, final int numberOfBits) {
        final int endBit = startBit + numberOfBits - 1;
        final int startWord = startBit >>> 5;
        final int endWord = endBit >>> 5;
        final int charPackedIndex;
        charPackedIndex = getInt(startWord) >>> (startBit & 0x1f);
        if (startWord != endWord) {
            assert (startWord == (endWord - 1));
            final int startBitOffset = endBit & 0x1f;
            final int firstPartMask = (1 << (startBitOffset + 1)) - 1;
            return (charPackedIndex << (startBitOffset + 1)) + (getInt(endWord) & firstPartMask);
        } else {
            final int mask = (1 << (numberOfBits)) - 1;
            return (charPackedIndex & mask);
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data directly follows the last character value.
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims are present two lengths of lengthBits each come before the name data;
        // otherwise the name data starts where trims would.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the length counts them; without, it is only the packed bases.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // E.g. 3 leading gaps and 5 internal bases put trailing gaps from index 8.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // Any sequence with end gaps is treated as containing '-', without a scan.
        if(c == '-' && hasEndGaps()) { // Checked before looping through the characters.
            return true;
        }
        int[] indexByChar = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set's lookup table, or mapped to a negative index, cannot be
        // stored, so the scan is skipped.
        if(c < 0 || c >= indexByChar.length || indexByChar[c] < 0) { // If its not one of the chars in our character set then we can just return false.
            return false;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for(int i = 0; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()){ // End gaps are counted without looping through the characters.
            // End gaps are the full length minus the internal bases: 10 minus 5 counts 5 gaps, and
            // any '-' stored in the internal data is added by the loop below.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByChar = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByChar.length || indexByChar[c] < 0) { // If its not one of the chars in our character set then we can just return the count so far.
            return count;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for(int i = 0; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in word 0 without end gaps, word 1 when the total length is
        // shared, and word 2 when word 1 holds a per-instance total; word 0 holds the leading gap
        // count whenever end gaps exist.
        return getInt(hasEndGaps() ? (storedLengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // E.g. total 10, 3 leading gaps and 5 internal bases leave 2 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim length is the first lengthBits field of the trim data.
        return readBitsAt(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim length is the second field, lengthBits further on.
        return readBitsAt(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Accepts indices across the full length, end gaps included.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }
        int endGapEnd = getLeadingGapsLength();
        if(index < endGapEnd) {
            // End-gap positions have no quality and return Integer.MIN_VALUE instead.
            return Integer.MIN_VALUE;
        }
        index -= endGapEnd;
        if(index < getInternalSequenceLength()) {
            return getQualityAt(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Integer division by the state count drops the state index, leaving the quality.
        return getPackedStateIndex(index) / getStates().length;
    }


    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedIndex = getPackedStateIndex(index);
        final char[] chars = getStates();
        final int bchars = chars.length;
        int returnValue;
        if(packedIndex < bchars) {
            returnValue = chars[packedIndex];
        } else {
            returnValue = chars[packedIndex % bchars];
        }
        if (hasSequenceQualities()) {
            // The quality goes above the low 8 bits: with 4 states, value 122 gives chars[2] plus
            // 30 << 8, i.e. 7680.
            returnValue += (packedIndex / bchars) << 8;
        }
        return returnValue;
    }

    @Override
    public int countGaps(int from, int to) {
        int count = 0;
        // Counts over the half-open range from to to; a range wholly inside one end-gap region is
        // all gaps. E.g. 3 leading gaps and trailing gaps from 8, range 1..9: 2 leading and 1
        // trailing counted, then 3..7 scanned.
        if(to < getLeadingGapsLength() || from >= getTrailingGapsStartIndex()) {
            return to - from;
        }
        if(from < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - from;
            from = getLeadingGapsLength();
        }
        if(to > getTrailingGapsStartIndex()) {
            count += to - getTrailingGapsStartIndex();
            to = getTrailingGapsStartIndex();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Interior positions are scanned only if '-' is in the character set, since otherwise no
        // stored base can be a gap.
        if(indexByCharacterCaseSensitive['-'] >= 0) {
            for (int i = from; i < to; i++){
                if(charAt(i) == '-') {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Work out if the given position lies in the leading or trailing end gaps of the sequence.
     *
     * @param index The index to determine if it is an end gap.
     * @return Whether the nucleotide at index is an end gap
     */
    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Out-of-range indices are passed to reportIndexOutOfRange only when they fall in the gap
        // regions, i.e. negative or at or beyond the length.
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

    @Override
    public boolean isGap(int index) {
        // End gaps are answered from the header alone; other positions decode the stored
        // character.
        return isEndGap(index) || charAt(index) == '-';
    }


    /**
     * One accessor shared by all instances, stored and returned exactly as given.
     */
    private static ConstructorAccessor constructorAccessorCache;

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor cache) {
        constructorAccessorCache = cache;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessorCache;
    }
}

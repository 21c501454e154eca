/*
 * Holds one immutable nucleotide sequence packed into 27 int fields, while the layout settings
 * (length field width, bits per character, end-gap and trim flags, character states, name pattern)
 * sit in static fields that every instance of the class shares. The static setters must run before
 * any instance is read, because setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic
 * each recompute the start of the character data from the other's current values. Reads go through
 * getInt to fetch a word, then through readCharBits or readBits to extract a bit field that may
 * cross into the next word. charAt, getData, the quality getters and the counting methods build on
 * those helpers. Each position's raw bits combine a state index and a quality value, split by
 * taking the value modulo and divided by the number of states.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy27IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * Packed storage, reached only through getInt and setInt by index 0 to 26. With end gaps, word
     * 0 holds the leading gap count; the internal length sits in the low bits of word 0, 1 or 2
     * (see getInternalSequenceLength), and character data follows right after it.
     */
    private int storageWord0;
    private int storageWord1;
    private int storageWord2;
    private int storageWord3;
    private int storageWord4;
    private int storageWord5;
    private int storageWord6;
    private int storageWord7;
    private int storageWord8;
    private int storageWord9;
    private int storageWord10;
    private int storageWord11;
    private int storageWord12;
    private int storageWord13;
    private int storageWord14;
    private int storageWord15;
    private int storageWord16;
    private int storageWord17;
    private int storageWord18;
    private int storageWord19;
    private int storageWord20;
    private int storageWord21;
    private int storageWord22;
    private int storageWord23;
    private int storageWord24;
    private int storageWord25;
    private int storageWord26;

    /**
     * Layout settings shared by every instance, so all sequences of this class must use the same
     * encoding.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;

    /**
     * 0 means a total length of zero, -1 means each instance stores its own total in word 1, and
     * any other value is the total length shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    /**
     * Kept per class and handed back unchanged by getConstructorAccessorStatic.
     */
    private static ConstructorAccessor constructorAccessor;

    /**
     * Fields start at zero; contents are filled in later through setInt.
     */
    public ImmutableSequenceBackedBy27IntegersNucleotideGraph() {}
    
    /**
     * Maps an index onto the matching field; any index below 0 or above 26 reaches the default
     * case and throws.
     */
    @Override
    public int getInt(int index) {
        switch (index) {
            case 0: return storageWord0;
            case 1: return storageWord1;
            case 2: return storageWord2;
            case 3: return storageWord3;
            case 4: return storageWord4;
            case 5: return storageWord5;
            case 6: return storageWord6;
            case 7: return storageWord7;
            case 8: return storageWord8;
            case 9: return storageWord9;
            case 10: return storageWord10;
            case 11: return storageWord11;
            case 12: return storageWord12;
            case 13: return storageWord13;
            case 14: return storageWord14;
            case 15: return storageWord15;
            case 16: return storageWord16;
            case 17: return storageWord17;
            case 18: return storageWord18;
            case 19: return storageWord19;
            case 20: return storageWord20;
            case 21: return storageWord21;
            case 22: return storageWord22;
            case 23: return storageWord23;
            case 24: return storageWord24;
            case 25: return storageWord25;
            case 26: return storageWord26;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 27");
        }
    }

    /**
     * Mirror of getInt; writing an index outside 0 to 26 throws and leaves every field unchanged.
     */
    @Override
    public void setInt(int index, int value) {
        switch (index) {
            case 0: storageWord0 = value; break;
            case 1: storageWord1 = value; break;
            case 2: storageWord2 = value; break;
            case 3: storageWord3 = value; break;
            case 4: storageWord4 = value; break;
            case 5: storageWord5 = value; break;
            case 6: storageWord6 = value; break;
            case 7: storageWord7 = value; break;
            case 8: storageWord8 = value; break;
            case 9: storageWord9 = value; break;
            case 10: storageWord10 = value; break;
            case 11: storageWord11 = value; break;
            case 12: storageWord12 = value; break;
            case 13: storageWord13 = value; break;
            case 14: storageWord14 = value; break;
            case 15: storageWord15 = value; break;
            case 16: storageWord16 = value; break;
            case 17: storageWord17 = value; break;
            case 18: storageWord18 = value; break;
            case 19: storageWord19 = value; break;
            case 20: storageWord20 = value; break;
            case 21: storageWord21 = value; break;
            case 22: storageWord22 = value; break;
            case 23: storageWord23 = value; break;
            case 24: storageWord24 = value; break;
            case 25: storageWord25 = value; break;
            case 26: storageWord26 = value; break;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 27");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 27;
    }

    /**
     * Storage is a fixed set of 27 fields, so any resize request throws.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true, so getData always takes the branch that splits character and quality bits, and
     * getQualityAt never throws.
     */
    @Override
    public boolean hasSequenceQualities() {
        return true;
    }
    
    /**
     * No chromatogram data is held: values and positions throw, and the presence checks and length
     * report none.
     */
    public int getChromatogramValue(int index, int traceNumber) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int traceNumber) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residueNumber) throws IndexOutOfBoundsException, UnsupportedOperationException {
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
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }else if(lengthIncludingEndGaps == -1) {
            return getInt(1);  //read integer[1] of data
        }
        return lengthIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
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
    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy27IntegersNucleotideGraph.namePattern = namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bitsPerChar) {
        ImmutableSequenceBackedBy27IntegersNucleotideGraph.characterSet = characters;
        ImmutableSequenceBackedBy27IntegersNucleotideGraph.states = characters.getCharacterSet();
        ImmutableSequenceBackedBy27IntegersNucleotideGraph.bitsPerChar = bitsPerChar;
    }

    /**
     * Builds a mask of the low numberOfBits bits by doubling and adding one, e.g. 10 bits gives
     * 1023. The data offset is then the length bits plus 32 for the leading gap word, plus another
     * 32 when the total length is stored per instance, so 10 bits with end gaps and a shared total
     * gives 42.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        lengthBits = numberOfBits;
        lengthMask = 0;
        for(int i=0; i<lengthBits; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Recomputed here as well as in setHasEndGapsStatic, so the offset is right whichever of
        // the two setters runs last.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        endGaps = hasEndGaps;
        lengthIncludingEndGaps = lengthOfSequenceIncludingEndGaps;
        // Uses the current lengthBits, so calling this before the length width is set yields an
        // offset missing those bits until the other setter runs.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    /**
     * Number of bits used by all characters, e.g. 5 bits per char times 100 residues gives 500;
     * trim data starts right after them.
     */
    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Maps a full-length index onto stored data. With 3 leading gaps and 5 stored residues,
     * indexes 0 to 2 give '-', index 4 reads stored position 1, and index 9 gives '-' since 9 - 3
     * = 6 is not below 5.
     */
    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGaps = getLeadingGapsLength();

        if(index < leadingGaps) { //falls within leading gaps
            return '-';
        }
        int bitIndex = index-leadingGaps;
        if(bitIndex < getInternalSequenceLength()) { //falls within sequence
            return charAtIgnoringEndGaps(bitIndex);
        }
        return '-'; //falls within trailing gaps
    }

    /**
     * Quality lives in the bits above the state index, so taking the raw value modulo the state
     * count recovers the character. For example, with 4 states a raw value of 13 gives state 1.
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int bitIndex = readCharBits(index);
        if(bitIndex < states.length) {
            return states[bitIndex];
        }
        //we have quality data to strip off
        return states[bitIndex % states.length];
    }
    
    /**
     * Copies length stored positions, starting at stored index start with end gaps ignored, into
     * residues and, when non-null, quality, beginning at destPos. It keeps a running word index
     * and a right-shifted copy of the current word, so each character costs one mask and shift
     * instead of a full readCharBits call.
     */
    @Override
    public void getData(int start, int length, byte[] residues, byte[] quality, int destPos) {
        if(length == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: 5 bits per char, offset 42 and start 3 give bit 57, so word 1, with 7 bits left
        // after dropping the low 25.
        int index = start*bitsPerChar+getCharSequenceDataBitOffset();
        int intIndex = index >> 5;
        int bitsLeftInCurrentInt = 32-(index & 31);

        int preShift = 32-bitsLeftInCurrentInt;

        int currentValue = (getInt(intIndex)) >>> preShift;

        final int lengthWithoutGaps = length;

        int mask = (1 << bitsPerChar)-1;

        final char[] charArray = getStates();
        final int statesLength = charArray.length;

        int destIndex = destPos;
        if(!hasSequenceQualities()) {
            //no quality scores: the bits map directly onto characters
            if(quality != null) {
                Arrays.fill(quality, 0, lengthWithoutGaps, (byte)0);
            }
            for(int i=0; i<lengthWithoutGaps; i++) {
                int newBits = bitsLeftInCurrentInt - bitsPerChar;
                final char ch;
                if(newBits >= 0) { //read character bits out of currentValue
                    int bitIndex = (currentValue) & mask;
                    currentValue = currentValue >>> bitsPerChar;
                    bitsLeftInCurrentInt = newBits;
                    ch = charArray[bitIndex];
                }else { //read remaining bits out of currentValue; grab more bits out of next int
                    int remainingBitsNeeded = -newBits;

                    //read remaining bits out of current int
                    int bitIndex = currentValue << remainingBitsNeeded;

                    intIndex++;

                    int nextValue = getInt(intIndex);
                    bitsLeftInCurrentInt = 32 - remainingBitsNeeded;
                    bitIndex += (nextValue) & ((1 << remainingBitsNeeded)-1);
                    currentValue = (nextValue) >>> remainingBitsNeeded;
                    ch = charArray[bitIndex];
                }
                residues[destIndex++] = (byte)ch;
            }
        }else { //quality stored in same bits as character
            int x;
            int charMask, shiftAmount;
            // When the state count is a power of two, masking with count - 1 and shifting by log2
            // of the count give the same result as modulo and division but run faster.
            if(statesLength == 4) {
                x = 1; charMask = 3; shiftAmount = 2;
            }else if(statesLength == 8) {
                x = 1; charMask = 7; shiftAmount = 3;
            }else if(statesLength == 16) {
                x = 1; charMask = 15; shiftAmount = 4;
            }else {
                x = 0; charMask = 0; shiftAmount = 0; //no specialised case for this number of states
            }

            for(int i=0; i<lengthWithoutGaps; i++) {
                // Negative newBits means the character crosses a word boundary. As in
                // readCharBits, the bits from the lower word become the high part and the missing
                // low bits come from the next word. For example, with 2 bits left and 3 needed,
                // the leftover is shifted up by 1 and bit 0 of the next word is added.
                int newBits = bitsLeftInCurrentInt - bitsPerChar;
                int bitIndex;
                if(newBits >= 0) { //read character bits out of currentValue
                    bitIndex = (currentValue) & mask;
                    currentValue = currentValue >>> bitsPerChar;
                    bitsLeftInCurrentInt = newBits;
                }else { //read remaining bits out of currentValue; grab more bits out of next int
                    int remainingBitsNeeded = -newBits;
                    //read remaining bits out of current int
                    bitIndex = currentValue << remainingBitsNeeded;

                    intIndex++;

                    int nextValue = getInt(intIndex);
                    bitsLeftInCurrentInt = 32 - remainingBitsNeeded;
                    bitIndex += (nextValue) & ((1 << remainingBitsNeeded)-1);
                    currentValue = (nextValue) >>> remainingBitsNeeded;
                }

                if(x != 0) { //power-of-two state counts split character and quality with a mask and a shift
                    residues[destIndex] = (byte)charArray[bitIndex & charMask];
                    if(quality != null) {
                        // Quality is the raw value with the state bits shifted off, e.g. raw 13
                        // with 4 states gives 13 >>> 2 = 3.
                        quality[destIndex] = (byte)(bitIndex >>> shiftAmount);
                    }
                }else {
                    int subMask = bitIndex;
                    int subBit = 0;
                    // General state counts fall back to division and modulo, e.g. raw 23 with 5
                    // states gives quality 4 and state 3. Quality is capped at 255 so the byte
                    // cast keeps its value.
                    if(subMask >= statesLength) { //strip quality bit and store it - reduce mask by setting maximum quality value
                        subBit = (subMask/statesLength);
                        if(subBit > 255) {
                            subBit = 255;
                        }
                        subMask %= statesLength; //subMask is now guaranteed < states.length
                    }
                    residues[destIndex] = (byte)charArray[subMask];
                    if(quality != null) {
                        quality[destIndex] = (byte)subBit;
                    }
                }
                destIndex++;
            }
        }
    }

    /**
     * Returns the raw bits for given sequence position, including character bits and quality bits
     */
    int readCharBits(int index) {
        // Converts a position into an absolute bit index by scaling by bits per char and adding
        // the data offset. Word index is bit index >>> 5 and the in-word shift is bit index & 31.
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        index = index*bitsPerChar+getCharSequenceDataBitOffset();
        final int endIndex = index+bitsPerChar-1;

        final int startWordIndex = index >>> 5; //logical unsigned shift
        final int endWordIndex = endIndex >>> 5; //logical unsigned shift

        // Example of a split read: 3 bits per char at bit 31 puts 1 bit in word 0 and 2 bits in
        // word 1. newBitsToRead becomes (33 & 31) + 1 = 2, and the result is (word0 >>> 31) << 2
        // plus (word1 & 3).
        int value = (getInt(startWordIndex)) >>> (index & 31); //logical unsigned shift
        if(startWordIndex == endWordIndex) { //bits all fit within 32 bit integer boundary: just need to return mask
            int mask = (1 << bitsPerChar)-1;
            return value & mask;
        }
        //bits to be read spread over two integers
        assert startWordIndex == endWordIndex-1;
        int newBitsToRead = (endIndex & 31) + 1;

        final int newMask = (1 << newBitsToRead)-1;

        int nextValue = (getInt(endWordIndex)) & newMask; //mask to newly requested bits
        return (value << newBitsToRead) + nextValue;
    }

    /**
     * Same split-word extraction as readCharBits, but for an arbitrary absolute bit index and
     * width; used for the trim fields.
     */
    private int readBits(int index, int length) {
        final int endIndex = index+length-1;

        final int startWordIndex = index >>> 5; //logical unsigned shift
        final int endWordIndex = endIndex >>> 5; //logical unsigned shift

        int value = (getInt(startWordIndex)) >>> (index & 31); //logical unsigned shift
        if(startWordIndex == endWordIndex) { //bits all fit within 32 bit integer boundary: just need to return mask
            int mask = (1 << length)-1;
            return value & mask;
        }
        //bits to be read spread over two integers
        assert startWordIndex == endWordIndex-1;
        int newBitsToRead = (endIndex & 31) + 1;

        final int newMask = (1 << newBitsToRead)-1;

        int nextValue = (getInt(endWordIndex)) & newMask; //mask to newly requested bits
        return (value << newBitsToRead) + nextValue;
    }

    /**
     * Trim lengths are two fields of lengthBits each, placed right after the character data.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    /**
     * Name data follows the trims, or follows the character data directly when there are no trims.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * Full length, including end gaps when present; otherwise just the stored residue count.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    /**
     * Characters that the case-sensitive lookup lacks, or that fall outside it, return false
     * without a scan. '-' returns true at once when end gaps exist, since positions outside the
     * stored data read as '-'.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true; //end gaps count as gap characters
        }
        final int[] lookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= lookup.length) {
            return false;
        }
        if(lookup[c] < 0) {
            return false;
        }
        final int internalSequenceLength = getInternalSequenceLength();
        for(int i=0; i<internalSequenceLength; i++) {
            final char aChar = charAtIgnoringEndGaps(i);
            if(aChar == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * For '-' with end gaps, the end gap count is added first, e.g. total 20 with 12 stored adds
     * 8. Stored positions are then scanned, so gaps stored inside the data are added as well when
     * '-' is in the character set.
     */
    @Override
    public int count(char c) {
        int toReturn = 0;
        if(c == '-' && hasEndGaps()) { //special end gap case: add the end gap count
            toReturn += length()-getInternalSequenceLength();
        }
        final int[] aLookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= aLookup.length) {
            return toReturn;
        }
        if(aLookup[c] < 0) {
            return toReturn;
        }

        final int internalSequenceLength = getInternalSequenceLength();
        for(int i=0; i<internalSequenceLength; i++) {
            final char aChar = charAtIgnoringEndGaps(i);
            if(aChar == c) {
                toReturn++;
            }
        }
        return toReturn;
    }

    /**
     * The internal length sits in word 0 without end gaps, word 1 with a shared total, or word 2
     * when word 1 holds the per-instance total, and is masked to the length bits.
     */
    @Override
    public int getInternalSequenceLength() {
        final int lengthInt = hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0;
        return (getInt(lengthInt)) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * Trailing gaps are what remains of the total after the leading gaps and stored residues, e.g.
     * 20 - 3 - 12 = 5.
     */
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first lengthBits field after the character data; the trailing
        // trim follows it.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        final int bitsPerSize = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset()+bitsPerSize, bitsPerSize);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Checks the index against the full length including end gaps, then returns Integer.MIN_VALUE
     * for leading or trailing gap positions, which hold no quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if(index < leadingGaps) { //falls within leading gaps
            return Integer.MIN_VALUE;
        }
        int bitIndex = index-leadingGaps;
        if(bitIndex < getInternalSequenceLength()) { //falls within sequence
            return getQualityAt(bitIndex);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Dividing the raw bits by the state count drops the state index, e.g. raw 13 with 4
        // states gives quality 3.
        return readCharBits(index)/getStates().length;
    }

    /**
     * Packs the character code into the low 8 bits and the quality above them. For example, 'A'
     * (65) with quality 3 returns 65 + (3 << 8) = 833.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int bitIndex = readCharBits(index);
        final char[] charArray = getStates();
        final int length = charArray.length;
        final int result;
        if(bitIndex < length) {
            result = charArray[bitIndex];
        }else { //we have quality data to strip off
            int subMask = bitIndex;
            subMask %= length;
            result = charArray[subMask];
        }
        if(hasSequenceQualities()) {            
            return result+(((bitIndex/length)<<8));
        }else {
            return result;
        }
    }

    /**
     * A range lying wholly before the first residue or from the trailing gap start onward counts
     * every position as a gap. Otherwise the end gap parts are counted and clipped off, e.g.
     * leading 2, trailing start 10, range 0 to 12 counts 4. The rest is scanned only when '-' is
     * in the character set.
     */
    @Override
    public int countGaps(int start, int end) {
        int gaps=0;
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            //out of range
            return end - start;
        }
        if(start < getLeadingGapsLength()) {
            gaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            gaps += end-getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        int[] lookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(lookup['-'] < 0) {
            //gap is not in the character set; only end gaps count
            return gaps;
        }
        for(int i=start; i < end; i++) {
            if(charAt(i) == '-') {
                gaps++;
            }
        }
        return gaps;
    }

    /**
     * Indexes below 0 or at or past length() are passed to reportIndexOutOfRange before true would
     * be returned; with no end gaps, every position returns false without a range check.
     */
    @Override
    public boolean isEndGap(int pos) {
        if(!hasEndGaps()) {
            return false;
        }
        if(pos < getLeadingGapsLength()) {
            if(pos < 0) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }
        if(pos >= getTrailingGapsStartIndex()) {
            if(pos >= length()) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int pos) {
        // Testing isEndGap first settles end gap positions without reading character bits.
        return isEndGap(pos) || charAt(pos) == '-';
    }
    

    /**
     * Shared by all instances because it is stored in a static field.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy27IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }    
}

/*
 * Holds an amino-acid sequence as a bit stream packed into seven int fields, low bits first, with
 * the layout settings in static fields shared by every instance of the class. The methods ending
 * in Static write those class-wide settings: length-field width, bits per residue, end-gap mode,
 * trims, character set, name pattern and constructor accessor. When end gaps are on, the stream
 * opens with the leading-gap count and possibly the total length in whole ints. Then come the
 * residue count in the low length-field bits, the packed residue codes, optional trim lengths and
 * the name data. Readers work out a bit offset from these settings, fetch words through getInt and
 * decode codes through the states array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy7IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument{

    /**
     * The seven words form a 224-bit store; bit 0 of storageInt0 is the first stream bit, and a
     * value that crosses a word boundary continues in the low bits of the next word.
     */
    private int storageInt0;
    private int storageInt1;
    private int storageInt2;
    private int storageInt3;
    private int storageInt4;
    private int storageInt5;
    private int storageInt6;

    /**
     * These static fields describe the layout for every instance of this class, so changing one
     * reinterprets the bits of all existing instances.
     */
    private static int bitsForLength;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * A value of 0 means a total length of zero, -1 means each instance keeps its own total in
     * word 1, and any other value is a total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy7IntegersAminoAcid() {
    }

    /**
     * Maps a word index to its field; any index outside 0..6 throws, so a read past the 224-bit
     * store fails here.
     */
    public int getInt(int i) {
        switch(i) {
            case 0: return storageInt0;
            case 1: return storageInt1;
            case 2: return storageInt2;
            case 3: return storageInt3;
            case 4: return storageInt4;
            case 5: return storageInt5;
            case 6: return storageInt6;

        }
        throw new IllegalArgumentException("invalid index " + i + ". Expected less than 7");
    }

    public void setInt(int i, int value) {
        switch(i) {
            case 0: this.storageInt0 = value; break;
            case 1: this.storageInt1 = value; break;
            case 2: this.storageInt2 = value; break;
            case 3: this.storageInt3 = value; break;
            case 4: this.storageInt4 = value; break;
            case 5: this.storageInt5 = value; break;
            case 6: this.storageInt6 = value; break;

            default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than 7");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 7;
    }

    /**
     * The storage size is fixed by the seven fields, so any request to resize is rejected.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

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
        // Worked case: with the shared value -1 and word 1 holding 120, this returns 120; with a
        // shared value of 80 every instance reports 80.
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthIncludingEndGaps == -1) {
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
        this.namePattern = namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsForLength) {
        this.bitsForLength = bitsForLength;
        int mask = 0;
        for (int i = 0; i < bitsForLength; i++) {
            mask = (mask << 1) + 1;
        }
        lengthMask = mask;


        // The data offset depends on both the length width and the end-gap settings, so it is
        // recomputed here and in setHasEndGapsStatic; it is correct once both have been called, in
        // either order.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        this.endGaps = hasEndGaps;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Example: a 10-bit length with end gaps and a per-instance total gives 10 + 32 + 32 = 74,
        // so residue data starts at bit 10 of word 2.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && this.lengthIncludingEndGaps == -1 ? 32 : 0);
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

    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int p) {
        // Positions are counted in full coordinates: leading gaps first, then the stored residues,
        // then trailing gaps, with each gap read as '-'.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(p);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (p < leadingGapsLength) {
            return '-';
        }

        p -= leadingGapsLength;
        if (p < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(p);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int p) {
        int charBits = getPackedValueAt(p);
        // Codes at or above the number of states wrap around modulo that count; for example, with
        // 25 states a code of 27 decodes to states[2].
        if(charBits < states.length) {
            return states[charBits];
        }
        return states[charBits % states.length];
    }

    @Override
    public void getData(int startIndexInSequence, int numberToGet, byte[] data, byte[] qualityData, int startIndexInDataToFillFrom) {
        // Indices here are positions among the stored residues, with no end-gap adjustment;
        // decoding keeps a shifted word (phrase) and a count of its unread bits so that each word
        // is read once.
        if (numberToGet == 0) {
            return;
        }

        int bits = getBitsPerCharIncludingQuality();

        int packedBitPosition = startIndexInSequence * bits + getCharSequenceDataBitOffset();
        // Shifting right by 5 gives the word index and the low 5 bits give the bit within that
        // word, because each word holds 32 bits.
        int byteNumber = packedBitPosition >> 5;
        int bitPositionInCurrentByte = packedBitPosition & 0x1f;
        int phrase = getInt(byteNumber) >>> bitPositionInCurrentByte;
        int bitsLeft = 32 - bitPositionInCurrentByte;


        int pattern = (1 << bits) - 1;
        char[] chars = getStates();
        int numberOfChars = chars.length;
        if (!hasSequenceQualities()) {
            if (qualityData != null) {
                // Without qualities, numberToGet entries of the quality output are set to zero so
                // that callers always receive a defined value.
                Arrays.fill(qualityData, 0, numberToGet, (byte) 0);
            }

            for (int i = 0; i < numberToGet; i++) {
                int packedValue;
                int nextBitsLeft = bitsLeft - bits;
                if(nextBitsLeft >= 0) {
                    packedValue = phrase & pattern;
                    phrase>>>=bits;
                    bitsLeft = nextBitsLeft;
                }
                else {
                    // the value spans two ints: remaining high bits from this one, low bits from the next
                    int numberRemovedLxHblock = -nextBitsLeft;
                    int nextInt = getInt(++byteNumber);
                    bitsLeft = 32 - numberRemovedLxHblock;
                    packedValue = (phrase << numberRemovedLxHblock) + (nextInt & ((1 << numberRemovedLxHblock) - 1));
                    phrase = nextInt >>> numberRemovedLxHblock;
                }
                data[startIndexInDataToFillFrom++] = (byte) chars[packedValue];
            }
        } else {
            boolean numCharactersCanBePowerOf2;
            int quality = 0;
            int qualityModulator = 0;
            int qualityShiftAmount = 0;
            // When the character count is 4, 8 or 16, the low bits select the character and the
            // higher bits hold the quality, so a mask and a shift replace division.
            if(numberOfChars == 4) {
                numCharactersCanBePowerOf2 = true;
                qualityModulator = 3;
                qualityShiftAmount = 2;
            }
            else if(numberOfChars == 8) {
                numCharactersCanBePowerOf2 = true;
                qualityModulator = 7;
                qualityShiftAmount = 3;
            }
            else if(numberOfChars == 16){
                numCharactersCanBePowerOf2 = true;
                qualityModulator = 15;
                qualityShiftAmount = 4;
            }
            else {
                numCharactersCanBePowerOf2 = false;
            }

            for (int i = 0; i < numberToGet; i++) {
                int packedValue;
                int nextBitsLeft = bitsLeft - bits;
                if(nextBitsLeft >= 0) {
                    packedValue = phrase & pattern;
                    phrase >>>= bits;
                    bitsLeft = nextBitsLeft;
                }
                else {
                    // the value spans two ints: remaining high bits from this one, low bits from the next
                    int numberRemovedLxHblock = -nextBitsLeft;
                    int nextInt = getInt(++byteNumber);
                    bitsLeft = 32 - numberRemovedLxHblock;
                    packedValue = (phrase << numberRemovedLxHblock) + (nextInt & ((1 << numberRemovedLxHblock) - 1));
                    phrase = nextInt >>> numberRemovedLxHblock;
                }
                if(numCharactersCanBePowerOf2) {
                    data[startIndexInDataToFillFrom] = (byte) chars[packedValue & qualityModulator];
                    if(qualityData != null) {
                        qualityData[startIndexInDataToFillFrom] = (byte) (packedValue >>> qualityShiftAmount);
                    }
                }
                else{
                    // Otherwise the packed value is quality times the character count plus the
                    // index; for example, 77 with 25 characters gives quality 3 and index 2, and
                    // the quality is capped at 255.
                    quality = 0;
                    if(packedValue >= numberOfChars) {
                        quality = packedValue / numberOfChars;
                        if(quality > 255) {
                            quality = 255;
                        }
                        packedValue %= numberOfChars;
                    }

                    data[startIndexInDataToFillFrom] = (byte) chars[packedValue];
                    if(qualityData != null) {
                        qualityData[startIndexInDataToFillFrom] = (byte) quality;
                    }
                }
                startIndexInDataToFillFrom++;
            }
        }

    }

    /**
     * Example: 5 bits per code at data offset 10 put position 4 at bits 30 to 34, so the 2 top
     * bits of word 0 are shifted left by 3 and joined with the low 3 bits of word 1.
     */
    int getPackedValueAt(int positionInSequenceData){
        int start = getBitsPerCharIncludingQuality() * positionInSequenceData + getCharSequenceDataBitOffset();
        int end = start + getBitsPerCharIncludingQuality() - 1;
        int startInt = start >>> 5;
        int endInt = end >>> 5;
        int lastNMinusXbits = getInt(startInt) >>> (start & 0x1f);
        if (startInt == endInt) {
            return lastNMinusXbits & ((1 << getBitsPerCharIncludingQuality()) - 1);
        }
        // A code never spans more than two words; this holds as long as the bits per code are at
        // most 32.
        assert startInt == endInt - 1;
        int shift = (end & 0x1f) + 1;
        return (lastNMinusXbits << shift) + (getInt(endInt) & ((1 << shift) - 1));
    }

    /**
     * Reads an arbitrary-width field using the same two-word joining as getPackedValueAt; it is
     * used for the trim lengths, which are as wide as the length field.
     */
    private int readBitField(int startBit, int bitCount) {
        final int endBit = startBit + bitCount - 1;
        final int startIndex = startBit >>> 5;
        final int endIndex = endBit >>> 5;
        final int before = getInt(startIndex) >>> (startBit & 0x1f);
        if(startIndex == endIndex) {
          return before & ((1 << bitCount) - 1);
        }
        assert startIndex == endIndex - 1;
        final int shift = (endBit & 0x1f) + 1;
        return (before << shift) + (getInt(endIndex) & ((1<<shift) - 1));
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows directly after the last residue code, so its offset grows with the
        // stored residue count.
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims are present, two length-width fields (leading, then trailing) sit before the
        // name data.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }


    public int length(){
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char character){
        if(character == '-' && hasEndGaps()){
            return true;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the index table, or with a negative index, are not in the set and
        // cannot be stored, so the residue scan is skipped.
        if(character >= 0 && character < indexByCharacterCaseSensitive.length){
            if(indexByCharacterCaseSensitive[character] < 0){
                return false;
            }
            int lengthIgnoringGaps = getInternalSequenceLength();
            for(int position = 0 ; position < lengthIgnoringGaps ; position++){
                if(charAtIgnoringEndGaps(position) == (character)){
                   return true;
                }
            }
        }
        return false;
    }

    @Override
    public int count(char character){
        int total = 0;
        if(character == '-' && hasEndGaps()){
            // End gaps add their count up front; for example, a total of 100 with 90 stored
            // residues adds 10 before any stored '-' is counted.
            total = total + length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character >= 0 && character < indexByCharacterCaseSensitive.length){
            if(indexByCharacterCaseSensitive[character] < 0){
                return total;
            }
            int lengthIgnoringGaps = getInternalSequenceLength();

            for(int position = 0 ; position < lengthIgnoringGaps ; position++){
                if(charAtIgnoringEndGaps(position) == (character)){
                    total++;
                }
            }
        }
        return total;
    }

    @Override
    public int getInternalSequenceLength() {
       // The residue count sits in the low bits of word 0 without end gaps, word 1 when the total
       // is shared, or word 2 when each instance keeps its total in word 1.
       return (getLengthMask() & getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0));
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
        // Example: a total of 50 with 5 leading gaps and 40 residues leaves 5 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        return !hasTrims() ? 0 : readBitField(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return readBitField(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int residueNumber) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Positions are checked against the full length, so end-gap positions are valid and return
        // Integer.MIN_VALUE instead of a quality.
        if(residueNumber < 0 || residueNumber >= length()) {
            throw new IndexOutOfBoundsException("Index " + residueNumber + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityAtInternalIndex(residueNumber);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(residueNumber < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        residueNumber -= leadingGapsLength;
        if(residueNumber < getInternalSequenceLength()) {
            return getQualityAtInternalIndex(residueNumber);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Similar to {@link #getSequenceQuality} but bypasses end gap checks.
     *
     * @param internalIndex index into the sequence ignoring end gaps
     * @return the quality stored for that character
     * @throws IndexOutOfBoundsException the index is out of bounds
     * @throws UnsupportedOperationException if the implementation does not have a quality
     */
    int getQualityAtInternalIndex(int internalIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int i = getPackedValueAt(internalIndex);
        // The quality is the packed value divided by the state count, the inverse of packing
        // quality times count plus character index.
        return i / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedValue = getPackedValueAt(index);
        char[] states = getStates();
        int statesLength = states.length;
        // The character is held in the low bits and any quality is added shifted left by 8, so
        // both come back in one int.
        int returnValue = packedValue < statesLength ? states[packedValue] : states[packedValue % statesLength];
        if(hasSequenceQualities()) {
            int quality = packedValue / statesLength;
            returnValue += quality << 8;
        }
        return returnValue;
    }


    /**
     * The length argument acts as an exclusive end position in full coordinates, and the count
     * covers both end gaps and stored '-' characters.
     */
    public int countGaps(int start, int length) {
        int trailingGapCount = 0;
        // A range that ends before the residues start or begins at or after the trailing gaps is
        // all gap, so its size is returned directly.
        if(length < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()){
            return length - start;
        }
        // Example: with 3 leading gaps, trailing gaps from 13, start 0 and end 15, this adds 3 and
        // 2, then scans positions 3 to 12.
        if(start < getLeadingGapsLength()){
            trailingGapCount += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(length > getTrailingGapsStartIndex()){
            trailingGapCount += (length - getTrailingGapsStartIndex());
            length = getTrailingGapsStartIndex();
        }
        // Stored residues are scanned only if '-' belongs to the character set, since otherwise
        // none can be stored.
        boolean hasInternalGapChar = getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0;
        if(hasInternalGapChar) {
            for (int i = start; i < length; i++) {
                char c = charAt(i);
                if (c == '-') {
                    trailingGapCount++;
                }
            }
        }
        return trailingGapCount;
    }

    @Override
    public boolean isEndGap(int p) {
        // Without end gaps this returns false before any bounds check.
        if(!hasEndGaps()) {
            return false;
        }
        if(p < getLeadingGapsLength()){
            // Out-of-range positions are passed to reportIndexOutOfRange only once they are known
            // to fall in a gap region, so in-range positions pay for a single comparison.
            if(p < 0){
                reportIndexOutOfRange(p);
            }
            return true;
        }
        if(p >= getTrailingGapsStartIndex()){
            if(p >= length()){
                reportIndexOutOfRange(p);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int p) {
        // The short-circuit means charAt is called only for positions that are not end gaps.
        return isEndGap(p) || charAt(p) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

/*
 * Stores one nucleotide sequence packed into sixteen int fields (512 bits), while the bit layout
 * parameters sit in static fields shared by every instance of the class and filled by the
 * set...Static methods. The packed bits hold a header, then the characters at a fixed number of
 * bits each, then two optional trim lengths, then name data. The header is the leading gap count
 * and optional per-instance total length when end gaps are on, followed by the internal length in
 * the low bits kept by lengthMask. Readers such as charAt, getData and the trim getters turn a
 * position into a bit offset past charSequenceDataBitOffset and fetch ints through getInt, joining
 * two ints when a value crosses a 32-bit boundary. The static setters have to run before any read,
 * since charAt and getData dereference states. setNumberOfBitsUsedToStoreLengthStatic and
 * setHasEndGapsStatic each recompute the data offset from whatever the other has already stored.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy16IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * One slot per int index 0 to 15, reached only through getInt and setInt; together they bound
     * every packed field, header, characters, trims and name, to 512 bits, and they start at zero
     * until setInt fills them.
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


    /**
     * Layout values shared by all instances of this class, so every sequence of this class uses
     * the same length width, bits per character, character set and end-gap mode.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    private static int lengthOfSequenceIncludingEndGapsStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    /**
     * Stored and returned by the static accessor pair at the end of the class; nothing else here
     * reads it.
     */
    private static ConstructorAccessor constructorAccessor;

    @Override
    public int getInt(int idx) {
        // Index 0 to 15 picks the matching field; anything else, negative included, falls through
        // to the exception.
        switch (idx) {
            case 0: return storage0;
            case 1: return storage1;
            case 2: return storage2;
            case 3: return storage3;
            case 4: return storage4;
            case 5: return storage5;
            case 6: return storage6;
            case 7: return storage7;
            case 8: return storage8;
            case 9: return storage9;
            case 10: return storage10;
            case 11: return storage11;
            case 12: return storage12;
            case 13: return storage13;
            case 14: return storage14;
            case 15: return storage15;
        }
        throw new IllegalArgumentException("invalid index " + idx + ". Expected less than 16");
    }

    @Override
    public void setInt(int idx, int value) {
        // Same mapping as getInt, so a value written at index n is the one getInt(n) returns.
        switch (idx) {
            case 0: storage0 = value; return;
            case 1: storage1 = value; return;
            case 2: storage2 = value; return;
            case 3: storage3 = value; return;
            case 4: storage4 = value; return;
            case 5: storage5 = value; return;
            case 6: storage6 = value; return;
            case 7: storage7 = value; return;
            case 8: storage8 = value; return;
            case 9: storage9 = value; return;
            case 10: storage10 = value; return;
            case 11: storage11 = value; return;
            case 12: storage12 = value; return;
            case 13: storage13 = value; return;
            case 14: storage14 = value; return;
            case 15: storage15 = value; return;
        }
        throw new IllegalArgumentException("invalid index " + idx + ". Expected less than 16");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 16;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int newNumberOfIntegersOfStorage) {
        // The slot count is fixed at sixteen fields, so any requested size is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    public ImmutableSequenceBackedBy16IntegersNucleotide(){
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A shared value of 0 means zero length; -1 marks that each instance stores its own total
        // in int 1; any other value is the total for every instance.
        if(lengthOfSequenceIncludingEndGapsStatic == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGapsStatic == -1){
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGapsStatic;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGapsStatic;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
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
    protected void setCompactNamePatternStatic(Object namePatternObject) {
        ImmutableSequenceBackedBy16IntegersNucleotide.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy16IntegersNucleotide.characterSet = characterSet;
        // Caches the character array so per-character lookups index it directly; characterSet must
        // not be null because it is dereferenced here.
        ImmutableSequenceBackedBy16IntegersNucleotide.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy16IntegersNucleotide.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy16IntegersNucleotide.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        // Builds a mask of the low numberOfBitsUsedToStoreLength bits by doubling and adding one,
        // e.g. 10 bits gives 1023; at 32 the doubling wraps to all bits set, which (1 << 32) - 1
        // would not give because Java takes shift counts mod 32.
        lengthMask = 0;
        for (int i = 0; i < ImmutableSequenceBackedBy16IntegersNucleotide.numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Character data starts after the length bits, plus 32 bits for the leading gap count when
        // end gaps are on, plus another 32 for a per-instance total length; e.g. 10 length bits
        // with both gives 74, placing the internal length in the low bits of int 2.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGapsFlag ? 32 : 0) +
                ((hasEndGapsFlag && lengthOfSequenceIncludingEndGapsStatic == -1) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        ImmutableSequenceBackedBy16IntegersNucleotide.hasEndGapsFlag = hasEndGaps;
        ImmutableSequenceBackedBy16IntegersNucleotide.lengthOfSequenceIncludingEndGapsStatic = lengthOfSequenceIncludingEndGaps;
        // Repeats the offset formula so the result is right whichever of the two static setters
        // runs last.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGapsFlag ? 32 : 0) +
                ((hasEndGapsFlag && lengthOfSequenceIncludingEndGapsStatic == -1) ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsFlag = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    private int getCharSequenceDataBitLength() {
        // e.g. 4 bits per character and an internal length of 12 give 48 bits, which the trim
        // offset adds to the character offset.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        // Positions before the leading gaps and at or past leading plus internal length read as
        // '-'; e.g. 3 leading gaps and 5 internal characters map index 4 to internal index 1 and
        // index 8 to '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        int internalSequenceIndex = index - leadingGapsLength;
        if(internalSequenceIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(internalSequenceIndex);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int charAndQuality = getPackedCharValue(index);
        // A packed value at or above the state count also carries a quality, so the remainder
        // picks the character; e.g. with 4 states the value 9 reads states[1].
        if(charAndQuality < states.length) {
            return states[charAndQuality];
        }
        return states[charAndQuality % states.length];
    }

    @Override
    public void getData(int start, int length, byte[] sequenceString, byte[] quality, int offset) {
        //null quality is allowed as meaning "only data for sequenceString is required"
        if(length == 0) {
            return;
        }
        // Reads length characters from start into sequenceString from offset on, streaming through
        // the ints instead of calling getPackedCharValue per character.
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bitOffset = start * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();

        // The bit offset splits into an int index (divide by 32) and a bit position inside it (mod
        // 32); the unsigned shift then drops the bits before the first character.
        int integerIndex = bitOffset >> 5;
        int bitOffsetRemainder = bitOffset & 0x1f;


        int integerValue = getInt(integerIndex) >>> bitOffsetRemainder;


        // Counts the bits still unread in integerValue; a character that needs more than this is
        // split across this int and the next.
        int numberOfValidBitsInInteger = 32 - bitOffsetRemainder;
        int mask = (1 << bitsPerCharIncludingQuality) - 1;

        final char[] states = getStates();
        final int numberOfStates = states.length;
        // As hasSequenceQualities is written in this class it returns false, so the character-only
        // loop further down is the one that runs here.
        if(hasSequenceQualities()) {
            int stateIndexMask;
            int qualityShift;
            int qualityFunctionOfStateIndex;
            // For 4, 8 or 16 states, qualityShift acts as a mask giving the state index and
            // qualityFunctionOfStateIndex is the shift that leaves the quality, matching mod and
            // divide; e.g. 4 states and value 9 give state 1, quality 2.
            if (numberOfStates == 4) {
                stateIndexMask = 1;
                qualityShift = 3;
                qualityFunctionOfStateIndex = 2;
            } else if (numberOfStates == 8) {
                stateIndexMask = 1;
                qualityShift = 7;
                qualityFunctionOfStateIndex = 3;
            } else if (numberOfStates == 16) {
                stateIndexMask = 1;
                qualityShift = 15;
                qualityFunctionOfStateIndex = 4;
            } else {
                // Other state counts fall back to the divide and remainder path below.
                stateIndexMask = 0;
                qualityShift = 0;
                qualityFunctionOfStateIndex = 0;
            }

            for (int i = 0; i < length; i++) {
                final int bitsRemaining = numberOfValidBitsInInteger - bitsPerCharIncludingQuality;
                int charAndQuality;
                if (bitsRemaining >= 0) {
                    charAndQuality = integerValue & mask;
                    integerValue >>>= bitsPerCharIncludingQuality;    //leaving this unmasked is fine - we always mask when we read
                    numberOfValidBitsInInteger = bitsRemaining;
                } else {
                    //got to the end of the integer
                    final int lowerBits = (-bitsRemaining);
                    final int missingPieceOfSequenceDataFromEndOfInteger = integerValue << lowerBits;
                    integerIndex++;
                    integerValue = getInt(integerIndex);
                    final int lowerValueMask = (1 << lowerBits) - 1;

                    int remainderOfSequenceCharacter = (integerValue & lowerValueMask);
                    charAndQuality = missingPieceOfSequenceDataFromEndOfInteger + remainderOfSequenceCharacter;

                    integerValue >>>= lowerBits;
                    numberOfValidBitsInInteger = 32 - lowerBits;
                }
                if (stateIndexMask != 0) {
                    sequenceString[offset] = (byte) states[charAndQuality & qualityShift];
                    if(quality != null) {
                        quality[offset] = (byte) (charAndQuality >>> qualityFunctionOfStateIndex);
                    }
                } else {
                    int qualityVal = 0;
                    int stateIndex = charAndQuality;
                    if (charAndQuality >= numberOfStates) {
                        // Quality is the packed value divided by the state count, capped at 255 to
                        // fit the byte buffer; e.g. 5 states and value 23 give quality 4 and state
                        // 3.
                        qualityVal = charAndQuality / numberOfStates;
                        if (qualityVal > 255) {
                            qualityVal = 255;
                        }
                        stateIndex = charAndQuality % numberOfStates;
                    }

                    sequenceString[offset] = (byte) states[stateIndex];
                    if(quality != null) {
                        quality[offset] = (byte) qualityVal;
                    }
                }
                offset++;
            }
            return;
        }
        // No qualities are stored on this path, so a non-null quality buffer receives zeros.
        if(quality != null) {
            Arrays.fill(quality, 0, length, (byte) 0);
        }
        for (int i = 0; i < length; i++) {
            final int bitsRemaining = numberOfValidBitsInInteger - bitsPerCharIncludingQuality;
            int charAndQuality;
            if (bitsRemaining >= 0) {
                charAndQuality = integerValue & mask;
                integerValue >>>= bitsPerCharIncludingQuality;    //leaving this unmasked is fine - we always mask when we read
                numberOfValidBitsInInteger = bitsRemaining;
            } else {
                //got to the end of the integer
                final int lowerBits = (-bitsRemaining);
                final int missingPieceOfSequenceDataFromEndOfInteger = integerValue << lowerBits;
                integerIndex++;
                integerValue = getInt(integerIndex);
                final int lowerValueMask = (1 << lowerBits) - 1;

                int remainderOfSequenceCharacter = (integerValue & lowerValueMask);
                charAndQuality = missingPieceOfSequenceDataFromEndOfInteger + remainderOfSequenceCharacter;

                integerValue >>>= lowerBits;
                numberOfValidBitsInInteger = 32 - lowerBits;
            }
            // Here the packed value indexes states directly, as it holds a bare state index with
            // no quality part.
            sequenceString[offset++] = (byte) states[charAndQuality];
        }
    }
    int getPackedCharValue(int index) {
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Locates the value's first and last bits; when both lie in one int, a shift and a mask of
        // bitsPerCharIncludingQuality bits are enough.
        final int firstBitOffset = index * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        final int lastBitOffset = firstBitOffset + bitsPerCharIncludingQuality - 1;

        final int firstIntegerIndex = firstBitOffset >>> 5;
        final int lastIntegerIndex = lastBitOffset >>> 5;
        int charAndQuality = getInt(firstIntegerIndex) >>> (firstBitOffset & 0x1f);

        if(firstIntegerIndex == lastIntegerIndex) {
            return charAndQuality & (1 << bitsPerCharIncludingQuality) - 1;
        }

        assert firstIntegerIndex == lastIntegerIndex - 1;

        // When the value crosses into the next int, the bits from the first int become the high
        // part; e.g. 4 bits at bit offset 30 take 2 bits from int 0, shift them left by 2 and add
        // the low 2 bits of int 1.
        final int upperOffset = (lastBitOffset & 0x1f) + 1;
        charAndQuality = (charAndQuality << upperOffset) + (getInt(lastIntegerIndex) & ((1 << upperOffset) - 1));

        return charAndQuality;
    }

    //reads numberToRead bits starting at the given bit offset, spanning at most two integers
    private int readBits(int subIntegerOffset, int numberToRead) {
        // Same two-int join as getPackedCharValue, but for any bit count; the trim getters use it
        // to read length-width fields.
        final int firstBitOffset = subIntegerOffset;
        final int lastBitOffset = subIntegerOffset + numberToRead - 1;

        final int firstIntegerIndex = firstBitOffset >>> 5;
        final int lastIntegerIndex = lastBitOffset >>> 5;
        int charAndQuality = getInt(firstIntegerIndex) >>> (firstBitOffset & 0x1f);

        if(firstIntegerIndex == lastIntegerIndex) {
            return charAndQuality & (1 << numberToRead) - 1;
        }

        assert firstIntegerIndex == lastIntegerIndex - 1;

        final int upperOffset = (lastBitOffset & 0x1f) + 1;
        charAndQuality = (charAndQuality << upperOffset) + (getInt(lastIntegerIndex) & ((1 << upperOffset) - 1));

        return charAndQuality;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the last character bit directly, so changing the internal length
        // shifts the trim and name positions.
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two trim fields, leading then trailing, each numberOfBitsUsedToStoreLength bits wide,
        // come before the name data.
        return getTrimDataBitOffset() +
                (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }

    public int length() {
        // With end gaps the length counts leading and trailing gaps; without them it is just the
        // stored character count.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Without end gaps the leading length is 0, so this equals the internal length.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char desiredChar) {
        // With end gaps on, '-' is answered at once, with no scan of the stored characters.
        if(desiredChar == '-' && hasEndGaps()) {
            return true;
        }
        // Characters outside the lookup table, or mapped to a negative index, are not in the
        // character set and so cannot be stored, which skips the scan.
        int[] accepted = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(desiredChar < 0 || desiredChar >= accepted.length) {
            return false;
        }

        //the character is not part of the character set
        if(accepted[desiredChar] < 0){
            return false;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for (int i = 0; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == desiredChar) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int length = 0;
        // End gap positions count as '-' before the stored characters are scanned; e.g. a total of
        // 20 with 12 stored characters contributes 8.
        if(c == '-' && hasEndGaps()) {
            length += length() - getInternalSequenceLength();
        }

        int[] accepted = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= accepted.length) {
            return length;
        }

        //the character is not part of the character set
        if(accepted[c] < 0){
            return length;
        }

        int internalSequenceLength = getInternalSequenceLength();
        for (int i = 0; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                length++;
            }
        }
        return length;
    }

    /**
     * Not to be confused with {@link #getLengthOfSequenceIncludingEndGaps()} or
     * {@link #getLengthOfSequenceIncludingEndGapsStatic()}. This method returns only
     * the length of the bases in the sequence, excluding end gaps.
     * @return The length of the sequence stored in the underlying bits
     */
    @Override
    public int getInternalSequenceLength(){
        // The internal length sits in int 0 without end gaps, in int 1 with a shared total, and in
        // int 2 with a per-instance total; the mask is needed because character data may share
        // that int above the length bits.
        int integerIndex = 0;
        //when the length including end gaps is stored per instance, the internal
        //sequence length is stored in the integer at index 2
        if(hasEndGaps()) {
            integerIndex = lengthOfSequenceIncludingEndGapsStatic == -1 ? 2 : 1;
        }
        return getInt(integerIndex) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps on, int 0 holds the whole leading gap count, not masked.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // e.g. a total of 20, 3 leading gaps and 12 stored characters leave 5 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int subIntegerOffset = getTrimDataBitOffset();
        // The leading trim is the first length-width field after the character data.
        return readBits(subIntegerOffset, getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsPerTrim = getNumberOfBitsUsedToStoreLength();
        // The trailing trim comes right after the leading trim field.
        int subIntegerOffset = getTrimDataBitOffset() + bitsPerTrim;
        return readBits(subIntegerOffset, bitsPerTrim);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Positions in the end gaps return Integer.MIN_VALUE; stored positions go to getQuality,
        // which throws UnsupportedOperationException when hasSequenceQualities is false, as it is
        // written here.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQuality(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int internalSequenceIndex = index - leadingGapsLength;
        if(internalSequenceIndex < getInternalSequenceLength()) {
            return getQuality(internalSequenceIndex);
        }
        return Integer.MIN_VALUE;
    }

    int getQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The quality is the packed value divided by the state count; e.g. 4 states and value 9
        // give 2.
        return getPackedCharValue(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int charAndQuality = getPackedCharValue(index);
        char[] states = getStates();
        final int numberOfStates = states.length;
        int result;
        // The character takes the low bits of the result and, with qualities, the quality is added
        // shifted left by 8; e.g. 4 states and value 9 give states[1] plus 512.
        if(charAndQuality < numberOfStates) {
            result = states[charAndQuality];
        }else{
            result = states[charAndQuality % numberOfStates];
        }
        if(hasSequenceQualities()) {
            int qualityOfSequenceCharacter = charAndQuality/numberOfStates;
            result += (qualityOfSequenceCharacter << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int start, int end) {
        int numberOfGaps = 0;
        // Counts gaps in start (inclusive) to end (exclusive); a range lying fully in the leading
        // or trailing gaps is all gaps.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end-start; //easy! all gaps
        }
        // Clips the range to the stored characters, counting the cut-off end gap positions; e.g. 2
        // leading gaps and trailing gaps from 7, for range 0 to 9, add 2 plus 2 and scan 2 to 6.
        if(start < getLeadingGapsLength()) {
            numberOfGaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            numberOfGaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // If '-' is not in the character set, no stored character can be a gap, so only the end
        // gaps counted so far matter.
        int dashIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if(dashIndex < 0) {
            return numberOfGaps;
        }
        for (int i = start; i < end; i++) {
            // charAt takes the full index including leading gaps, matching the clipped range.
            int charAtIgnoringEndGaps = charAt(i);
            if(charAtIgnoringEndGaps == '-') {
                numberOfGaps++;
            }
        }
        return numberOfGaps;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Negative and too-large indexes are passed to reportIndexOutOfRange before the end gap
        // answer.
        if(index < getLeadingGapsLength()) {
            if(index < 0){
                reportIndexOutOfRange(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()){
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps are checked first, so charAt is reached only for positions that are not end
        // gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy16IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

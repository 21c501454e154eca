/*
 * Stores an immutable amino-acid sequence packed bit by bit into 26 int fields, with the packing
 * layout held in static fields shared by every instance of this class. The static setters fix the
 * layout: the width of the stored length, bits per character, whether end gaps and trims exist,
 * and the character states; they also recompute the bit offset where character data begins. Each
 * instance's words hold, in order, optional end-gap words, the internal length, the packed
 * characters, optional leading and trailing trim lengths, then name data. Readers such as charAt,
 * getData and the trim getters turn a character index into a bit position and pull bits through
 * getInt, treating end gaps as virtual '-' characters that are not stored.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy26IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument{
    /**
     * The 26 words of packed storage for this one sequence, reached by number only through getInt
     * and setInt; when end gaps exist word 0 holds the leading gap count and the next word or two
     * hold lengths, and characters follow from charSequenceDataBitOffset.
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

    /**
     * The layout fields below are static, so all instances of this class share one layout;
     * changing any of them through a static setter changes how every existing instance decodes its
     * words.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Bit index of the first packed character: the length field width, plus 32 when end gaps
     * exist, plus another 32 when the total length is stored per instance.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * 0 means a total length of zero, -1 means each instance stores its own total length in word
     * 1, and any other value is the total length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy26IntegersAminoAcid() {

    }

    /**
     * Maps a word number to its field; any number outside 0 to 25 throws IllegalArgumentException,
     * which is also what a bit read past the end of storage runs into.
     */
    public int getInt(int index) {
        switch(index) {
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
            default: throw new IllegalArgumentException("invalid index " + index +". Expected less than 26");
        }
    }

    public void setInt(int index, int value) {
        switch(index) {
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


            default: throw new IllegalArgumentException("invalid index " + index +". Expected less than 26");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 26;
    }

    /**
     * Storage size is fixed by the field count, so resizing always throws.
     */
    public void setNumberOfIntegersOfStorage(int count) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities(){return false;}

    public int getNumberOfBitsUsedToStoreLength(){
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps(){
        return endGaps;
    }

    public int getLengthOfSequenceIncludingEndGaps(){
        if(lengthOfSequenceIncludingEndGaps == 0){
            return 0;
        }else if(lengthOfSequenceIncludingEndGaps == -1){
            // With the -1 sentinel the total length is per instance and lives in word 1, after the
            // leading gap count in word 0.
            return getInt(1);
        }else{
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw static value, including the 0 and -1 sentinels, unlike
     * getLengthOfSequenceIncludingEndGaps.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic(){
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality(){
        return bitsPerCharIncludingQuality;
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
        ImmutableSequenceBackedBy26IntegersAminoAcid.namePatternObject = namePattern;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy26IntegersAminoAcid.characterSet = characterSet;
        // The state table is cached from the character set so decoding can index a plain array
        // with packed values.
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy26IntegersAminoAcid.bitsPerCharIncludingQuality = bitsPerChar;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits){
        ImmutableSequenceBackedBy26IntegersAminoAcid.numberOfBitsUsedToStoreLength = numberOfBits;
        lengthMask = 0;
        // Builds a mask of the low numberOfBits bits, for example 10 bits gives 1023.
        for(int bit = 0; bit < numberOfBitsUsedToStoreLength; bit++){
            lengthMask = lengthMask*2 + 1;
        }
        // Both this setter and setHasEndGapsStatic recompute the offset from the current value of
        // the other setting, so whichever runs last leaves it consistent. Example: 10 length bits
        // with end gaps and a per-instance total length gives 10 + 32 + 32 = 74.
        charSequenceDataBitOffset = (getNumberOfBitsUsedToStoreLength()) + (endGaps?32:0)
                + ((endGaps && lengthOfSequenceIncludingEndGaps==-1)?32:0);
    }

    public void setHasEndGapsStatic(boolean endGaps, int lengthOfSequence){
        ImmutableSequenceBackedBy26IntegersAminoAcid.endGaps = endGaps;
        lengthOfSequenceIncludingEndGaps = lengthOfSequence;
        charSequenceDataBitOffset = (getNumberOfBitsUsedToStoreLength()) + (ImmutableSequenceBackedBy26IntegersAminoAcid.endGaps?32:0)
                + ((ImmutableSequenceBackedBy26IntegersAminoAcid.endGaps && lengthOfSequenceIncludingEndGaps==-1)?32:0);
    }

    protected void setHasTrimsStatic(boolean trims) {
        ImmutableSequenceBackedBy26IntegersAminoAcid.trims = trims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return trims;
    }

    private int getCharSequenceBitLength() {
        return (getBitsPerCharIncludingQuality() * (getInternalSequenceLength()));
    }

    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            // Positions before the leading gaps end, or past the stored characters, read as '-'
            // without touching storage; with 3 leading gaps and 5 stored characters, index 2 is
            // '-', index 3 is stored character 0 and index 8 is '-'.
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                return '-';
            } else {
                int internalIndex = index - leadingGapsLength;
                if(internalIndex < getInternalSequenceLength()) {
                    return charAtIgnoringEndGaps(internalIndex);
                } else {
                    return '-';
                }
            }
        }
    }

    public char charAtIgnoringEndGaps(int index) {
        int packedCharValue = getPackedCharValue(index);
        // A packed value at or above the state count carries a quality above the state, so the
        // modulo keeps only the state part.
        if(packedCharValue < states.length) {
            return states[packedCharValue];
        }else{
            return states[packedCharValue % states.length];
        }
    }

    public void getData(int start, int count, byte[] bases, byte[] qualities, int outOffset) {
        if (count == 0)
            return;

        int bitsCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Starts at the first bit of character start; bitPos >> 5 picks the word and the low five
        // bits the offset inside it. dataInt is pre-shifted so its lowest bits are the next
        // character, and bitsLeftInDataInt counts its unread bits.
        int bitPos = start * bitsCharIncludingQuality + getCharSequenceDataBitOffset();
        int intPos = bitPos >> 5;
        int bitOffset = (bitPos & 31);

        // Fetch the first int using the bit position
        int dataInt = getInt(intPos++) >>> bitOffset;
        int bitsLeftInDataInt = 32 - bitOffset;
        int usedBitsForDataMask = (1 << bitsCharIncludingQuality) - 1;
        int value;

        char[] states = getStates();
        int numberOfStates = states.length;

        if (!hasSequenceQualities()) {
            // No qualities are stored, so the first count entries of qualities are zeroed.
            if (qualities != null)
                Arrays.fill(qualities, 0, count, (byte) 0x00);

            for (int n = 0; n < count; ++n) {
                int bitsLeft = bitsLeftInDataInt - bitsCharIncludingQuality;
                // When the current word still holds a whole character it is masked off and shifted
                // out. Otherwise the remaining bits of this word become the high part and the
                // missing bitsLeft bits come from the low end of the next word, the same order
                // getPackedCharValue uses. If a word is used up exactly, dataInt is 0 and the next
                // character comes wholly from the next word.
                if (bitsLeft >= 0) {
                    value = dataInt & usedBitsForDataMask;
                    dataInt = dataInt >>> bitsCharIncludingQuality;
                    bitsLeftInDataInt = bitsLeft;
                } else {
                    bitsLeft = -bitsLeft;
                    value = (dataInt << bitsLeft);
                    dataInt = getInt(intPos++);
                    bitsLeftInDataInt = 32 - bitsLeft;
                    value += dataInt & ((1 << bitsLeft) - 1);
                    dataInt = dataInt >>> bitsLeft;
                }
                // Each decoded value indexes the state table directly, and the state character is
                // narrowed to a byte.
                bases[outOffset++] = (byte) states[value];
            }
        } else {
            boolean isPowerOfTwoNumberOfStates;
            int stateMask;
            int qualityBitOffset;
            // For 4, 8 or 16 states the state occupies the low 2, 3 or 4 bits and the quality the
            // bits above; any other state count packs the value as quality times state count plus
            // state.
            if(numberOfStates == 4) {
                isPowerOfTwoNumberOfStates = true;
                stateMask = 0x03;
                qualityBitOffset = 2;
            } else if(numberOfStates == 8) {
                isPowerOfTwoNumberOfStates = true;
                stateMask = 0x07;
                qualityBitOffset = 3;
            } else if(numberOfStates == 16) {
                isPowerOfTwoNumberOfStates = true;
                stateMask = 0x0F;
                qualityBitOffset = 4;
            } else {
                isPowerOfTwoNumberOfStates = false;
                stateMask = 0;
                qualityBitOffset = 0;
            }

            for (int n = 0; n < count; ++n) {
                // First try to read from the current int
                int bitsLeft = bitsLeftInDataInt - bitsCharIncludingQuality;
                if (bitsLeft >= 0) {
                    value = dataInt & usedBitsForDataMask;
                    dataInt = dataInt >>> bitsCharIncludingQuality;
                    bitsLeftInDataInt = bitsLeft;
                } else {
                    // We ran out of bits in the current integer. We need to move to
                    // the next integer and then:
                    //
                    // 1. Append the bits that are still available in the current integer
                    // 2. Maybe read out some number of bits from the next integer
                    // 3. Assign the new int to the dataInt
                    // 4. Update the bitsLeftInDataInt.
                    bitsLeft = -bitsLeft;

                    value = dataInt << bitsLeft;
                    dataInt = getInt(intPos++);
                    bitsLeftInDataInt = 32 - bitsLeft;
                    value = value + (dataInt & ((1 << bitsLeft) - 1));
                    dataInt = dataInt >>> bitsLeft;
                }

                if(isPowerOfTwoNumberOfStates) {
                    bases[outOffset] = (byte) states[value & stateMask];
                    if (qualities != null)
                        qualities[outOffset] = (byte) (value >>> qualityBitOffset);
                }else{
                    int qualityValue = 0;
                    // Example with 20 states: value 47 gives quality 2 and state 7; qualities
                    // above 255 are clamped so they fit in a byte.
                    if(value >= numberOfStates){
                        qualityValue = value / numberOfStates;
                        if(qualityValue > 255){
                            qualityValue = 255;
                        }
                        value = value % numberOfStates;
                    }
                    bases[outOffset] = (byte) states[value];
                    if (qualities != null)
                        qualities[outOffset] = (byte) qualityValue;
                }
                ++outOffset;
            }
        }
    }

    /**
     * Reads the bitsPerChar bits of one character, which span at most two words. With 5 bits per
     * char and offset 10, index 5 is bits 35 to 39, all in word 1, so the value is word 1 shifted
     * right 3 and masked to 5 bits. Index 4 is bits 30 to 34: the 2 high bits of word 0 are
     * shifted left 3 and the low 3 bits of word 1 are added beneath them.
     */
    int getPackedCharValue(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitPos = index * bitsPerChar + getCharSequenceDataBitOffset();
        int bitEnd = bitPos + bitsPerChar - 1;
        int intPos = bitPos >>> 5;
        int intEnd = bitEnd >>> 5;
        int value = getInt(intPos) >>> (bitPos & 31);

        if (intPos == intEnd) {
            value &= (1 << bitsPerChar) - 1;
        } else {
            assert intPos == intEnd - 1;
            int remainingBits = (bitEnd & 31) + 1;
            value = value << remainingBits;
            value = value + (getInt(intEnd) & ((1 << remainingBits) - 1));
        }
        return value;
    }

    /**
     * Reads a value of the given number of bits starting at startBit from the
     * data stored in this sequence. The value may span two consecutive ints.
     *
     * @return the bits from startBit up to and including startBit + length - 1
     */
    private int readBits(int startBit, int length) {
        // Same two-word read as getPackedCharValue but for any start and width; it serves the trim
        // lengths, which sit after the character data and need not align to a word.
        int endBit = startBit + length - 1;

        int intPos = startBit >>> 5;
        int lastInt = endBit >>> 5;
        int value = getInt(intPos) >>> (startBit & 31);

        if (intPos == lastInt) {
            value &= (1 << length) - 1;
        } else {
            assert intPos == lastInt - 1;
            int remainingBits = (endBit & 31) + 1;
            value = value << remainingBits;
            value = value + (getInt(lastInt) & ((1 << remainingBits) - 1));
        }
        return value;
    }

    /**
     * Trim fields start right after the last packed character, at the data offset plus bits per
     * char times the internal length.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    public int getNameDataBitOffset() {
        // Name data follows two length-width trim fields when trims exist, otherwise it starts
        // where trims would.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * @return the sequence length, including end gaps if this sequence has them
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c){
        // '-' counts as present when end gaps exist, even though end gaps are not stored. A
        // character outside the set's index table, or with a negative index, cannot be stored, so
        // the scan is skipped.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacterCaseSensitive.length) {
            if(indexByCharacterCaseSensitive[c] < 0){
                return false;
            }
            int internalSequenceLength = getInternalSequenceLength();
            for(int index = 0; index < internalSequenceLength; index++) {
                if(charAtIgnoringEndGaps(index) == c){
                    return true;
                }
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
           // Each end gap position counts as one '-', that is total length minus stored length,
           // before stored characters are scanned.
           count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacterCaseSensitive.length) {
            if(indexByCharacterCaseSensitive[c] < 0){
                return count;
            }
            int internalSequenceLength = getInternalSequenceLength();
            for(int index = 0; index < internalSequenceLength; index++) {
                if(charAtIgnoringEndGaps(index) == c){
                    count++;
                }
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length is in word 0 without end gaps, word 1 after the leading gap count,
        // or word 2 when word 1 holds a per-instance total; only its low length bits count, since
        // packed characters may share the rest of the word.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a total of 100, 10 leading gaps and 80 stored characters give 10 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int lengthOfValue = getNumberOfBitsUsedToStoreLength();
        // The trailing trim length is stored immediately after the leading one, each as wide as
        // the length field.
        return readBits(getTrimDataBitOffset() + lengthOfValue, lengthOfValue);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index >= 0 && index < length()) {
            // End-gap positions return Integer.MIN_VALUE rather than a quality; stored positions
            // go to getQualityAtIgnoringEndGaps, which throws UnsupportedOperationException here
            // since hasSequenceQualities returns false.
            if(!hasEndGaps()) {
                return getQualityAtIgnoringEndGaps(index);
            }
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            int internalIndex = index - leadingGapsLength;
            if(internalIndex < getInternalSequenceLength()) {
                return getQualityAtIgnoringEndGaps(internalIndex);
            }
            return Integer.MIN_VALUE;
        }
        throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
    }

    int getQualityAtIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Packed values hold quality times the state count plus the state, so integer division
        // recovers the quality.
        return (getPackedCharValue(index) / getStates().length);
    }

    public int getCharAndQualityAtIgnoringEndGaps(int index){
        int packedValue = getPackedCharValue(index);
        char[]states = getStates();
        int numberOfStates = states.length;
        int result;
        // Returns the state character in the low bits and, when qualities exist, the quality
        // shifted left by 8 above it.
        if(packedValue < numberOfStates){
            result = states[packedValue];
        }else{
            result = states[packedValue % numberOfStates];
        }
        if(hasSequenceQualities()){
            result += (packedValue / numberOfStates) << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int start, int end) {
        int gaps = 0;
        // A range ending before the leading gaps end, or starting in the trailing gaps, is all
        // gap, so its width is returned directly.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }
        // Clips the range to the stored characters, counting the clipped end-gap parts first.
        // Example: 5 leading gaps, trailing gaps from 50, and range 2 to 55 count 3 plus 5 and
        // then scan 5 to 50.
        if(start < getLeadingGapsLength()) {
            gaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            gaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // Stored '-' characters are looked for only when the character set can hold '-'.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int index = start; index < end; index++) {
                if(charAt(index) == '-') {
                    gaps++;
                }
            }
        }
        return gaps;
    }

    public boolean isEndGap(int position) {
        if (!hasEndGaps()) {
            return false;
        }
        // Positions before 0, or at or past length(), go to reportIndexOutOfRange; if that call
        // returns, the position is still treated as an end gap.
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

    public boolean isGap(int position) {
        // isEndGap runs first, so end-gap positions are answered without reading storage.
        return isEndGap(position) || charAt(position) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor){
        // The accessor is kept in a static field, shared by all instances like the layout.
        ImmutableSequenceBackedBy26IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic(){
        return constructorAccessor;
    }
}

/*
 * Stores a nucleotide sequence bit-packed into twenty int fields, and keeps the bit layout in
 * static fields that every instance of the class shares. The Static setters fix the length field
 * width, end-gap mode, trim flag, character set and bits per character.
 * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic each recompute the bit offset
 * where character codes begin, so both must be called before any character is read.
 * getPackedValueAt and readBits pull single fields through getInt, and getData streams a run of
 * codes. The positional methods report end gaps as '-' around the stored internal characters.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Bit layout: with end gaps off, int 0 holds the internal length. With end gaps on, int 0 holds
 * the leading gap count. Int 1 then holds the total length if lengthIncludingEndGaps is -1, with
 * the internal length in int 2; otherwise int 1 holds the internal length. The internal length
 * fills the low lengthBitCount bits of its int, and character codes follow directly above it.
 * Optional trim lengths and then name data come after the codes.
 */
class ImmutableSequenceBackedBy20IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * Twenty ints give 640 bits of storage, addressed by getInt and setInt as indexes 0 to 19.
     */
    private int packedInt0;
    private int packedInt1;
    private int packedInt2;
    private int packedInt3;
    private int packedInt4;
    private int packedInt5;
    private int packedInt6;
    private int packedInt7;
    private int packedInt8;
    private int packedInt9;
    private int packedInt10;
    private int packedInt11;
    private int packedInt12;
    private int packedInt13;
    private int packedInt14;
    private int packedInt15;
    private int packedInt16;
    private int packedInt17;
    private int packedInt18;
    private int packedInt19;

    /**
     * These fields are static, so a Static setter called on any instance changes how every
     * instance decodes its bits.
     */
    private static int lengthBitCount;
    private static int bitsPerChar;
    /**
     * Holds lengthBitCount low one bits, used to pull the internal length out of its int.
     */
    private static int lengthMask;
    /**
     * First bit of character data, derived from the length width and the end-gap mode.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    // -1 means the total length is read from the state data (int 1)
    private static int lengthIncludingEndGaps;
    /**
     * Maps a character code to its character; a packed value is reduced modulo this table's length
     * to get the code.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy20IntegersNucleotide(){
        // nothing to do
    }


    /**
     * Any index outside 0 to 19, negatives included, falls through to the exception.
     */
    public int getInt(int index) {
        switch(index) {
        case 0: return packedInt0;
        case 1: return packedInt1;
        case 2: return packedInt2;
        case 3: return packedInt3;
        case 4: return packedInt4;
        case 5: return packedInt5;
        case 6: return packedInt6;
        case 7: return packedInt7;
        case 8: return packedInt8;
        case 9: return packedInt9;
        case 10: return packedInt10;
        case 11: return packedInt11;
        case 12: return packedInt12;
        case 13: return packedInt13;
        case 14: return packedInt14;
        case 15: return packedInt15;
        case 16: return packedInt16;
        case 17: return packedInt17;
        case 18: return packedInt18;
        case 19: return packedInt19;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 20");
    }

    public void setInt(int index, int newValue) {
        switch(index) {
        case 0: packedInt0 = newValue; return;
        case 1: packedInt1 = newValue; return;
        case 2: packedInt2 = newValue; return;
        case 3: packedInt3 = newValue; return;
        case 4: packedInt4 = newValue; return;
        case 5: packedInt5 = newValue; return;
        case 6: packedInt6 = newValue; return;
        case 7: packedInt7 = newValue; return;
        case 8: packedInt8 = newValue; return;
        case 9: packedInt9 = newValue; return;
        case 10: packedInt10 = newValue; return;
        case 11: packedInt11 = newValue; return;
        case 12: packedInt12 = newValue; return;
        case 13: packedInt13 = newValue; return;
        case 14: packedInt14 = newValue; return;
        case 15: packedInt15 = newValue; return;
        case 16: packedInt16 = newValue; return;
        case 17: packedInt17 = newValue; return;
        case 18: packedInt18 = newValue; return;
        case 19: packedInt19 = newValue; return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 20");
    }

    public int getNumberOfIntegersOfStorage() {
        return 20;
    }

    /**
     * Storage is fixed at twenty fields, so every call throws.
     */
    public void setNumberOfIntegersOfStorage(int length) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities(){
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps(){
        return hasEndGapsFlag;
    }

    /**
     * Returns the static total when it is a fixed value, reads int 1 when it is -1, and returns 0
     * when it is 0.
     */
    public int getLengthOfSequenceIncludingEndGaps(){
        if (lengthIncludingEndGaps == 0) return 0;
        if (lengthIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthIncludingEndGaps;
        }
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    public char[] getStates(){
        return states;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        namePattern = compactNamePattern;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        // Writes static fields through this, so the character set and code width change for every
        // instance.
        this.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int bitCount) {
        lengthBitCount = bitCount;
        lengthMask = 0;
        // Builds a mask of bitCount low one bits; for example, 10 gives 1023, and 0 leaves the
        // mask at 0.
        for (int i = 0; i < lengthBitCount; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Length bits, plus 32 for the leading gap int, plus 32 more for a stored total. For
        // example, 10 length bits with end gaps and a -1 total give 74, so characters start at bit
        // 10 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()
                + (hasEndGapsFlag ? 32 : 0) + ((hasEndGapsFlag && lengthIncludingEndGaps == -1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        hasEndGapsFlag = hasEndGaps;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Also recomputed in the length-width setter, so the two setters may run in either order
        // and the offset reflects both.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()
                + (hasEndGapsFlag ? 32 : 0) + ((hasEndGapsFlag && this.lengthIncludingEndGaps == -1) ? 32 : 0);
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
        // Total bits taken by the internal characters, excluding end gaps.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    public char charAt(int index) {
        if(!hasEndGaps()){
            return charAtIgnoringEndGaps(index);
        }
        // Leading gaps occupy positions 0 to leading-1, and positions past the internal characters
        // are trailing gaps.
        int firstUngappedIndex = getLeadingGapsLength();
        if(index < firstUngappedIndex){
            return '-';
        }
        int internalIndex = index - firstUngappedIndex;
        if(internalIndex < getInternalSequenceLength()){
            return (char)(charAtIgnoringEndGaps(internalIndex));
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index) {
        int packedValue = getPackedValueAt(index);
            // A packed value may carry a quality above the state index; the comparison skips the
            // modulo in the common case.
            if (packedValue < states.length) return states[packedValue];
            return states[packedValue % states.length];
    }

    public void getData(int startIndex, int length, byte[] charsOut, byte[] qualitiesOut, int outputStartIndex) {
        if (length == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // fastIndex is the int that holds the first character, bitsLeftInFastIndex counts its
        // unread bits, and fastInt holds those bits shifted down to bit 0.
        int bitOffset = getCharSequenceDataBitOffset() + bitsPerChar * startIndex;
        int fastIndex = bitOffset >> 5;
        int bitsLeftInFastIndex = 32 - (bitOffset & 0x1F);
        int fastInt = (int) (getInt(fastIndex) >>> (32 - bitsLeftInFastIndex));
        int mask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        final int stateCount = states.length;
        if (!hasSequenceQualities()) {
            if (qualitiesOut != null) {
                // Fills the first length entries of qualitiesOut with zero.
                Arrays.fill(qualitiesOut, 0, length, (byte) 0);
            }
            for (int i=0; i < length; i++) {
                bitsLeftInFastIndex -= bitsPerChar;
                int code;
                // The whole code fits in the current int, so it is taken from the low bits.
                if (bitsLeftInFastIndex >= 0) {
                    code = fastInt & mask;
                    fastInt >>>= bitsPerChar;
                } else {
                    // The code straddles two ints: the bits left in fastInt become its high part,
                    // shifted up by the number of bits still needed.
                    code = fastInt << (-bitsLeftInFastIndex);
                    fastInt = getInt(++fastIndex);
                    bitsLeftInFastIndex = 32 + bitsLeftInFastIndex;
                    // bitsLeftInFastIndex is now 32 minus the bits still needed, so its negation
                    // is that count minus 32. Java masks shift distances to five bits, so both
                    // shifts use the needed count. For example, 2 bits left with 3 per char needs
                    // 1 more bit: bitsLeft becomes 31, and 1 << -31 acts as 1 << 1, giving mask 1.
                    int undoLeftShift = (1 << (-bitsLeftInFastIndex)) - 1;
                    code = code + (undoLeftShift & fastInt);
                    fastInt >>>= -bitsLeftInFastIndex;
                }
                // The code indexes states directly here, with no modulo.
                charsOut[outputStartIndex++] = (byte)states[code];
            }
            return;
        }
        boolean isPower;
        int shiftNeeded;
        int charMask;
        // With 4, 8 or 16 states, the character index is the low bits and the quality is the bits
        // above; any other count falls back to division.
        if (stateCount == 4) {
            isPower = true;
            charMask = 3;
            shiftNeeded = 2;
        } else if (stateCount == 8) {
            isPower = true;
            charMask = 7;
            shiftNeeded = 3;
        } else if (stateCount == 16) {
            isPower = true;
            charMask = 15;
            shiftNeeded = 4;
        } else {
            isPower = false;
            charMask = 0;
            shiftNeeded = 0;
        }
        for (int i=0; i < length; i++) {
            bitsLeftInFastIndex -= bitsPerChar;
            int packedValue;
            if (bitsLeftInFastIndex >= 0) {
                packedValue = fastInt & mask;
                fastInt >>>= bitsPerChar;
            } else {
                packedValue = fastInt << (-bitsLeftInFastIndex);
                fastInt = getInt(++fastIndex);
                bitsLeftInFastIndex = 32 + bitsLeftInFastIndex;
                int undoLeftShift = (1 << (-bitsLeftInFastIndex)) - 1;
                packedValue = packedValue + (undoLeftShift & fastInt);
                fastInt >>>= -bitsLeftInFastIndex;
            }
            int quality;
            char character;
            if (isPower) {
                character = states[packedValue & charMask];
                quality = packedValue >>> shiftNeeded;
            } else {
                quality = 0;
                // The packed value is quality times stateCount plus the character index. For
                // example, 5 states and packed value 23 give quality 4 and index 3. The quality is
                // capped at 255 to fit a byte.
                if (packedValue >= stateCount) {
                    quality = packedValue / stateCount;
                    if (quality > 255) {
                        quality = 255;
                    }
                    packedValue = packedValue % stateCount;
                }
                character = states[packedValue];
            }
            charsOut[outputStartIndex] = (byte)character;
            if (qualitiesOut != null) {
                qualitiesOut[outputStartIndex] = (byte)quality;
            }
            ++outputStartIndex;
        }
    }

    /**
     * Reads one code of bitsPerChar bits. A code that straddles two ints takes its high bits from
     * the top of the first int and its low bits from the bottom of the second, matching getData.
     * For example, start bit 30 with width 3 gives the two top bits of int 0 shifted left by one,
     * plus bit 0 of int 1.
     */
    int getPackedValueAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startBitIndex = getCharSequenceDataBitOffset() + bitsPerChar * index;
        int endBitIndex = startBitIndex + bitsPerChar - 1;
        int firstIntIndex = startBitIndex >>> 5;
        int lastIntIndex = endBitIndex >>> 5;

        int rightInt = getInt(firstIntIndex);
        // The unsigned shift clears the upper bits, so a straddling code needs no further mask on
        // this part.
        rightInt = rightInt >>> (startBitIndex & 0x1F);
        if (firstIntIndex == lastIntIndex) {
            return rightInt & ((1 << bitsPerChar) - 1);
        }
        // A value of at most 32 bits can span at most two ints.
        assert (firstIntIndex == (lastIntIndex - 1));
        int bitsOnRight = (endBitIndex & 0x1F) + 1;
        int leftInt = getInt(lastIntIndex) & ((1 << bitsOnRight) - 1);
        return leftInt + (rightInt << bitsOnRight);
    }

    /**
     * Same extraction as getPackedValueAt, but at any offset and width; the trim lengths are read
     * with it.
     */
    private int readBits(int bitOffset, int bitCount){
        int endBitIndex = bitOffset + bitCount - 1;
        int firstIntIndex = bitOffset >>> 5;
        int lastIntIndex = endBitIndex >>> 5;

        int rightInt = getInt(firstIntIndex);
        rightInt = rightInt >>> (bitOffset & 0x1F);
        if (firstIntIndex == lastIntIndex) {
            return rightInt & ((1 << bitCount) - 1);
        }
        assert (firstIntIndex == (lastIntIndex - 1));
        int bitsOnRight = (endBitIndex & 0x1F) + 1;
        int leftInt = getInt(lastIntIndex) & ((1 << bitsOnRight) - 1);
        return leftInt + (rightInt << bitsOnRight);
    }

    public int getTrimDataBitOffset() {
        // Trim fields start right after the last internal character code.
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    public int getNameDataBitOffset() {
        // Skips the two trim fields, each as wide as the length field, when trims are present.
        return getTrimDataBitOffset() + (hasTrims() ? (2 * getNumberOfBitsUsedToStoreLength()) : 0);
    }

    public int length() {
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() : getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex(){
        // First index of the trailing gaps, which is also the exclusive end of the stored
        // characters.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char character){
        // Any sequence flagged with end gaps reports '-' as present without checking the gap
        // counts.
        if(character == '-' && hasEndGaps()){
            return true;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the index table, or with a negative index, has no code in this
        // character set, so it cannot be stored and the scan is skipped.
        if(character < 0 || character >= indexByCharacterCaseSensitive.length) {
            return false;
        }
        if(indexByCharacterCaseSensitive[character] < 0) {
            return false;
        }
        int internalLen = getInternalSequenceLength();
        for(int i=0; i<internalLen; i++) {
            if(charAtIgnoringEndGaps(i) == character) {
                return true;
            }
        }
        return false;
    }

    public int count(char character){
        int count = 0;
        if(character == '-' && hasEndGaps()){
            // Every position outside the internal characters counts as a '-'.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character < 0 || character >= indexByCharacterCaseSensitive.length) {
            return count;
        }
        if(indexByCharacterCaseSensitive[character] < 0) {
            return count;
        }
        int internalLen = getInternalSequenceLength();
        for(int i=0; i<internalLen; i++) {
            if(charAtIgnoringEndGaps(i) == character) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // Picks int 0 with no end gaps, int 2 with end gaps and a stored total, and int 1
        // otherwise. The mask drops the character bits that share that int.
        return (getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask());
    }

    public int getLeadingGapsLength(){
        if(!hasEndGaps()){
            return 0;
        }
        // The leading gap count uses all of int 0, with no mask.
        return getInt(0);  // stored first
    }

    public int getTrailingGapsLength(){
        if(!hasEndGaps()){
            return 0;
        }
        // For example, a total of 100 with 10 leading gaps and 80 internal characters gives 10
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength(){
        if(!hasTrims()){
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength(){
        if(!hasTrims()){
            return 0;
        }
        int lengthBits = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is stored right after the leading trim.
        return readBits(getTrimDataBitOffset() + lengthBits, lengthBits);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bounds are checked against the length including end gaps.
        if(index < 0 || index >= length()){
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->"+length());
        }
        if(!hasEndGaps()){
            return getQualityIgnoringEndGaps(index);
        }
        int firstUngappedIndex = getLeadingGapsLength();
        if(index < firstUngappedIndex){
            // End gap positions have no quality and return Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        int internalIndex = index - firstUngappedIndex;
        if(internalIndex < getInternalSequenceLength()){
            return getQualityIgnoringEndGaps(internalIndex);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int internalIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()){
            throw new UnsupportedOperationException();
        }
        int packedValue = getPackedValueAt(internalIndex);
        char[] states = getStates();
        // The quality is the part of the packed value above the state index.
        return packedValue / states.length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int internalIndex){
        int packedValue = getPackedValueAt(internalIndex);
        int result;
        char[] states = getStates();
        final int stateCount = states.length;
        if (packedValue < stateCount) {
            result = states[packedValue];
        } else {
            result = states[packedValue % stateCount];
        }
        if(hasSequenceQualities()){
            // The quality goes above bit 8. For example, 'A' (65) with quality 30 gives 65 + 7680
            // = 7745.
            result += (packedValue / stateCount) << 8;
        }
        return result;
    }

    /**
     * Counts gaps in the range from start up to, but not including, end. For example, with 5
     * leading gaps and trailing gaps from 15, the range 2 to 20 counts 3 leading gaps, 5 trailing
     * gaps, and each '-' between 5 and 15.
     */
    public int countGaps(int start, int end){
        int gapCount = 0;
        if(end >= getLeadingGapsLength() && start < getTrailingGapsStartIndex()){  // so long as range is not all in the flanking regions
            if(start < getLeadingGapsLength()){
                gapCount += getLeadingGapsLength() - start;
                start = getLeadingGapsLength();
            }
            if(end > getTrailingGapsStartIndex()){
                gapCount += end - getTrailingGapsStartIndex();
                end = getTrailingGapsStartIndex();
            }
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0){  // no gap space in current character set
                return gapCount;
            }
            for(int i=start; i<end; i++){
                if(charAt(i) == '-'){
                    gapCount++;
                }
            }
            return gapCount;
        }
        // The whole range lies in the leading or trailing gaps, so every position counts as a gap.
        return end - start;
    }

    public boolean isEndGap(int index){
        if(!hasEndGaps()){
            return false;
        }
        if(index < getLeadingGapsLength()){
            // A negative index is passed to reportIndexOutOfRange before the end-gap result.
            if(index < 0){
                reportIndexOutOfRange(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()){
            if(index >= length()){
                 reportIndexOutOfRange(index);
             }
             return true;
        }
        return false;
    }

    public boolean isGap(int position){
        if(isEndGap(position)){
            return true;
        }
        // Gaps stored among the internal characters are found by their decoded '-'.
        return charAt(position) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // Assigned to the static field, so every instance shares one accessor.
        this.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

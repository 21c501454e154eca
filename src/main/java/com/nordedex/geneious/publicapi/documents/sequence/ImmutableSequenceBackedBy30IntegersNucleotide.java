/*
 * Packs a nucleotide sequence into thirty int fields (960 bits), read and written by slot number
 * through getInt and setInt. Bits run from bit 0 of slot 0 upward. With end gaps, the header holds
 * a full leading-gap int and possibly a full total-length int. Next come a length field of
 * configurable width, then fixed-width character codes, then optional leading and trailing trim
 * lengths. Layout settings (bits per char, length-field width, end-gap mode, character set) live
 * in static fields written by the *Static setters. Every instance therefore shares one layout, and
 * those setters must run before any decoding accessor is called.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Capacity is fixed at thirty ints. A layout whose header, characters and trims need more than 960
 * bits makes getInt throw IllegalArgumentException.
 */
@SuppressWarnings("all")
class ImmutableSequenceBackedBy30IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * The thirty storage slots, addressed as 0 to 29 by getInt and setInt; bit positions map to
     * slot position >> 5 and bit position & 31.
     */
    private int storedInt0;
    private int storedInt1;
    private int storedInt2;
    private int storedInt3;
    private int storedInt4;
    private int storedInt5;
    private int storedInt6;
    private int storedInt7;
    private int storedInt8;
    private int storedInt9;
    private int storedInt10;
    private int storedInt11;
    private int storedInt12;
    private int storedInt13;
    private int storedInt14;
    private int storedInt15;
    private int storedInt16;
    private int storedInt17;
    private int storedInt18;
    private int storedInt19;
    private int storedInt20;
    private int storedInt21;
    private int storedInt22;
    private int storedInt23;
    private int storedInt24;
    private int storedInt25;
    private int storedInt26;
    private int storedInt27;
    private int storedInt28;
    private int storedInt29;

    /**
     * Width in bits of one packed character code, which also carries the quality part when
     * qualities are present.
     */
    private static int charBitsStatic;
    /**
     * Width of the length field that precedes the character codes; trim lengths use the same
     * width.
     */
    private static int lengthBitCount;
    /**
     * All-ones mask of lengthBitCount bits, used to cut the length out of an int whose upper bits
     * already hold character codes.
     */
    private static int lengthMaskValue;
    /**
     * First bit of character data: lengthBitCount, plus 32 for the leading-gap int when end gaps
     * are present, plus 32 more when the total length is stored per instance.
     */
    private static int dataBitOffsetValue;

    private static boolean endGapsPresent;
    private static boolean trimsPresent;

    /**
     * 0 means no total length, -1 means each instance stores its total length in slot 1, and any
     * other value is the total length shared by every instance.
     */
    private static int sequenceLengthIncludingEndGapsStatic;

    /**
     * Code-to-character table taken from the character set; a packed code indexes it directly or
     * modulo its length.
     */
    private static char states[];
    private static SequenceCharacterSets.CharacterSet characterSet;

    /**
     * Held only through getNamePatternObject and setCompactNamePatternStatic, with no other use
     * here.
     */
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy30IntegersNucleotide(){
    }

    /**
     * Maps a slot number to its field; any value outside 0 to 29, including negatives, hits the
     * default branch.
     */
    public int getInt(int offset){
        switch(offset){
            case 0:
                return storedInt0;
            case 1:
                return storedInt1;
            case 2:
                return storedInt2;
            case 3:
                return storedInt3;
            case 4:
                return storedInt4;
            case 5:
                return storedInt5;
            case 6:
                return storedInt6;
            case 7:
                return storedInt7;
            case 8:
                return storedInt8;
            case 9:
                return storedInt9;
            case 10:
                return storedInt10;
            case 11:
                return storedInt11;
            case 12:
                return storedInt12;
            case 13:
                return storedInt13;
            case 14:
                return storedInt14;
            case 15:
                return storedInt15;
            case 16:
                return storedInt16;
            case 17:
                return storedInt17;
            case 18:
                return storedInt18;
            case 19:
                return storedInt19;
            case 20:
                return storedInt20;
            case 21:
                return storedInt21;
            case 22:
                return storedInt22;
            case 23:
                return storedInt23;
            case 24:
                return storedInt24;
            case 25:
                return storedInt25;
            case 26:
                return storedInt26;
            case 27:
                return storedInt27;
            case 28:
                return storedInt28;
            case 29:
                return storedInt29;
            default:
                throw new IllegalArgumentException("invalid index "+offset+". Expected less than 30");
        }
    }

    /**
     * Write counterpart of getInt with the same 0 to 29 range.
     */
    public void setInt(int offset, int value){
        switch(offset){
            case 0:
                storedInt0 = value;
                return;
            case 1:
                storedInt1 = value;
                return;
            case 2:
                storedInt2 = value;
                return;
            case 3:
                storedInt3 = value;
                return;
            case 4:
                storedInt4 = value;
                return;
            case 5:
                storedInt5 = value;
                return;
            case 6:
                storedInt6 = value;
                return;
            case 7:
                storedInt7 = value;
                return;
            case 8:
                storedInt8 = value;
                return;
            case 9:
                storedInt9 = value;
                return;
            case 10:
                storedInt10 = value;
                return;
            case 11:
                storedInt11 = value;
                return;
            case 12:
                storedInt12 = value;
                return;
            case 13:
                storedInt13 = value;
                return;
            case 14:
                storedInt14 = value;
                return;
            case 15:
                storedInt15 = value;
                return;
            case 16:
                storedInt16 = value;
                return;
            case 17:
                storedInt17 = value;
                return;
            case 18:
                storedInt18 = value;
                return;
            case 19:
                storedInt19 = value;
                return;
            case 20:
                storedInt20 = value;
                return;
            case 21:
                storedInt21 = value;
                return;
            case 22:
                storedInt22 = value;
                return;
            case 23:
                storedInt23 = value;
                return;
            case 24:
                storedInt24 = value;
                return;
            case 25:
                storedInt25 = value;
                return;
            case 26:
                storedInt26 = value;
                return;
            case 27:
                storedInt27 = value;
                return;
            case 28:
                storedInt28 = value;
                return;
            case 29:
                storedInt29 = value;
                return;
            default:
                throw new IllegalArgumentException("invalid index "+offset+". Expected less than 30");
        }
    }

    /**
     * Fixed at 30 because storage is fields rather than an array, so the size cannot change.
     */
    public int getNumberOfIntegersOfStorage() {
        return 30;
    }

    public void setNumberOfIntegersOfStorage(int arrayLength) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * With this false, getQualityIgnoringEndGaps throws UnsupportedOperationException and getData
     * zero-fills qualityOutput.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
    }

    public int getLengthMask() {
         return lengthMaskValue;
    }

    public boolean hasEndGaps() {
        return endGapsPresent;
    }

    /**
     * Resolves the total length from the shared static: 0 gives 0, -1 reads the per-instance value
     * from slot 1, and anything else is returned as is.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(sequenceLengthIncludingEndGapsStatic == 0) {
            return 0;
        }
        else if(sequenceLengthIncludingEndGapsStatic == -1) {
            // Get the value from a stored int
            return getInt(1);
        }
        return sequenceLengthIncludingEndGapsStatic;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return sequenceLengthIncludingEndGapsStatic;
    }

    public int getBitsPerCharIncludingQuality() {
         return charBitsStatic;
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

    /**
     * Writes a static through this, so the value changes for every instance of the class.
     */
    protected void setCompactNamePatternStatic(Object namePatternObject) {
        this.namePatternObject = namePatternObject;
    }

    /**
     * Takes the state table from the character set so that charAtIgnoringEndGaps and getData can
     * index it without going back to the set.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        charBitsStatic = bitsPerChar;
    }

    /**
     * Stores the width, then rebuilds the mask and the data offset, since both depend on it.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBitCount) {
        this.lengthBitCount = lengthBitCount;

        // Each pass shifts left and sets the new low bit, so a width of 5 gives 11111 (31) and a
        // width of 0 gives 0.
        int bits = 0;
        for (int i = 0; i < lengthBitCount; i++) {
            bits *= 2;
            bits ++;
        }
        this.lengthMaskValue = bits;
        // Recomputed from the current end-gap settings; setHasEndGapsStatic does the same, so the
        // offset is right whichever of the two setters runs last. Example: width 20 with end gaps
        // and a -1 total length gives 20 + 32 + 32 = 84.
        dataBitOffsetValue = getNumberOfBitsUsedToStoreLength() +
                (endGapsPresent ? 32 : 0) +
                (endGapsPresent && sequenceLengthIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    /**
     * Both values are static, so this switches the end-gap mode for every instance and recomputes
     * the data offset from the current length-field width.
     */
    public void setHasEndGapsStatic(boolean hasEndGaps, int sequenceLengthIncludingEndGaps) {
        this.endGapsPresent = hasEndGaps;
        this.sequenceLengthIncludingEndGapsStatic = sequenceLengthIncludingEndGaps;

        dataBitOffsetValue = getNumberOfBitsUsedToStoreLength() +
                (this.endGapsPresent ? 32 : 0) +
                (this.endGapsPresent && sequenceLengthIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    /**
     * Trim lengths sit after the character data; turning this on makes getNameDataBitOffset skip
     * two length-width fields.
     */
    protected void setHasTrimsStatic(boolean hasTrims) {
        this.trimsPresent = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return dataBitOffsetValue;
    }

    public boolean hasTrims() {
        return trimsPresent;
    }

    /**
     * Total bits taken by the characters, used to find where the trim fields begin.
     */
    private int getSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Maps an index that includes end gaps onto stored data. With 3 leading gaps and 5 stored
     * chars, index 2 gives '-', index 4 gives stored char 1, and index 9 (6 after subtraction)
     * gives '-'.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int length = getLeadingGapsLength();
        if(index < length) {
            return '-';
        }
        else {
            // Shifts past the leading gaps so the index counts stored characters only.
            index -= length;
            if(index < getInternalSequenceLength()) {
                return charAtIgnoringEndGaps(index);
            }
            else {
                return '-';
            }
        }
    }

    /**
     * Decodes the packed code at a stored-character index and maps it to a character.
     */
    public char charAtIgnoringEndGaps(int index) {
        int stateI  = getPackedCharValue(index);
        char[] states = this.states;
        if (stateI < states.length) {
            return states[stateI];
        } else {
            // A code at or beyond the table length carries quality above the state, so the modulo
            // keeps only the state; with 4 states a code of 9 gives states[1].
            return states[stateI % states.length];
        }
    }

    /**
     * Streams length characters starting at startIndexIncludingEndGaps into output from offset. It
     * keeps the current int shifted so the next code sits in its low bits, and tracks how many
     * valid bits remain. This avoids one getInt call per character.
     */
    public void getData(int startIndexIncludingEndGaps, int length, byte[] output, byte[] qualityOutput, int offset) {
        if(length == 0){
            return;
        }

        // Read once into a local because the loops use it for every character.
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        //first (lowest) 'bit index' of the first char to return
        int bitIndex = startIndexIncludingEndGaps * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        //index of int containing first bit
        int intIndex = bitIndex >> 5;
        //bit offset within int of lowest/first char
        int bitIndexInInt = bitIndex & 31;
        //the current int
        int intValue = getInt(intIndex) >>> bitIndexInInt;
        //number of (valid) bits in intValue
        int bitsRemaining = 32 - bitIndexInInt;

        //mask for lowest/next char's bits
        int bitMask  = (1 << bitsPerCharIncludingQuality) - 1;

        // Read once into locals so the loops do not call the getters per character.
        final char[] states = getStates();
        final int numStates = states.length;

        if(!hasSequenceQualities()) {
            if(qualityOutput != null) {
                // Without qualities, the quality output is zero-filled up to length when it is
                // supplied.
                Arrays.fill(qualityOutput,0,length,(byte)0);
            }
            for(int i = 0; i < length; i++) {
                final int bitsAfterSubtractingWidth = bitsRemaining - bitsPerCharIncludingQuality;
                final int packedCharValue;
                if(bitsAfterSubtractingWidth >= 0) {
                    //can get from the current int
                    packedCharValue = intValue & bitMask;
                    intValue >>>= bitsPerCharIncludingQuality;
                    bitsRemaining = bitsAfterSubtractingWidth;
                }
                else {
                    //need to move into the next int
                    final int numberOfLowBits = -bitsAfterSubtractingWidth;
                    // The code straddles two ints: the bits left in the current int become its
                    // high part and the lowest numberOfLowBits of the next int its low part,
                    // matching getPackedCharValue. Example: 1 bit remaining and width 3 gives
                    // numberOfLowBits 2.
                    int nextValue = (intValue << numberOfLowBits) + (getInt(++intIndex) & ((1 << numberOfLowBits) - 1));
                    bitsRemaining = 32 - numberOfLowBits;
                    // Drops the bits just consumed so the next code again starts at bit 0 of
                    // intValue, with 32 - numberOfLowBits bits valid.
                    intValue = getInt(intIndex) >>> numberOfLowBits;
                    packedCharValue = nextValue;
                }
                // The code indexes the state table directly, without the modulo used by
                // charAtIgnoringEndGaps.
                output[offset++] = (byte)states[packedCharValue];
            }
        }
        else {
            //with 4, 8 or 16 states the state sits in the low bits (mask) and the quality above them (shift)
            int mask = 0;
            int shift = 0;
            // For 4, 8 or 16 states the state count is a power of two, so division and modulo by
            // it reduce to a shift and a mask.
            final boolean useShared = numStates == 4 || numStates == 8 || numStates == 16;
            if(useShared) {
                if(numStates == 4) {
                    mask = 3;
                    shift = 2;
                }
                else if(numStates == 8) {
                    mask = 7;
                    shift = 3;
                }
                else {//16
                    mask = 15;
                    shift = 4;
                }
            }

            for(int i = 0; i < length; i++) {
                final int bitsAfterSubtractingWidth = bitsRemaining - bitsPerCharIncludingQuality;
                final int packedCharValue;
                if(bitsAfterSubtractingWidth >= 0) {
                    //can get from the current int
                    packedCharValue = intValue & bitMask;
                    intValue >>>= bitsPerCharIncludingQuality;
                    bitsRemaining = bitsAfterSubtractingWidth;
                }
                else {
                    //need to move into the next int
                    final int numberOfLowBits = -bitsAfterSubtractingWidth;
                    int nextValue = (intValue << numberOfLowBits) + (getInt(++intIndex) & ((1 << numberOfLowBits) - 1));
                    bitsRemaining = 32 - numberOfLowBits;
                    intValue = getInt(intIndex) >>> numberOfLowBits;
                    packedCharValue = nextValue;
                }
                // Shared case example with 4 states: code 22 (binary 10110) gives state 22 & 3 = 2
                // and quality 22 >>> 2 = 5.
                if(useShared) {
                    output[offset] = (byte)states[packedCharValue & mask];
                    if(qualityOutput != null) {
                        qualityOutput[offset] =(byte)(packedCharValue >>> shift);
                    }
                }
                else {
                    // Other state counts use division. With 5 states, code 13 gives quality 2 and
                    // state index 3. A quotient above 255 is clamped so it still fits the byte
                    // output.
                    int quality = 0;
                    int index = packedCharValue;
                    if(index >= numStates) {
                        quality = index / numStates;
                        if(quality > 255) {
                            quality = 255;
                        }
                        index %= numStates;
                    }
                    output[offset] = (byte)states[index];
                    if(qualityOutput != null) {
                        qualityOutput[offset] = (byte)quality;
                    }
                }
                offset++;
            }
        }
    }

    /**
     * Returns the raw code, state plus any quality, of one stored character. The code is read from
     * one int or from two adjacent ints when it crosses a 32-bit boundary.
     */
    int getPackedCharValue(int index) {
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int startBitIndex = index * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int endBitIndex = startBitIndex + bitsPerCharIncludingQuality - 1;
        // Shifting by 5 divides by 32 to give the slot holding each end of the code.
        int startInt = startBitIndex >>> 5;
        int endInt = endBitIndex >>> 5;
        final int bitIndexInStartInt = startBitIndex & 31;
        int startIntValue = getInt(startInt) >>> bitIndexInStartInt;
        // Both ends lie in the same int, so a shift and a width mask suffice.
        if(startInt == endInt) {
            //one int
            final int result = startIntValue  & ((1 << bitsPerCharIncludingQuality) - 1);
            return result;
        }
        // Holds because a code is never wider than 32 bits, so it spans at most two ints.
        assert startInt == endInt - 1;
        // Counts the code's bits in the second int. Example: width 3 at data offset 10 for index 7
        // gives start bit 31 and end bit 33, so 1 bit from slot 0 and 2 from slot 1.
        final int numberOfHighBits = 1 + (endBitIndex & 31);
        int endIntValue = getInt(endInt);
        // The first int's remaining bits form the high part and the second int's lowest bits the
        // low part, the same order getData uses.
        int result = (startIntValue << numberOfHighBits) +
                (endIntValue  & ((1 << numberOfHighBits) - 1));
        return result;
    }

    /**
     * General form of getPackedCharValue for any start bit and width, used for the trim fields; it
     * uses the same high and low split across two ints.
     */
    private int readBits(int fromIncluding, int numberOfBits) {
        int startInt = fromIncluding >>> 5;
        int endInt = (fromIncluding + numberOfBits - 1) >>> 5;
        int startIntValue = getInt(startInt) >>> (fromIncluding & 31);
        if(startInt == endInt) {
            return startIntValue  & ((1 << numberOfBits) - 1);
        }
        assert startInt == endInt - 1;
        // Number of the value's bits in the second int: one more than the position of its last bit
        // within that int.
        int numberOfHighBits = (1 + (fromIncluding + numberOfBits - 1 & 31));
        int endIntValue = getInt(endInt);
        int result = (startIntValue << numberOfHighBits) +
                (endIntValue  & ((1 << numberOfHighBits) - 1));
        return result;

    }

    /**
     * Trim fields follow straight after the last character's bits.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() +
                + getSequenceDataBitLength();
    }

    /**
     * Skips the two trim fields, each lengthBitCount wide, only when trims are present.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }

    /**
     * With end gaps the length counts leading gaps, stored characters and trailing gaps; otherwise
     * it is just the stored count.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * First index of the trailing gaps, e.g. 3 leading gaps plus 12 stored characters gives 15.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Answers true at once for '-' when end gaps exist, since end gaps read as '-'. A character
     * outside the set's index table, or with a negative entry, is rejected before any scan.
     * Otherwise it does a linear scan of the stored characters.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        final SequenceCharacterSets.CharacterSet charSet = getCharacterSet();
        int[] chars = charSet.getIndexByCharacterCaseSensitive();
        // The bounds test keeps a large char value from indexing past the table.
        if(c >= 0 && c < chars.length) {
            if(chars[c] < 0) {
                return false;
            }
        }
        else {
            return false;
        }
        final int length = getInternalSequenceLength();       
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
        
    }

    /**
     * Same filtering as contains, but counts every match. For '-' it first adds the end-gap
     * positions, which are never stored as characters.
     */
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // The end-gap count is the total length minus the stored length.
            count += length() - getInternalSequenceLength();
        }
        final SequenceCharacterSets.CharacterSet charSet = getCharacterSet();
        int[] chars = charSet.getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < chars.length) {
            if(chars[c] < 0) {
                return count;
            }
        }
        else {
            return count;
        }
        final int length = getInternalSequenceLength();       
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks the slot holding the length field: slot 0 without end gaps, slot 1 after the
     * leading-gap int, or slot 2 when slot 1 holds the per-instance total length.
     */
    public int getInternalSequenceLength() {
        int offset = (hasEndGaps() ?
            (this.getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2 : 1)
            : 0);
        // The mask is needed because the character codes start right after the length bits in the
        // same int.
        return getInt(offset) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, slot 0 holds the leading-gap count as a full int.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Whatever the total holds beyond leading gaps and stored characters: a total of 20 with 3
        // leading and 12 stored gives 5.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first lengthBitCount-wide field after the character data.
        return readBits(getTrimDataBitOffset(),getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsPerValue = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one width further on.
        return readBits(getTrimDataBitOffset()+bitsPerValue,bitsPerValue);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Validates against the full length including end gaps. End-gap positions return
     * Integer.MIN_VALUE rather than a quality. Stored positions are decoded after removing the
     * leading-gap offset.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }
        int length = getLeadingGapsLength();
        if(index < length) {
            return Integer.MIN_VALUE;
        }
        else {
            index -= length;
            if(index < getInternalSequenceLength()) {
                return getQualityIgnoringEndGaps(index);
            }
            else {
                return Integer.MIN_VALUE;
            }
        }
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int stateI = getPackedCharValue(index);
        // Quality is the code divided by the state count, which for 4, 8 or 16 states equals the
        // shift used in getData.
        return stateI / getStates().length;
    }

    /**
     * Packs the character and its quality into one int: the character is added to the quality
     * shifted left by 8. Example: 'A' (65) with quality 30 gives 65 + 7680 = 7745.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int stateI  = getPackedCharValue(index);
        char[] states = getStates();
        int num = states.length;

        char result;
        if (stateI < num) {
            result = states[stateI];
        } else {
            result = states[stateI % num];
        }

        if(hasSequenceQualities()) {
            int qual = stateI / num;
            return result + (qual << 8);
        }
        return result;
    }

    /**
     * Counts gaps in the half-open range from start to end, using indexes that include end gaps.
     * The parts of the range inside leading or trailing gaps are counted arithmetically, and only
     * the stored part is scanned for '-'.
     */
    public int countGaps(int startIndexIncludingEndGaps, int endIndexExcludingEndGaps) {
        // A range ending before the stored characters or starting at or after the trailing gaps is
        // all end gap, so its width is the count.
        if(endIndexExcludingEndGaps < getLeadingGapsLength() ||
                startIndexIncludingEndGaps >= getTrailingGapsStartIndex())
        {
            //the whole range lies within the end gaps
            return endIndexExcludingEndGaps - startIndexIncludingEndGaps;
        }
        int count = 0;
        // Counts and clips off the leading-gap part; with 3 leading gaps a start of 1 adds 2 and
        // moves the start to 3.
        if(startIndexIncludingEndGaps < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - startIndexIncludingEndGaps;
            startIndexIncludingEndGaps = getLeadingGapsLength();
        }
        // Counts and clips off the trailing part; with trailing gaps from 10 an end of 12 adds 2
        // and moves the end to 10.
        if(endIndexExcludingEndGaps > getTrailingGapsStartIndex()) {
            count += endIndexExcludingEndGaps - getTrailingGapsStartIndex();
            endIndexExcludingEndGaps = getTrailingGapsStartIndex();
        }

        // If the character set has no '-' entry, no stored character can be a gap, so the scan is
        // skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            //no gap states so just return the above
            return count;
        }
        for(int i = startIndexIncludingEndGaps; i < endIndexExcludingEndGaps; i++) {
            if(charAt(i) == '-') {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true only for positions in the leading or trailing gaps. Out-of-range indexes are
     * passed to reportIndexOutOfRange only on these two branches, so an index between the gaps is
     * never range-checked here.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
              reportIndexOutOfRange(index);
            }
            return true;
        }
        else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks end gaps first, then whether the character at the index is '-'.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Writes a static through this, so the accessor is shared by every instance of the class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores one amino-acid sequence as bits packed into fifteen int fields, with the layout settings
 * (length width, bits per character, end-gap and trim flags, character set) kept in static fields
 * that every instance of this class shares. The layout is read as bit offsets: optional end-gap
 * header ints, then a length field of lengthBitCount bits, then one packed value per residue, then
 * two trim lengths when trims exist, then name data. The static setters recompute the start of the
 * character data whenever the length width or end-gap settings change, so readers such as
 * getPackedValue, getData and readBits always use the current layout. All character and gap
 * queries go through getInt and these bit offsets.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * The storage is fixed at fifteen ints (480 bits), so the length, packed characters, trims and
 * name data must all fit in that space.
 */
class ImmutableSequenceBackedBy15IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * Bit i of the logical storage is bit (i & 31) of storedInt(i >> 5), counting from the least
     * significant bit.
     */
    private int storedInt0, storedInt1, storedInt2, storedInt3, storedInt4,
            storedInt5, storedInt6, storedInt7, storedInt8, storedInt9, storedInt10, storedInt11, storedInt12, storedInt13, storedInt14;
    
    /**
     * Set through setNumberOfBitsUsedToStoreLengthStatic; because it is static, changing it
     * changes the layout of every existing instance.
     */
    private static int lengthBitCount;
    private static int bitsPerCharIncludingQualityStatic;
    private static int lengthMask;
    /**
     * Bit position where the first packed character starts: the length width, plus 32 when end
     * gaps exist, plus another 32 when the total length is stored per instance.
     */
    private static int charSequenceDataBitOffsetStatic;
    private static boolean endGapsPresent;
    private static boolean trimsPresent;
    /**
     * 0 makes getLengthOfSequenceIncludingEndGaps return 0, -1 means each instance keeps its own
     * total length in int 1, and any other value is a total length shared by all instances.
     */
    private static int storedLengthIncludingEndGaps;
    /**
     * Copy of characterSet.getCharacterSet(), kept so that a packed value can be turned into a
     * character by indexing directly.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    /**
     * Held statically, so a single accessor serves every instance of this class.
     */
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy15IntegersAminoAcid() {
        /**
         * Do nothing. This is to ensure that the constructor does actually exist, so that
         * we can create one by reflection.
         */
    }

    @Override
    public int getInt(int index) {
        // Maps a logical int index onto its field; any index outside 0 to 14, including a negative
        // one, throws IllegalArgumentException.
        switch(index) {
            case 0 : return storedInt0;
            case 1 : return storedInt1;
            case 2 : return storedInt2;
            case 3 : return storedInt3;
            case 4 : return storedInt4;
            case 5 : return storedInt5;
            case 6 : return storedInt6;
            case 7 : return storedInt7;
            case 8 : return storedInt8;
            case 9 : return storedInt9;
            case 10 : return storedInt10;
            case 11 : return storedInt11;
            case 12 : return storedInt12;
            case 13 : return storedInt13;
            case 14 : return storedInt14;
            default : throw new IllegalArgumentException("invalid index "+index+". Expected less than "+15);
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Write counterpart of getInt, with the same 0 to 14 range and the same exception for any
        // other index.
        switch(index) {
            case 0 : storedInt0 = data;
                break;
            case 1 : storedInt1 = data;
                break;
            case 2 : storedInt2 = data;
                break;
            case 3 : storedInt3 = data;
                break;
            case 4 : storedInt4 = data;
                break;
            case 5 : storedInt5 = data;
                break;
            case 6 : storedInt6 = data;
                break;
            case 7 : storedInt7 = data;
                break;
            case 8 : storedInt8 = data;
                break;
            case 9 : storedInt9 = data;
                break;
            case 10 : storedInt10 = data;
                break;
            case 11 : storedInt11 = data;
                break;
            case 12 : storedInt12 = data;
                break;
            case 13 : storedInt13 = data;
                break;
            case 14 : storedInt14 = data;
                break;
            default : throw new IllegalArgumentException("invalid index "+index+". Expected less than "+15);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 15;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        // The number of ints is fixed by the fields, so any attempt to change it is rejected.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
    }

    public int getLengthMask() {
       return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGapsPresent;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // When the shared value is -1, the total length is stored per instance in int 1, and int 0
        // then holds the leading gap count.
        if(storedLengthIncludingEndGaps == 0) {
            return 0;
        }
        if(storedLengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return storedLengthIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return storedLengthIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQualityStatic;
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
        this.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        // The states array must be refreshed together with characterSet, or charAt would decode
        // values using a different alphabet.
        this.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        this.bitsPerCharIncludingQualityStatic = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBitCount) {
        this.lengthBitCount = lengthBitCount;
        // Builds a mask of lengthBitCount low one bits; for example, 3 bits go 0 to 1 to 3 to 7.
        this.lengthMask = 0;
        for(int i=0; i < this.lengthBitCount; i++) {
            lengthMask = lengthMask*2+1;
        }
        // For example, 16 length bits with end gaps and a per-instance total (-1) give an offset
        // of 16 + 32 + 32 = 80.
        charSequenceDataBitOffsetStatic = getNumberOfBitsUsedToStoreLength()+(endGapsPresent ? 32 : 0)+(endGapsPresent && storedLengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        this.endGapsPresent = hasEndGaps;
        storedLengthIncludingEndGaps = lengthOfSequenceIncludingEndGaps;
        // Recomputed here as well as in the length-width setter because the offset depends on both
        // settings, so the result is right whichever setter runs last.
        charSequenceDataBitOffsetStatic = getNumberOfBitsUsedToStoreLength()+(endGapsPresent ? 32 : 0)+(endGapsPresent && storedLengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trimsPresent = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffsetStatic;
    }

    @Override
    public boolean hasTrims() {
        return trimsPresent;
    }

    private int charSequenceBitLength() {
        // Counts only the residues between the end gaps, since end gaps are not stored as packed
        // characters.
        return this.getBitsPerCharIncludingQuality()*this.getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Positions before the leading gaps, or at or past the internal length after shifting, are
        // reported as '-' without reading any bits.
        int startIndex = getLeadingGapsLength();
        if(index < startIndex) {
            return '-';
        }
        index -= startIndex;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int v = getPackedValue(index);
        char[] chars = states;
        // Packed values at or above the alphabet size carry extra information in their higher
        // part; taking the remainder recovers the character, so with 25 states a value of 27 gives
        // states[2].
        if(v < chars.length) {
            return chars[v];
        }
        return chars[v % chars.length];
    }

    @Override
    public void getData(int index, int length, byte[] bases, byte[] quality, int offset) {
        if(length == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Converts a character index to a bit position; for example, 5 bits per character with
        // offset 16 puts index 3 at bit 31, which is int 0 with 1 bit left in it.
        int startBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        int  indexInt =startBit >> 5;
        int bitsFromStart = 32 - (startBit & 31);

        // currentInt is shifted so that the next character's bits are at the bottom, and
        // bitsFromStart counts how many unread bits of the current int remain.
        int currentInt = getInt(indexInt) >>> (32-bitsFromStart);

        // Mask for one whole character; this is only correct while bitsPerChar is below 32.
        int currentMask = (1 << bitsPerChar)-1;

        char[] characterSet = getStates();
        int numberOfCharactersPerState = characterSet.length;
        if(!hasSequenceQualities()) {
            if(quality != null) {
                Arrays.fill(quality, 0, length, (byte)0);
            }
            for(int base=0; base < length; base++) {
                int previousBitsFromStart = bitsFromStart;
                bitsFromStart-=bitsPerChar;
                int index2;
                // A non-negative remainder means the whole character lay inside the current int,
                // so the low bits are taken and then shifted out.
                if(bitsFromStart >= 0) {
                    index2 = currentInt & currentMask;
                    currentInt >>>= bitsPerChar;
                }
                else {
                    // Otherwise the character spans two ints: the leftover bits of the current int
                    // become the high part, and the first -bitsFromStart bits of the next int are
                    // added as the low part, matching getPackedValue.
                    int mask2 = (1 << (-bitsFromStart))-1;
                    int tmp2  = currentInt << (-bitsFromStart);
                    currentInt = getInt(++indexInt);
                    bitsFromStart = 32-(-bitsFromStart);
                    index2 = currentInt & mask2;
                    index2 = index2+tmp2;
                    currentInt >>>= bitsPerChar-previousBitsFromStart;
                }
                // The packed value is used directly as an index into the alphabet, with no
                // remainder taken, unlike charAtIgnoringEndGaps.
                bases[offset++] = (byte)(characterSet[index2]);
            }
        }
        else {
            boolean allAtStart = false;
            int baseMask = 0;
            int shift = 0;
            // When the alphabet size is 4, 8 or 16, the character sits in the low bits and the
            // quality in the bits above them, so mask and shift replace division.
            if(numberOfCharactersPerState == 4) {
                allAtStart = true;
                baseMask = 3;
                shift = 2;
            }
            else if(numberOfCharactersPerState == (1 << 3)) {
                allAtStart = true;
                baseMask = 7;
                shift = 3;
            }
            else if(numberOfCharactersPerState == (1 << 4)) {
                allAtStart = true;
                baseMask = 15;
                shift = 4;
            }

            for(int base=0; base < length; base++) {
                int previousBitsFromStart = bitsFromStart;
                bitsFromStart-=bitsPerChar;
                int tmp;
                if(bitsFromStart >= 0) {
                    tmp = currentInt & currentMask;
                    currentInt >>>= bitsPerChar;
                }
                else {
                    int mask2 = (1 << (-bitsFromStart))-1;
                    int tmp2  = currentInt << (-bitsFromStart);
                    currentInt = getInt(++indexInt);
                    bitsFromStart = 32-(-bitsFromStart);
                    tmp = currentInt & mask2;
                    tmp = tmp+tmp2;
                    currentInt >>>= bitsPerChar-previousBitsFromStart;
                }
                // For example, with 4 states a value of 14 gives character index 14 & 3 = 2 and
                // quality 14 >>> 2 = 3.
                if(allAtStart) {
                    bases[offset] = (byte)(characterSet[tmp & baseMask]);
                    if(quality != null) {
                        quality[offset] = (byte)(tmp >>> shift);
                    }
                }
                else {
                    int qualityValue = 0;
                    int index2 = tmp;
                    // For other alphabet sizes the value is read as quality times size plus
                    // character, and the quality is capped at 255 so it fits in a byte.
                    if(index2 >= numberOfCharactersPerState) {
                        qualityValue = index2/numberOfCharactersPerState;
                        if(qualityValue > 255) {
                            qualityValue = 255;
                        }
                        index2 = index2 % numberOfCharactersPerState;
                    }
                    bases[offset] = (byte)(characterSet[index2]);
                    if(quality != null) {
                        quality[offset] = (byte)qualityValue;
                    }
                }
                offset++;
            }
            
        }
    }

    int getPackedValue(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        // Inclusive last bit of the character; comparing the ints that hold the first and last
        // bits decides whether one or two ints must be read.
        int endBit = startBit+bitsPerChar-1;
        int startInt = startBit >>> 5;
        int endInt = endBit >>> 5;
        int shiftedStartInt = getInt(startInt) >>> (startBit & 31);
        int currentMask;
        if(startInt == endInt) {
            //data all contained within one int
            currentMask = (1 << bitsPerChar)-1;
            return shiftedStartInt & currentMask;
        }
        // A character never spans more than two ints, which holds as long as bitsPerChar is at
        // most 32.
        assert(startInt == endInt-1);
        int bitsInStartInt = 32-(startBit & 31);
        int bitsInEndInt = bitsPerChar-bitsInStartInt;
        int startShifted = shiftedStartInt << bitsInEndInt;
        currentMask = (1 << bitsInEndInt)-1;
        // The bits from the first int become the high-order part; for example, 1 bit from int 0
        // with 4 bits from int 1 gives (bit << 4) + (int1 & 15).
        int bitValue = startShifted+(getInt(endInt) & currentMask);
        return bitValue;
    }
    /**
     * Same decoding as getPackedValue but for any bit position and width, used to read the trim
     * lengths.
     */
    private int readBits(int startBit, int numberOfBits) {
        int endBit = startBit + numberOfBits - 1;
        int startInt = startBit >>> 5;
        int endInt = endBit >>> 5;
        int shiftedStartInt = getInt(startInt) >>> (startBit & 31);
        int currentMask;
        if(startInt == endInt) {
            //data all contained within one int
            currentMask = (1 << numberOfBits)-1;
            return shiftedStartInt & currentMask;
        }
        assert(startInt == endInt-1);
        int bitsInStartInt = 32-(startBit & 31);
        int bitsInEndInt = numberOfBits-bitsInStartInt;
        int startShifted = shiftedStartInt << bitsInEndInt;
        currentMask = (1 << bitsInEndInt)-1;
        int bitValue = startShifted+(getInt(endInt) & currentMask);
        return bitValue;
    }

    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+charSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim lengths, each lengthBitCount bits wide, so the shift left
        // by 1 doubles the width when trims are present.
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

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

    @Override
    public boolean contains(char base) {
        if(base == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexes = getCharacterSet().getIndexByCharacterCaseSensitive();
        //see if this character is in the character set
        if(base < 0 || base >= indexes.length) {
            return false;
        }
        if(indexes[base] < 0) {
            return false;
        }

        for(int i=0, iMax=getInternalSequenceLength(); i < iMax; i++) {
            char c = charAtIgnoringEndGaps(i);
            if(c == base) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char base) {
        int count = 0;
        if(base == '-' && hasEndGaps()) {
            count+=length()-getInternalSequenceLength();
        }

        int[] indexes = getCharacterSet().getIndexByCharacterCaseSensitive();
        //see if this character is in the character set
        if(base < 0 || base >= indexes.length) {
            return count;
        }
        if(indexes[base] < 0) {
            return count;
        }

        for(int i=0, iMax=getInternalSequenceLength(); i < iMax; i++) {
            char c = charAtIgnoringEndGaps(i);
            if(c == base) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field shares an int with the start of the character data, so the mask removes
        // the character bits; it sits in int 0, 1 or 2 depending on how many end-gap header ints
        // come before it.
        return (getInt((hasEndGaps() ? (storedLengthIncludingEndGaps == -1 ? 2 : 1) : 0))) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the whole leading gap count rather than packed bits.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The trailing gaps are whatever remains of the total length after the leading gaps and
        // the stored residues.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first of the two length-width fields that follow the character
        // data.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return readBits(getTrimDataBitOffset()+bitLength, bitLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(position < 0 || position >= length()) {
            throw new IndexOutOfBoundsException("Index "+position + " is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityAtInternalIndex(position);
        }
        int startIndex = getLeadingGapsLength();
        if(position < startIndex) {
            // End-gap positions have no stored quality and return Integer.MIN_VALUE instead of
            // throwing.
            return Integer.MIN_VALUE;
        }
        position -= startIndex;
        if(position < getInternalSequenceLength()) {
            return getQualityAtInternalIndex(position);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityAtInternalIndex(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // This instance reports no qualities, so the call throws before the division; the quotient
        // by the alphabet size is the quality part of the packed value.
        return getPackedValue(index)/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int tmp2 = getPackedValue(index);
        int tmp = tmp2;
        char[] chars = getStates();
        int numberOfCharactersPerState = chars.length;
        int charAndQuality;
        if(tmp < numberOfCharactersPerState) {
            charAndQuality = chars[tmp];
        }
        else {
            charAndQuality = chars[tmp % numberOfCharactersPerState];
        }

        if(hasSequenceQualities()) {
            //shift this over for the second byte
            charAndQuality = charAndQuality+((tmp/numberOfCharactersPerState) << 8);
        }
        return charAndQuality;
    }

    @Override
    public int countGaps(int start, int end) {
        int numberOfGaps = 0;

        // The range is half-open [start, end); a range entirely inside the leading or trailing
        // gaps counts every position without decoding anything.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            //all within end gaps
            return end-start;
        }
        if(start < getLeadingGapsLength()) {
            numberOfGaps+=getLeadingGapsLength()-start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            numberOfGaps+=end-getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // When '-' is not in the alphabet there can be no internal gaps, so only the end-gap count
        // found so far is returned.
        int[] charSet = getCharacterSet().getIndexByCharacterCaseSensitive();
        int gapCharPosition = charSet['-'];
        if(gapCharPosition < 0) {
            return numberOfGaps;
        }
        // By this point start and end have been clipped to the stored residues, so each charAt
        // call here decodes packed bits.
        for(int i=start; i < end; i++) {
            if(charAt(i) == '-') {
                numberOfGaps++;
            }
        }
        return numberOfGaps;
    }

    @Override
    public boolean isEndGap(int base) {
        if(!hasEndGaps()) {
            return false;
        }
        if(base < getLeadingGapsLength()) {
            if(base < 0) {
                // A negative index still falls below the leading gap count, so it is passed to
                // reportIndexOutOfRange before the method answers true.
                reportIndexOutOfRange(base);
            }
            return true;
        }
        else if(base >= getTrailingGapsStartIndex()) {
            if(base >= this.length()) {
                reportIndexOutOfRange(base);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int base) {
        // End gaps are checked first so that positions outside the stored residues are answered
        // without decoding.
        return isEndGap(base) || charAt(base) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // Writes the static field, so the accessor replaces the one used by every instance.
        this.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

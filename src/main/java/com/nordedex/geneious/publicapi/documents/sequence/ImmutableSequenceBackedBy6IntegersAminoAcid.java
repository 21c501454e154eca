/*
 * Stores an immutable amino-acid sequence packed into six int fields, with every layout setting
 * held in static fields shared by all instances. The static setters fix the bit layout: an
 * optional header of end-gap ints, a length field of configurable width, then one packed value per
 * residue, then optional trim lengths, then name data. Readers such as charAt, getData, contains
 * and count all find residues by turning a residue index into a bit position past
 * getCharSequenceDataBitOffset. Because the layout is static, changing it changes how every
 * existing instance of this class is decoded.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy6IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Six words of packed storage, read and written only through getInt and setInt by index 0 to
     * 5. Bits are packed from the low end of each int upward.
     */
    private int storage0;
    private int storage1;
    private int storage2;
    private int storage3;
    private int storage4;
    private int storage5;

    /**
     * Layout settings shared by the whole class, not held per instance; the static setters below
     * must run before any instance is read.
     */
    private static int bitsUsedToStoreLength;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * 0 means every sequence has no end-gap length, -1 means each instance stores its own total
     * length in int 1, and any other value is the one total length used by every instance.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    /**
     * Creates an empty instance; its storage is filled through setInt.
     */
    public ImmutableSequenceBackedBy6IntegersAminoAcid() {
    }

    /**
     * Maps an index to one of the six fields; any index outside 0 to 5, including a negative one,
     * throws.
     */
    public int getInt(int number) {
        switch (number) {
            case 0: return storage0;
            case 1: return storage1;
            case 2: return storage2;
            case 3: return storage3;
            case 4: return storage4;
            case 5: return storage5;
        }
        throw new IllegalArgumentException("invalid index "+number+". Expected less than 6");
    }

    public void setInt(int number, int value) {
        switch (number) {
            case 0: storage0 = value;return;
            case 1: storage1 = value;return;
            case 2: storage2 = value;return;
            case 3: storage3 = value;return;
            case 4: storage4 = value;return;
            case 5: storage5 = value;return;
        }
        throw new IllegalArgumentException("invalid index "+number+". Expected less than 6");
    }

    /**
     * Fixed at six, matching the six storage fields, which is why the setter below always throws.
     */
    public int getNumberOfIntegersOfStorage() {
        return 6;
    }

    public boolean hasSequenceQualities() {
        return false;
    }


    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return bitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return endGaps;
    }

    /**
     * Follows the three cases of the static value: 0 and fixed lengths come from the static field,
     * and only -1 reads the per-instance total from int 1.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthIncludingEndGaps == 0) {
            return 0;
        } else if (lengthIncludingEndGaps != -1) {
            return lengthIncludingEndGaps;
        }
        return getInt(1);
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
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
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy6IntegersAminoAcid.namePattern = namePattern;
    }

    /**
     * states is taken from the character set here, so charAt and getData decode against the set
     * passed in last.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy6IntegersAminoAcid.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy6IntegersAminoAcid.bitsPerChar = bitsPerChar;
    }

    /**
     * The loop builds a mask of numberOfBits low one-bits, e.g. 3 bits gives 0, 1, 3, 7. The
     * offset is recomputed here and in setHasEndGapsStatic, so either call order leaves it
     * consistent once both have run.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        bitsUsedToStoreLength = numberOfBits;
        lengthMask = 0;
        for(int i=0;i<bitsUsedToStoreLength;i++) {
            lengthMask = 2*lengthMask + 1;
        }
        // Residue data starts after the length bits, after a 32-bit leading-gap int when there are
        // end gaps, and after a 32-bit total-length int when that total is stored per instance.
        // For example, 10 length bits with end gaps and -1 gives 10 + 32 + 32 = 74.
        charSequenceDataBitOffset =     getNumberOfBitsUsedToStoreLength() +
                (endGaps ?  32 : 0) +                                        // start gaps
                (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);   // lengthIncludingEndGapsStatic -1?
    }

    public void setHasEndGapsStatic(boolean endGaps, int lengthIncludingEndGaps) {
        ImmutableSequenceBackedBy6IntegersAminoAcid.endGaps = endGaps;
        ImmutableSequenceBackedBy6IntegersAminoAcid.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset =     getNumberOfBitsUsedToStoreLength() +
                (ImmutableSequenceBackedBy6IntegersAminoAcid.endGaps ?  32 : 0) +                                        // start gaps
                (ImmutableSequenceBackedBy6IntegersAminoAcid.endGaps && ImmutableSequenceBackedBy6IntegersAminoAcid.lengthIncludingEndGaps == -1 ? 32 : 0);   // lengthIncludingEndGapsStatic -1?
    }

    protected void setHasTrimsStatic(boolean trims) {
        ImmutableSequenceBackedBy6IntegersAminoAcid.trims = trims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return trims;
    }

    /**
     * Total bits taken by residue data, excluding any end gaps, which are not stored as residues.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps and past the stored residues read as '-', and only the
     * middle range is decoded from storage.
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
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * Packed values at or above the number of states wrap by modulo, e.g. 20 states and value 45
     * gives states[5].
     */
    public char charAtIgnoringEndGaps(int index) {
        int i = getPackedValueAt(index);
        if(i < states.length) {
            return states[i];
        }
        i = i%states.length;
        return states[i];
    }

    /**
     * Decodes length residues from startOffset into byte arrays, walking the bits once instead of
     * calling getPackedValueAt per residue. For example, with 5 bits per residue, a data offset of
     * 10 and startOffset 3, the first bit is 25, so reading starts in int 0 shifted right by 25
     * with 7 bits left in it.
     */
    public void getData(int startOffset, int length, byte[] resultCharArray, byte[] resultQualityArray, int destinationOffset) {
        if(length == 0) {
            return;
        }
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int startOffsetBits = startOffset * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int startIntegerOffset = startOffsetBits >> 5;
        int remainingBitsToMove = startOffsetBits & 31;
        int currentInt = getInt(startIntegerOffset);
        currentInt = (currentInt >>> remainingBitsToMove);
        int remainingBitsInCurrentIndex = 32-remainingBitsToMove;

        int mask = (1 << bitsPerCharIncludingQuality) - 1;
        char[] states = getStates();
        int numberOfStates = states.length;
        // Without qualities, the quality array is zero-filled and each packed value is used
        // directly as a state index.
        if(!hasSequenceQualities()) {
            if(resultQualityArray != null){
                Arrays.fill(resultQualityArray, 0, length, (byte)0);
            }
            for (int i = 0; i < length; i++) {
                int valueIgnoringBecauseNoQuality;
                // The count is reduced before reading; a negative result means the residue
                // straddles into the next int.
                remainingBitsInCurrentIndex -= bitsPerCharIncludingQuality;
                if (remainingBitsInCurrentIndex >= 0) {
                    valueIgnoringBecauseNoQuality = currentInt & mask;
                    currentInt = (currentInt >>> bitsPerCharIncludingQuality);
                } else {
                    int extraBitsRequired = -remainingBitsInCurrentIndex;
                    // The bits left in the current int become the high part of the value, and the
                    // next int supplies the low extraBitsRequired bits, matching the order used by
                    // getPackedValueAt.
                    valueIgnoringBecauseNoQuality = currentInt << extraBitsRequired;
                    startIntegerOffset++;
                    currentInt = getInt(startIntegerOffset);
                    int bitsToMask = 32 - extraBitsRequired;
                    remainingBitsInCurrentIndex = bitsToMask;
                    valueIgnoringBecauseNoQuality +=  currentInt & ((1 << extraBitsRequired) - 1);
                    currentInt >>>= extraBitsRequired;
                }
                resultCharArray[destinationOffset++] = (byte) states[valueIgnoringBecauseNoQuality];
            }
            return;
        }
        int v, index, quality;
        boolean powerOfTwo1Dot2OrFourStates;
        int mask2;
        int bitsOfChar;
        // With 4, 8 or 16 states the residue sits in the low bits and quality in the bits above,
        // so masking and shifting replace division. For example, with 4 states a value of 13 gives
        // state 13 & 3 = 1 and quality 13 >>> 2 = 3.
        if(numberOfStates == 4) {
            powerOfTwo1Dot2OrFourStates = true;
            mask2 = 3;
            bitsOfChar = 2;
        }
        else if (numberOfStates == 8) {
            powerOfTwo1Dot2OrFourStates = true;
            mask2 = 7;
            bitsOfChar = 3;
        }
        else if (numberOfStates == 16) {
            powerOfTwo1Dot2OrFourStates = true;
            mask2 = 15;
            bitsOfChar = 4;
        }
        else{
            powerOfTwo1Dot2OrFourStates = false;
            mask2 = 0;
            bitsOfChar = 0;
        }
        for (int i = 0; i < length; i++) {
            remainingBitsInCurrentIndex -= bitsPerCharIncludingQuality;
            if (remainingBitsInCurrentIndex >= 0) {
                v = currentInt & mask;
                currentInt = (currentInt  >>> bitsPerCharIncludingQuality);
            } else {
                int extraBitsRequired = -remainingBitsInCurrentIndex;
                v = currentInt << extraBitsRequired;
                startIntegerOffset++;
                currentInt = getInt(startIntegerOffset);
                int bitsToMask = 32 - extraBitsRequired;
                remainingBitsInCurrentIndex = bitsToMask;
                v += currentInt & ((1 << extraBitsRequired) - 1);
                currentInt >>>= extraBitsRequired;
            }
            if(powerOfTwo1Dot2OrFourStates){
                resultCharArray[destinationOffset] = (byte)states[v & mask2];
                if(resultQualityArray != null) {
                    resultQualityArray[destinationOffset] = (byte) (v >>> bitsOfChar);
                }
            }
            else {
                // Other state counts store state + quality * numberOfStates, e.g. 20 states and
                // value 45 gives quality 2 and state 5. Quality is capped at 255 so it fits the
                // byte array.
                index = v;
                quality = 0;
                if (v >= numberOfStates) {
                    quality = v / numberOfStates;
                    if (quality > 0xff) {
                        quality = 0xff;
                    }
                    index = index % numberOfStates;
                }
                resultCharArray[destinationOffset] = (byte) states[index];
                if(resultQualityArray != null) {
                    resultQualityArray[destinationOffset] = (byte) quality;
                }
            }
            destinationOffset++;
        }
    }

    /**
     * Reads one residue's packed value. When it straddles two ints, the top bits of the first int
     * form the high part. For example, with 5 bits at bit 30, two bits come from int 0 and three
     * from int 1: v = ((int0 >>> 30) << 3) + (int1 & 7).
     */
    int getPackedValueAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int start = index*bitsPerChar + getCharSequenceDataBitOffset();
        int end = start + bitsPerChar - 1;

        int startIntPos = start >>> 5;
        int endIntPos = end >>> 5;
        int v = getInt(startIntPos) >>> (start & 31);
        if(startIntPos == endIntPos) {
            int mask = (1<<bitsPerChar) - 1 ;
            v = v & mask;
            return v;
        }
        // A value is never wider than 32 bits, so it can span at most two adjacent ints.
        assert startIntPos == endIntPos - 1;
        int bitsInFirstPart = (end&31)+1;
        int mask = (1<<bitsInFirstPart) - 1 ;

        int secondStartIntPos = getInt(endIntPos) &  mask;
        v = (v<<bitsInFirstPart) + secondStartIntPos;
        return v;
    }

    /**
     * Same bit extraction as getPackedValueAt, but from an absolute bit position, used for the
     * trim fields.
     */
    private int readBits(int start, int bitsPerChar) {
        int end = start + bitsPerChar - 1;

        int startIntPos = start >>> 5;
        int endIntPos = end >>> 5;
        int v = getInt(startIntPos) >>> (start & 31);
        if(startIntPos == endIntPos) {
            int mask = (1<<bitsPerChar) - 1 ;
            v = v & mask;
            return v;
        }
        assert startIntPos == endIntPos - 1;
        int bitsInFirstPart = (end&31)+1;
        int mask = (1<<bitsInFirstPart) - 1 ;

        int secondStartIntPos = getInt(endIntPos) &  mask;
        v = (v<<bitsInFirstPart) + secondStartIntPos;
        return v;
    }

    /**
     * Trim data follows directly after the last residue's bits.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    /**
     * With trims, two length-width fields come before the name data, e.g. 10 length bits give 20
     * bits of trims.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims()  ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if(hasEndGaps()){
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' is present whenever end gaps exist. Characters not in the set's case-sensitive index
     * return false without scanning. Otherwise the scan covers only stored residues.
     */
    public boolean contains(char character) {
        if(character == '-' && hasEndGaps()) {
            return true;
        }
        int[] characterIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character < 0 || character >= characterIndex.length || characterIndex[character] < 0) {
            //invalid char
            return false;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for(int i=0;i<internalSequenceLength;i++) {
            if(charAtIgnoringEndGaps(i) == character) {
                return true;
            }
        }
        return false;
    }

    public int count(char character) {
        int result = 0;
        // Each end-gap position counts as one '-', on top of any '-' among the stored residues.
        if(character == '-' && hasEndGaps()) {
            result += length() - getInternalSequenceLength();
        }
        int[] characterIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character < 0 || character >= characterIndex.length || characterIndex[character] < 0) {
            //invalid char
            return result;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for(int i=0;i<internalSequenceLength;i++) {
            if(charAtIgnoringEndGaps(i) == character) {
                result++;
            }
        }
        return result;
    }

    /**
     * The internal length is in the low bits of the int after the header: int 0 without end gaps,
     * int 1 with a fixed or zero total, and int 2 when int 1 holds the per-instance total.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ?  lengthIncludingEndGaps == -1 ? 2 : 1 : 0) & getLengthMask();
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
        // Trailing gaps are whatever remains of the total after the leading gaps and stored
        // residues.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The trailing trim field sits right after the leading one, one length width further on.
     */
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + bits, bits);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * End-gap positions have no quality and return Integer.MIN_VALUE instead of throwing.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()){
            return getQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }

        index -= leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Throws when hasSequenceQualities is false, which it is for this class. Otherwise quality is
     * the packed value divided by the number of states.
     */
    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int i = getPackedValueAt(index);
        i = i/getStates().length;
        return i;
    }

    /**
     * Returns the character code, plus the quality shifted left by 8 when qualities exist, e.g.
     * 'A' (65) with quality 3 gives 65 + 768 = 833.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int i = getPackedValueAt(index);
        char[] states = getStates();
        int numberOfStates = states.length;
        int result;
        if (i < numberOfStates) {
            result = states[i];
        } else {
            result = states[i % numberOfStates];
        }
        if(hasSequenceQualities()) {
            int quality = i / numberOfStates;
            result += ( quality << 8);
        }
        return result;
    }

    /**
     * Counts gaps in the half-open range start to end. A range wholly inside the end gaps counts
     * every position. Otherwise the end-gap parts are counted, the range is clipped to the stored
     * residues, and those are scanned only if '-' is in the character set.
     */
    public int countGaps(int start, int end) {
        int result = 0;
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            //all end gaps
            return end - start;
        }
        if (start < getLeadingGapsLength()) {
            result += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            result += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        int gapIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if(gapIndex >= 0) {
            for (int i = start; i < end; i++) {
                if (charAt(i) == '-') {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Without end gaps this returns false for any index, even one out of range. Only the leading
     * branch checks for negative indices, and only the trailing branch checks past length.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                reportIndexOutOfRange(index);//will throw exception
            }
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                reportIndexOutOfRange(index); //will throw exception
            }
            return true;
        }
        return false;
    }

    /**
     * End gaps short-circuit, so charAt is only consulted for positions inside the stored
     * residues.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Stores one accessor for the whole class; instances keep no copy of their own.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy6IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

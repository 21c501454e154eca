/*
 * Stores one immutable amino-acid sequence as bit fields packed into twenty int fields, 640 bits
 * in all. The layout settings are held in static fields, so every instance of this class shares
 * one layout: length bit width, bits per character, end-gap and trim flags, character set and name
 * pattern. Depending on the end-gap settings, the first ints hold the leading gap length and the
 * length including end gaps, followed by a masked length field. Character codes start at
 * dataBitOffset, then optional trim lengths, then name data. Readers turn a letter index into a
 * bit index and pull a field that may straddle two ints, with bits from the lower-indexed int
 * forming the high part. dataBitOffset is recomputed by both
 * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic, so it is right once both have
 * run, in either order.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Exposes the twenty fields by index through getInt and setInt, so the shared bit-reading code can
 * treat them as one 640-bit array.
 */
class ImmutableSequenceBackedBy20IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument
{

    //the 20 integers hold 640 bits; packed char data starts at bit 'dataBitOffset' of storage1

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
    private int storage20;

    /**
     * Static layout shared by all instances of this class; the instance setters below write these
     * through this, so changing them changes how every existing instance decodes.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int dataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * 0 means the sequence has no length beyond zero, -1 means each instance keeps its own total
     * in int 1, and any other value is the one total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy20IntegersAminoAcid()
    {
    }

    /**
     * Maps index 0..19 to storage1..storage20; any other index, including negatives, falls through
     * to the exception.
     */
    public int getInt(int a)
    {
        switch(a)
        {
            case 0:
            return storage1;
            case 1:
            return storage2;
            case 2:
            return storage3;
            case 3:
            return storage4;
            case 4:
            return storage5;
            case 5:
            return storage6;
            case 6:
            return storage7;
            case 7:
            return storage8;
            case 8:
            return storage9;
            case 9:
            return storage10;
            case 10:
            return storage11;
            case 11:
            return storage12;
            case 12:
            return storage13;
            case 13:
            return storage14;
            case 14:
            return storage15;
            case 15:
            return storage16;
            case 16:
            return storage17;
            case 17:
            return storage18;
            case 18:
            return storage19;
            case 19:
            return storage20;

        }
        throw new IllegalArgumentException("invalid index " + a + ". Expected less than 20");
    }

    /**
     * Same index mapping as getInt; out-of-range indexes throw instead of writing.
     */
    public void setInt(int a, int b)
    {
        switch(a)
        {
            case 0:
            storage1 = b; return;
            case 1:
            storage2 = b; return;
            case 2:
            storage3 = b; return;
            case 3:
            storage4 = b; return;
            case 4:
            storage5 = b; return;
            case 5:
            storage6 = b; return;
            case 6:
            storage7 = b; return;
            case 7:
            storage8 = b; return;
            case 8:
            storage9 = b; return;
            case 9:
            storage10 = b; return;
            case 10:
            storage11 = b; return;
            case 11:
            storage12 = b; return;
            case 12:
            storage13 = b; return;
            case 13:
            storage14 = b; return;
            case 14:
            storage15 = b; return;
            case 15:
            storage16 = b; return;
            case 16:
            storage17 = b; return;
            case 17:
            storage18 = b; return;
            case 18:
            storage19 = b; return;
            case 19:
            storage20 = b; return;
        }
        throw new IllegalArgumentException("invalid index " + a + ". Expected less than 20");
    }

    public int getNumberOfIntegersOfStorage() {
        return 20;
    }

    /**
     * The storage size is fixed at twenty fields, so any request to change it throws.
     */
    public void setNumberOfIntegersOfStorage(int a) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities()
    {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength()
    {
        return lengthBits;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps()
    {
        return endGaps;
    }

    /**
     * With the -1 marker the total is per instance and lives in int 1, after the leading gap
     * length in int 0.
     */
    public int getLengthOfSequenceIncludingEndGaps()
    {
        if(lengthIncludingEndGaps == 0){
            return 0;
        }
        if(lengthIncludingEndGaps == -1)
        {
            // second integer must hold length including end gaps
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    /**
     * Returns the raw static setting, including the 0 and -1 markers, unlike
     * getLengthOfSequenceIncludingEndGaps.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic()
    {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality()
    {
        return bitsPerChar;
    }

    public char[] getStates()
    {
        return states;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet()
    {
        return characterSet;
    }

    public Object getNamePatternObject()
    {
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object namePattern)
    {
        this.namePattern = namePattern;
    }

    /**
     * The states array is the character set's letters, so a packed value (below the state count)
     * is a direct index into it.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar)
    {
        this.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    /**
     * Recomputes the data offset here because it depends on lengthBits; setHasEndGapsStatic does
     * the same for the end-gap terms.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits)
    {
        this.lengthBits = lengthBits;
        // The loop builds 2^lengthBits - 1, e.g. lengthBits 10 gives 1023; with 32 it wraps to -1,
        // all bits set.
        this.lengthMask = 0;
        for (int i = 0; i < this.lengthBits; i++) {
            this.lengthMask = this.lengthMask * 2 + 1;
        }
        // Example: lengthBits 10 with end gaps and the -1 marker gives 10 + 32 + 32 = 74, so data
        // starts at bit 10 of int 2, sharing that int with the length.
        this.dataBitOffset =
             getNumberOfBitsUsedToStoreLength()     //sequence length
            + (endGaps ? 32 : 0)                   //leading gap length
            + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0); //length including end gaps, when not held statically
    }

    public void setHasEndGapsStatic(boolean endGaps, int lengthIncludingEndGaps)
    {
        ImmutableSequenceBackedBy20IntegersAminoAcid.endGaps = endGaps;
        ImmutableSequenceBackedBy20IntegersAminoAcid.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, using the new end-gap
        // settings and the current lengthBits.
        this.dataBitOffset =
             getNumberOfBitsUsedToStoreLength()     //sequence length
             + (ImmutableSequenceBackedBy20IntegersAminoAcid.endGaps ? 32 : 0)                        //leading gap length
             + (ImmutableSequenceBackedBy20IntegersAminoAcid.endGaps  && ImmutableSequenceBackedBy20IntegersAminoAcid.lengthIncludingEndGaps == -1 ? 32 : 0); //length including end gaps, when not held statically
    }


    protected void setHasTrimsStatic(boolean trims)
    {
        this.trims = trims;
    }


    protected int getCharSequenceDataBitOffset()
    {
        return dataBitOffset;
    }

    public boolean hasTrims()
    {
        return trims;
    }

    /**
     * Bits taken by the character data alone, used to find where trim data begins.
     */
    private int getCharSequenceBitLength()
    {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Example with 3 leading gaps and internal length 5: index 2 gives '-', index 4 reads packed
     * letter 1, index 8 gives '-'.
     */
    public char charAt(int indexOfLetter)
    {
        if (!hasEndGaps())
        {
            return charAtIgnoringEndGaps(indexOfLetter);
        }
        int leadingGapLengthOffset = getLeadingGapsLength();
        if (indexOfLetter < leadingGapLengthOffset)
            return '-';
        indexOfLetter -= leadingGapLengthOffset;
        if (indexOfLetter < getInternalSequenceLength())
            return charAtIgnoringEndGaps(indexOfLetter);
        return '-';
    }

    /**
     * A packed value can exceed the state count when quality is folded in above the state; taking
     * the remainder drops the quality, e.g. 20 states and value 47 give states[7].
     */
    public char charAtIgnoringEndGaps(int indexOfLetter)
    {
        int pos = getPackedStateIndex(indexOfLetter);
        if (pos < states.length)
        {
            return states[pos];
        }
        else
        {
            return states[pos % states.length];
        }
    }

    
    /**
     * Decodes numberOfLetters consecutive letters from startPos into dest as bytes, streaming
     * through the ints rather than recomputing each bit index; startPos is relative to the
     * internal sequence, not counting end gaps.
     */
    public void getData(int startPos, int numberOfLetters, byte[] dest, byte[] qualities, int destPos)
    {
        if(numberOfLetters == 0)
            return;
        int docbpc = getBitsPerCharIncludingQuality();
        // Absolute bit position of the first letter; >> 5 selects the int and & 0x1F the bit
        // within it.
        int charIndex = startPos * docbpc + getCharSequenceDataBitOffset();
        int storageIndex = charIndex >> 5;
        int count = charIndex & 0x1F;
        // value keeps the unread bits of the current int shifted down to the low end, and count
        // tracks how many remain.
        int value = (int) getInt(storageIndex) >>> count;
        count = 32 - count;
        final int mask = ( 1 << docbpc ) - 1;

        final char[] states = getStates();
        final int numStates = states.length;
        final boolean useGeneiousCharEncoding = !hasSequenceQualities();
        int temp;

        if (useGeneiousCharEncoding) {

            if (qualities != null)
            {
                // Without stored qualities every requested quality is reported as zero.
                Arrays.fill(qualities, 0, numberOfLetters, (byte) 0);
            }
            
            for(int i = 0; i<numberOfLetters; i++)
            {
                // A negative count means the letter runs past the current int into the next one.
                count -= docbpc;
                if(count >= 0)
                {
                    temp = value & mask;
                    value = value >>> docbpc;
                }
                else
                {
                    // Example: docbpc 5 with 3 bits left gives count -2, so the 3 bits become the
                    // high part, shifted left by 2, the low 2 bits of the next int are added, and
                    // 30 bits remain.
                    count = -count;
                    temp = (int)(value << count);
                    value = (int)getInt(++storageIndex);
                    temp += value & (( 1 << count ) - 1);
                    value = value >>> count;
                    count = 32 - count;
                }

                dest[destPos++] = (byte) states[temp];
            }
        }
        else {
            int qmask = 0;
            int qshift = 0;

            // The state count decides how state and quality are split: powers of two use a mask
            // and shift, other counts use division.
            final boolean isDna = numStates == 4;
            final boolean isRna = numStates == 8;
            final boolean isAmino = numStates == 16;

            if(isDna) {
                qmask = 3;
                qshift = 2;
            }
            else if(isRna) {
                qmask = 7;
                qshift = 3;
            }
            else if(isAmino) {
                qmask = 15;
                qshift = 4;
            }

            for(int i = 0; i<numberOfLetters; i++)
            {
                count -= docbpc;
                if(count >= 0)
                {
                    temp = value & mask;
                    value = value >>> docbpc;
                }
                else
                {
                    count = -count;
                    temp = (int)(value << count);
                    value = (int)getInt(++storageIndex);
                    temp += value & (( 1 << count ) - 1);
                    value = value >>> count;
                    count = 32 - count;
                }

                // Example with 16 states: temp 0x53 gives state index 3 and quality 5.
                if(isDna || isRna || isAmino) {
                    //with 4/8/16 states the low bits hold the state and the
                    //remaining bits hold the quality
                    dest[destPos] = (byte) states[temp & qmask];
                    if(qualities != null) {
                        qualities[destPos] = (byte)(temp >>> qshift);
                    }
                }
                else {
                    // Example with 20 states: temp 47 gives quality 2 and state index 7; quality
                    // is capped at 255 to fit a byte.
                    int qual = 0;
                    if (temp >= numStates)
                    {
                        qual = temp / numStates;
                        if(qual > 255) {
                            qual = 255;
                        }
                        temp = temp % numStates;
                    }
                    dest[destPos] = (byte) states[temp];

                    if (qualities != null) {
                        qualities[destPos] = (byte) qual;
                    }
                }

                destPos += 1;
            }
        }
    }

    /**
     * Reads one letter's packed value; the field may span two ints but never more, as the assert
     * states. Example: 5 bits per char, offset 74, index 10 gives bit 124 to 128, so the top 4
     * bits of int 3 shifted left by 1 plus the low bit of int 4.
     */
    int getPackedStateIndex(int indexOfLetter)
    {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bitIndex = indexOfLetter * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int bitIndexLastBitInd = bitIndex + bitsPerCharIncludingQuality - 1;
        int int1Index = bitIndex >>> 5;
        int int2Index = bitIndexLastBitInd >>> 5;
        int int1PartValue = (int)getInt(int1Index) >>> (bitIndex & 0x1F);
        if(int1Index == int2Index)
        {
            return int1PartValue & ((1 << bitsPerCharIncludingQuality) - 1);
        }
        else
        {
            assert int1Index == int2Index-1;
            int int2PartBitCount = (bitIndexLastBitInd & 0x1F) + 1;
            return (int1PartValue << int2PartBitCount) + ((int)getInt(int2Index) & ((1 << int2PartBitCount) - 1));
        }
    }

    /**
     * Same two-int extraction as getPackedStateIndex, for a field of any given width; used to read
     * trim lengths.
     */
    private int readBitField(int bitIndex, int bitFieldLength)
    {
        int bitIndexLastBitInd = bitIndex + bitFieldLength - 1;
        int int1Index = bitIndex >>> 5;
        int int2Index = bitIndexLastBitInd >>> 5;
        int int1PartValue = (int)getInt(int1Index) >>> (bitIndex & 0x1F);
        if(int1Index == int2Index)
        {
            return int1PartValue & ((1 << bitFieldLength) - 1);
        }
        else
        {
            assert int1Index == int2Index-1;
            int int2PartBitCount = (bitIndexLastBitInd & 0x1F) + 1;
            return (int1PartValue << int2PartBitCount) + ((int)getInt(int2Index) & ((1 << int2PartBitCount) - 1));
        }
    }

    /**
     * Trim lengths follow directly after the last character's bits.
     */
    public int getTrimDataBitOffset()
    {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    /**
     * Name data follows the two trim lengths when trims are present, each lengthBits wide,
     * otherwise it starts where trims would.
     */
    public int getNameDataBitOffset()
    {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length()
    {
        if (hasEndGaps())
        {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex()
    {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' with end gaps enabled answers true without checking the gap lengths; other characters
     * are scanned only inside the internal sequence.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }

        // Characters outside the set's index table or mapped to a negative index cannot be stored,
        // so the scan is skipped.
        int[] charIndices = getCharacterSet().getIndexByCharacterCaseSensitive();

        if (c < 0 || c >= charIndices.length) {
            return false;
        }
        if (charIndices[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();

        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                return true;
        }
        return false;
    }

    public int count(char c) {
        int toReturn = 0;

        if (c == '-' && hasEndGaps()) {
            // End gaps are counted arithmetically as total length minus internal length, and any
            // stored '-' letters are added by the scan below.
            toReturn += length() - getInternalSequenceLength();
        }

        int[] charIndices = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= charIndices.length) {
            return toReturn;
        }
        if (charIndices[c] < 0) {
            return toReturn;
        }

        int length = getInternalSequenceLength();

        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                toReturn += 1;
        }
        return toReturn;
    }

    public int getInternalSequenceLength()
    {
        // The length sits in int 0 without end gaps, int 1 with a shared total, or int 2 when int
        // 1 holds the per-instance total; the mask strips character bits sharing that int.
        return getInt(hasEndGaps() ? (getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2:1) : 0) & getLengthMask();
    }
    
    public int getLeadingGapsLength()
    {
        if(!hasEndGaps())
        {
            return 0;
        }
        return getInt(0);
    }

    public int getTrailingGapsLength()
    {
        if(!hasEndGaps())
        {
            return 0;
        }
        // Example: total 20, 3 leading gaps and internal length 12 give 5 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength()
    {
        if(!hasTrims())
        {
            return 0;
        }
        // Leading trim is the first lengthBits-wide field after the character data.
        return readBitField(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength()
    {
        if(!hasTrims())
        {
            return 0;
        }
        int bitsPerLength = getNumberOfBitsUsedToStoreLength();
        // Trailing trim is the second field, one length width further on.
        return readBitField(getTrimDataBitOffset() + bitsPerLength, bitsPerLength);
    }

    /**
     * @return the sequence length including all gaps (leading, trailing and internal)
     */
    public int getSequenceLength()
    {
        return length();
    }

    /**
     * End-gap positions report Integer.MIN_VALUE; because hasSequenceQualities returns false here,
     * positions inside the internal sequence throw UnsupportedOperationException from
     * getQualityAtIgnoringEndGaps.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException
    {
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        if (!hasEndGaps())
            return getQualityAtIgnoringEndGaps(index);
        int leadingGapLengthOffset = getLeadingGapsLength();
        if (index < leadingGapLengthOffset)
            return Integer.MIN_VALUE;
        index -= leadingGapLengthOffset;
        if (index < getInternalSequenceLength())
            return getQualityAtIgnoringEndGaps(index);
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the quality of a character at a position in the sequence ignoring leading and trailing gaps.
     * @param index the position of the character.  Index is relative to the start of the sequence (ie. starting immediately after any leading gaps)
     * @return the quality of the character at the specified index
     * @throws UnsupportedOperationException if the sequence has no qualities
     */
    int getQualityAtIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException
    {
        if (!hasSequenceQualities())
            throw new UnsupportedOperationException();
        return getPackedStateIndex(index)/getStates().length;
    }

    /**
     * Returns the letter in the low bits with quality, when present, added from bit 8 up; the
     * remainder by the state count strips quality bits from the letter.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int indexOfLetter)
    {
        int pos = getPackedStateIndex(indexOfLetter);
        final char[] states = getStates();
        final int numStates = states.length;
        int result;
        if (pos < numStates)
        {
            result = states[pos];
        }
        else
        {
            result = states[pos%numStates];
        }
        if (hasSequenceQualities())
            result += (pos/numStates) << 8;
        return result;
    }

    /**
     * Counts gaps in [start, stop); if the range starts inside leading gaps the span up to the
     * data is counted by arithmetic, and likewise past the trailing gap start. Example: leading 3,
     * trailing start 10, range 1..12 counts 2 + 2, then scans 3..9.
     */
    public int countGaps(int start, int stop){
        // A range lying entirely within end gaps is all gaps, so its width is returned without
        // reading data.
        if(stop < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return stop - start;
        }
        int gaps = 0;
        if(start < getLeadingGapsLength()){
            gaps += getLeadingGapsLength()-start;
            start = getLeadingGapsLength();
        }
        if(stop > getTrailingGapsStartIndex()){
            gaps += stop - getTrailingGapsStartIndex();
            stop = getTrailingGapsStartIndex();
        }
        // When '-' is not in the character set no stored letter can be a gap, so the interior scan
        // is skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0){
            return gaps;
        }
        for (int i = start; i < stop; i++) {
            if(charAt(i) == '-') {
                gaps++;
            }
        }
        return gaps;
    }

    /**
     * Out-of-range indexes are only checked in the end-gap branches, where they are passed to
     * reportIndexOutOfRange before answering true.
     */
    public boolean isEndGap(int indexOfLetter)
    {
        if(!hasEndGaps())
        {
            return false;
        }
        if(indexOfLetter < getLeadingGapsLength())
        {
            if(indexOfLetter < 0)
            {
                reportIndexOutOfRange(indexOfLetter);
            }
            return true;
        }
        if(indexOfLetter >= getTrailingGapsStartIndex())
        {
            if(indexOfLetter >= length())
            {
                reportIndexOutOfRange(indexOfLetter);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int indexOfLetter)
    {
        // The short-circuit keeps charAt from being called for positions already known to be end
        // gaps.
        return isEndGap(indexOfLetter) || charAt(indexOfLetter) == '-';
    }
    /**
     * The accessor is static, so one value is held for all instances of this class.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor accessor) {
        constructorAccessor = accessor;
    }
    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

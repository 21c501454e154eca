/*
 * Stores one immutable nucleotide sequence with per-base quality scores packed into fourteen int
 * fields, and decodes bases, qualities, end gaps and trims from that bit stream. The bit layout
 * lives in static fields set through the ...Static setters, so every instance shares one layout
 * and reads depend on those setters having run first. The stream starts with a header holding the
 * leading gap count, an optional total length and the internal length. Packed characters follow
 * it, then optional trim lengths, then the region whose offset getNameDataBitOffset returns. Each
 * packed character is read low bits first through getInt, may span two ints, and decodes as
 * quality * numberOfStates + stateIndex.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Capacity is fixed at 14 ints, or 448 bits, shared by header, characters, trims and name data;
 * every chromatogram query reports that no chromatogram exists.
 */
class ImmutableSequenceBackedBy14IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    /**
     * integer0 holds stream bits 0-31, integer1 bits 32-63, and so on; getInt and setInt map an
     * index to these fields.
     */
    private int integer0;
    private int integer1;
    private int integer2;
    private int integer3;
    private int integer4;
    private int integer5;
    private int integer6;
    private int integer7;
    private int integer8;
    private int integer9;
    private int integer10;
    private int integer11;
    private int integer12;
    private int integer13;

    /**
     * All layout fields are static, so a setter call changes how every instance of this class
     * decodes its ints.
     */
    private static int lengthBits;
    private static int bitsPerChar; //bits per character including quality score
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trimsPresent;
    /**
     * 0 means the total length is zero, -1 means each instance stores its own total in int 1, and
     * any other value is the total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] characterStates;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy14IntegersNucleotideGraph() {}

    @Override
    public int getInt(int index) {
        switch(index) {
            case 0: return integer0;
            case 1: return integer1;
            case 2: return integer2;
            case 3: return integer3;
            case 4: return integer4;
            case 5: return integer5;
            case 6: return integer6;
            case 7: return integer7;
            case 8: return integer8;
            case 9: return integer9;
            case 10: return integer10;
            case 11: return integer11;
            case 12: return integer12;
            case 13: return integer13;
            // Any index outside 0..13 lands here, including a bit offset that reads past the
            // 448-bit capacity.
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + getNumberOfIntegersOfStorage());
        }
    }

    @Override
    public void setInt(int index, int value) {
        switch(index) {
            case 0: integer0 = value; return;
            case 1: integer1 = value; return;
            case 2: integer2 = value; return;
            case 3: integer3 = value; return;
            case 4: integer4 = value; return;
            case 5: integer5 = value; return;
            case 6: integer6 = value; return;
            case 7: integer7 = value; return;
            case 8: integer8 = value; return;
            case 9: integer9 = value; return;
            case 10: integer10 = value; return;
            case 11: integer11 = value; return;
            case 12: integer12 = value; return;
            case 13: integer13 = value; return;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + getNumberOfIntegersOfStorage());
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 14;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int integersOfStorage) {
        // The field count is fixed by the class, so resizing is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
     public boolean hasSequenceQualities() {
        // Because this is always true, getData takes its quality-decoding branch and
        // getQualityAtInternalIndex never throws.
        return true;
    }

    public int getChromatogramValue(int positionInChromatogram, int loadedChromatogramNumber) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int loadedChromatogramNumber) {
        return false;
    }

    public int getChromatogramPositionForResidue(int positionInSequence) throws IndexOutOfBoundsException, UnsupportedOperationException {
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
        // With the shared total set to -1, an instance whose int 1 holds 120 reports 120; with a
        // shared value of 80, every instance reports 80.
        return lengthIncludingEndGaps == 0 ? 0 :
                (lengthIncludingEndGaps == -1 ? getInt(1) : lengthIncludingEndGaps);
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
        return characterStates;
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
    protected void setCompactNamePatternStatic(Object pattern) {
        namePattern = pattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsNeededPerChar) {
        ImmutableSequenceBackedBy14IntegersNucleotideGraph.characterSet = characterSet;
        characterStates = characterSet.getCharacterSet();
        bitsPerChar = bitsNeededPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        lengthBits = numberOfBitsUsedToStoreLength;
        // Builds a mask of lengthBits low one-bits; for example 10 bits gives 1023, and 32 bits
        // overflows to -1, which keeps all bits.
        lengthMask = 0;
        for(int i = 0; i < lengthBits; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Character data begins after the length bits, plus 32 bits for the leading gap int when
        // end gaps are on, plus 32 more for a per-instance total; with 10 length bits and both on,
        // data starts at bit 74.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEnds) {
        endGaps = hasEndGaps;
        lengthIncludingEndGaps = lengthIncludingEnds;
        // Same formula as in the length-width setter, so whichever setter runs last computes the
        // offset from both current values.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        trimsPresent = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsPresent;
    }

    private int charSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }
    @Override
    public char charAt(int index) {
        // With 3 leading gaps and 5 internal bases, index 2 returns '-', index 4 reads internal
        // base 1, and index 8 returns '-'.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        return index < getInternalSequenceLength() ? charAtIgnoringEndGaps(index) : '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int packedChar = getPackedCharacter(index);
        char[] states = characterStates;
        // A packed value beyond the state table carries a quality on top, so the modulo recovers
        // the state index.
        return packedChar < states.length ? states[packedChar] : states[packedChar % states.length];
    }

    /**
     * 
     * @param start the start index in the sequence
     * @param length the number of bases to return
     * @param seq the array to put the bases in
     * @param qual the array to put the qualities in (if not null)
     * @param destPosOffset the array index to start putting them into (same offset used for both arrays)
     */
    @Override
    public void getData(int start, int length, byte[] seq, byte[] qual, int destPosOffset) {
        if(length == 0) {
            return;
        }
        //each packed character may span two integers; bits are read from the low end of each integer
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // start is an internal index that ignores end gaps, since it is mapped straight onto the
        // character data.
        int overallBit = start * bitsPerChar + getCharSequenceDataBitOffset();

        // Dividing by 32 picks the int, and the low five bits give the bit position inside it.
        int currentOffset = overallBit >> 5;
        int bitInInt = overallBit & 0x1F;

        int currentRawInt = getInt(currentOffset);
        int roughRawInt = currentRawInt >>> bitInInt;
        int bitsRemainingInInt = 32 - bitInInt;
        // For example, 6 bits per character gives mask 63.
        int mask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int numStates = states.length;
        if(!hasSequenceQualities()) {
            if(qual != null) {
                Arrays.fill(qual, 0, length, (byte) 0);
            }
            for(int i = 0; i < length; i++) {
                int charsWithQuality;
                // A negative result is the number of bits still needed from the next int; with 6
                // bits per character and 2 left, it takes 4 more and leaves 28.
                int newMask = bitsRemainingInInt - bitsPerChar;
                if(newMask >= 0) {
                    charsWithQuality = roughRawInt & mask;
                    roughRawInt = roughRawInt >>> bitsPerChar;
                    bitsRemainingInInt = newMask;
                }
                else {
                    newMask = -newMask;
                    // The bits already held become the high part, so the next int's low bits are
                    // added below them, matching getPackedCharacter.
                    charsWithQuality = (roughRawInt << newMask);
                    currentOffset++;
                    int nextInt = getInt(currentOffset);
                    bitsRemainingInInt = 32 - newMask;
                    charsWithQuality += (nextInt & ((1 << newMask) - 1));
                    roughRawInt = nextInt >>> newMask;
                }
                seq[destPosOffset++] = (byte) states[charsWithQuality];
            }
        }
        else {
            //with a power-of-two number of states the state sits in the low bits and the quality above it
            int maskCharsWithQuality = 0;
            int bitsPerQuality = 0;
            // A power-of-two state count lets a mask take the state and a shift take the quality,
            // with the same result as modulo and division.
            if(numStates == 4) {
                maskCharsWithQuality = 0x03;
                bitsPerQuality = 2;
            }
            else if(numStates == 8) {
                maskCharsWithQuality = 0x07;
                bitsPerQuality = 3;
            }
            else if(numStates == 16) {
                maskCharsWithQuality = 0x0F;
                bitsPerQuality = 4;
            }
            for(int i = 0; i < length; i++) {
                int charsWithQuality;
                int newMask = bitsRemainingInInt - bitsPerChar;
                if(newMask >= 0) {
                    charsWithQuality = roughRawInt & mask;
                    roughRawInt = roughRawInt >>> bitsPerChar;
                    bitsRemainingInInt = newMask;
                }
                else {
                    newMask = -newMask;
                    charsWithQuality = (roughRawInt << newMask);
                    currentOffset++;
                    int nextInt = getInt(currentOffset);
                    bitsRemainingInInt = 32 - newMask;
                    charsWithQuality += (nextInt & ((1 << newMask) - 1));
                    roughRawInt = nextInt >>> newMask;
                }

                // With 4 states, packed value 46 gives state index 2 and quality 11.
                if(maskCharsWithQuality != 0) {
                    seq[destPosOffset] = (byte) states[charsWithQuality & maskCharsWithQuality];
                    if(qual != null)  {
                        qual[destPosOffset] = (byte) (charsWithQuality >>> bitsPerQuality);
                    }
                }
                else {
                    int qualityScore = 0;
                    // With 5 states, packed value 37 gives quality 7 and state index 2; qualities
                    // above 255 are capped so they fit the byte output.
                    if(charsWithQuality >= numStates) {
                        qualityScore = charsWithQuality / numStates;
                        if(qualityScore > 255) {
                            qualityScore = 255;
                        }
                        charsWithQuality = charsWithQuality % numStates;
                    }
                    seq[destPosOffset] = (byte) states[charsWithQuality];
                    if(qual != null) {
                        qual[destPosOffset] = (byte) qualityScore;
                    }
                }

                destPosOffset++;
            }
        }
    }

    /**
     * Returns the packed value at an internal position; with 6 bits per character at bit 30, it
     * joins 2 high bits from int 0 with 4 low bits from int 1.
     */
    int getPackedCharacter(int positionInSequence) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int overallBit = positionInSequence * bitsPerChar + getCharSequenceDataBitOffset();
        int lastBit = overallBit + bitsPerChar - 1;
        int firstIntOffset = overallBit >>> 5;
        int lastIntOffset = lastBit >>> 5;

        int roughBits = getInt(firstIntOffset) >>> (overallBit & 0x1F);
        if(firstIntOffset == lastIntOffset) {
            return roughBits & ((1 << bitsPerChar) - 1);
        }
        else {
            // A character never spans more than two ints, which holds while bitsPerChar is at most
            // 32.
            assert firstIntOffset == lastIntOffset - 1;
            int bitsInLastInt = (lastBit & 0x1F) + 1;
            return (roughBits << bitsInLastInt) + (getInt(lastIntOffset) & ((1 << bitsInLastInt) - 1));
        }
    }


    /**
     * Reads an arbitrary-width field the same way getPackedCharacter reads a character, used for
     * the trim lengths.
     */
    private int readBits(int offsetInBits, int length) {

        int lastBit = offsetInBits + length - 1;
        int firstIntOffset = offsetInBits >>> 5;
        int lastIntOffset = lastBit >>> 5;

        int roughBits = getInt(firstIntOffset) >>> (offsetInBits & 0x1F);
        if(firstIntOffset == lastIntOffset) {
            return roughBits & ((1 << length) - 1);
        }
        else {
            assert firstIntOffset == lastIntOffset - 1;
            int bitsInLastInt = (lastBit & 0x1F) + 1;
            return (roughBits << bitsInLastInt) + (getInt(lastIntOffset) & ((1 << bitsInLastInt) - 1));
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // With 10 length bits, no end gaps, 6 bits per character and 5 bases, characters occupy
        // bits 10-39 and trim data starts at bit 40.
        return getCharSequenceDataBitOffset() + charSequenceDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Trims take two length-width fields, leading then trailing, so in the example above the
        // next region starts at bit 60.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }

    public int length() {
        // The end-gap total already includes the internal bases, so it replaces the internal
        // length.
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() : getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char ch) {
        if(ch == '-' && hasEndGaps()) {
            return true;
        }
        // A character absent from the character set cannot occur, so the linear scan is skipped.
        int[] characterIndices = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(ch < 0 || ch >= characterIndices.length) {
            return false;
        }
        if(characterIndices[ch] < 0) {
            return false;
        }
        for(int i = 0, end = getInternalSequenceLength(); i < end; i++) {
            if(charAtIgnoringEndGaps(i) == ch) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char ch) {
        int count = 0;
        if(ch == '-' && hasEndGaps()) {
            // End gaps are counted directly because charAtIgnoringEndGaps never reads them.
            count += length() - getInternalSequenceLength();
        }
        int[] characterIndices = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(ch < 0 || ch >= characterIndices.length) {
            return count;
        }
        if(characterIndices[ch] < 0) {
            return count;
        }
        for(int i = 0, end = getInternalSequenceLength(); i < end; i++) {
            if(charAtIgnoringEndGaps(i) == ch) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length int is int 0 without end gaps, int 1 after the leading gap int, or int 2 when
        // int 1 holds a per-instance total.
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        // The whole of int 0 is the leading gap count here, unmasked.
        return hasEndGaps() ? getInt(0) : 0;
    }

    @Override
    public int getTrailingGapsLength() {
        // For example, total 20, 3 leading gaps and 12 internal bases leaves 5 trailing gaps.
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength() : 0;
    }

    @Override
    public int getLeadingTrimLength() {
        // The leading trim is the first length-width field after the character data.
        return hasTrims() ? readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength()) : 0;
    }

    @Override
    public int getTrailingTrimLength() {
        // The trailing trim is the second length-width field after the character data.
        return hasTrims() ? readBits(getTrimDataBitOffset() + getNumberOfBitsUsedToStoreLength(), getNumberOfBitsUsedToStoreLength()) : 0;
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The index counts end gaps, so the bound is the full length.
        if(i < 0 || i >= length()) {
            throw new IndexOutOfBoundsException("Index " + i + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityAtInternalIndex(i);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (i < leadingGapsLength) {
            // Integer.MIN_VALUE marks a position that is an end gap and so has no quality.
            return Integer.MIN_VALUE;
        }
        i -= leadingGapsLength;
        return i < getInternalSequenceLength() ? getQualityAtInternalIndex(i) : Integer.MIN_VALUE;
    }

    int getQualityAtInternalIndex(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        // The quotient discards the state index and leaves the quality.
        return getPackedCharacter(i) / getStates().length;
    }

    @Override
     public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedChar = getPackedCharacter(index);
        char[] states = getStates();
        int numStates = states.length;
        int c = packedChar < numStates ? states[packedChar] : states[packedChar % numStates];
        // With 4 states, packed value 9 gives states[1] in the low 8 bits plus 2 << 8 for quality
        // 2.
        return hasSequenceQualities() ? (c + ((packedChar / numStates) << 8)) : c;
    }

    @Override
    public int countGaps(int start, int length) {
        int gapCount = 0;
        // The second argument acts as an exclusive end index; a range entirely inside leading or
        // trailing gaps is all gaps.
        if(length < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return length - start;
        }
        // The range is clipped to the internal bases, counting the clipped end gaps first.
        if(start < getLeadingGapsLength()) {
            gapCount += (getLeadingGapsLength() - start);
            start = getLeadingGapsLength();
        }
        if(length > getTrailingGapsStartIndex()) {
            gapCount += (length - getTrailingGapsStartIndex());
            length = getTrailingGapsStartIndex();
        }
        // If the character set has no gap state, internal bases cannot be gaps and the scan is
        // skipped.
        int gapCharIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if(gapCharIndex < 0) {
            return gapCount;
        }
        for(int i = start; i < length; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;

    }

    @Override
    public boolean isEndGap(int positionInSequence) {
        if(!hasEndGaps()) {
            return false;
        }
        // Any negative position is below the leading gap count, so it reaches
        // reportIndexOutOfRange.
        if(positionInSequence < getLeadingGapsLength()) {
            if(positionInSequence < 0) {
                reportIndexOutOfRange(positionInSequence);
            }
            return true;
        }
        if(positionInSequence >= getTrailingGapsStartIndex()) {
            if(positionInSequence >= length()) {
                reportIndexOutOfRange(positionInSequence);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int positionInSequence) {
        // End gaps are tested first; other positions are gaps only where the stored base is '-'.
        return isEndGap(positionInSequence) || charAt(positionInSequence) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor constructorAccessor) {
        // Shared by every instance, like the other static layout values.
        ImmutableSequenceBackedBy14IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

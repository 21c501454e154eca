/*
 * Holds an immutable nucleotide sequence with a quality for each residue as a bit-packed stream
 * spread over thirty int fields, which getInt and setInt address by index. The stream starts with
 * length headers: a leading-gap count and a per-instance total when end gaps are on, then the
 * internal length. After the headers come one fixed-width code per residue, then two optional trim
 * lengths, and getNameDataBitOffset gives the first bit after those. Every layout setting lives in
 * static fields written by the *Static setters, so all instances share one format and differ only
 * in their thirty ints. Reads split each code into a state index (the remainder after dividing by
 * the number of states) and a quality (the quotient), and the gap methods map outer indexes onto
 * stored residues by skipping leading gaps.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Per-instance state is only the thirty storage ints, 960 bits in all; every format setting is
 * static, so every instance of this class is read with the same layout.
 */
class ImmutableSequenceBackedBy30IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * Bit b of the stream lives in storage(b >> 5) at position b & 31, so a value may straddle two
     * neighbouring fields, and reading past bit 959 makes getInt throw.
     */
    private int
            storage0,
            storage1,
            storage2,
            storage3,
            storage4,
            storage5,
            storage6,
            storage7,
            storage8,
            storage9,
            storage10,
            storage11,
            storage12,
            storage13,
            storage14,
            storage15,
            storage16,
            storage17,
            storage18,
            storage19,
            storage20,
            storage21,
            storage22,
            storage23,
            storage24,
            storage25,
            storage26,
            storage27,
            storage28,
            storage29;

    /**
     * Width in bits of each length field; the internal length and each trim length use it.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low numberOfBitsUsedToStoreLength bits set, separating the internal length from
     * residue bits that share its int.
     */
    private static int lengthMask;
    /**
     * First bit of the residue codes. Both setNumberOfBitsUsedToStoreLengthStatic and
     * setHasEndGapsStatic recompute it, so it is right once both have run, in either order.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * 0 means no total is set, -1 means each instance keeps its total in int 1, and any other
     * value is a total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char [] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;
    
    public ImmutableSequenceBackedBy30IntegersNucleotideGraph() {}

    /**
     * Maps indexes 0 to 29 to the storage fields; any other index, negatives included, throws
     * IllegalArgumentException.
     */
    public int getInt(int index) {
        switch (index) {
            case 0 :
                return storage0;

            case 1 :
                return storage1;

            case 2 :
                return storage2;

            case 3 :
                return storage3;

            case 4 :
                return storage4;

            case 5 :
                return storage5;

            case 6 :
                return storage6;

            case 7 :
                return storage7;

            case 8 :
                return storage8;

            case 9 :
                return storage9;

            case 10 :
                return storage10;

            case 11 :
                return storage11;

            case 12 :
                return storage12;

            case 13 :
                return storage13;

            case 14 :
                return storage14;

            case 15 :
                return storage15;

            case 16 :
                return storage16;

            case 17 :
                return storage17;

            case 18 :
                return storage18;

            case 19 :
                return storage19;

            case 20 :
                return storage20;

            case 21 :
                return storage21;

            case 22 :
                return storage22;

            case 23 :
                return storage23;

            case 24 :
                return storage24;

            case 25 :
                return storage25;

            case 26 :
                return storage26;

            case 27 :
                return storage27;

            case 28 :
                return storage28;

            case 29 :
                return storage29;

            default :
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 30");
        }
    }

    /**
     * Writes by the same index mapping as getInt and throws for any index outside 0 to 29.
     */
    public void setInt(int index, int value) {
        switch (index) {
            case 0 :
                storage0 = value;
                break;

            case 1 :
                storage1 = value;
                break;

            case 2 :
                storage2 = value;
                break;

            case 3 :
                storage3 = value;
                break;

            case 4 :
                storage4 = value;
                break;

            case 5 :
                storage5 = value;
                break;

            case 6 :
                storage6 = value;
                break;

            case 7 :
                storage7 = value;
                break;

            case 8 :
                storage8 = value;
                break;

            case 9 :
                storage9 = value;
                break;

            case 10 :
                storage10 = value;
                break;

            case 11 :
                storage11 = value;
                break;

            case 12 :
                storage12 = value;
                break;

            case 13 :
                storage13 = value;
                break;

            case 14 :
                storage14 = value;
                break;

            case 15 :
                storage15 = value;
                break;

            case 16 :
                storage16 = value;
                break;

            case 17 :
                storage17 = value;
                break;

            case 18 :
                storage18 = value;
                break;

            case 19 :
                storage19 = value;
                break;

            case 20 :
                storage20 = value;
                break;

            case 21 :
                storage21 = value;
                break;

            case 22 :
                storage22 = value;
                break;

            case 23 :
                storage23 = value;
                break;

            case 24 :
                storage24 = value;
                break;

            case 25 :
                storage25 = value;
                break;

            case 26 :
                storage26 = value;
                break;

            case 27 :
                storage27 = value;
                break;

            case 28 :
                storage28 = value;
                break;

            case 29 :
                storage29 = value;
                break;

            default :
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 30");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 30;
    }

    /**
     * Storage is fixed at thirty fields, so every call throws, whatever the argument.
     */
    public void setNumberOfIntegersOfStorage(int number) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true, so getData takes its quality branch and getQualityAt does not throw
     * UnsupportedOperationException.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram traces are held: value lookups throw, and the presence checks report none
     * with a length of 0.
     */
    public int getChromatogramValue(int sequenceIndex, int whichTrace) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int whichTrace) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return endGaps;
    }

    /**
     * Returns 0 when no total is set, the per-instance total from int 1 when the static value is
     * -1, and the shared static total otherwise.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthIncludingEndGaps == 0) {
            return 0;
        } else if (lengthIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthIncludingEndGaps;
        }
    }

    /**
     * Returns the raw static setting, including the 0 and -1 markers that
     * getLengthOfSequenceIncludingEndGaps resolves.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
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

    /**
     * Although it is written through this, the field is static, so the pattern applies to every
     * instance.
     */
    protected void setCompactNamePatternStatic(Object namePattern) {
        this.namePatternObject = namePattern ;
    }

    /**
     * The states array comes from the character set, and its length is the divisor that splits
     * each packed code into a state index and a quality.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bits) {
        characterSet = characters;
        states = characters.getCharacterSet();
        bitsPerCharIncludingQuality = bits;
    }

    /**
     * The loop builds a mask of n low bits by doubling and adding one, so n = 3 gives 1, 3, then
     * 7. The data offset skips the length bits, plus one int for leading gaps when end gaps are
     * on, plus a second int when the total is per instance.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        this.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < this.numberOfBitsUsedToStoreLength ; i++) {
            lengthMask= (lengthMask*2) +1;
        }
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * Uses the same offset rule as setNumberOfBitsUsedToStoreLengthStatic, so the two calls may
     * come in either order. For example, 16 length bits with end gaps and a -1 total give 16 + 32
     * + 32 = 80.
     */
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        endGaps = hasEndGaps;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && this.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        trims = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return trims;
    }

    /**
     * Bits taken by all residue codes, which places the trim section right after them.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * An outer index below the leading-gap count, or at or past leading gaps plus internal length,
     * gives '-'. Other indexes are shifted down by the leading-gap count, so 2 leading gaps and
     * index 5 read internal residue 3.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int startGapEnd = getLeadingGapsLength();
        if(index < startGapEnd) {
            return '-';
        }

        int internalIndex = index - startGapEnd;
        if(internalIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(internalIndex);
        } else {
            return '-';
        }
    }

    /**
     * The index counts stored residues only. A code at or above the number of states carries a
     * quality, so the remainder after dividing by the state count selects the character.
     */
    public char charAtIgnoringEndGaps(int index) {
        int storedValue = getPackedCharValue(index);
        if (storedValue < states.length) {
            return states[storedValue];
        }
        else {
            return states[storedValue - (storedValue/states.length)*states.length];
        }
    }

    /**
     * Decodes length residues from a stored index into sink, and qualities into qualityScoreSink
     * when that is not null. It streams bits through a buffer rather than calling
     * getPackedCharValue for each residue, and a length of 0 returns before any storage is read.
     */
    public void getData(int startIndexInSequence, int length, byte[] sink, byte[] qualityScoreSink, int offsetIntoSink) {
        if(length == 0) {
            return;
        }
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        final int bitsPerCharWithoutQuality = bitsPerCharIncludingQuality;
        int bitOffset = startIndexInSequence*bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();

        // Int holding the first bit; bitOffset & 31 is the bit within it.
        int readInInt = bitOffset >> 5;

        int gobbledBits = bitOffset & 31;

        int nextInt = getInt(readInInt);
        // The unsigned shift leaves only unread bits in the buffer, with zeros above them, and
        // availableInBuffer counts those bits.
        int buffer = nextInt >>> gobbledBits;

        int availableInBuffer = 32 - gobbledBits;
        // Mask for one full code, quality bits included.
        int bufferMask = (1 << bitsPerCharIncludingQuality) - 1;
        final char[] states = getStates();
        final int numberOfStates = states.length;

        if(!hasSequenceQualities()) {
            if(qualityScoreSink != null) {
                Arrays.fill(qualityScoreSink, 0, length, (byte)0);
            }
            for(int i=0; i<length; i++) {
                int storedValue;
                // A negative count after subtracting the width means the code straddles into the
                // next int.
                availableInBuffer -= bitsPerCharWithoutQuality;
                if (availableInBuffer >= 0) {
                    storedValue = buffer & bufferMask;
                    buffer >>>= bitsPerCharWithoutQuality;
                }
                else {
                    // the value continues in the next int: take its low bits
                    int c = (-availableInBuffer);
                    // s is how many of the code's bits lie in the next int. For 5-bit codes
                    // starting at bit 30, 2 bits remain here, so availableInBuffer drops to -3 and
                    // s is 3.
                    int s = (-availableInBuffer);
                    // The bits left in the buffer move up by s and the next int's low s bits are
                    // added below them. The buffer then restarts at bit s of that int with 32 - s
                    // bits available.
                    storedValue = (buffer << s);
                    readInInt++;
                    nextInt = getInt(readInInt);

                    availableInBuffer = 32 - s;
                    storedValue += nextInt & ((1 << s) - 1);
                    buffer = (nextInt >>> c);
                }


                sink[offsetIntoSink + i] = (byte)states[storedValue];


            }
        } else {
            //qualities
            int bufferMaskWithoutQuality = 0;
            int qualityOffsetWithinLong = 0;
            boolean optimised = true;
            // With 4, 8 or 16 states the state count is a power of two, so a mask and a shift
            // replace the division and remainder; other counts use division.
            switch(numberOfStates) {
                case 4 :
                    bufferMaskWithoutQuality = 3;
                    qualityOffsetWithinLong = 2;
                    break;
                case 8 :
                    bufferMaskWithoutQuality = 7;
                    qualityOffsetWithinLong = 3;
                    break;
                case 16 :
                    bufferMaskWithoutQuality = 15;
                    qualityOffsetWithinLong = 4;
                    break;
                default:
                    optimised = false;
            }
            for(int i =0; i < length; i++) {
                int storedValue;
                availableInBuffer -= bitsPerCharIncludingQuality;

                if (availableInBuffer >= 0) {
                    storedValue = buffer & bufferMask;
                    buffer >>>= bitsPerCharIncludingQuality;
                }
                else {
                    // the value continues in the next int: take its low bits
                    int c = (-availableInBuffer);
                    int s = (-availableInBuffer);
                    // Same straddle handling as the branch without qualities.
                    storedValue = (buffer << s);
                    readInInt++;
                    nextInt = getInt(readInInt);

                    availableInBuffer = 32 - s;
                    storedValue += nextInt & ((1 << s) - 1);

                    buffer = (nextInt >>> c);
                }
                // With 4 states, code 14 gives state 14 & 3 = 2 and quality 14 >>> 2 = 3; the byte
                // cast keeps only the low 8 bits of the quality.
                if(optimised) {
                    sink[offsetIntoSink] = (byte)states[storedValue & bufferMaskWithoutQuality];
                    if(qualityScoreSink != null) {
                        qualityScoreSink[offsetIntoSink] = (byte)(storedValue >>> qualityOffsetWithinLong);
                    }
                }
                else {
                    int quality = 0;
                    // Codes below the state count carry quality 0. With 5 states, code 23 gives
                    // quality 4 and state 3, and quotients above 255 are clamped so they fit a
                    // byte.
                    if(storedValue >= numberOfStates) {
                        quality = (storedValue/numberOfStates);
                        if(quality > 255) {
                            quality = 255;
                        }
                        storedValue = storedValue % numberOfStates;
                    }
                    sink[offsetIntoSink] = (byte)states[storedValue];
                    if(qualityScoreSink != null) {
                        qualityScoreSink[offsetIntoSink] = (byte)quality;
                    }
                }
                // The position in both sinks moves on by one per residue.
                offsetIntoSink++;
            }
        }


    }
    
    /**
     * Possible values are all of the characters plus their quality score
     * @param index The index of the character; if hasEndGaps() is true then this index
     * is not corrected for end gaps, it is instead the index in the stored string
     */
    int getPackedCharValue(int index) {

        // Finds one code by its absolute bit position: index times width, plus the data offset
        // that skips the length headers.
        int numberOfBitsNeededForOneChar = getBitsPerCharIncludingQuality();

        int bitOffset = index*numberOfBitsNeededForOneChar + getCharSequenceDataBitOffset();

        int endBit = bitOffset + numberOfBitsNeededForOneChar - 1;

        int startInt = bitOffset >>> 5;

        int endInt = endBit >>> 5;

        int gobbledBits = (bitOffset & 31);
        int bits = getInt(startInt) >>> gobbledBits;
        // When the first and last bits share an int, the shifted value is masked to the code
        // width. For width 5, offset 20 and index 3, bits 35 to 39 sit in int 1, shifted by 3.
        if(startInt == endInt) {			
            //mask out other bits
            int mask = (1 << numberOfBitsNeededForOneChar) -1;

            bits &= mask;
        }
        else {
            // The assert records that a code spans at most two ints.
            assert(startInt == endInt -1);
            // s counts the code's bits in the second int; the bits from the first int are moved
            // above them and the low s bits of the second int are added. Width 5 at bit 30 gives
            // endBit 34 and s = 3.
            int s = 1 + (endBit & 0x1f);

            bits = (bits << s);
            int nextInt = getInt(endInt);
            bits += nextInt & ((1 << s) - 1);
        }
        return bits;
    }

    /**
     * Same two-int read as getPackedCharValue, but for any width starting at an absolute bit; the
     * trim lengths are read this way.
     */
    private int readBits(int bitOffset, int numberOfBits) {

        int endBit = bitOffset + numberOfBits - 1;

        int startInt = bitOffset >>> 5;

        int endInt = endBit >>> 5;

        int gobbledBits = (bitOffset & 31);
        int bits = getInt(startInt) >>> gobbledBits;
        if (startInt == endInt) {			
            //mask out other bits
            int mask = (1 << numberOfBits) -1;

            bits &= mask;
        }
        else {
            assert(startInt == endInt -1);
            int s = 1 + (endBit & 0x1f);

            bits = (bits << s);
            int nextInt = getInt(endInt);
            bits += nextInt & ((1 << s) - 1);
        }
        return bits;
    }

    /**
     * Trim data starts right after the last residue code.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength() ;
    }

    /**
     * When trims are on, two trim lengths follow, each numberOfBitsUsedToStoreLength wide; this is
     * the first bit after them.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + ( hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the total comes from getLengthOfSequenceIncludingEndGaps; without them it is
     * the stored internal length.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * First outer index of the trailing gaps.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' counts as present whenever end gaps exist. A character with no entry in the character
     * set's case-sensitive index is rejected before scanning, and the scan covers stored residues
     * only.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indecies = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indecies.length) {
            return false;
        }

        int charIndex = indecies[c];
        if(charIndex < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count =0;
        if(c == '-' && hasEndGaps()) {
            // For '-', the end-gap positions are counted arithmetically first, then the scan below
            // adds stored '-' residues.
            count += length() - getInternalSequenceLength() ;
        }

        int[] indecies = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indecies.length) {
            return count;
        }

        int charIndex = indecies[c];
        if(charIndex < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * The internal length sits in the low bits of int 0 without end gaps, int 1 when end gaps are
     * on and the total is not per instance, and int 2 when it is; the mask strips residue bits
     * sharing that int.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * Int 0 holds the leading-gap count whenever end gaps are on.
     */
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return  getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Whatever of the total remains after leading gaps and stored residues.
        return  getLengthOfSequenceIncludingEndGaps() - getInt(0) -  getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field after the residue codes.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return readBits(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Range-checked against the outer length including end gaps; end-gap positions return
     * Integer.MIN_VALUE, and other indexes are shifted by the leading-gap count.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        } else {
            if(hasEndGaps()) {
                int startGapEnd = getLeadingGapsLength();
                if(index < startGapEnd) {
                    return Integer.MIN_VALUE;
                }

                int correctedIndex = index - startGapEnd;
                if(correctedIndex < getInternalSequenceLength()) {
                    return getQualityAt(correctedIndex);
                } else {
                    return Integer.MIN_VALUE;
                }
            } else {
                return getQualityAt(index);
            }
        }
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        } else {
            // The quotient of the packed code by the state count is the quality, so 23 with 5
            // states gives 4.
            return getPackedCharValue(index)/(getStates().length);
        }
    }

    /**
     * Returns the character code plus the quality shifted left by 8. With 4 states, code 14 gives
     * states[2] plus 3 << 8.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int storedValue = getPackedCharValue(index);
        int result = 0;
        char[] characters = getStates();
        int l = characters.length;
        if (storedValue < l) {
            result = characters[storedValue];
        }
        else {
            result = characters[storedValue - (storedValue/l)*l];
        }
        if(hasSequenceQualities()) {
            result += (storedValue / l) << 8;
        }
        return result;
    }

    /**
     * Counts gaps from start inclusive to end exclusive. A range wholly inside the leading or
     * trailing gaps returns end - start; otherwise the end-gap parts are added and clipped off.
     * With 3 leading gaps and 5 residues, the range 1 to 10 adds 2 and 2, then scans 3 to 7.
     */
    public int countGaps(int start, int end) {
        int gaps = 0;
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }
        if (start < getLeadingGapsLength()) {
            gaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            gaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // Stored residues are scanned only when '-' has an index in the character set.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = start; i < end; i++) {
                if (charAt(i) == '-') {
                    gaps++;
                }
            }
        }
        return gaps;
    }

    /**
     * Without end gaps nothing is an end gap. Inside the gap branches, a negative index or one at
     * or past length() is passed to reportIndexOutOfRange.
     */
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
        if (index < getLeadingGapsLength()) {
            if (index < 0) reportIndexOutOfRange(index);
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) reportIndexOutOfRange(index);
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // End gaps are checked first; otherwise charAt decides.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is stored in a static field, so one accessor serves every instance.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

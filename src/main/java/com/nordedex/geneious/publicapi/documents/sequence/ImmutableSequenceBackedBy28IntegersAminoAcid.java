/*
 * Stores an amino-acid sequence as a bit-packed record spread over 28 int fields, which getInt and
 * setInt expose by index. Every layout setting lives in static fields shared by all instances of
 * this class and is set through the *Static setters, so instances differ only in their 28 ints.
 * The record holds, in order, end-gap ints when end gaps are present, a length field of
 * bitsUsedToStoreLength bits, one packed value per residue, and then optional leading and trailing
 * trim lengths. The name data starts after those. Both setNumberOfBitsUsedToStoreLengthStatic and
 * setHasEndGapsStatic recompute the start of the residue data, so whichever of them runs last
 * leaves it consistent.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Immutable protein sequence whose packed data is stored in 28 int fields.
 *
 */
class ImmutableSequenceBackedBy28IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {


    /**
     * The 28 ints give 896 bits of packed storage; bit n lives in int n >> 5 at bit position n &
     * 31.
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

    /**
     * Layout settings shared by every instance; changing one reinterprets the bits of all existing
     * instances of this class.
     */
    private static int bitsUsedToStoreLength;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * 0 means no stored total, -1 means the total including end gaps is read per instance from int
     * 1, and any other value is the total shared by every instance.
     */
    private static int storedLengthIncludingEndGaps;
    /**
     * Cached from characterSet so that a packed value can be turned into a char by a plain array
     * lookup.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    /**
     * Fields start at zero; callers fill the record through setInt after the static layout has
     * been configured.
     */
    public ImmutableSequenceBackedBy28IntegersAminoAcid() {
    }

    /**
     * The storage is kept in separate fields rather than an array, so index-based access is routed
     * through a switch; indexes outside 0 to 27 throw.
     */
    @Override
    public int getInt(int index) {
        switch(index) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 28);
        }
    }

    @Override
    public void setInt(int index, int newInt) {
        switch(index) {
            case 0:
                storedInt0 = newInt;
                break;
            case 1:
                storedInt1 = newInt;
                break;
            case 2:
                storedInt2 = newInt;
                break;
            case 3:
                storedInt3 = newInt;
                break;
            case 4:
                storedInt4 = newInt;
                break;
            case 5:
                storedInt5 = newInt;
                break;
            case 6:
                storedInt6 = newInt;
                break;
            case 7:
                storedInt7 = newInt;
                break;
            case 8:
                storedInt8 = newInt;
                break;
            case 9:
                storedInt9 = newInt;
                break;
            case 10:
                storedInt10 = newInt;
                break;
            case 11:
                storedInt11 = newInt;
                break;
            case 12:
                storedInt12 = newInt;
                break;
            case 13:
                storedInt13 = newInt;
                break;
            case 14:
                storedInt14 = newInt;
                break;
            case 15:
                storedInt15 = newInt;
                break;
            case 16:
                storedInt16 = newInt;
                break;
            case 17:
                storedInt17 = newInt;
                break;
            case 18:
                storedInt18 = newInt;
                break;
            case 19:
                storedInt19 = newInt;
                break;
            case 20:
                storedInt20 = newInt;
                break;
            case 21:
                storedInt21 = newInt;
                break;
            case 22:
                storedInt22 = newInt;
                break;
            case 23:
                storedInt23 = newInt;
                break;
            case 24:
                storedInt24 = newInt;
                break;
            case 25:
                storedInt25 = newInt;
                break;
            case 26:
                storedInt26 = newInt;
                break;
            case 27:
                storedInt27 = newInt;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 28);
        }
    }

    /**
     * Fixed at 28, which matches the cases handled by getInt and setInt.
     */
    @Override
    public int getNumberOfIntegersOfStorage() {
        return 28;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int integersOfStorage) {
        // The storage size is fixed by the field count, so resizing is rejected.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        //Amino acid sequences never have qualities
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return bitsUsedToStoreLength;
    }

    /**
     * All ones in the low bitsUsedToStoreLength bits; it isolates the length field from the
     * residue bits that share its int.
     */
    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A stored value of 0 means no total is recorded, so 0 is returned.
        if(storedLengthIncludingEndGaps == 0) {
            return 0;
        }
        if(storedLengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return storedLengthIncludingEndGaps;
    }

    /**
     * Returns the raw setting, including the -1 and 0 sentinels, without reading int 1.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return storedLengthIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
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
        ImmutableSequenceBackedBy28IntegersAminoAcid.namePatternObject = namePatternObject;
    }

    /**
     * states is taken from the character set at the same moment, so getStates and getCharacterSet
     * stay in step.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy28IntegersAminoAcid.characterSet = characterSet;
        ImmutableSequenceBackedBy28IntegersAminoAcid.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy28IntegersAminoAcid.bitsPerChar = bitsPerChar;
    }

    /**
     * Any earlier end-gap setting is folded into the recomputed data offset below.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsUsedToStoreLength) {
        ImmutableSequenceBackedBy28IntegersAminoAcid.bitsUsedToStoreLength = bitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < bitsUsedToStoreLength; i++) {
            // Each pass appends a 1 bit, so 10 passes give 1023; at 32 passes the int overflows to
            // all ones.
            lengthMask = (lengthMask * 2) + 1;            
        }
        // The residue data follows the length field and, with end gaps, also the 32-bit
        // leading-gap int and, for the -1 sentinel, the 32-bit total int; for example, 10 length
        // bits with end gaps and -1 gives 10 + 32 + 32 = 74.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0)
                + (hasEndGapsFlag && storedLengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int storedLengthIncludingEndGaps) {
        ImmutableSequenceBackedBy28IntegersAminoAcid.hasEndGapsFlag = hasEndGaps;
        ImmutableSequenceBackedBy28IntegersAminoAcid.storedLengthIncludingEndGaps = storedLengthIncludingEndGaps;
        // This is the same formula as in setNumberOfBitsUsedToStoreLengthStatic, so the offset is
        // right whichever setter runs second.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0)
                + (hasEndGapsFlag && ImmutableSequenceBackedBy28IntegersAminoAcid.storedLengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy28IntegersAminoAcid.hasTrimsFlag = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    /**
     * This is the total width of the residue data, which tells where the trim data begins.
     */
    private int getCharSequenceBitLength() {
        return (getBitsPerCharIncludingQuality() * getInternalSequenceLength());
    }

    @Override
    public char charAt(int charIndex) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(charIndex);
        }
        // Positions are in full coordinates: with 3 leading gaps and 10 residues, charAt(5) reads
        // residue 2, while charAt(1) and charAt(14) both return '-'.
        int leadingGaps = getLeadingGapsLength();
        if(charIndex < leadingGaps) {
            return '-';
        }
        charIndex -= leadingGaps;
        if(charIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(charIndex);
        }
        return '-';
    }

    /**
     * Returns the character at the specified position, ignoring the end gaps.
     * @param charIndex The index (in the internal sequence) of the char to return
     * @return The char at the specified position
     */
    @Override
    public char charAtIgnoringEndGaps(int charIndex) {
        // The packed value is the index into states, possibly combined with a quality as quality *
        // states.length + index.
        int index = getPackedCharIndex(charIndex);
        if(index < states.length) return states[index];
        // The remainder strips any quality multiple and leaves the state index; for example, with
        // 20 states a packed 45 maps to states[5].
        return states[index % states.length];
    }


    /**
     * Copies chars (and qualities, if requested) into the given arrays, starting from the specified index (ignoring end gaps).
     * Qualities are capped at 255. When the sequence has no qualities, the qualities array is filled with zeros.
     */
    @Override
    public void getData(int indexToStartAt, int lengthToGet, byte[] result, byte[] qualitiesResult, int startPos) {
        // A zero-length request returns before any storage is touched.
        if(lengthToGet == 0) return;
        int numberOfBitsUsedForStoringChar = getBitsPerCharIncludingQuality();
        // The offset is in bits from the start of int 0 and skips the header fields; for example,
        // 5 bits per char, offset 10 and start index 4 give bit 30.
        int bitOffset = indexToStartAt * numberOfBitsUsedForStoringChar + getCharSequenceDataBitOffset();

        // Bit 30 lies in int 0 and is 30 bits in, so after shifting only 2 bits of that int remain
        // in dataSoFar.
        int startIntIndex = bitOffset >> 5;
        int bitsToShiftRight = bitOffset & 31;
        int dataSoFar = getInt(startIntIndex) >>> bitsToShiftRight;
        int bitsLeftInDataSoFar = 32 - bitsToShiftRight;

        // For example, 5 bits per char give a mask of 31, which selects one packed value from the
        // low end of dataSoFar.
        int mask = (1 << numberOfBitsUsedForStoringChar) - 1;
        final char[] states = getStates();
        final int numberOfStates = states.length;

        int charFromData;
        // hasSequenceQualities always returns false in this class, so this branch is the one taken
        // here.
        if (!hasSequenceQualities()) {
            if(qualitiesResult != null) {
                Arrays.fill(qualitiesResult, 0, lengthToGet,  (byte)0);
            }
            for (int charCount = 0; charCount < lengthToGet; charCount++) {
                // A negative result means the current value straddles two ints.
                int bitsStillLeft = bitsLeftInDataSoFar - numberOfBitsUsedForStoringChar;
                if (bitsStillLeft >= 0) {
                    charFromData = dataSoFar & mask;
                    bitsLeftInDataSoFar = bitsStillLeft;
                    dataSoFar >>>= numberOfBitsUsedForStoringChar;
                }
                else {
                    // A value that straddles two ints keeps its high bits at the top of the first
                    // int and its low bits at the bottom of the next. The leftover bits are
                    // therefore shifted up and the next int's low bits are added below them, which
                    // is the same order getPackedCharIndex uses.
                    int bitsWeNeedFromNextInt = -bitsStillLeft;
                    charFromData = (int) (dataSoFar << bitsWeNeedFromNextInt);
                    dataSoFar = getInt(++startIntIndex);
                    bitsLeftInDataSoFar = 32 - bitsWeNeedFromNextInt;
                    int maskNow = (1 << bitsWeNeedFromNextInt) - 1;
                    charFromData += dataSoFar & maskNow;
                    dataSoFar >>>= bitsWeNeedFromNextInt;
                }
                // The packed value is used directly as the state index, with no modulo.
                result[startPos++] = (byte) states[charFromData];
            }
        }
        else {
            int quality;
            boolean canDoArithmeticOnQualityAndChar;
            int charMask,  qualityBitShift;

            // With 4, 8 or 16 states, the state index occupies the low log2(states) bits and the
            // quality sits above it, so the two can be split with a mask and a shift.
            if (numberOfStates == 4) {
                canDoArithmeticOnQualityAndChar = true;
                charMask = 3;
                qualityBitShift = 2;
            } else if (numberOfStates == 8) {
                canDoArithmeticOnQualityAndChar = true;
                charMask = 7;
                qualityBitShift = 3;
            } else if (numberOfStates == 16) {
                canDoArithmeticOnQualityAndChar = true;
                charMask = 15;
                qualityBitShift = 4;
            } else {
                canDoArithmeticOnQualityAndChar = false;
                charMask = 0;
                qualityBitShift = 0;
            }

            // The bit-walking logic here is the same as in the no-quality loop above; only the
            // decoding of each value differs.
            for (int charCount = 0; charCount < lengthToGet; charCount++) {
                int bitsStillLeft = bitsLeftInDataSoFar - numberOfBitsUsedForStoringChar;
                if (bitsStillLeft >= 0) {
                    charFromData = dataSoFar & mask;
                    bitsLeftInDataSoFar = bitsStillLeft;
                    dataSoFar >>>= numberOfBitsUsedForStoringChar;

                }
                else {
                    int bitsWeNeedFromNextInt = -bitsStillLeft;
                    charFromData = (int) (dataSoFar << bitsWeNeedFromNextInt);
                    dataSoFar = getInt(++startIntIndex);
                    bitsLeftInDataSoFar = 32 - bitsWeNeedFromNextInt;
                    int maskNow = (1 << bitsWeNeedFromNextInt) - 1;

                    charFromData += dataSoFar & maskNow;
                    dataSoFar >>>= bitsWeNeedFromNextInt;
                }

                if (canDoArithmeticOnQualityAndChar) {
                    // For example, with 4 states a packed 22 gives state 22 & 3 = 2 and quality 22
                    // >>> 2 = 5.
                    result[startPos] = (byte) states[charFromData & charMask];
                    if(qualitiesResult != null) {
                        qualitiesResult[startPos] = (byte) (charFromData >>> qualityBitShift);
                    }
                }
                else {
                    // For other state counts the value is split by division, and the quality is
                    // capped at 255 so that it fits the byte array.
                    quality = 0;
                    if(charFromData >= numberOfStates) {
                        quality = charFromData / numberOfStates;
                        if(quality > 255) {
                            quality = 255;
                        }
                        charFromData = charFromData % numberOfStates;
                    }
                    result[startPos] = (byte) states[charFromData];
                    if(qualitiesResult != null) {
                        qualitiesResult[startPos] = (byte) quality;
                    }

                }
                startPos++;
            }
        }
    }

    /**
     * Reads the packed value (char index, combined with the quality if stored) at the given position of the internal sequence.
     */
    int getPackedCharIndex(int nucleotideIndex) {
        // Reads one packed value at an internal (gap-free) position using the same bit layout as
        // getData.
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bitOffset = nucleotideIndex * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();

        int lastBitIndex = bitOffset + bitsPerCharIncludingQuality - 1;
        int startIntIndex = bitOffset >>> 5;
        int lastIntIndex = lastBitIndex >>> 5;

        int bitsToShiftRight = bitOffset & 31;
        int lowData = getInt(startIntIndex) >>> bitsToShiftRight;
        // For example, 5 bits per char at bit 35 gives bits 35 to 39, all in int 1, so a single
        // shift and mask is enough.
        if(startIntIndex == lastIntIndex) {
            //Common case - we're just from 1 int so return that plus a mask
            return lowData & ((1 << bitsPerCharIncludingQuality) - 1);
        }
        // A value is narrower than 32 bits, so it can span at most two adjacent ints.
        assert startIntIndex == lastIntIndex - 1;

        // At bit 30 with 5 bits the last bit is 34, so 3 bits come from int 1 and 2 bits come from
        // the top of int 0.
        int bitsToShiftLeft = (lastBitIndex & 31) + 1;
        int secondPart = getInt(lastIntIndex) & ((1 << bitsToShiftLeft) - 1);

        // The first int's bits are the high part, which matches the straddling order used by
        // getData.
        return (lowData << bitsToShiftLeft) + secondPart;
    }

    /**
     * This is the same two-int extraction as getPackedCharIndex but with an explicit width; it is
     * used for the trim length fields.
     */
    private int readBits(int bitOffset, int length) {
        int lastBitIndex = bitOffset + length - 1;
        int startIntIndex = bitOffset >>> 5;
        int lastIntIndex = lastBitIndex >>> 5;

        int bitsToShiftRight = bitOffset & 31;
        int lowData = getInt(startIntIndex) >>> bitsToShiftRight;
        if(startIntIndex == lastIntIndex) {
            //Common case - we're just from 1 int so return that plus a mask
            return lowData & ((1 << length) - 1);
        }
        assert startIntIndex == lastIntIndex - 1;

        int bitsToShiftLeft = (lastBitIndex & 31) + 1;
        int secondPart = getInt(lastIntIndex) & ((1 << bitsToShiftLeft) - 1);

        return (lowData << bitsToShiftLeft) + secondPart;
    }

    /**
     * Trim data starts immediately after the last residue's bits.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims are present, two length-width fields (leading, then trailing) precede the
        // name data; without trims the name data starts where trim data would.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps this is the full aligned length; otherwise it is only the stored residues.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        int leadingGaps = getLeadingGapsLength();
        return leadingGaps + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps are always '-', so no scan is needed when they exist.
        if(c == '-' && hasEndGaps()) return true;
        // A char outside the lookup table or with a negative index cannot be stored, so it returns
        // false without scanning the residues.
        int[] lookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(!(c >= 0 && c < lookup.length)) return false;
        if(lookup[c] < 0) return false;
        for(int i=0, count=getInternalSequenceLength(); i<count; i++) {
            if(charAtIgnoringEndGaps(i) == c) return true;
        }
        return false;
    }

    @Override
    public int count(char c) {
        int countTheChar = 0;
        // Each end-gap position counts once; for example, a total of 20 with 10 residues adds 10.
        if(c == '-' && hasEndGaps()) {
            countTheChar += length() - getInternalSequenceLength();
        }
        int[] lookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(!(c >= 0 && c < lookup.length)) return countTheChar;
        if(lookup[c] < 0) return countTheChar;
        for(int i=0, count=getInternalSequenceLength(); i<count; i++) {
            if(charAtIgnoringEndGaps(i) == c) countTheChar++;
        }
        return countTheChar;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field's int is 0 without end gaps, 1 after the leading-gap int, or 2 when int
        // 1 also holds the total; the mask drops the residue bits that share that int.
        return  getInt(hasEndGaps() ? (storedLengthIncludingEndGaps == -1 ? 2 : 1) : 0 ) & getLengthMask();
    }


    /**
     * @return 0 if no end gaps, otherwise the stored number of leading gaps
     */
    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The whole of int 0 holds the leading-gap count whenever end gaps are present.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 20 with 3 leading gaps and 10 residues leaves 7 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field of the trim data.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim sits one length-width field after the leading trim.
        return readBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }


    @SuppressWarnings("deprecation")
    public int getSequenceLength() {
        return length();
    }

    @SuppressWarnings("deprecation")    
    public int getSequenceQuality(final int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against length(), so end-gap positions are accepted.
        if (position < 0 || position >= length()) throw new IndexOutOfBoundsException("Index " + position + " is not in the range 0->" + length());
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(position);
        }
        int leadingGaps = getLeadingGapsLength();
        if(position < leadingGaps) {
            // End-gap positions have no quality, which is signalled with Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        int offset = position - leadingGaps;
        if(offset < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(offset);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(final int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Because hasSequenceQualities returns false here, every call throws
        // UnsupportedOperationException.
        if (!hasSequenceQualities()) throw new UnsupportedOperationException();
        int codedVal = getPackedCharIndex(position);
        // The quality is the multiple of the state count in the packed value; for example, 45 with
        // 20 states gives 2.
        return codedVal / getStates().length;
    }

    /**
     * Returns a combination of the char and the quality.
     * @param charIndex The position of the char
     * @return A word describing the char and the quality (the quality is in byte 2 if qualities are set, if
     * qualities aren't set the return value is just
     * the char)
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int charIndex) {
        int codedVal = getPackedCharIndex(charIndex);
        char[] states = getStates();
        int numberOfStates = states.length;
        // The modulo is only computed when the packed value exceeds the state range, which mirrors
        // charAtIgnoringEndGaps.
        int result = codedVal < numberOfStates ? states[codedVal] : states[codedVal % numberOfStates];
        if(hasSequenceQualities()) {
            // The quality goes into the second byte, so the char stays recoverable from the low 8
            // bits.
            result += (codedVal / numberOfStates) << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int start, int end) {
        int countTheGaps = 0;
        // A range that ends within the leading gaps or starts in the trailing gaps consists
        // entirely of gaps, so its width is returned without a scan.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end-start;
        }
        // The range is clipped to the residues: with 3 leading gaps, 10 residues and a range of 1
        // to 15, 2 leading and 2 trailing gaps are counted and 3 to 13 is scanned.
        if(start < getLeadingGapsLength()) {
            countTheGaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            countTheGaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        int[] lookUpTable = getCharacterSet().getIndexByCharacterCaseSensitive(); //Skip the scan when '-' is not in the character set
        if(lookUpTable['-'] < 0) {
            return countTheGaps;
        }
        // charAt takes full coordinates, so the clipped positions are used as they are.
        for(int i=start; i<end; i++) {
            if(charAt(i) == '-') countTheGaps++;
        }
        return countTheGaps;
    }

    @Override
    public boolean isEndGap(int position) {
        if(!hasEndGaps()) {
            return false;
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(position < leadingGapsLength) {
            // Negative positions throw only when end gaps exist, because without them the method
            // returns false first.
            if(position < 0) {
                throwIndexOutOfBounds(position);
            }
            return true;
        }
        else if(position >= getTrailingGapsStartIndex()) {
            // Positions at or past length() throw from the trailing-gap branch.
            if(position >= length()) {
                throwIndexOutOfBounds(position);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int position) {
        // Short-circuiting means charAt is only consulted for positions that are not end gaps.
        return isEndGap(position) || charAt(position) == '-';
    }

    /**
     * The accessor is stored in a static field, so one value serves every instance of this class.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy28IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return ImmutableSequenceBackedBy28IntegersAminoAcid.constructorAccessor;
    }



}

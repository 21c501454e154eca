/*
 * Stores one amino-acid sequence as a bit stream packed into thirty int fields, and decodes
 * characters, lengths, end gaps and trims from that stream. All layout settings sit in static
 * fields: length width, bits per character, end-gap mode, trims and the state alphabet. Every
 * instance of this class therefore shares one layout, set through the ...Static setters, while
 * each instance holds only its own data words. The stream begins with a length header, with
 * characters starting at getCharSequenceDataBitOffset. Optional trim lengths follow, and then the
 * offset where name data begins. getPackedCharValue, readPackedBits and getData pull bit fields
 * out through getInt, and charAt, count, countGaps and isGap map positions onto the stream around
 * leading and trailing end gaps.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Thirty words give a fixed capacity of 960 bits for header, characters, trims and name data
 * together.
 */
class ImmutableSequenceBackedBy30IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Word n holds stream bits 32n to 32n+31, with the lowest stream bit in the int's lowest bit.
     */
    private int packedInt00;
    private int packedInt01;
    private int packedInt02;
    private int packedInt03;
    private int packedInt04;
    private int packedInt05;
    private int packedInt06;
    private int packedInt07;
    private int packedInt08;
    private int packedInt09;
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
    private int packedInt20;
    private int packedInt21;
    private int packedInt22;
    private int packedInt23;
    private int packedInt24;
    private int packedInt25;
    private int packedInt26;
    private int packedInt27;
    private int packedInt28;
    private int packedInt29;

    /**
     * These statics describe the layout for every instance at once, so changing one through any
     * instance changes how all existing instances decode.
     */
    private static int bitsUsedToStoreLength;
    private static int bitsPerChar;
    private static int lengthMask;
    /**
     * Derived value, recomputed whenever the length width or the end-gap settings change.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * 0 makes the total length 0, -1 means each instance stores its total length in word 1, and
     * any other value is the total length shared by all instances.
     */
    private static int endGapLengthMarker;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    /**
     * All words start at zero until setInt fills them.
     */
    public ImmutableSequenceBackedBy30IntegersAminoAcid() {}

    /**
     * Indices outside 0 to 29, negatives included, throw instead of reading.
     */
    public int getInt(int i) {
        switch(i){
            case 0:
                return packedInt00;
            case 1:
                return packedInt01;
            case 2:
                return packedInt02;
            case 3:
                return packedInt03;
            case 4:
                return packedInt04;
            case 5:
                return packedInt05;
            case 6:
                return packedInt06;
            case 7:
                return packedInt07;
            case 8:
                return packedInt08;
            case 9:
                return packedInt09;
            case 10:
                return packedInt10;
            case 11:
                return packedInt11;
            case 12:
                return packedInt12;
            case 13:
                return packedInt13;
            case 14:
                return packedInt14;
            case 15:
                return packedInt15;
            case 16:
                return packedInt16;
            case 17:
                return packedInt17;
            case 18:
                return packedInt18;
            case 19:
                return packedInt19;
            case 20:
                return packedInt20;
            case 21:
                return packedInt21;
            case 22:
                return packedInt22;
            case 23:
                return packedInt23;
            case 24:
                return packedInt24;
            case 25:
                return packedInt25;
            case 26:
                return packedInt26;
            case 27:
                return packedInt27;
            case 28:
                return packedInt28;
            case 29:
                return packedInt29;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than 30");

        }
    }

    /**
     * The only way to change an instance's words; indices outside 0 to 29 throw.
     */
    public void setInt(int i, int val) {
        switch(i){
            case 0:
                packedInt00 = val;
                break;
            case 1:
                packedInt01 = val;
                break;
            case 2:
                packedInt02 = val;
                break;
            case 3:
                packedInt03 = val;
                break;
            case 4:
                packedInt04 = val;
                break;
            case 5:
                packedInt05 = val;
                break;
            case 6:
                packedInt06 = val;
                break;
            case 7:
                packedInt07 = val;
                break;
            case 8:
                packedInt08 = val;
                break;
            case 9:
                packedInt09 = val;
                break;
            case 10:
                packedInt10 = val;
                break;
            case 11:
                packedInt11 = val;
                break;
            case 12:
                packedInt12 = val;
                break;
            case 13:
                packedInt13 = val;
                break;
            case 14:
                packedInt14 = val;
                break;
            case 15:
                packedInt15 = val;
                break;
            case 16:
                packedInt16 = val;
                break;
            case 17:
                packedInt17 = val;
                break;
            case 18:
                packedInt18 = val;
                break;
            case 19:
                packedInt19 = val;
                break;
            case 20:
                packedInt20 = val;
                break;
            case 21:
                packedInt21 = val;
                break;
            case 22:
                packedInt22 = val;
                break;
            case 23:
                packedInt23 = val;
                break;
            case 24:
                packedInt24 = val;
                break;
            case 25:
                packedInt25 = val;
                break;
            case 26:
                packedInt26 = val;
                break;
            case 27:
                packedInt27 = val;
                break;
            case 28:
                packedInt28 = val;
                break;
            case 29:
                packedInt29 = val;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than 30");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 30;
    }

    /**
     * Storage is fixed at thirty fields, so any request throws.
     */
    public void setNumberOfIntegersOfStorage(int intsOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false, so getData never splits out qualities here and getQualityAt always throws.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return bitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    /**
     * With marker -1 the total comes from this instance's word 1; otherwise the static marker is
     * the total for every instance.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if (endGapLengthMarker == 0) return 0;
        if (endGapLengthMarker == -1) {
            return getInt(1);
        } else {
            return endGapLengthMarker;
        }
    }

    /**
     * Returns the raw marker, so -1 comes back as -1 rather than as a length.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapLengthMarker;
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
        return namePatternObject;
    }

    protected void setCompactNamePatternStatic(Object o) {
        namePatternObject = o;
    }

    /**
     * The parameter named states shadows the static array, hence this.states, which still writes
     * the shared static field. bitsPerChar must be wide enough for every stored value to index the
     * states array.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet states, int bitsPerChar) {
        characterSet = states;
        this.states = states.getCharacterSet();
        ImmutableSequenceBackedBy30IntegersAminoAcid.bitsPerChar = bitsPerChar;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        bitsUsedToStoreLength = numberOfBits;
        lengthMask = 0;
        // Builds a mask of numberOfBits low ones, e.g. 10 bits gives 1023.
        for (int i = 0; i < bitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Recomputed here and in setHasEndGapsStatic so the offset is right whichever setter runs
        // last. For example, 10 length bits with end gaps and marker -1 give 10+32+32 = 74: word 0
        // holds leading gaps, word 1 the total, the low 10 bits of word 2 the length, and
        // characters follow.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && endGapLengthMarker == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasEndGaps, int length) {
        // Changing the end-gap mode moves where the internal length and the characters sit, so the
        // offset is refreshed together with the flag.
        hasEndGapsFlag = hasEndGaps;
        endGapLengthMarker = length;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && endGapLengthMarker == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsFlag = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }


    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    /**
     * For example, 5 bits per character and 20 internal characters give 100 bits of character
     * data.
     */
    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * With 3 leading gaps and 5 internal characters, indices 0 to 2 give '-', 3 to 7 give
     * characters 0 to 4, and every index from 8 up gives '-'.
     */
    public char charAt(int index) {
        if (!hasEndGaps()) return charAtIgnoringEndGaps(index);
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        } else {
            index -= leadingGapsLength;
            if (index < getInternalSequenceLength()) {
                return charAtIgnoringEndGaps(index);
            } else {
                return '-';
            }
        }
    }

    /**
     * Stored values are indices into the shared states array.
     */
    public char charAtIgnoringEndGaps(int index) {
        int value = getPackedCharValue(index);
        char[] states = ImmutableSequenceBackedBy30IntegersAminoAcid.states;//cache this
        // Values past the alphabet are reduced modulo its length, e.g. 27 with 25 states reads
        // states[2].
        if (value < states.length) {
            return states[value];
        } else {
            return states[value % states.length];
        }
    }

    /**
     * Decodes length characters starting at internal position start into dst from dstOffset,
     * reading each word once. bitsRead holds the unconsumed bits of the current word shifted to
     * the bottom, and bitPool counts them.
     */
    public void getData(int start, int length, byte[] dst, byte[] qualityDst, int dstOffset) {
        // The first word is fetched before the loop, so without this return an empty request could
        // still call getInt with readPos 30 and throw.
        if (length == 0) return;//early return to simplify code below

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // The bit address of the first character, split into word index and shift within that
        // word.
        int bitOffset = (start * bitsPerChar) + getCharSequenceDataBitOffset();
        int readPos = bitOffset >> 5;
        int bitsRead = getInt(readPos) >>> (bitOffset & 31);
        int bitPool = 32 - (bitOffset & 31);
        int mask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        if (!hasSequenceQualities()) {//assume that all values are allowed in packed state and that value is an index into state array
            // No qualities are stored, so any quality output for the range is zeroed.
            if (qualityDst != null) Arrays.fill(qualityDst, dstOffset, dstOffset + length, (byte) 0);
            for (int i = 0; i < length; i++) {
                int excess = bitPool - bitsPerChar;
                int c;
                // Enough bits remain in the current word: take the low bitsPerChar bits and drop
                // them from the pool.
                if (excess >= 0) {
                    c = bitsRead & mask;
                    bitsRead >>>= bitsPerChar;
                    bitPool = excess;
                } else {
                    //we have already read at least all the lower bits(1-exces) into bitsRead (zeros already shifted out by >>>)
                    excess = -excess;//now we know how many bits are re-map in the lowest bits of bitsRead
                    c = bitsRead << excess;//make room at the bottom for the bits we need
                    readPos++;
                    bitsRead = getInt(readPos);//reads in next 32 bit chunk
                    bitPool = 32 - excess;//this is how big bitsRead is
                    c += bitsRead & ((1 << excess) - 1);//now we have all the bits for c
                    bitsRead >>>= excess;//now we shift excess from bitsRead leaving zeros at the top
                }
                // Each state char is narrowed to a byte here.
                dst[dstOffset++] = (byte) states[c];
            }
        } else {
            // For alphabets of 4, 8 or 16 states, the state index is the low shift bits and the
            // quality is the bits above, so masking and shifting replace % and /.
            boolean isPower2 = false;
            int mask2 = 0;
            int shift = 0;
            if (statesLength == 4) {
                isPower2 = true;
                mask2 = 3;
                shift = 2;
            }
            else if (statesLength == 8) {
                isPower2 = true;
                mask2 = 7;
                shift = 3;
            }
            else if (statesLength == 16) {
                isPower2 = true;
                mask2 = 15;
                shift = 4;
            }
            for (int i = 0; i < length; i++) {
                int excess = bitPool - bitsPerChar;
                int c;
                if (excess >= 0) {
                    c = bitsRead & mask;
                    bitsRead >>>= bitsPerChar;
                    bitPool = excess;
                }
                else {
                    //we have already read at least all the lower bits(1-exces) into bitsRead (zeros already shifted out by >>>)
                    excess = -excess;//now we know how many bits are re-map in the lowest bits of bitsRead
                    c = bitsRead << excess;//make room at the bottom for the bits we need
                    readPos++;
                    bitsRead = getInt(readPos);//reads in next 32 bit chunk
                    bitPool = 32 - excess;//this is how big bitsRead is
                    c += bitsRead & ((1 << excess) - 1);//now we have all the bits for c
                    bitsRead >>>= excess;//now we shift excess from bitsRead leaving zeros at the top
                }
                int q;
                if (isPower2) {
                    q = c;
                    dst[dstOffset] = (byte) states[q & mask2];
                    // The quality value is cast straight to a byte here, unlike the other branch,
                    // which caps it at 255 first.
                    if (qualityDst != null) qualityDst[dstOffset] = (byte) (q >>> shift);
                }
                else {
                    // Values below statesLength carry quality 0. Larger ones split as quality = c
                    // / statesLength and state = c % statesLength, e.g. 47 with 20 states gives
                    // quality 2 and state 7.
                    if (c < statesLength) {
                        q = 0;
                    }
                    else {
                        q = c / statesLength;
                        if (q > 255) {
                            q = 255;
                        }
                        c = c % statesLength;
                    }
                    dst[dstOffset] = (byte) states[c];
                    if (qualityDst != null) qualityDst[dstOffset] = (byte) q;
                }
                dstOffset++;

            }
        }
    }

    /**
     * Reads the bitsPerChar-wide value of internal character index from the stream. For example,
     * with 5 bits per character and offset 10, index 4 starts at bit 30 and ends at bit 34, so it
     * spans words 0 and 1.
     */
    int getPackedCharValue(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int endBit = startBit + bitsPerChar - 1;
        int startIndex = startBit >>> 5;
        int endIndex = endBit >>> 5;
        int mask = (1 << bitsPerChar) - 1;
        // The unsigned shift leaves only the bits from startBit upward, so in the spanning case no
        // mask is needed on this part.
        int value = getInt(startIndex) >>> (startBit & 31);
        if (startIndex == endIndex) {
            value &= mask;
        }
        else {
            assert startIndex == endIndex - 1;
            int v2 = getInt(endIndex);
            // In the example, endBit 34 gives 3 bits from word 1. The 2 bits from word 0 are
            // shifted up as the high part, and word 1's low 3 bits are added below them.
            int numUpperBitsFromV2 = (endBit & 31) + 1;
            value = (value << numUpperBitsFromV2) + (v2 & ((1 << numUpperBitsFromV2) - 1));
        }
        return value;
    }

    /**
     * Reads numberOfBits bits starting at bit position offset.
     */
    private int readPackedBits(int offset, int numberOfBits) {
        // Same extraction as getPackedCharValue for an arbitrary offset and width; the field may
        // span at most two adjacent words.
        int startBit = offset;
        int endBit = startBit + numberOfBits - 1;
        int startIndex = startBit >>> 5;
        int endIndex = endBit >>> 5;
        int mask = (1 << numberOfBits) - 1;
        int value = getInt(startIndex) >>> (startBit & 31);
        if (startIndex == endIndex) {
            value &= mask;
        }
        else {
            assert startIndex == endIndex - 1;
            int v2 = getInt(endIndex);
            int numUpperBitsFromV2 = (endBit & 31) + 1;
            value = (value << numUpperBitsFromV2) + (v2 & ((1 << numUpperBitsFromV2) - 1));
        }
        return value;
    }

    /**
     * Trim lengths follow the character data directly. With offset 10 and 100 character bits, the
     * leading trim occupies bits 110 onward.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    public int getNameDataBitOffset() {
        // With trims, two length-width fields come before name data, e.g. 10-bit lengths move the
        // offset from 110 to 130.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * the length of the full sequence, including the length of the end gaps
     *
     * @return length of sequence
     */
    public int length() {
        // Without end gaps the length is just the stored internal length.
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    /**
     * Without end gaps the leading length is 0, so this equals the internal length.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' is reported present whenever the end-gap flag is set, without checking that any gap
     * length is nonzero. Other characters absent from the case-sensitive index table are rejected
     * before scanning.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) return true;
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacterCaseSensitive.length) {
            if (indexByCharacterCaseSensitive[c] < 0) return false;//char is not in state set
            int internalLen = getInternalSequenceLength();
            for (int i = 0; i < internalLen; i++) {
                if (charAtIgnoringEndGaps(i) == c) return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int gaps = 0;
        if (c == '-' && hasEndGaps()) {
            // Total length minus internal length counts both leading and trailing end gaps.
            gaps = length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacterCaseSensitive.length) {
            // A character outside the alphabet can only be counted as an end gap.
            if (indexByCharacterCaseSensitive[c] < 0) return gaps;//char is not in state set
            int internalLen = getInternalSequenceLength();
            for (int i = 0; i < internalLen; i++) {
                if (charAtIgnoringEndGaps(i) == c) gaps++;
            }
        }
        return gaps;
    }

    public int getInternalSequenceLength() {
        // The length field is in word 0 without end gaps, word 2 in marker -1 mode, and otherwise
        // word 1. The mask strips the character bits that share that word.
        return getInt(hasEndGaps() ? (endGapLengthMarker == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) return 0;
        // In end-gap mode the whole of word 0 is the leading gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) return 0;
        // For example, a total of 100 with 10 leading gaps and 80 internal characters leaves 10
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) return 0;
        // The leading trim is the first length-width field after the character data.
        return readPackedBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) return 0;
        int numberOfBits = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return readPackedBits(getTrimDataBitOffset() + numberOfBits, numberOfBits);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Valid indices run from 0 to length()-1. End-gap positions return Integer.MIN_VALUE, and
     * inner positions go to getQualityAt with the gap offset removed.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityAt(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        if (index < getInternalSequenceLength()) {
            return getQualityAt(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * A stored value is quality * statesLength + state index, so the quotient is the quality.
     */
    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return getPackedCharValue(index) / getStates().length;
    }

    /**
     * Returns the state char in the low bits; when qualities exist, the quality is added starting
     * at bit 8.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int pos) {
        int value = getPackedCharValue(pos);
        char[] states = getStates();
        int statesLength = states.length;
        int i;
        if (value < statesLength) {
            i = (int) states[value];
        }
        else {
            i = (int) states[value % statesLength];
        }
        if (hasSequenceQualities()) {
            i += ((value / statesLength) << 8); //put the quality in the high byte
        }
        return i;
    }

    /**
     * Counts gaps in the half-open range [start, end). A range wholly inside the leading or
     * trailing end gaps counts in full. Otherwise the end-gap parts are counted arithmetically and
     * only the inner part is scanned. With 5 leading gaps and trailing gaps from 15, the range [3,
     * 18) adds 2 and 3 and then scans 5 to 14.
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
            gaps += end-getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // Inner characters are scanned only if '-' is part of the alphabet.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = start; i < end; i++) {
                if (charAt(i) == '-') {
                    gaps++;
                }
            }
        }
        return gaps;
    }

    public boolean isEndGap(int pos) {
        // Without end gaps no position is an end gap, and the position is not range-checked.
        if (!hasEndGaps()) return false;
        if (pos < getLeadingGapsLength()) {
            // A negative position passes the leading-gap test, so it is reported as out of range
            // here.
            if (pos < 0) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }
        if (pos >= getTrailingGapsStartIndex()) {
            // Positions at or past length() also pass the trailing test and are reported.
            if (pos >= length()) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int pos) {
        // Short-circuits, so charAt only runs for positions outside the end gaps.
        return isEndGap(pos) || charAt(pos) == '-';
    }

    /**
     * Held in a static field shared by every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy30IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

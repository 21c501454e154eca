/*
 * Stores a nucleotide sequence as a bit-packed record spread over 26 int fields, read and written
 * by index through getInt and setInt, while the layout settings (length field width, end-gap and
 * trim flags, character states, bits per character) live in static fields shared by every
 * instance. The record begins with length data: without end gaps the low bits of int 0 hold the
 * internal length; with end gaps int 0 holds the leading gap count, and the internal length sits
 * in int 1, or in int 2 when int 1 holds a per-instance total length. Packed character codes
 * follow from getCharSequenceDataBitOffset, then optional leading and trailing trim lengths, then
 * the region at getNameDataBitOffset. Reads such as charAt, getData and the gap counters map
 * alignment positions to internal positions by skipping leading gaps, then decode codes into
 * states. The static setters must run before any read so the data offset and length mask match the
 * stored layout.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Here we will have custom code that is specialized for 26 integers of storage,
 * each held in its own field instead of an array.
 */
@SuppressWarnings("PointlessBitwiseExpression")
class ImmutableSequenceBackedBy26IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument{
    /**
     * Layout settings are static, so every instance of this class shares one layout; changing one
     * through the static setters changes how all instances decode their bits.
     */
    private static int lengthBitCount;
    private static int bitsPerCharIncludingQuality;
    /**
     * The 26 storage ints hold the packed record, 832 bits in all; index n maps to storageN
     * through getInt and setInt, and bits are read from the least significant end of each int
     * upward.
     */
    private int storage0;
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
    private int storage21;
    private int storage22;
    private int storage23;
    private int storage24;
    private int storage25;
    /**
     * Has the low lengthBitCount bits set; it masks the length int so that the character bits
     * sharing that int are ignored.
     */
    private static int lengthMask;
    /**
     * Bit position of the first character code, counted as int index times 32 plus bit within the
     * int; both layout setters recompute it.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;

    /**
     * 0 makes the total length read as 0, -1 means each instance stores its own total in int 1,
     * and any other value is the total length shared by all instances.
     */
    private static int endGapsLengthStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy26IntegersNucleotide() {
        super();
    }



    /**
     * Offsets 0 to 25 select a field; any other value, negative included, throws instead of
     * reading outside the record.
     */
    public int getInt(int offset) {
        switch(offset) {
            case 0: return storage0;
            case 1: return storage1;
            case 2: return storage2;
            case 3: return storage3;
            case 4: return storage4;
            case 5: return storage5;
            case 6: return storage6;
            case 7: return storage7;
            case 8: return storage8;
            case 9: return storage9;
            case 10: return storage10;
            case 11: return storage11;
            case 12: return storage12;
            case 13: return storage13;
            case 14: return storage14;
            case 15: return storage15;
            case 16: return storage16;
            case 17: return storage17;
            case 18: return storage18;
            case 19: return storage19;
            case 20: return storage20;
            case 21: return storage21;
            case 22: return storage22;
            case 23: return storage23;
            case 24: return storage24;
            case 25: return storage25;

            default :
                throw new IllegalArgumentException("invalid index "+offset + ". Expected less than 26");
        }
    }

    /**
     * Writes use the same index mapping as getInt, with the same exception for offsets outside 0
     * to 25.
     */
    public void setInt(int offset, int value) {
        switch(offset) {

            case 0: storage0 = value; return;
            case 1: storage1 = value; return;
            case 2: storage2 = value; return;
            case 3: storage3 = value; return;
            case 4: storage4 = value; return;
            case 5: storage5 = value; return;
            case 6: storage6 = value; return;
            case 7: storage7 = value; return;
            case 8: storage8 = value; return;
            case 9: storage9 = value; return;
            case 10: storage10 = value; return;
            case 11: storage11 = value; return;
            case 12: storage12 = value; return;
            case 13: storage13 = value; return;
            case 14: storage14 = value; return;
            case 15: storage15 = value; return;
            case 16: storage16 = value; return;
            case 17: storage17 = value; return;
            case 18: storage18 = value; return;
            case 19: storage19 = value; return;
            case 20: storage20 = value; return;
            case 21: storage21 = value; return;
            case 22: storage22 = value; return;
            case 23: storage23 = value; return;
            case 24: storage24 = value; return;
            case 25: storage25 = value; return;
            default :
                throw new IllegalArgumentException("invalid index "+offset + ". Expected less than 26");
        }
    }

    /**
     * Fixed at 26 because the storage is individual fields, which is also why the setter below
     * refuses any change.
     */
    public int getNumberOfIntegersOfStorage() {
        return 26;
    }

    public void setNumberOfIntegersOfStorage(int orignalNumberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false here, so getData takes its first branch and getQualityAtInternal throws.
     */
    public boolean hasSequenceQualities() {
        return false;
    }


    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
    }
    public int getLengthMask() {
        return lengthMask;
    }
    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }
    public int getLengthOfSequenceIncludingEndGaps() {
        if(endGapsLengthStatic == 0) {
            return 0;
        }
        if(endGapsLengthStatic == -1) {
            //static end gap length was not known.
            return getInt(1);
        }

        return endGapsLengthStatic;
    }
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapsLengthStatic;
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

    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        namePatternObject = compactNamePattern;
    }
    /**
     * The states array is cached so decoding can index it directly; bitsPerCharIncludingQuality
     * sets the width of every packed code.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bitsPerCharIncludingQuality) {
        characterSet = characters;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy26IntegersNucleotide.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        lengthBitCount = numberOfBitsUsedToStoreLength;
        // Builds a mask of lengthBitCount one bits: for 12 bits the loop gives 1, 3, 7 and so on
        // up to 4095.
        lengthMask = 0;
        for(int i=0;i<lengthBitCount;i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Offset is the length bits, plus 32 for the leading gap int when end gaps exist, plus 32
        // more for the per-instance total when the static total is -1; e.g. 10 bits with end gaps
        // and a known total gives 42, bit 10 of int 1. setHasEndGapsStatic uses the same formula,
        // so once both setters have run the offset is right whichever ran last.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps() ? 32 : 0) + ((hasEndGaps() && endGapsLengthStatic == -1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        hasEndGapsFlag = hasEndGaps;
        endGapsLengthStatic = lengthOfSequenceIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps() ? 32 : 0) + ((hasEndGaps() && endGapsLengthStatic == -1) ? 32 : 0);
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
     * Bits taken by the character codes, e.g. 100 characters at 4 bits is 400; the trim data is
     * placed right after them.
     */
    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * i is an alignment position: leading gap positions and positions past the internal characters
     * give '-', the rest shift down by the leading gap count, e.g. 3 leading gaps turn position 5
     * into internal index 2.
     */
    public char charAt(int i) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(i);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(i < leadingGapsLength) {
            return '-';
        }
        i-=leadingGapsLength;
        if(i < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(i);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int i) {
        int packedCharValue = getPackedCharValue(i);

        char[] myStates = states;
        // Codes at or above the state count carry extra bits above the state; the modulo keeps
        // only the state, e.g. with 4 states a code of 6 gives state 2.
        return packedCharValue < myStates.length ? myStates[packedCharValue] : myStates[packedCharValue % myStates.length];
    }

    /**
     * Decodes length characters from internal index startInde into destinationBytes from
     * destinationStartIndex, walking the ints in order instead of recomputing each position as
     * getPackedCharValue does; destinationQualityBytes may be null.
     */
    public void getData(int startInde, int length, byte[] destinationBytes, byte[] destinationQualityBytes, int destinationStartIndex) {
        if(length == 0) {
            return;
        }
        int currentBitOffset = getBitsPerCharIncludingQuality() * startInde + getCharSequenceDataBitOffset();
        // Splits the start bit into an int index and a bit within it; bits then holds the unread
        // rest of that int shifted down to bit 0 and bitsInBits counts those bits, e.g. 4-bit
        // codes at offset 10 from index 7 start at bit 38, int 1 bit 6, with 26 bits left.
        int arrayIndex = currentBitOffset >> 5;
        currentBitOffset &= 31;
        int bits = getInt(arrayIndex) >>> currentBitOffset;
        int bitsInBits = 32 - currentBitOffset;
        int mask = (1 << getBitsPerCharIncludingQuality()) - 1;
        char[] statesStatic = getStates();
        int statesLength = statesStatic.length;

        int qualityDivider;
        int qualityMask;
        int shiftFor;
        if(!hasSequenceQualities()) {
            //don't really need to calculate the quality
            byte[] qualityDestinationLocal = destinationQualityBytes;
            if(qualityDestinationLocal != null) {
                // The quality output gets zeros over its first length entries.
                Arrays.fill(qualityDestinationLocal, 0, length, (byte)0);
            }
            for(int i=0;i<length;i++) {
                if ((bitsInBits -= getBitsPerCharIncludingQuality()) >= 0) {
                    // currentBitOffset is reused here to hold the decoded code, not a bit
                    // position.
                    currentBitOffset = bits & mask;
                    bits >>>= getBitsPerCharIncludingQuality();
                } else {
                    // the character spans two ints: combine the rest of this int with the start of the next
                    int shift = -bitsInBits;
                    // shift is how many bits are still needed from the next int, e.g. 1 bit left
                    // with 3-bit codes gives shift 2; the rest of this int becomes the high part
                    // and the low shift bits of the next int the low part, matching
                    // getPackedCharValue.
                    currentBitOffset = bits << shift;
                    currentBitOffset += (bits = getInt(++arrayIndex)) & ((1 << (shift)) - 1);
                    bits >>>= shift;
                    bitsInBits = 32 - shift;
                }
                
                // The byte cast keeps the low 8 bits of each state char.
                destinationBytes[destinationStartIndex++] = (byte)statesStatic[currentBitOffset];
            }
        }
        else {
            // For 4, 8 or 16 states the state index is the low 2, 3 or 4 bits, masked by
            // qualityDivider, and the quality is the code shifted right by that many bits; other
            // state counts use the division branch below.
            if(statesLength == 4) {
                qualityDivider = 3;
                qualityMask = 1;
                shiftFor = 2;
            }
            else if(statesLength == 8) {
                qualityDivider = 7;
                qualityMask = 1;
                shiftFor = 3;
            }
            else if(statesLength == 16) {
                qualityDivider = 15;
                qualityMask = 1;
                shiftFor = 4;
            }
            else {
                qualityDivider = 0;
                qualityMask = 0;
                shiftFor = 0;
            }
            for(int i=0;i<length;i++) {
                if ((bitsInBits -= getBitsPerCharIncludingQuality()) >= 0) {
                    currentBitOffset = bits & mask;
                    bits >>>= getBitsPerCharIncludingQuality();
                } else {
                    // the character spans two ints: combine the rest of this int with the start of the next
                    int shift = -bitsInBits;
                    currentBitOffset = bits << shift;
                    currentBitOffset += (bits = getInt(++arrayIndex)) & ((1 << shift) - 1);
                    bits >>>= shift;
                    bitsInBits = 32 - shift;
                }

                if(qualityMask != 0) {
                    destinationBytes[destinationStartIndex] = (byte)statesStatic[currentBitOffset & qualityDivider];
                    byte qualityData = qualityMask != 0 ? (byte)((currentBitOffset >>> shiftFor)) : 0;
                    if(destinationQualityBytes != null) {
                        destinationQualityBytes[destinationStartIndex] = qualityData;
                    }
                }
                else {
                    // Quality is the code divided by the state count, capped at 255 so it fits a
                    // byte, and the state is the remainder, e.g. 5 states and code 23 give quality
                    // 4 and state 3.
                    int qualityData = 0;
                    if(currentBitOffset >= statesLength) {
                        qualityData = currentBitOffset/statesLength;
                        if(qualityData > 255) {
                            qualityData = 255;
                        }
                        currentBitOffset %= statesLength;
                    }
                    destinationBytes[destinationStartIndex] = (byte)statesStatic[currentBitOffset];
                    if(destinationQualityBytes != null) {
                        destinationQualityBytes[destinationStartIndex] = (byte)qualityData;
                    }
                }
                destinationStartIndex++;
            }
        }
    }


    /**
     * Random-access decode of internal character i: it finds the ints holding the code's first and
     * last bits and joins the two pieces when they differ.
     */
    int getPackedCharValue(int i) {
        int currentBitOffset = i * getBitsPerCharIncludingQuality() + getCharSequenceDataBitOffset();
        int charBits = getBitsPerCharIncludingQuality();
        int endBitOffset = currentBitOffset + charBits - 1;
        int firstWandst32Position = currentBitOffset >>> 5;
        int lastInt32Position = endBitOffset >>> 5;

        // Shifting right brings this int's bits for the code down to bit 0; in the single-int case
        // the mask then drops the bits of later codes.
        int newOffset = getInt(firstWandst32Position) >>> (currentBitOffset & 31);
        if (firstWandst32Position == lastInt32Position) {
            return newOffset & (((1) << charBits) - 1);
        } else {
            assert firstWandst32Position == lastInt32Position - 1;
            //same as endBitOffset % 32 for non-negative offsets
            int bitsInFirst = (endBitOffset & 31) + 1;
            // bitsInFirst counts the bits taken from the second int: 3-bit codes starting at bit
            // 31 end at bit 33, so 1 bit comes from int 0 and 2 from int 1, giving (bit 31 of int
            // 0 << 2) + (int 1 & 3).
            return (newOffset << bitsInFirst) + (getInt(lastInt32Position) & ((1 << (bitsInFirst)) - 1));
        }
    }

    /**
     * Decodes the same way as getPackedCharValue, but for any bit offset and width; the trim
     * length getters use it.
     */
    private int readBitsAt(int currentBitOffset, int bitLength) {
        int charBits = bitLength;
        int endBitOffset = currentBitOffset + charBits - 1;
        int firstWandst32Position = currentBitOffset >>> 5;
        int lastInt32Position = endBitOffset >>> 5;

        int newOffset = getInt(firstWandst32Position) >>> (currentBitOffset & 31);
        if (firstWandst32Position == lastInt32Position) {
            return newOffset & (((1) << charBits) - 1);
        } else {
            assert firstWandst32Position == lastInt32Position - 1;
            //same as endBitOffset % 32 for non-negative offsets
            int bitsInFirst = (endBitOffset & 31) + 1;
            return (newOffset << bitsInFirst) + (getInt(lastInt32Position) & ((1 << (bitsInFirst)) - 1));
        }
    }

    /**
     * Trim data starts right after the last character code.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    /**
     * With trims, two length-width fields (leading, then trailing) come first, so this offset is 2
     * * lengthBitCount bits later.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() : getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * With end gaps '-' is present without scanning. Chars outside the set's case-sensitive index
     * table, or with a negative index there, return false at once; otherwise the internal
     * characters are scanned in order.
     */
    public boolean contains(char gap) {
        if(gap == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (gap >= 0 && gap < indexByCharacter.length) {
            int index = indexByCharacter[gap];
            if (index < 0) {
                return false;
            } else {
                int internalSequenceLength = getInternalSequenceLength();
                for (int i = 0; i < internalSequenceLength; i++) {
                    if (charAtIgnoringEndGaps(i) == gap) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    public int count(char gap) {
        int count = 0;
        if(gap == '-' && hasEndGaps()) {
            // For '-' with end gaps, the gap count is the total length minus the internal length;
            // a scan then adds internal matches, but only for chars the set indexes.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(gap >= 0 && gap < indexByCharacterCaseSensitive.length) {
            int indexOfChar = indexByCharacterCaseSensitive[gap];
            if(indexOfChar < 0) {
                return count;
            }
            else {
                int length = getInternalSequenceLength();
                for(int i=0;i<length;i++) {
                    if(charAtIgnoringEndGaps(i) == gap) {
                        count++;
                    }
                }
                return count;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The length int is int 0 without end gaps, int 1 after the leading gap int, or int 2 when
        // int 1 holds the per-instance total; the mask drops character bits that share that int.
        return getInt(hasEndGaps() ? (endGapsLengthStatic == -1 ? 2 : 1) : 0) & getLengthMask();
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
        int maxLength = getLengthOfSequenceIncludingEndGaps();
        // Trailing gaps are what the total leaves after leading gaps and internal characters, e.g.
        // total 20, 3 leading and 12 internal give 5.
        return maxLength - getInt(0)-getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field of the trim region.
        return readBitsAt(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width after the leading one.
        return readBitsAt(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions 0 to length()-1 are valid; end-gap positions return Integer.MIN_VALUE instead of a
     * quality, and the others map to internal indices as in charAt.
     */
    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(i >= 0 && i < length()) {
            if(!hasEndGaps()) {
                return getQualityAtInternal(i);
            }
            int leadingGapsLength = getLeadingGapsLength();
            if(i < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            i-=leadingGapsLength;
            if(i < getInternalSequenceLength()) {
                return getQualityAtInternal(i);
            }
            return Integer.MIN_VALUE;
        }
        throw new IndexOutOfBoundsException("Index "+i+" is not in the range 0->"+length());
    }

    int getQualityAtInternal(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The packed code divided by the state count gives the quality, the counterpart of the
        // modulo in charAtIgnoringEndGaps, e.g. 4 states and code 9 give quality 2.
        return getPackedCharValue(i)/getStates().length;
    }

    /**
     * Puts the state char in the low bits and, when qualities are stored, adds the quality shifted
     * up 8 bits, e.g. 'C' with quality 2 gives 67 + 512.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        int packedCharValue = getPackedCharValue(i);
        char[] myStates = getStates();
        int length = myStates.length;
        int toReturn = packedCharValue < length ? myStates[packedCharValue] : myStates[packedCharValue % length];
        if(hasSequenceQualities()) {
            toReturn += ((((packedCharValue/length)))) << 8;
        }
        return toReturn;
    }

    /**
     * length acts as an exclusive end position. When the range reaches the internal characters,
     * leading and trailing gap positions are counted without decoding and only the middle is
     * scanned for '-', and that scan is skipped if the set has no '-' index. Otherwise the whole
     * range counts as gaps. Example: 3 leading, 5 internal, range 1 to 10 counts 2 + 2, then scans
     * 3 to 7.
     */
    public int countGaps(int arrayStartPos, int length) {
        int gapCount = 0;
        if(length >= getLeadingGapsLength() && arrayStartPos < getTrailingGapsStartIndex()) {
            if(arrayStartPos < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength() - arrayStartPos;
                arrayStartPos = getLeadingGapsLength();
            }
            if(length > getTrailingGapsStartIndex()) {
                gapCount+=length - getTrailingGapsStartIndex();
                length = getTrailingGapsStartIndex();
            }
            
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for(int i=arrayStartPos;i<length;i++) {
                    if(charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
            return gapCount;
        }
        else {
            return length - arrayStartPos;
        }
    }

    /**
     * Without end gaps nothing is an end gap and no range check is made; otherwise positions below
     * 0 or at or past length() go to reportIndexOutOfRange first.
     */
    public boolean isEndGap(int position) {
        if(!hasEndGaps()) {
            return false;
        }
        if(position < getLeadingGapsLength()) {
            if(position < 0) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        else if(position >= getTrailingGapsStartIndex()) {
            if(position >= length()) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        return false;

    }

    public boolean isGap(int i) {
        // The end-gap test runs first, so positions outside the internal characters need no
        // decoding.
        return isEndGap(i) || charAt(i) == '-';
    }

    /**
     * The accessor is stored statically like the layout settings, so one accessor serves every
     * instance.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor accessor) {
        constructorAccessor = accessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores an immutable amino-acid sequence packed into sixteen 32-bit int fields, while layout
 * settings such as length bit width, bits per character, end-gap mode, trims, character set and
 * name pattern sit in static fields shared by every instance. The leading words hold optional
 * leading-gap and total-length ints, then the internal length in the low bits of the next word.
 * Packed character codes follow at charDataBitOffset, then optional leading and trailing trim
 * lengths, then name data. Readers such as charAt, getData, count and the trim getters compute a
 * bit position and pull values out through getInt. Both static setters for length bits and end
 * gaps recompute charDataBitOffset from the current statics, so the offset is right once both have
 * been set, in either order.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy16IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Together these give 512 bits of storage; getInt and setInt map indexes 0 to 15 onto them,
     * and every other value is read from them by bit offset.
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
    
    /**
     * Because these are static, a setter called on any one instance changes the layout that all
     * instances of this class are read with.
     */
    private static int lengthBitCount;
    private static int bitsPerChar;
    /**
     * Has the low lengthBitCount bits set and isolates the internal length from the packed
     * character bits that share its word.
     */
    private static int lengthMask;
    /**
     * Bit position of the first packed character, counted from bit 0 of storedInt0.
     */
    private static int charDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * A value of 0 makes the total length including end gaps read as 0. A value of -1 makes each
     * instance store its own total in int 1. Any other value is the total shared by all instances.
     */
    private static int endGapsLength;
    /**
     * Cached from the character set and indexed by the character part of each packed value.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    /**
     * All fields start at zero; the content is then written word by word through setInt.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    // Called by reflection
    public ImmutableSequenceBackedBy16IntegersAminoAcid() {
        // EMPTY CONSTRUCTOR
    }

    /**
     * An index outside 0 to 15 throws IllegalArgumentException, so a bit offset computed past 512
     * bits fails here rather than reading wrong data.
     */
    public int getInt(int index) {
        switch(index) {
            case(0): return storedInt0;
            case(1): return storedInt1;
            case(2): return storedInt2;
            case(3): return storedInt3;
            case(4): return storedInt4;
            case(5): return storedInt5;
            case(6): return storedInt6;
            case(7): return storedInt7;
            case(8): return storedInt8;
            case(9): return storedInt9;
            case(10): return storedInt10;
            case(11): return storedInt11;
            case(12): return storedInt12;
            case(13): return storedInt13;
            case(14): return storedInt14;
            case(15): return storedInt15;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 16");
        }
    }

    public void setInt(int index, int val) {
        switch(index) {
            case(0): storedInt0 = val; return;
            case(1): storedInt1 = val; return;
            case(2): storedInt2 = val; return;
            case(3): storedInt3 = val; return;
            case(4): storedInt4 = val; return;
            case(5): storedInt5 = val; return;
            case(6): storedInt6 = val; return;
            case(7): storedInt7 = val; return;
            case(8): storedInt8 = val; return;
            case(9): storedInt9 = val; return;
            case(10): storedInt10 = val; return;
            case(11): storedInt11 = val; return;
            case(12): storedInt12 = val; return;
            case(13): storedInt13 = val; return;
            case(14): storedInt14 = val; return;
            case(15): storedInt15 = val; return;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 16");
        }
    }

    /**
     * The storage size is fixed by the sixteen fields.
     */
    public int getNumberOfIntegersOfStorage() {
        return 16;
    }

    /**
     * Always throws, because the field count cannot change.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false here, so getData takes its no-quality branch and getQualityAt throws.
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
        return endGaps;
    }

    /**
     * With endGapsLength -1 the total comes from int 1. With 0 it is 0. Otherwise it is the shared
     * static value.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(endGapsLength == 0) {
            return 0;
        }
        return endGapsLength == -1 ? getInt(1) : endGapsLength;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return endGapsLength;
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

    protected void setCompactNamePatternStatic(Object namePatternObject) {
        namePattern = namePatternObject;
    }

    /**
     * Refreshes the cached states array together with the set, so charAt and getData index the
     * same alphabet.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterset, int bitsPerIncludingQuality) {
        characterSet = characterset;
        states = characterset.getCharacterSet();
        bitsPerChar = bitsPerIncludingQuality;
    }

    /**
     * The loop builds a mask of lengthBitCount ones: 10 gives 1023, and 32 wraps the int to -1,
     * which keeps all bits. For the offset, 10 length bits with end gaps and endGapsLength -1 give
     * 10+32+32=74, so characters start in int 2 at bit 10, right after the length bits.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBitCountToSet) {
        lengthBitCount = lengthBitCountToSet;
        lengthMask = 0;
        for(int i=0; i<lengthBitCount; i++) {
            lengthMask = (lengthMask*2) + 1;
        }
        //we have to recalculate this
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && endGapsLength == -1 ? 32 : 0);
    }

    /**
     * The offset must be rebuilt here as well, because end-gap mode adds 32 or 64 bits ahead of
     * the character data.
     */
    public void setHasEndGapsStatic(boolean endGapsProperty, int endGapsLengthProperty) {
        endGaps = endGapsProperty;
        endGapsLength = endGapsLengthProperty;

        //we have to recalculate this
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && endGapsLength == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean trimsProperty) {
        trims = trimsProperty;
    }

    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return trims;
    }

    /**
     * Total bits taken by the packed characters. Trim and name data begin right after them.
     */
    private int charDataBitLength() {
        return (getBitsPerCharIncludingQuality() * getInternalSequenceLength());
    }

    /**
     * With end gaps, positions before the leading count or past leading plus internal length
     * return '-' without reading storage. Other positions are shifted down by the leading-gap
     * count.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if(index < leadingGaps) {
            return '-';
        }
        index = index - leadingGaps;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * A packed value is quality times alphabet size plus character index, so the modulo drops the
     * quality. For example, with 20 states a value of 45 gives chars[5].
     */
    public char charAtIgnoringEndGaps(int index) {
        int pointer = readPackedValue(index);
        char[] chars = states;
        if(pointer < chars.length) {
            return chars[pointer];
        }
        return chars[pointer%chars.length];
    }

    /**
     * Streams length packed values starting at character start. oldValue holds the unread high
     * bits of word i shifted down, and oldBitsLeft counts them. Example: 5 bits per char, offset
     * 10, start 3 gives bitPos 25, i 0, bitOffset 25, and 7 bits left in the first word.
     */
    public void getData(int start, int length, byte[] destSeq, byte[] destQual, int destStart) {
        if(length == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitPos = (start * bitsPerChar) + getCharSequenceDataBitOffset();
        int i = bitPos >> 5;
        int bitOffset = bitPos & 31;
        int oldValue = getInt(i) >>> bitOffset;
        int oldBitsLeft = 32 - bitOffset;
        int mask = (1 << bitsPerChar) - 1;
        char[] chars = getStates();
        int alphabetSize = chars.length;
        // No qualities are stored, so any quality output is zeroed and each pattern is a plain
        // state index.
        if(!hasSequenceQualities()) {
            if(destQual != null) {
                Arrays.fill(destQual, 0, length, (byte)0);
            }
            for(int j=0; j<length; j++) {
                int newBitsLeft = oldBitsLeft - bitsPerChar;
                int pattern;
                if(newBitsLeft >= 0) {
                    pattern = oldValue & mask;
                    oldValue = oldValue >>> bitsPerChar;
                    oldBitsLeft = newBitsLeft;
                }
                else {
                    // Handles a value that straddles two words. With 5 bits per char and 3 bits
                    // left, newBitsLeft becomes 2. The 3 leftover bits are shifted up 2 and the
                    // low 2 bits of the next int are added, leaving 30 bits of that int.
                    newBitsLeft = -newBitsLeft;
                    pattern = oldValue << newBitsLeft;
                    i++;
                    int newValue = getInt(i);
                    oldBitsLeft = 32 - newBitsLeft;
                    pattern += newValue & ((1<<newBitsLeft)-1);
                    oldValue = newValue >>> newBitsLeft;
                }
                destSeq[destStart++] = (byte) chars[pattern];
            }
        }
        else {
            int shift;
            int mask2;
            int shift2;
            // For alphabets of 4, 8 or 16, masking with mask2 and shifting by shift2 equal the
            // modulo and division by the alphabet size. The character index comes from the low
            // bits and the quality from the rest.
            if(alphabetSize == 4) {
                shift = 1;
                mask2 = 3;
                shift2 = 2;
            }
            else if(alphabetSize == 8) {
                shift = 1;
                mask2 = 7;
                shift2 = 3;
            }
            else if(alphabetSize == 16) {
                shift = 1;
                mask2 = 15;
                shift2 = 4;
            }
            else {
                shift = 0;
                mask2 = 0;
                shift2 = 0;
            }
            for(int j=0; j<length; j++) {
                int newBitsLeft = oldBitsLeft - bitsPerChar;
                int pattern;
                if(newBitsLeft >= 0) {
                    pattern = oldValue & mask;
                    oldValue = oldValue >>> bitsPerChar;
                    oldBitsLeft = newBitsLeft;
                }
                else {
                    newBitsLeft = -newBitsLeft;
                    pattern = oldValue << newBitsLeft;
                    i++;
                    int newValue = getInt(i);
                    oldBitsLeft = 32 - newBitsLeft;
                    pattern += newValue & ((1<<newBitsLeft)-1);
                    oldValue = newValue >>> newBitsLeft;
                }
                if(shift != 0) {
                    destSeq[destStart] = (byte) chars[pattern&mask2];
                    if(destQual != null) {
                        destQual[destStart] = (byte)(pattern >>> shift2);
                    }
                }
                else {
                    // For other alphabet sizes, quality and index come from division and modulo.
                    // Quality is capped at 255 so it fits the byte array.
                    int quality = 0;
                    if(pattern >= alphabetSize) {
                        quality = pattern/alphabetSize;
                        if(quality > 255) {
                            quality = 255;
                        }
                        pattern = pattern % alphabetSize;
                    }
                    destSeq[destStart] = (byte) chars[pattern];
                    if(destQual != null) {
                        destQual[destStart] = (byte)quality;
                    }
                }
                destStart++;
            }
        }
    }

    /**
     * Reads one packed value using the same bit order as getData. Example: 5 bits per char
     * starting at bit 30 ends at 34, so i1 is 0 and i2 is 1. The top 2 bits of int 0 are shifted
     * left by 3 and become the high bits, then the low 3 bits of int 1 are added.
     */
    int readPackedValue(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int start = index * bitsPerChar + getCharSequenceDataBitOffset();
        int end = start + bitsPerChar - 1;
        int i1 = start >>> 5;
        int i2 = end >>> 5;
        int complete = getInt(i1) >>> (start & 31);
        if(i1 == i2) {
            return complete & ((int)(1 << bitsPerChar)) - 1;
        }
        assert i1 == (i2-1);
        int shift = 1 + (end & 31);
        return (complete << shift) + (getInt(i2) & (((int)1 << shift) - 1));
    }

    /**
     * Does the same extraction as readPackedValue for any start bit and width. It is used to read
     * the trim lengths.
     */
    private int readBits(int start, int bits) {
        int end = start + bits - 1;
        int i1 = start >>> 5;
        int i2 = end >>> 5;
        int complete = getInt(i1) >>> (start & 31);
        if(i1 == i2) {
            return complete & ((int)(1 << bits)) - 1;
        }
        assert i1 == (i2-1);
        int shift = 1 + (end & 31);
        return (complete << shift) + (getInt(i2) & (((int)1 << shift) - 1));
    }

    /**
     * Trim data follows the last packed character.
     */
    public int getTrimDataBitOffset() {
        return (getCharSequenceDataBitOffset() + charDataBitLength());
    }

    /**
     * When trims exist, two length-width fields, leading and then trailing, sit before the name
     * data.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? 2 * (getNumberOfBitsUsedToStoreLength()) : 0);
    }

    /**
     * With end gaps, the reported length includes leading and trailing gaps; otherwise it is just
     * the stored characters.
     */
    public int length() {
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() : getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    /**
     * Whenever end-gap mode is on, '-' counts as present. A character outside the set's lookup
     * table, or mapped to a negative index there, returns false without scanning.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] valuePerCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < valuePerCharacter.length) {
            if(valuePerCharacter[c] < 0) {
                return false;
            }

            int seqLen = getInternalSequenceLength();
            for (int i = 0; i < seqLen; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With end gaps, '-' first adds every end-gap position, then the scan adds any stored '-'
     * characters.
     */
    public int count(char c) {
        int number = 0;
        if(c == '-' && hasEndGaps()) {
            number += length() - getInternalSequenceLength();
        }
        int[] valuePerCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < valuePerCharacter.length) {
            if(valuePerCharacter[c] < 0) {
                return number;
            }

            int seqLen = getInternalSequenceLength();
            for (int i = 0; i < seqLen; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    number++;
                }
            }
        }
        return number;
    }

    /**
     * The internal length sits in word 0, 1 or 2 depending on the end-gap mode. The mask is needed
     * because packed characters share that word.
     */
    public int getInternalSequenceLength() {
        int lengthIndex = hasEndGaps() ? (endGapsLength == -1 ? 2 : 1) : 0;
        return getInt(lengthIndex) & getLengthMask();
    }

    /**
     * Unlike the internal length, the leading-gap count takes all 32 bits of int 0.
     */
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return  0;
        }
        return getInt(0);
    }

    /**
     * Whatever remains of the total after the leading gaps and stored characters counts as
     * trailing gaps.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return  0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The trailing trim is stored right after the leading trim, with the same width.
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
     * Positions inside end gaps return Integer.MIN_VALUE instead of a quality. Stored positions
     * are shifted by the leading-gap count.
     */
    public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(position < 0 || position >= length()) {
            throw new IndexOutOfBoundsException("Index "+position+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(position);
        }
        int leadingGaps = getLeadingGapsLength();
        if(position < leadingGaps) {
            return Integer.MIN_VALUE;
        }
        position = position - leadingGaps;
        if(position < getInternalSequenceLength()) {
            return getQualityAt(position);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Quality is the packed value divided by the alphabet size.
     */
    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return readPackedValue(index)/getStates().length;
    }

    /**
     * The character goes in the low bits, and when qualities exist the quality is added from bit 8
     * up. For example, 'A' (65) with quality 2 gives 65+512=577.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int pointer = readPackedValue(index);
        char[] chars = getStates();
        int len = chars.length;
        int result;
        if(pointer < len) {
            result = chars[pointer];
        }
        else {
            result = chars[pointer%len];
        }
        if(hasSequenceQualities()) {
            result += ((pointer/len) << 8);
        }
        return result;
    }

    /**
     * A range wholly inside the leading or trailing gaps counts all of its positions. Otherwise
     * the end-gap parts are counted and clipped off before scanning. Example: 3 leading gaps and
     * 10 stored characters with range 1 to 15 counts 2 plus 2 and scans 3 to 13.
     */
    public int countGaps(int start, int end) {
        int numGaps = 0;

        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }

        if(start < getLeadingGapsLength()) {
            numGaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            numGaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // The interior is scanned only if '-' belongs to the character set, since otherwise no
        // stored character can be a gap.
        boolean hasInternalGaps = getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0;
        if(hasInternalGaps) {
            for(int i=start; i<end; i++) {
                if(charAt(i) == '-') {
                    numGaps++;
                }
            }
        }
        return numGaps;
    }

    /**
     * Out-of-range indexes are reported only when they fall beyond the gap regions. Indexes
     * between them return false without a range check.
     */
    public boolean isEndGap(int index) {
        boolean hasEndGaps = hasEndGaps();
        if(!hasEndGaps) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;
    }


    /**
     * The end-gap check runs first, and charAt is only consulted for indexes that are not end
     * gaps.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Kept in a static field, so every instance of this class shares one accessor.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy16IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

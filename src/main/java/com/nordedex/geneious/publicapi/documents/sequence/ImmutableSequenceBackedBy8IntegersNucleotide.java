/*
 * Reads a nucleotide sequence that is packed bit by bit into eight int fields, and decodes its
 * characters, qualities, end gaps and trims on demand. The layout values (bits per character, bits
 * for the length, end-gap settings, states, character set) are static fields. They are shared by
 * every instance and set through the setters whose names end in Static, while only the packed ints
 * differ per object. With end gaps, int 0 holds the leading gap count, an optional int holds the
 * full length, and the next int holds the internal length in its low bits; without end gaps, the
 * internal length sits in the low bits of int 0. Character data starts at
 * charSequenceDataBitOffset and is followed by optional leading and trailing trim lengths, then
 * name data, and every read goes through the same shift-and-mask arithmetic over two adjacent
 * ints.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Nucleotide sequence whose packed data is stored in 8 integer fields rather than in an array.
 */
class ImmutableSequenceBackedBy8IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * The eight ints together form 256 bits, and bit n lives in int n/32 at position n%32.
     */
    private int storageInt0;
    private int storageInt1;
    private int storageInt2;
    private int storageInt3;
    private int storageInt4;
    private int storageInt5;
    private int storageInt6;
    private int storageInt7;

    /**
     * Because these are static, a setter call on any instance changes the layout for all instances
     * of this class.
     */
    private static int bitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low bitsUsedToStoreLength bits set, for example 1023 for 10 bits.
     */
    private static int lengthMask;
    /**
     * This is the first bit of character data: the length bits, plus 32 for the leading gap int
     * when end gaps are present, plus 32 more when the full length has its own int.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * A value of 0 means length 0, -1 means the full length is read from int 1, and any other
     * value is the full length itself.
     */
    private static int storedLengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object compactNamePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy8IntegersNucleotide() {
    }

    /**
     * Maps indexes 0 to 7 onto the fields, and any other index throws.
     */
    public int getInt(int index) {                                                                    
        switch (index) {
            case 0: return storageInt0;
            case 1: return storageInt1;
            case 2: return storageInt2;
            case 3: return storageInt3;
            case 4: return storageInt4;
            case 5: return storageInt5;
            case 6: return storageInt6;
            case 7: return storageInt7;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 8");
    }

    public void setInt(int index, int number){
        switch (index){
            case 0:
                storageInt0 = number;
                return;
            case 1:
                storageInt1 = number;
                return;
            case 2:
                storageInt2 = number;
                return;
            case 3:
                storageInt3 = number;
                return;
            case 4:
                storageInt4 = number;
                return;
            case 5:
                storageInt5 = number;
                return;
            case 6:
                storageInt6 = number;
                return;
            case 7:
                storageInt7 = number;
                return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 8");
    }

    public int getNumberOfIntegersOfStorage() {
        return 8;
    }

    /**
     * The storage is fixed at eight fields, so any resize request is rejected.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * This always returns false, so getQualityIgnoringEndGaps throws and getData takes its
     * no-quality branch.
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
        return endGaps;
    }

    /**
     * @return the length of the sequence in characters including any leading/trailing gaps.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        // Only the -1 case reads per-instance data; the other cases return the shared static
        // value.
        if (storedLengthIncludingEndGaps == 0) {
            return 0;
        }
        if (storedLengthIncludingEndGaps == -1) {    //need to read next int for length
            return getInt(1);
        }
        return storedLengthIncludingEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return storedLengthIncludingEndGaps;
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

    public Object getNamePatternObject(){
        return compactNamePattern;
    }

    protected void setCompactNamePatternStatic(Object compactNamePattern){
        this.compactNamePattern = compactNamePattern;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterList, int bitsPerCharIncludingQuality) {
        this.characterSet = characterList;
        this.states = characterList.getCharacterSet();
        this.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int bits) {
        bitsUsedToStoreLength = bits;
        lengthMask = 0;
        // Builds the mask one bit per pass, so 10 bits give 1, 3, 7, and so on up to 1023.
        for (int i=0; i< bitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Uses the current end-gap settings, so this setter and setHasEndGapsStatic can run in
        // either order and the later call sees both values.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + ((endGaps && storedLengthIncludingEndGaps == -1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        this.endGaps = hasEndGaps;
        this.storedLengthIncludingEndGaps = lengthOfSequenceIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + ((endGaps && storedLengthIncludingEndGaps == -1) ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        this.trims = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return trims;
    }

    private int getCharDataBitLength() {
        // The trim data offset depends on this value.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // With 3 leading gaps and an internal length of 5, indexes 0 to 2 and 8 onward read as
        // '-', and index 4 reads internal index 1.
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;

        if (index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index) {
        int i = getPackedCharAt(index);
        // A value at or past the state count also carries a quality multiple, and the remainder
        // picks the character; with 4 states, value 13 gives states[1].
        if (i < states.length) {
            return states[i];
        }
        return states[i % states.length];
    }

    /**
     * Decodes stop characters beginning at start into characterValues from offset onward, so stop
     * is a count rather than an end index. It keeps unread bits in dataInt and counts how many
     * remain in intOffset.
     */
    public void getData(int start, int stop, byte[] characterValues, byte[] qualities, int offset) {
        if (stop == 0) {
            return;
        }
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // With 3 bits per char, an offset of 10 and start 4, the first bit is 22, so reading
        // begins in int 0 shifted by 22, leaving 10 bits.
        int firstBitIncludingOffset = start * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int intIndexOfStart = firstBitIncludingOffset >> 5;
        int bitOffset = firstBitIncludingOffset & 31;
        int dataInt = this.getInt(intIndexOfStart) >>> bitOffset;
        int intOffset = 32 - bitOffset;
        int mask = (1<< bitsPerCharIncludingQuality) - 1;
        int i;
        char[] states = getStates();
        int numberOfPossibleStates = states.length;
        if (!hasSequenceQualities()) {
            if (qualities != null) {
                // Zeroes qualities from index 0 up to stop.
                Arrays.fill(qualities, 0, stop, (byte) 0);
            }
            for (int counter=0; counter<stop; offset++, counter++) {
                // The subtraction comes first, so a non-negative result means the whole character
                // is still in dataInt.
                if ((intOffset -= bitsPerCharIncludingQuality)>= 0) {
                    i = dataInt & mask;
                    dataInt >>>= bitsPerCharIncludingQuality;
                }
                else {
                    // the character continues in the next int
                    int bitsFromNextInt = -intOffset;
                    // The bits left in dataInt become the high part and the low bitsFromNextInt
                    // bits of the next int become the low part; the rest of that int is kept for
                    // later characters.
                    int nextInt = getInt(++intIndexOfStart);
                    i = (dataInt << bitsFromNextInt) + (nextInt & ((1 << bitsFromNextInt) - 1));
                    dataInt = nextInt >>> bitsFromNextInt;
                    intOffset = 32 - bitsFromNextInt;
                }
                char c = states[i];
                characterValues[offset] = (byte)c;
            }
        }
        else {
            boolean isNucleotideWithQuality=false;
            int quartered=0;
            int limitFor6And7;
            // For 4, 8 or 16 states, the character is the low 2, 3 or 4 bits and the quality is
            // the bits above; with 4 states, value 13 gives states[1] and quality 3.
            if(numberOfPossibleStates==4) {
                quartered=3;
                isNucleotideWithQuality=true;
                limitFor6And7=2;
            }
            else if(numberOfPossibleStates==8) {
                quartered=7;
                isNucleotideWithQuality=true;
                limitFor6And7=3;
            }
            else if(numberOfPossibleStates==16) {
                quartered=15;
                isNucleotideWithQuality=true;
                limitFor6And7=4;
            }
            else {
                // Other state counts fall back to division.
                limitFor6And7=0;
            }
            for (int counter=0; counter<stop; offset++, counter++) {
                if ((intOffset -= bitsPerCharIncludingQuality)>= 0) {
                    i = dataInt & mask;
                    dataInt >>>= bitsPerCharIncludingQuality;
                }
                else {
                    // the character continues in the next int
                    int bitsFromNextInt = -intOffset;
                    int nextInt = getInt(++intIndexOfStart);
                    i = (dataInt << bitsFromNextInt) + (nextInt & ((1 << bitsFromNextInt) - 1));
                    dataInt = nextInt >>> bitsFromNextInt;
                    intOffset = 32 - bitsFromNextInt;
                }
                if(isNucleotideWithQuality) {
                    char c = states[i & quartered];
                    characterValues[offset] = (byte)c;
                    if(qualities!=null) {
                        qualities[offset] = (byte) (i>>>limitFor6And7);
                    }
                } else {
                    int j = 0;
                    // The value encodes state i % count and quality i / count, capped at 255 to
                    // fit a byte; with 5 states, 23 gives state 3 and quality 4.
                    if(i >= numberOfPossibleStates) {
                        j = i/ numberOfPossibleStates;
                        if(j>255) {
                            j = 255;
                        }
                        i%= numberOfPossibleStates;
                    }
                    char c = states[i];
                    characterValues[offset] = (byte) c;
                    if(qualities!=null) {
                        qualities[offset] = (byte) j;
                    }
                }
            }
        }
    }

    /**
     * Returns the packed value at an internal index, joining bits from two ints when it crosses a
     * boundary. With 3 bits per char and offset 10, index 7 starts at bit 31, so it takes the top
     * bit of int 0 shifted left by 2 plus the low 2 bits of int 1.
     */
    int getPackedCharAt(int index) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int firstBitIncludingOffset = index * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int lastBitIndex = firstBitIncludingOffset + bitsPerCharIncludingQuality - 1;
        int firstInt = firstBitIncludingOffset >>> 5;
        int lastInt = lastBitIndex >>> 5;
        int bitOffset = firstBitIncludingOffset & 31;
        int value = this.getInt(firstInt) >>> bitOffset;
        if (firstInt == lastInt) {
            return value & ((1 << bitsPerCharIncludingQuality) - 1);
        }
        else {
            // The assertion states that a value spans at most two ints.
            assert(firstInt == lastInt - 1);
            // bitOffset becomes the count of the value's bits in the second int, and those bits
            // form the low part of the result.
            bitOffset = (lastBitIndex & 31) + 1;
            return (value << bitOffset) + (getInt(lastInt) & ((1 << bitOffset) - 1));
        }
    }
    /**
     * Performs the same two-int read as getPackedCharAt, but for any bit position and width; the
     * trim lengths use it.
     */
    private int readBits(int firstBit, int bitLength) {
        int lastBitIndex = firstBit + bitLength - 1;
        int firstInt = firstBit >>> 5;
        int lastInt = lastBitIndex >>> 5;
        int bitOffset = firstBit & 31;
        int value = this.getInt(firstInt) >>> bitOffset;
        if (firstInt == lastInt) {
            return value & ((1 << bitLength) - 1);
        }
        else {
            assert(firstInt == lastInt - 1);
            bitOffset = (lastBitIndex & 31) + 1;
            return (value << bitOffset) + (getInt(lastInt) & ((1 << bitOffset) - 1));
        }
    }

    /**
     * @return the bit offset of the start of any stored trim data
     */
    public int getTrimDataBitOffset() {
        // Trim data follows the character data, which takes bits per char times internal length
        // bits.
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    /**
     * @return the bit offset of the name data
     */
    public int getNameDataBitOffset() {
        // Name data follows two trim length fields, each bitsUsedToStoreLength bits wide.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // This is the first index of the trailing gaps, or the full length when there are none.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char base) {
        // End gaps make '-' present without any scan.
        if (base == '-' && hasEndGaps()) {
            return true;
        }
        // A character outside the set's index table, or mapped to a negative index, cannot occur
        // in the packed data, so the linear scan is skipped.
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (base < 0 || base >= indexByCharacterCaseSensitive.length) {
            return false;
        }
        if (indexByCharacterCaseSensitive[base] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == base) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char base) {
        int count = 0;
        if (base == '-' && hasEndGaps()) {
            // End gaps count as '-' before the scan; a total length of 12 with an internal length
            // of 8 adds 4.
            count += (length() - getInternalSequenceLength());
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (base < 0 || base >= indexByCharacterCaseSensitive.length) {
            return count;
        }
        if (indexByCharacterCaseSensitive[base] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == base) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the length of the sequence in characters, ignoring any leading/trailing gaps.
     * For the total number of characters including end gaps see <code>getLengthOfSequenceIncludingEndGaps</code>.
     */
    public int getInternalSequenceLength() {
        // Picks the int that holds the internal length: 0 without end gaps, 2 when int 1 holds the
        // full length, and 1 otherwise. The mask drops any character bits sharing that int.
        return getInt(hasEndGaps() ? ((storedLengthIncludingEndGaps == -1) ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps, the whole of int 0 is the leading gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Subtracts the leading gaps and internal length from the full length, so 12, 3 and 5
        // leave 4.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-wide field after the character data.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return readBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    /**
     * @return the length of the sequence in characters including any leading/trailing gaps.
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * Gets the quality associated with the given position of this sequence.
     * @param index The index of the base whose quality you want to identify
     * @return The quality, or Integer.MIN_VALUE if the given position is an end gap
     * @throws IndexOutOfBoundsException If the given index is not in the range yielded
     * by {@link #getSequenceLength()}
     * @throws UnsupportedOperationException If there are no quality scores from which
     * to derive the quality at the given index
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length, which includes end gaps.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;

        if (index < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int i = getPackedCharAt(index);
        // The quality is the packed value divided by the state count.
        return i / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int i = getPackedCharAt(index);
        char characterValue;
        char[] states = getStates();
        int numberOfStates = states.length;
        if (i < numberOfStates) {
            characterValue = states[i];
        }
        else {
            characterValue = states[i % numberOfStates];
        }
        if (hasSequenceQualities()) {
            // The quality goes in bits 8 and up, above the character, so 'C' with quality 3 gives
            // 67 + 768 = 835.
            return characterValue + ((i / numberOfStates) << 8);
        }
        return characterValue;
    }

    @Override
    public int countGaps(int startIndexInclusive, int endIndexExclusive) {
        // A range lying wholly in the leading gaps or wholly in the trailing gaps is all gaps, so
        // its width is returned.
        if (endIndexExclusive < getLeadingGapsLength() || startIndexInclusive >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndexInclusive;
        }
        int count = 0;
        // Counts and clips off the parts of the range that fall in end gaps, leaving only the
        // internal stretch to scan.
        if (startIndexInclusive < getLeadingGapsLength()) {
            count+=(getLeadingGapsLength()-startIndexInclusive);
            startIndexInclusive=getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            count+=endIndexExclusive-getTrailingGapsStartIndex();
            endIndexExclusive=getTrailingGapsStartIndex();
        }
        // If '-' has no index in the character set, no internal gaps can be stored, so only the
        // end gaps count.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return count;
        }
        for (int i = startIndexInclusive; i < endIndexExclusive; i++) {
            if (charAt(i) == '-') {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
        // The range checks happen only in the gap regions; an index inside the internal sequence
        // returns false unchecked.
        if (index < getLeadingGapsLength()) {
            if(index < 0) reportIndexOutOfRange(index);
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if(index >= length()) reportIndexOutOfRange(index);
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // Internal positions still count as gaps when the stored character is '-'.
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // This is stored in a static field, so every instance shares one accessor.
        this.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

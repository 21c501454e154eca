/*
 * Holds one nucleotide sequence packed into twelve int fields. The layout is kept in static fields
 * shared by every instance of the class: the width of the length field, the bits per character,
 * the end-gap and trim flags, and the character set. Bits are laid out from the low end: optional
 * end-gap ints, the masked internal length, then the packed characters, then two trim lengths when
 * trims are on, then name data. Each character is a state index, with any quality folded in as a
 * multiple of the state count. The static setters fix the layout and recompute where character
 * data starts; every read goes through getInt and decodes bits on demand.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * An instance stores only its 384 bits in twelve ints, so how they are read depends entirely on
 * the static layout set for the class.
 */
class ImmutableSequenceBackedBy12IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument{

    /**
     * The switch maps an index to a named field because the storage is not an array; any index
     * outside 0 to 11, negative ones included, throws IllegalArgumentException.
     */
    public int getInt(int i) {
        switch(i) {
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
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 12);
        }
    }


 /**
  * Uses the same index-to-field mapping and the same bounds as getInt.
  */
 public void setInt(int i, int value) {
        switch(i) {
            case 0: integer0 = value; break;
            case 1: integer1 = value; break;
            case 2: integer2 = value; break;
            case 3: integer3 = value; break;
            case 4: integer4 = value; break;
            case 5: integer5 = value; break;
            case 6: integer6 = value; break;
            case 7: integer7 = value; break;
            case 8: integer8 = value; break;
            case 9: integer9 = value; break;
            case 10: integer10 = value; break;
            case 11: integer11 = value; break;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 12);
        }
    }

    /**
     * Fixed at 12, matching the cases handled by getInt and setInt.
     */
    public int getNumberOfIntegersOfStorage() {
        return 12;
    }

    /**
     * Always throws, because the storage count is fixed by the twelve fields.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false here, so getQualityValue throws and getData takes its no-quality branch.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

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
    /**
     * The static fields below are shared; setting one through any instance changes how every
     * instance of this class decodes its ints.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * A value of 0 means a reported total of 0, -1 means each instance stores its own total in int
     * 1, and any other value is the total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] stateChars;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy12IntegersNucleotide() {}

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    public int getLengthMask(){
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return endGaps;
    }

    /**
     * Resolves the -1 sentinel by reading int 1 of this instance; a value of 0 or a shared total
     * is returned as is.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0){
            return 0;
        } else if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthIncludingEndGaps;
        }
    }

    /**
     * Returns the raw static value, which may be the -1 sentinel rather than a real length.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    public char[] getStates() {
        return stateChars;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy12IntegersNucleotide.namePattern = namePattern;
    }

    /**
     * Caches the state characters from the set; bitsPerChar counts state and quality bits
     * together.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy12IntegersNucleotide.characterSet = characterSet;
        stateChars = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy12IntegersNucleotide.bitsPerChar = bitsPerChar;
    }

    /**
     * The loop builds a mask of lengthBits ones, so 20 gives 0xFFFFF and 32 gives -1. The offset
     * is recomputed from the current end-gap settings. This setter and setHasEndGapsStatic share
     * the formula, so after both are called the offset is right whichever ran last.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        lengthBits = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < lengthBits; i++) {
            lengthMask *= 2;
            lengthMask += 1;
        }
        // Example: lengthBits 20 with end gaps and the -1 sentinel gives 20 + 32 + 32 = 84. Int 0
        // holds the leading gaps, int 1 the total, the low 20 bits of int 2 the internal length,
        // and characters start at bit 84.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        endGaps = hasEndGaps;
        ImmutableSequenceBackedBy12IntegersNucleotide.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Uses the same formula as setNumberOfBitsUsedToStoreLengthStatic, so it relies on
        // lengthBits being current.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && ImmutableSequenceBackedBy12IntegersNucleotide.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims){
        trims = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return trims;
    }

    /**
     * Total bits taken by the character data, used to find where the trim fields start.
     */
    private int getCharSequenceBitSize(){
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Example: with 3 leading gaps and an internal length of 5, indexes 0 to 2 give '-', 3 to 7
     * give internal characters 0 to 4, and 8 or more give '-'.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index = index - leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * Indexes are internal positions with no end-gap offset applied.
     */
    public char charAtIgnoringEndGaps(int index) {
        int packedCharValue = getPackedCharValue(index);
        if(packedCharValue < stateChars.length) {
            return stateChars[packedCharValue];
        }
        // A value at or above the state count carries a quality; the modulo strips it and leaves
        // the state index.
        return stateChars[packedCharValue % stateChars.length];
    }

    /**
     * Streams numberToCopy characters from internal position start into chars, beginning at
     * bufferOffset. Each int is read once, instead of locating every character again as
     * getPackedCharValue does. A zero count returns before any int is read.
     */
    public void getData(int start, int numberToCopy, byte[] chars, byte[] qualities, int bufferOffset) {
        if(numberToCopy == 0) {
            return;
        }

        int bitsPerCharIncludingQualityL = getBitsPerCharIncludingQuality();
        // bitOffset >> 5 selects the int and & 31 the bit within it. buffer keeps the unread bits
        // of that int right-aligned, and bufferSize counts them.
        int bitOffset = getCharSequenceDataBitOffset() + (start * bitsPerCharIncludingQualityL);
        int intIndex = bitOffset >> 5;
        int bits = bitOffset & 31;
        int buffer = getInt(intIndex) >>> bits;
        int bufferSize = 32 - bits;
        int bitMask = (1 << bitsPerCharIncludingQualityL) - 1;
        char[] states = getStates();
        int stateLength = states.length;
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                // Zeroes the first numberToCopy entries of qualities, since this branch has no
                // quality data.
                Arrays.fill(qualities, 0, numberToCopy, (byte)0);
            }
            for(int i=0; i < numberToCopy; i++) {
                //inlined
                int stateIndex;
                // A negative value means the next character runs past the current int.
                int usedBufferSpace = bufferSize - bitsPerCharIncludingQualityL;
                if(usedBufferSpace >= 0 ) {
                    stateIndex = buffer & bitMask;
                    buffer = buffer >>> bitsPerCharIncludingQualityL;
                    bufferSize = usedBufferSpace;
                }
                else {
                    // value straddles two ints: high part from the current buffer, low part from the next int
                    int needBits = -usedBufferSpace;
                    int nextInt = getInt(++intIndex);
                    bufferSize = 32 - needBits;
                    // Example with 3 bits per character and 1 bit left: needBits is 2, so the
                    // result is that bit shifted left 2 plus the low 2 bits of the next int. The
                    // remaining 30 bits of that int become the buffer.
                    stateIndex = (buffer << needBits) + (nextInt & ((1 << needBits) - 1));
                    buffer = nextInt >>> needBits;
                }

                chars[bufferOffset] = (byte) states[stateIndex];
                bufferOffset++;
            }
        } else {
            boolean shortCircuit;
            int qualityMask;
            int qualityShift;
            // For 4, 8 or 16 states the state is the low bits and the quality the rest, so a mask
            // and shift replace the division.
            if(stateLength == 4) {
                shortCircuit = true;
                qualityMask = 3;
                qualityShift = 2;
            } else if(stateLength == 8) {
                shortCircuit = true;
                qualityMask = 7;
                qualityShift = 3;
            }
            else if(stateLength == 16) {
                shortCircuit = true;
                qualityMask = 15;
                qualityShift = 4;
            }
            else {
                shortCircuit = false;
                qualityMask = 0;
                qualityShift = 0;
            }
            for(int i=0; i < numberToCopy; i++) {
                //inline of getPackedCharValue()
                int packedCharValue;
                int usedBufferSpace = bufferSize - bitsPerCharIncludingQualityL;
                if(usedBufferSpace >= 0 ) {
                    packedCharValue = buffer & bitMask;
                    buffer = buffer >>> bitsPerCharIncludingQualityL;
                    bufferSize = usedBufferSpace;
                }
                else {
                    int needBits = -usedBufferSpace;
                    int nextInt = getInt(++intIndex);
                    bufferSize = 32 - needBits;
                    packedCharValue = (buffer << needBits) + (nextInt & ((1 << needBits) - 1));
                    buffer = nextInt >>> needBits;
                }

                if(shortCircuit) {
                    // Example with 4 states: a packed value of 13 (binary 1101) gives state index
                    // 1 and quality 3.
                    chars[bufferOffset] = (byte) states[packedCharValue & qualityMask];
                    if(qualities != null) {
                        qualities[bufferOffset] = (byte)(packedCharValue >>> qualityShift);
                    }
                }
                else {
                    // For other state counts the quality is the quotient and the state the
                    // remainder, and the quality is capped at 255 to fit a byte. Example with 5
                    // states: 23 gives quality 4 and state 3.
                    int qualityValue = 0;
                    if(packedCharValue >= stateLength) {
                        qualityValue = packedCharValue / stateLength;
                        if(qualityValue > 255) {
                            qualityValue = 255;
                        }
                        packedCharValue = packedCharValue % stateLength;
                    }
                    chars[bufferOffset] = (byte) states[packedCharValue];
                    if(qualities != null) {
                        qualities[bufferOffset] = (byte) qualityValue;
                    }
                }
                bufferOffset++;
            }
        }
    }

    /**
     * Example with lengthBits 20, 5 bits per character and index 2: bitOffset is 30 and lastBit is
     * 34, so the field spans ints 0 and 1. The result is (int0 >>> 30) << 3 plus the low 3 bits of
     * int 1. The upper part of the value comes from the first int.
     */
    int getPackedCharValue(int index) {
        int bitsPerCharIncludingQualityL = getBitsPerCharIncludingQuality();
        int bitOffset = getCharSequenceDataBitOffset() + (index * bitsPerCharIncludingQualityL);

        final int lastBit = (bitOffset + bitsPerCharIncludingQualityL) - 1;
        final int startInt = bitOffset >>> 5;
        final int endInt = lastBit >>> 5;

        final int intStartOffset = bitOffset & 31;
        int result = getInt(startInt) >>> intStartOffset;
        if (startInt == endInt) { // number to get in right-aligned resulting int starts within a single int
            final int mask = (1 << bitsPerCharIncludingQualityL) - 1;
            return result & mask;
        }
        // A field no wider than 32 bits can span at most two adjacent ints.
        assert startInt == endInt - 1;
        // field starts at startInt and ends in endInt; combine result from startInt with lower bits of endInt
        final int bitsPast32 = (lastBit & 31) + 1; // lower bits of charvalue to get from endInt
        final int mask = (1 << bitsPast32) - 1;
        return (result << bitsPast32) + (getInt(endInt) & mask);
    }

    /**
     * Uses the same two-int extraction as getPackedCharValue but for any width; the trim lengths
     * are read through it.
     */
    private int readBits(int bitOffset, int numberOfBits) {
        final int lastBit = (bitOffset + numberOfBits) - 1;
        final int startInt = bitOffset >>> 5;
        final int endInt = lastBit >>> 5;

        final int intStartOffset = bitOffset & 31;
        int result = getInt(startInt) >>> intStartOffset;
        if (startInt == endInt) { // number to get in right-aligned resulting int starts within a single int
            final int mask = (1 << numberOfBits) - 1;
            return result & mask;
        }
        assert startInt == endInt - 1;
        // field starts at startInt and ends in endInt; combine result from startInt with lower bits of endInt
        final int bitsPast32 = (lastBit & 31) + 1; // lower bits of charvalue to get from endInt
        final int mask = (1 << bitsPast32) - 1;
        return (result << bitsPast32) + (getInt(endInt) & mask);
    }

    /**
     * The trim fields follow directly after the last packed character.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitSize();
    }

    /**
     * When trims are on, two length fields of lengthBits each come before the name data.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps the reported length includes them; otherwise it is the stored internal length.
     */
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    /**
     * The first index after the internal characters, counted in end-gap-inclusive positions.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' returns true as soon as end gaps are on, whatever their lengths. A character missing
     * from the case-sensitive index returns false without scanning; otherwise the internal
     * characters are scanned until a match.
     */
    public boolean contains(char character) {
        if((character == '-' && hasEndGaps())) {
            return true;
        }
        final int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character < 0 || character >= indexByCharacterCaseSensitive.length) {
            return false; //Not part of character set;
        }
        if(indexByCharacterCaseSensitive[character] < 0) {
            return false; //Not part of character set;
        }
        for(int i=0, length = getInternalSequenceLength(); i<length; i++) {
            if(charAtIgnoringEndGaps(i) == character) {
                return true;
            }
        }
        return false;
    }
    /**
     * End-gap positions count as '-'. If '-' is not in the character set, only those positions are
     * counted.
     */
    public int count(char character) {
        int total = 0;
        if((character == '-' && hasEndGaps())) {
            total += (length() - getInternalSequenceLength());
        }
        final int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(character < 0 || character >= indexByCharacterCaseSensitive.length) {
            return total; //Not part of character set;
        }
        if(indexByCharacterCaseSensitive[character] < 0) {
            return total; //Not part of character set;
        }
        for(int i=0, length = getInternalSequenceLength(); i<length; i++) {
            if(charAtIgnoringEndGaps(i) == character) {
                total++;
            }
        }
        return total;
    }

    /**
     * The length sits in int 0 without end gaps, in int 2 when the total is stored per instance,
     * and otherwise in int 1. The mask drops the bits above it, which may already hold character
     * data.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * Int 0 holds the whole leading gap count whenever end gaps are on.
     */
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * Whatever remains of the total after the leading gaps and the internal characters.
     */
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Reads the first of the two trim fields.
     */
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The trailing trim is stored right after the leading trim, lengthBits further on.
     */
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bits = getNumberOfBitsUsedToStoreLength();
        int bitOffset = getTrimDataBitOffset() + bits;
        return readBits(bitOffset, bits);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * The range check uses the end-gap-inclusive length. End-gap positions return
     * Integer.MIN_VALUE instead of a quality.
     */
    public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (position < 0 || position >= length()) {
            throw new IndexOutOfBoundsException("Index " + position + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityValue(position);
        }
        int gapsLength = getLeadingGapsLength();
        if(position < gapsLength) {
            return Integer.MIN_VALUE;
        }
        position = position - gapsLength;
        if(position < getInternalSequenceLength()) {
            return getQualityValue(position);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The quality is the quotient of the packed value by the state count; throws when qualities
     * are not stored.
     */
    int getQualityValue(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int charValue = getPackedCharValue(position);
        return charValue / getStates().length;
    }

    /**
     * Returns the state character code plus the quality shifted left by 8 bits when qualities are
     * stored. Example with 4 states and a packed value of 13: the result is states[1] + (3 << 8).
     */
    public int getCharAndQualityAtIgnoringEndGaps(int position) {
        int packedCharValue = getPackedCharValue(position);
        char[] states = getStates();
        int stateLength = states.length;
        int result;
        if(packedCharValue < stateLength) {
            result = states[packedCharValue];
        }
        else {
            result = states[packedCharValue % stateLength];
        }
        if(hasSequenceQualities()) {
            result = result + ((packedCharValue / stateLength) << 8);
        }
        return result;
    }

    /**
     * Counts gaps in [start, stop). A range lying wholly in the leading or trailing gaps is all
     * gaps. Otherwise the end-gap overlap is counted and clipped off, and the remaining internal
     * range is scanned for '-'.
     */
    public int countGaps(int start, int stop) {
        if(stop < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return stop - start;
        }
        int gapCount = 0;
        if(start < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(stop > getTrailingGapsStartIndex()) {
            gapCount += stop - getTrailingGapsStartIndex();
            stop = getTrailingGapsStartIndex();
        }
        //Check is any gaps in sequence
        final int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Skips the scan when '-' has no index in the character set, since no internal character
        // can then be a gap.
        if(indexByCharacterCaseSensitive['-'] < 0) {
            return gapCount;//No gaps in sequence
        }
        for(int i=start; i<stop; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * Without end gaps this returns false with no range check. With them, a position before the
     * leading gaps end or from the trailing gaps start is an end gap. A negative position or one
     * past the length also goes to reportIndexOutOfRange first.
     */
    public boolean isEndGap(int position) {
        if(!hasEndGaps()) {
            return false;
        }
        else if(position < getLeadingGapsLength()) {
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

    public boolean isGap(int position) {
        // For end-gap positions this returns true without reading the packed data.
        return isEndGap(position) || charAt(position) == '-';
    }

    /**
     * Stored in a static field, so it is shared by every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy12IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

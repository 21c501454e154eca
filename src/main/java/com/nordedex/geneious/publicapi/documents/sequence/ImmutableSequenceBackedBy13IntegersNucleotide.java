/*
 * Holds one nucleotide sequence packed into thirteen int fields, with the layout settings (bits
 * per character, bits for the length, end-gap mode, trims, character set, name pattern,
 * constructor accessor) kept in static fields shared by every instance of the class. The static
 * setters must run before instances are read, because the character data bit offset is derived
 * from the length width and the end-gap settings. The first int or two hold the leading gap count
 * and, when needed, the full length. The internal length sits in the low bits of the next int,
 * followed by packed character codes, then the trim lengths and the name data. Each read goes
 * through getInt, and charAt, getData and the quality methods decode state indices from these bits
 * and map them through the states array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy13IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Thirteen storage words, addressed by index 0 to 12 through getInt and setInt; they start at
     * zero until setInt fills them.
     */
    private int storageInt0;
    private int storageInt1;
    private int storageInt2;
    private int storageInt3;
    private int storageInt4;
    private int storageInt5;
    private int storageInt6;
    private int storageInt7;
    private int storageInt8;
    private int storageInt9;
    private int storageInt10;
    private int storageInt11;
    private int storageInt12;

    /**
     * Static layout settings are per class, not per instance, so every sequence of this class
     * shares one layout; changing one changes how all existing instances decode.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    /**
     * Bit position where the first character starts; recomputed by both length and end-gap setters
     * so it is right once both have run, in either order.
     */
    private static int charDataBitOffset;
    private static boolean endGapsEnabled;
    private static boolean trimsEnabled;
    /**
     * 0 makes the full length read as 0, -1 means each instance stores its own full length in int
     * 1, and any other value is one full length shared by all instances.
     */
    private static int endGapsLength;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy13IntegersNucleotide() {

    }

    @Override
    public int getInt(int intOffsetInStorage) {
        // A switch over named fields stands in for an array; any index outside 0 to 12 throws.
        switch (intOffsetInStorage) {
            case 0: return storageInt0;
            case 1: return storageInt1;
            case 2: return storageInt2;
            case 3: return storageInt3;
            case 4: return storageInt4;
            case 5: return storageInt5;
            case 6: return storageInt6;
            case 7: return storageInt7;
            case 8: return storageInt8;
            case 9: return storageInt9;
            case 10: return storageInt10;
            case 11: return storageInt11;
            case 12: return storageInt12;
            default: throw new IllegalArgumentException("invalid index "+intOffsetInStorage+". Expected less than 13");
        }
    }

    @Override
    public void setInt(int index, int value) {
        switch (index) {
            case 0: storageInt0 = value; break;
            case 1: storageInt1 = value; break;
            case 2: storageInt2 = value; break;
            case 3: storageInt3 = value; break;
            case 4: storageInt4 = value; break;
            case 5: storageInt5 = value; break;
            case 6: storageInt6 = value; break;
            case 7: storageInt7 = value; break;
            case 8: storageInt8 = value; break;
            case 9: storageInt9 = value; break;
            case 10: storageInt10 = value; break;
            case 11: storageInt11 = value; break;
            case 12: storageInt12 = value; break;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 13");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 13;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        // The storage size is fixed at 13, so this setter throws on every call.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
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
        return endGapsEnabled;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(endGapsLength == 0) {
            return 0;
        }
        else if(endGapsLength == -1) {
            // -1 means the full length is stored per instance in the second storage int
            return getInt(1);
        }
        else {
            return endGapsLength;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static, including the 0 and -1 markers that
        // getLengthOfSequenceIncludingEndGaps interprets.
        return endGapsLength;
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
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object namePatternObject) {
        namePattern = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy13IntegersNucleotide.characterSet = characterSet;
        // Caches the character array so decoding can index it without going through the character
        // set each time.
        ImmutableSequenceBackedBy13IntegersNucleotide.states = characterSet.getCharacterSet();
        bitsPerChar = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        ImmutableSequenceBackedBy13IntegersNucleotide.lengthBits = lengthBits;
        lengthMask = 0;
        // Builds a mask of lengthBits low one-bits, e.g. 3 gives 1, 3, 7; with 32 the int
        // arithmetic wraps to all ones, and with 0 the mask stays 0.
        for (int i = 0; i < ImmutableSequenceBackedBy13IntegersNucleotide.lengthBits; i++) {
            lengthMask = lengthMask*2+1;
        }
        // Length bits, plus 32 for the leading-gap int, plus 32 more when the full length is per
        // instance. E.g. 12 length bits with a fixed shared length gives 44, so character 0 starts
        // at bit 12 of int 1.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(endGapsEnabled ? 32 : 0)+(endGapsEnabled && endGapsLength == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfNucleotidesIncludingEndGaps) {
        endGapsEnabled = hasEndGaps;
        endGapsLength = lengthOfNucleotidesIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(endGapsEnabled ? 32 : 0)+(endGapsEnabled && endGapsLength == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy13IntegersNucleotide.trimsEnabled = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsEnabled;
    }

    private int getCharSequenceBitLength() {

        // Counts bits for the stored characters only; end gaps take no character bits.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // End gaps are not stored, so positions are shifted by the leading gap count. E.g. leading
        // 3 and internal 5: index 2 gives '-', index 4 reads internal 1, index 8 gives '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        int modifiedIndex = index-leadingGapsLength;
        if(modifiedIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(modifiedIndex);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int stateIndex = getStateIndex(index);
        char[] states = ImmutableSequenceBackedBy13IntegersNucleotide.states;
        // An index at or past the states length carries a quality part above the character; the
        // modulo keeps only the character, e.g. 4 states and index 14 give states[2].
        if(stateIndex < states.length) {
            return states[stateIndex];
        }
        else {
            return states[stateIndex % states.length];
        }
    }

    @Override
    public void getData(int start, int length, byte[] characters, byte[] qualities, int offset) {
        // Decodes a run of characters by walking the bits once, refilling from the next int as
        // needed, instead of calling getStateIndex per character.
        if(length ==0) {
            return; //nothing to do
        }
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Absolute bit position of the first requested character; shifting right by 5 gives its
        // int, and the low 5 bits give the bit within that int.
        int bitPosition = start*bitsPerCharIncludingQuality+getCharSequenceDataBitOffset();
        int firstIntIndex = bitPosition >>5;
        int bitStart = bitPosition & 31;
        // Unsigned shift so bits above the current position come in as zeros, not copies of the
        // sign bit.
        int storedInt = (getInt(firstIntIndex)>>>bitStart);
        int bitsStillToUseFromStoredInt = 32-bitStart;
        // E.g. 3 bits per character gives mask 7.
        int mask = (1<<bitsPerCharIncludingQuality)-1;
        int remainingBitsInInt;
        final char[] states = getStates();
        int stateLengths = states.length;
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                // Without qualities, the first length entries of qualities, from index 0, are set
                // to zero.
                Arrays.fill(qualities, 0, length, (byte)0);
            }
            int stateIndex;

            for (int i = 0; i < length; i++) {
                // A negative result means the character straddles this int and the next.
                remainingBitsInInt = bitsStillToUseFromStoredInt-bitsPerCharIncludingQuality;
                if(remainingBitsInInt>=0) {
                    stateIndex = storedInt & mask;
                    storedInt >>>= bitsPerCharIncludingQuality;
                    bitsStillToUseFromStoredInt = remainingBitsInInt;
                }
                else {
                    // The bits left in the current int become the high part, then the needed low
                    // bits of the next int are added. E.g. 3 bits per char with 1 bit left:
                    // remaining is -2, the leftover bit is shifted left 2, two bits come from the
                    // next int, and 30 bits of it remain.
                    stateIndex = storedInt << (-remainingBitsInInt);
                    storedInt = getInt(++firstIntIndex);
                    bitsStillToUseFromStoredInt = 32+remainingBitsInInt;
                    stateIndex += (storedInt & ((1<<(-remainingBitsInInt))-1));
                    storedInt >>>= (-remainingBitsInInt);
                }
                // Indexes states directly, without the modulo that charAtIgnoringEndGaps applies.
                characters[offset++] = (byte) states[stateIndex];
            }
        }
        else {

            boolean optimized;
            int optimizedMaskValue, bitsToShift;
            // For 4, 8 or 16 states, the character is in the low bits and the quality above them,
            // so a mask and shift equal % and /. E.g. with 4 states, 22 gives character 22&3=2 and
            // quality 22>>>2=5.
            if(stateLengths ==4) {
                optimized = true;
                optimizedMaskValue = 3;
                bitsToShift = 2;
            }
            else if(stateLengths ==8) {
                optimized = true;
                optimizedMaskValue = 7;
                bitsToShift = 3;
            }
            else if(stateLengths ==16) {
                optimized = true;
                optimizedMaskValue = 15;
                bitsToShift = 4;
            }
            else {
                optimized = false;
                optimizedMaskValue = 0;
                bitsToShift = 0;
            }

            for (int i = 0; i < length; i++) {
                int stateIndex;
                remainingBitsInInt = bitsStillToUseFromStoredInt-bitsPerCharIncludingQuality;
                if(remainingBitsInInt>=0) {
                    stateIndex = storedInt & mask;
                    storedInt >>>= bitsPerCharIncludingQuality;
                    bitsStillToUseFromStoredInt = remainingBitsInInt;
                }
                else {
                    stateIndex = storedInt << (-remainingBitsInInt);
                    storedInt = getInt(++firstIntIndex);
                    bitsStillToUseFromStoredInt = 32+remainingBitsInInt;
                    stateIndex += (storedInt & ((1<<(-remainingBitsInInt))-1));
                    storedInt >>>= (-remainingBitsInInt);
                }
                if(optimized) {
                    characters[offset] = (byte) states[stateIndex & optimizedMaskValue];
                    if(qualities != null) {
                        qualities[offset] = (byte)(stateIndex >>> bitsToShift);
                    }
                }
                else {
                    int quality = 0;
                    // General case splits the index by division; the quality is capped at 255 so
                    // it fits the byte array.
                    if(stateIndex >= stateLengths) {
                        quality = stateIndex/ stateLengths;
                        if (quality > 255) {
                            quality = 255;
                        }
                        stateIndex %=stateLengths;
                    }
                    characters[offset] = (byte) states[stateIndex];
                    if(qualities != null) {
                        qualities[offset] = (byte)quality;
                    }
                }
                offset++;
            }
        }

    }

    /**
     * Returns the packed value for an internal index, combining two ints when it straddles a
     * boundary. E.g. 3 bits per char, offset 44, index 6: bits 62 to 64 span int 1 and int 2, so 2
     * bits come from int 1 and 1 from int 2.
     */
    int getStateIndex(int index) {
        //get state value
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int absoluteBitPosition = index*bitsPerCharIncludingQuality+getCharSequenceDataBitOffset();
        // Absolute position of the character's last bit; shifting right by 5 gives the int that
        // holds it.
        int fakeNumberOfIntegersToStoryIncludingLengthEtc = absoluteBitPosition+bitsPerCharIncludingQuality-1;
        int endIntIndex = fakeNumberOfIntegersToStoryIncludingLengthEtc >>> 5;
        int startIntIndex =  absoluteBitPosition >>>5;
        int storedInt = (getInt(startIntIndex)>>>(absoluteBitPosition & 31));
        if(startIntIndex == endIntIndex) {
            return storedInt & ((1<<bitsPerCharIncludingQuality)-1);
        }
        else {
            // Holds while a character is at most 32 bits wide, so it spans no more than two ints.
            assert startIntIndex == (endIntIndex-1);
            // Number of bits taken from the low end of the second int.
            int bitsFromNextInteger = (fakeNumberOfIntegersToStoryIncludingLengthEtc & 31)+1;
            return (storedInt <<bitsFromNextInteger)+(getInt(endIntIndex) & ((1 << bitsFromNextInteger)-1));
        }
    }

    /**
     * Same two-int arithmetic as getStateIndex but with any bit count; used to read the trim
     * lengths.
     */
    private int readBits(int absoluteFirstBitIndex, int bitsToReadFromStoredBits) {
        int fakeNumberOfIntegersToStoryIncludingLengthEtc = absoluteFirstBitIndex+bitsToReadFromStoredBits-1;
        int endIntIndex = fakeNumberOfIntegersToStoryIncludingLengthEtc >>> 5;
        int startIntIndex =  absoluteFirstBitIndex >>>5;

        int intAtStart = getInt(startIntIndex);

        int startBitIndexInStartInt = (absoluteFirstBitIndex & 31);
        int firstIntFilledBits = intAtStart>>>startBitIndexInStartInt;

        if(startIntIndex == endIntIndex) {
            // Keep only the requested number of low bits
            return firstIntFilledBits & ((1<<bitsToReadFromStoredBits)-1);
        }
        else {
            assert startIntIndex == (endIntIndex-1);
            int bitsFromNextInteger = (fakeNumberOfIntegersToStoryIncludingLengthEtc & 31)+1;
            return (firstIntFilledBits <<bitsFromNextInteger)+(getInt(endIntIndex) & ((1 << bitsFromNextInteger)-1));
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the characters directly, e.g. offset 44 with 10 characters of 3 bits
        // gives 74.
        return getCharSequenceDataBitOffset()+getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // With trims, two fields of the length width (leading and trailing trim) come before the
        // name data.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Index just past the last stored character in end-gap coordinates.
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps enabled, '-' is reported present without checking whether any end gap is
        // non-empty.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // A character the set cannot encode cannot appear in the data, so the scan is skipped.
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            return false;
        }
        else if(indexByCharacterCaseSensitive[c] < 0) {
            return false;
        }
        else {
            int internalSequenceLength = getInternalSequenceLength();
            for (int i = 0; i < internalSequenceLength; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Every end gap position counts as a '-', on top of any stored '-' found by the scan
            // below.
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            //do nothing
        }
        else if(indexByCharacterCaseSensitive[c] < 0) {
            //do nothing
        }
        else {
            int internalSequenceLength = getInternalSequenceLength();
            for (int i = 0; i < internalSequenceLength; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
        }

        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length lives in int 0 without end gaps, in int 1 with a shared full length,
        // and in int 2 when the full length is per instance; the mask drops character bits packed
        // above it.
        int offset = hasEndGaps() ? (endGapsLength== -1 ? 2 : 1) : 0;
        return getInt(offset) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading gap count takes the whole of int 0.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // E.g. full length 20, leading 3 and internal 5 give 12 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field at the trim offset.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int lengthBits = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading trim field directly.
        int readPosition = getTrimDataBitOffset()+lengthBits;
        return readBits(readPosition, lengthBits);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(final int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checked against the full length, end gaps included.
        if(position<0 || position>=length()) {
            throw new IndexOutOfBoundsException("Index "+position+" is not in the range 0->"+length());
        }
        else if(!hasEndGaps()) {
            return getInternalQuality(position);
        }
        else{
            int leadingGapsLength = getLeadingGapsLength();
            if(position<leadingGapsLength) {
                // Integer.MIN_VALUE marks end gap positions, which have no stored quality.
                return Integer.MIN_VALUE;
            }
            int modifiedIndex = position-leadingGapsLength;
            if(modifiedIndex<getInternalSequenceLength()) {
                return getInternalQuality(modifiedIndex);
            }
            else {
                return Integer.MIN_VALUE;
            }
        }
    }

    int getInternalQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
         // hasSequenceQualities returns false in this class, so this throws
         // UnsupportedOperationException, and getSequenceQuality does too for stored positions.
         if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return getStateIndex(index)/ getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int stateIndex = getStateIndex(index);
        char[] states = getStates();
        int states_length = states.length;
        int result;
        if(stateIndex < states_length) {
            result = states[stateIndex];
        }
        else {
            result = states[stateIndex % states_length];
        }
        if (hasSequenceQualities()) {
            // Packs the quality above the low 8 bits, so the result is the character plus quality
            // times 256.
            result += ((stateIndex / states_length) << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startingAt, int lengthOfSubsequence) {
        int numberOfGaps = 0;
        // lengthOfSubsequence is compared with indices, acting as an exclusive end position; a
        // range that falls inside the gap regions returns the end minus the start.
        if(lengthOfSubsequence < getLeadingGapsLength() || startingAt >= getTrailingGapsStartIndex()) {
            return lengthOfSubsequence - startingAt;
        }
        else {
            // Leading and trailing gap parts are counted arithmetically and the range is clipped
            // to the stored characters before scanning.
            if(startingAt < getLeadingGapsLength()) {
                numberOfGaps+=getLeadingGapsLength()-startingAt;
                startingAt = getLeadingGapsLength();
            }
            if(lengthOfSubsequence > getTrailingGapsStartIndex()) {
                numberOfGaps+=lengthOfSubsequence- getTrailingGapsStartIndex();
                lengthOfSubsequence = getTrailingGapsStartIndex();
            }
            // If the character set has no '-', no stored character can be a gap, so only the end
            // gaps counted above remain.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()[(byte)'-'] < 0) {
                //no gaps allowed
                return numberOfGaps;
            }
            for (int i = startingAt; i < lengthOfSubsequence; i++) {
                char c = charAt(i);
                if(c == '-') {
                    numberOfGaps++;
                }

            }
            return numberOfGaps;
        }
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps this returns false without any range check.
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // Negative indices land in the leading branch and are passed to reportIndexOutOfRange.
            if(index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        else if(index >= getTrailingGapsStartIndex()) {
            // Indices at or past the full length land in the trailing branch and are passed to
            // reportIndexOutOfRange.
            if(index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps are answered before charAt, and any stored '-' counts as well.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor accessor) {
        // Stored in a static, so one accessor serves every instance of this class.
        constructorAccessor = accessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

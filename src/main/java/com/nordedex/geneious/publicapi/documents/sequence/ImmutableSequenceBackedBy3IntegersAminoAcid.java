/*
 * Stores an amino-acid sequence in three per-instance ints, with the layout of those bits held in
 * static fields shared by every instance of the class. The bits start with a length field. When
 * end gaps are on, a leading-gap count comes first and an optional total-length int may follow.
 * Then come fixed-width character codes, two optional trim-length fields and name data. The static
 * setters must describe the layout before any instance is read. Each accessor computes bit offsets
 * from those statics and decodes values with getPackedCharValue or readBits, which can read values
 * that cross an int boundary.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/** This implementation of {@link AminoAcidSequenceDocument} is immutable and is backed by three integers + static fields */
class ImmutableSequenceBackedBy3IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * These three ints are all the per-instance storage, 96 bits in total; bit n of the layout is
     * bit (n & 31) of int (n >> 5), counted from the least significant bit.
     */
    private int firstInt, secondInt, thirdInt;
    public ImmutableSequenceBackedBy3IntegersAminoAcid() {
    }

    /**
     * Any bit offset computed past bit 95 reaches the default case here and fails with
     * IllegalArgumentException.
     */
    public int getInt(int i) {
        switch(i) {
            case 0: return firstInt;
            case 1: return secondInt;
            case 2: return thirdInt;
            default: throw new IllegalArgumentException("invalid index "+i+". Expected less than 3");

        }
    }

    public void setInt(int i, int newInt) {
        switch(i) {
            case 0: firstInt = newInt; break;
            case 1: secondInt = newInt; break;
            case 2: thirdInt = newInt; break;
            default: throw new IllegalArgumentException("invalid index "+i+". Expected less than 3");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 3;
    }

    /**
     * Storage is fixed at three ints, so any request to resize is rejected.
     */
    public void setNumberOfIntegersOfStorage(int intsOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Returning false means getQualityIgnoringEndGaps throws and getData takes its plain-character
     * branch, unless a subclass overrides this.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    /**
     * These layout values are static, so they are shared by every instance and must be set through
     * the *Static setters before any instance is decoded.
     */
    private static int numberOfBitsUsedToStoreLength, bitsPerChar, lengthMask, charSequenceDataBitOffset;

    static private boolean hasEndGapsFlag, hasTrimsFlag;
    /**
     * Holds 0, a total length shared by all instances, or -1, meaning each instance keeps its own
     * total in int 1.
     */
    static private int lengthOfSequenceIncludingEndGaps;

    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        // A static value of 0 returns 0, -1 defers to the per-instance total in int 1, and any
        // other value is returned as the shared total.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }else if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the statically stored length of the sequence including end gaps;
     * -1 means the length is stored per instance.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    /**
     * The packed character code is used as an index into this array.
     */
    private static char[] states;

    public char[] getStates() {
        return states;
    }

    private static SequenceCharacterSets.CharacterSet characterSet;

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    private static Object namePatternObject;

        public Object getNamePatternObject() {
            return namePatternObject;
        }

        protected void setCompactNamePatternStatic(Object namePatternObject) {
            ImmutableSequenceBackedBy3IntegersAminoAcid.namePatternObject = namePatternObject;
        }

    /**
     * This is an instance method, but it writes static fields, so it changes decoding for every
     * instance; the trim and name offsets read bitsPerChar at call time and shift with it.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        this.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Doubling and adding one n times gives 2^n-1, for example n=10 gives 1023; n=32 gives -1
        // (all ones) through overflow, which (1 << 32) - 1 would not, because Java takes shift
        // counts mod 32.
        for(int i=0; i<this.numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2+1;
        }
        // The character data starts after the length bits, plus 32 bits for the leading-gap int,
        // plus 32 more when the total length is kept per instance. For example, 10 length bits
        // with a per-instance total gives 74, which is bit 10 of int 2.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGapsFlag ? 32 : 0)+(hasEndGapsFlag && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean b, int lengthOfSequence) {
        this.hasEndGapsFlag = b;
        this.lengthOfSequenceIncludingEndGaps = lengthOfSequence;
        // Both this setter and setNumberOfBitsUsedToStoreLengthStatic recompute the offset from
        // both settings, so it is right once both have been called, in either order.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGapsFlag ? 32 : 0)+(hasEndGapsFlag && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean b) {
        hasTrimsFlag = b;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    private int getCharSequenceBitLength() {
        return (getBitsPerCharIncludingQuality())*getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps and from the trailing gaps onward read as '-'; positions
     * between them are shifted down by the leading-gap count into the stored characters.
     */
    public char charAt(int i) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(i);
        }
        int leadingGapLength = getLeadingGapsLength();
        if(i < leadingGapLength) {
            return '-';
        }
        i = i-leadingGapLength;
        if(i < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(i);
        }

        return '-';
    }

    public char charAtIgnoringEndGaps(int i) {
        int charCode = getPackedCharValue(i);
        // Codes at or above the number of states carry a quality folded in as
        // quality*states+state, so the modulo recovers the state.
        return charCode < states.length ? states[charCode] : states[charCode%states.length];
    }

    public void getData(int startIndex, int length, byte[] characters, byte[] qualityValues, int arrayIndex) {
        // The early return keeps a zero-length read from calling getInt at startBit, which may lie
        // past the 96 stored bits.
        if(length == 0) {
            return;  //nothing to do
        }

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startBit = startIndex*bitsPerChar + getCharSequenceDataBitOffset();

        int intArrayLoc = startBit >> 5;
        int bitsLeftInCurrentInt;
        final int positionInInt = startBit & 31;
        // The unsigned shift drops the bits below startBit and zero-fills from the top, so only
        // bitsLeftInCurrentInt meaningful bits remain.
        int currentInt = getInt(intArrayLoc) >>> positionInInt;
        bitsLeftInCurrentInt = 32 - positionInInt;


        int charMask = (1 << bitsPerChar) - 1;
        final char[] states = getStates();
        final int numberOfStates = states.length;
        if(!hasSequenceQualities()) {
            if(qualityValues != null) {
                Arrays.fill(qualityValues, 0, length, (byte)0);
            }

            for(int i=0; i<length; i++) {
                int charValue;
                // The whole code fits in the bits left in currentInt, so it is masked off the
                // bottom.
                if(bitsLeftInCurrentInt - bitsPerChar >= 0) {
                    charValue = currentInt & charMask;
                    currentInt = currentInt >>> bitsPerChar;
                    bitsLeftInCurrentInt -= bitsPerChar;
                }
                else {
                    // carryOver is the number of the code's bits that are in the next int. For
                    // example, with 2 bits left and 5 bits per char, carryOver is 3: the 2
                    // remaining bits become the high bits and the low 3 bits of the next int
                    // become the low bits.
                    int carryOver = -(bitsLeftInCurrentInt - bitsPerChar);
                    int bits = (currentInt << carryOver);
                    intArrayLoc++;
                    int nextInt = getInt(intArrayLoc);
                    bitsLeftInCurrentInt = 32-carryOver;
                    int remainingBitsMask = ((1 << carryOver) - 1);
                    int remainingBits = nextInt & remainingBitsMask;
                    charValue = bits + remainingBits;
                    // The next int is shifted past the carryOver bits just consumed, so later
                    // codes again start at bit 0 of currentInt.
                    currentInt = (int)((nextInt) >>> (carryOver));
                }
                characters[arrayIndex++] = (byte)states[charValue];
            }
        }
        else {
            //with 4, 8 or 16 states the character and quality can be split by masking and shifting
            int stateMask;
            int qualityShift;
            // With a power-of-two state count the state is in the low bits and the quality above
            // them; for example, with 4 states a value of 22 gives state 22&3=2 and quality
            // 22>>>2=5.
            if(numberOfStates == 4) {
                stateMask = 3;
                qualityShift = 2;
            }
            else if(numberOfStates == 8) {
                stateMask = 7;
                qualityShift = 3;
            }
            else if(numberOfStates == 16) {
                stateMask = 15;
                qualityShift = 4;
            }
            else {
                // A shift of zero selects the divide-and-modulo decoding below for other state
                // counts.
                stateMask = 0;
                qualityShift = 0;
            }

            for(int i=0; i<length; i++) {
                final int charAndQualityValue;

                //read from current int
                if(bitsLeftInCurrentInt - bitsPerChar >= 0) {
                    charAndQualityValue = currentInt & charMask;
                    currentInt = currentInt >>> bitsPerChar;
                    bitsLeftInCurrentInt -= bitsPerChar;
                }
                else {
                    int carryOver = -(bitsLeftInCurrentInt - bitsPerChar);
                    int bits = (currentInt << carryOver);
                    intArrayLoc++;
                    int nextInt = getInt(intArrayLoc);
                    bitsLeftInCurrentInt = 32-carryOver;
                    int remainingBits = nextInt & ((1 << carryOver) - 1);
                    charAndQualityValue = bits + remainingBits;
                    currentInt = (int)((nextInt) >>> (carryOver));
                }

                //store result of masking and shifting
                if(qualityShift != 0) {
                    characters[arrayIndex] = (byte)states[charAndQualityValue & stateMask];
                    if(qualityValues != null) {
                        qualityValues[arrayIndex] = (byte)(charAndQualityValue >>> qualityShift);
                    }
                }
                else {
                    int qualityValue = 0;

                    // For example, with 20 states a value of 47 gives quality 2 and state 7; the
                    // quality is capped at 255 before it is stored as a byte.
                    if(charAndQualityValue >= numberOfStates) {
                        qualityValue = charAndQualityValue/numberOfStates;
                        if(qualityValue > 255) {
                            qualityValue = 255;
                        }
                    }
                    characters[arrayIndex] = (byte)states[charAndQualityValue % numberOfStates];
                    if(qualityValues != null) {
                        qualityValues[arrayIndex] = (byte)qualityValue;
                    }
                }
                arrayIndex++;
            }
        }
    }


    /**
     * Reads the bitsPerChar-wide code at charIndex. For example, with 10 length bits, no end gaps
     * and 5 bits per char, index 4 covers bits 30..34, so the top 2 bits of int 0 become the high
     * bits and the low 3 bits of int 1 become the low bits.
     */
    int getPackedCharValue(int charIndex) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int lowerBitBorder = charIndex * bitsPerChar + getCharSequenceDataBitOffset();
        final int higherBitBorder = lowerBitBorder + bitsPerChar - 1;

        final int lowerIntBorder = lowerBitBorder >>> 5;
        final int higherIntBorder = higherBitBorder >>> 5;

        final int data = getInt(lowerIntBorder) >>> (lowerBitBorder & 31);

        //return value if char value is fully contained in one int
        if(lowerIntBorder == higherIntBorder) {
            return data & ((1 << bitsPerChar)-1);
        }

        // A code never spans more than two ints, which holds while bitsPerChar is at most 32.
        assert (lowerIntBorder == (higherIntBorder - 1));
        //get how many bits are in the higher int
        int bitCountInLower = (higherBitBorder & 31)+1;

        int lowerBits = data << bitCountInLower;
        int higherBits = getInt(higherIntBorder) & ((1 << bitCountInLower)-1);

        return lowerBits+higherBits;
    }

    /**
     * Decodes like getPackedCharValue but with an arbitrary start bit and width; overHang is the
     * number of bits taken from the higher int.
     */
    private int readBits(int startBit, int numberOfBits) {
        int lowerIntBorder = startBit >>> 5;
        int higherIntBorder = (startBit+numberOfBits-1) >>> 5;
        int data = getInt(lowerIntBorder) >>> (startBit & 31);
        if(lowerIntBorder == higherIntBorder) {
            return data & ((1 << numberOfBits)-1);
        }
        assert (lowerIntBorder == (higherIntBorder-1));
        int overHang = (startBit+numberOfBits-1 & 31)+1;
        int lower = data << overHang;
        int higher = getInt(higherIntBorder) & ((1 << overHang)-1);
        return lower+higher;
    }


    @Override
    public int getTrimDataBitOffset() {
        // The trim fields start right after the last stored character code.
        return getCharSequenceDataBitOffset()+getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims are present, the name data starts after two trim fields, each
        // getNumberOfBitsUsedToStoreLength bits wide.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()*2 : 0);
    }

    /**
     * With end gaps the length includes the leading and trailing gaps; without them it is just the
     * stored character count.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char query) {
        // A '-' query returns true whenever end gaps are flagged, without checking the gap
        // lengths.
        if(query == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the character set cannot have been stored, so the scan is skipped.
        if(query < 0 || query >= indexByCharacter.length || indexByCharacter[query] < 0) {
            return false;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for(int i=0; i<internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == query) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char query) {
        int count = 0;
        if(query == '-' && hasEndGaps()) {
            // Adds the leading and trailing end gaps, then goes on to count any '-' stored inside
            // the sequence.
            count += (length()-getInternalSequenceLength());
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(query < 0 || query >= indexByCharacter.length || indexByCharacter[query] < 0) {
            return count;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for(int i=0; i<internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == query) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0 with no end gaps, int 1 with a shared
        // total, or int 2 with a per-instance total; the mask strips the character bits packed
        // above it.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the full leading-gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are the total length minus the leading gaps and the stored characters.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field at the trim offset.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int data = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return readBits(getTrimDataBitOffset()+data, data);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions that fall within the end gaps have no quality and return Integer.MIN_VALUE.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }
        int leadingGapLength = getLeadingGapsLength();
        if(index < leadingGapLength) {
            return Integer.MIN_VALUE;
        }
        index = index-leadingGapLength;
        if(index < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int relativePosition) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The packed value is quality*states+state, so integer division by the state count yields
        // the quality.
        return getPackedCharValue(relativePosition)/getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int relativePosition) {
        int charCode = getPackedCharValue(relativePosition);
        char[] states = getStates();
        final int numberOfStates = states.length;
        int returnValue;
        if(charCode < numberOfStates) {
            returnValue = states[charCode];
        }
        else {
            returnValue = states[charCode%numberOfStates];
        }
        if(hasSequenceQualities()) {
            // The quality is added shifted left by 8 bits above the character code.
            returnValue += (charCode/numberOfStates << 8);
        }
        return returnValue;
    }

    public int countGaps(int start, int end) {
        int count = 0;
        // When the range ends before the sequence starts, or starts after it ends, every position
        // is an end gap, so the count is simply end-start.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end-start;  //range is entirely within the end gap regions
        }
        if(start < getLeadingGapsLength()) {
            count += (getLeadingGapsLength()-start);
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            count += end-getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // If '-' is not in the character set, no stored position can be a gap, so the loop over
        // the interior is skipped.
        int gapCharacter = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if(gapCharacter >= 0) {
            for(int i=start; i<end; i++) {
                // charAt takes positions that include the end gaps, which matches start and end
                // after clamping.
                if(charAt(i) == '-') {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps this returns false for any index, with no range check.
        if(!hasEndGaps()) {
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

    @Override
    public boolean isGap(int index) {
        // End-gap positions short-circuit, so charAt is only reached for stored positions.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Static like the layout fields, so a single accessor is shared by every instance.
     */
    private static ConstructorAccessor constructorAccessor;

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }


    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

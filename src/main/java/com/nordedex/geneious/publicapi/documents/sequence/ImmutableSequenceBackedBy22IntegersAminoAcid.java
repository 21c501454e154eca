/*
 * Stores one amino acid sequence as a bit-packed stream spread across 22 int fields, and decodes
 * characters, gaps, lengths and trims from that stream on demand. The layout settings (bits for
 * the length, bits per character, the character set, the end-gap and trim flags and the data start
 * offset) are static, so every instance of this class shares one layout. The static setters must
 * run before any reads, and each reader turns an index into a bit offset, then into an int number
 * plus a shift. getInt and setInt are the only path to the storage, so any method that works on
 * bit offsets can treat the 22 fields as an array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Immutable amino acid sequence whose packed data is held in 22 integer fields
 * rather than in an array.
 */
class ImmutableSequenceBackedBy22IntegersAminoAcid extends ImmutableSequenceImplementation implements
        AminoAcidSequenceDocument {


    /**
     * Together these fields form one 704-bit stream in which bit k is bit (k & 31) of field (k >>
     * 5); the header sits in the low bits of storageInt0, and the character codes follow it.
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
    private int storageInt13;
    private int storageInt14;
    private int storageInt15;
    private int storageInt16;
    private int storageInt17;
    private int storageInt18;
    private int storageInt19;
    private int storageInt20;
    private int storageInt21;


    // number of bits used to store length
    static private int lengthBits;
    /**
     * Bits per packed character; charAtIgnoringEndGaps, getData and getPackedValueAt all turn an
     * index into a bit offset by multiplying by this.
     */
    static private int bitsPerCharStatic;
    // the amount to mask length bits with
    static private int lengthMask;
    // the bit offset of the start of the sequence data after the header
    static private int charSequenceDataBitOffset;
    // the end gaps flag
    static private boolean endGapsFlag;
    // the trims flag
    static private boolean trimsFlag;
    // LengthOfSequenceInclusiveOfEndGaps
    // 0 means none, -1 means it is stored in the second int, other values are the length itself.
    static private int lengthIncludingEndGaps;

    // this array contains an array of the possible states for a char, assuming no sequence qualities
    static private char[] states;

    /**
     * Kept together with states by setCharactersAndBitsPerCharStatic; contains, count and
     * countGaps use its case-sensitive index table to reject characters that are not in the set.
     */
    static private SequenceCharacterSets.CharacterSet characterSet;

    /**
     * Class-wide value shared by every instance; only stored and returned here.
     */
    static private Object namePattern;



    /**
     * Class-wide; set and returned through the static accessor pair at the end of the class.
     */
    static private ConstructorAccessor constructorAccessor = null;
    public ImmutableSequenceBackedBy22IntegersAminoAcid() {
    }

    /**
     * Maps an index from 0 to 21 onto the matching field so the bit readers can address the fields
     * like an array; any other index throws IllegalArgumentException.
     */
    @Override
    public int getInt(int storageIntID) {

        switch(storageIntID) {
            case 0:
                return storageInt0;

            case 1:
                return storageInt1;

            case 2:
                return storageInt2;

            case 3:
                return storageInt3;

            case 4:
                return storageInt4;

            case 5:
                return storageInt5;

            case 6:
                return storageInt6;

            case 7:
                return storageInt7;

            case 8:
                return storageInt8;

            case 9:
                return storageInt9;

            case 10:
                return storageInt10;

            case 11:
                return storageInt11;

            case 12:
                return storageInt12;

            case 13:
                return storageInt13;

            case 14:
                return storageInt14;

            case 15:
                return storageInt15;

            case 16:
                return storageInt16;

            case 17:
                return storageInt17;

            case 18:
                return storageInt18;

            case 19:
                return storageInt19;

            case 20:
                return storageInt20;

            case 21:
                return storageInt21;

            default:
                throw new IllegalArgumentException("invalid index " + storageIntID + ". Expected less than 22");
        }
    }

    /**
     * Write counterpart of getInt, with the same 0 to 21 range and the same exception for any
     * other index.
     */
    @Override
    public void setInt(int storageIntID, int value) {
        switch(storageIntID) {

            case 0:
                storageInt0 = value;
                return;

            case 1:
                storageInt1 = value;
                return;

            case 2:
                storageInt2 = value;
                return;

            case 3:
                storageInt3 = value;
                return;

            case 4:
                storageInt4 = value;
                return;

            case 5:
                storageInt5 = value;
                return;

            case 6:
                storageInt6 = value;
                return;

            case 7:
                storageInt7 = value;
                return;

            case 8:
                storageInt8 = value;
                return;

            case 9:
                storageInt9 = value;
                return;

            case 10:
                storageInt10 = value;
                return;

            case 11:
                storageInt11 = value;
                return;

            case 12:
                storageInt12 = value;
                return;

            case 13:
                storageInt13 = value;
                return;

            case 14:
                storageInt14 = value;
                return;

            case 15:
                storageInt15 = value;
                return;

            case 16:
                storageInt16 = value;
                return;

            case 17:
                storageInt17 = value;
                return;

            case 18:
                storageInt18 = value;
                return;

            case 19:
                storageInt19 = value;
                return;

            case 20:
                storageInt20 = value;
                return;

            case 21:
                storageInt21 = value;
                return;

            default:
                throw new IllegalArgumentException("invalid index " + storageIntID + ". Expected less than 22");
        }

    }

    /**
     * The capacity is fixed at 22 ints, which is 704 bits for the header, the characters, the
     * trims and the name data together.
     */
    @Override public int getNumberOfIntegersOfStorage() {
        return 22;
    }

    /**
     * The field count cannot change, so this always throws.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int length) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }


    /**
     * Always false, so getData takes the plain copy path, getQualityAtIgnoringEndGaps throws, and
     * getCharAndQualityAtIgnoringEndGaps returns only the character.
     */
    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    @Override
    // get the number of bits used to store the length
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    /**
     * All low lengthBits bits set; getInternalSequenceLength uses it to cut the length away from
     * the character bits stored above it in the same int.
     */
    public int getLengthMask() {
        return lengthMask;
    }
    @Override
    public boolean hasEndGaps() {
        return endGapsFlag;
    }


    /**
     * With 0 the result is 0, with -1 the full length is read from storage int 1, and any other
     * value is itself the length that all instances share.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthIncludingEndGaps == 0)
            return 0;
        else if (lengthIncludingEndGaps == -1) // stored in the second int
            return getInt(1);
        
        return lengthIncludingEndGaps;
    }


    /**
     * Returns the raw static code (0, -1 or a length) without reading int 1, unlike the method
     * above.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharStatic;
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

    /**
     * Writes the class-wide field, so the new pattern applies to every instance.
     */
    @Override
    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy22IntegersAminoAcid.namePattern = namePattern;
    }


    /**
     * Writes class-wide fields even though it is called on an instance; states becomes the decode
     * table in which a packed value v maps to states[v].
     */
    @Override public void setCharactersAndBitsPerCharStatic(final SequenceCharacterSets.CharacterSet characterSet, final int bitsPerChar) {
        this.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        this.bitsPerCharStatic = bitsPerChar;
    }

    /**
     * Call order does not matter: this setter and setHasEndGapsStatic both recompute the data
     * offset from the current values of both settings, so whichever runs last leaves the right
     * offset.
     */
    @Override public void setNumberOfBitsUsedToStoreLengthStatic(final int numberOfBitsUsedToStoreLength) {
        this.lengthBits = numberOfBitsUsedToStoreLength;

        // the amount to mask length bits with
        lengthMask = 0;
        // Builds 2^lengthBits - 1 one bit at a time, e.g. 10 bits gives 1023; at 32 bits the int
        // wraps to -1, which is all bits set.
        for (int i = 0; i < lengthBits; i++)
            lengthMask = lengthMask * 2 + 1;

        // Data start = length bits, plus 32 for the leading-gap count in int 0 when there are end
        // gaps, plus 32 more when the full length sits in int 1; with 10 length bits that gives
        // 10, 42 or 74.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + (endGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * Passing -1 as the length moves the full length into storage int 1 and the internal length
     * into int 2, as getInternalSequenceLength reads it.
     */
    @Override public void setHasEndGapsStatic(final boolean hasEndGaps, final int lengthIncludingEndGaps) {
        this.endGapsFlag = hasEndGaps;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;

        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + (endGapsFlag && this.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(final boolean hasTrims) {
        this.trimsFlag = hasTrims;
    }

    /**
     * Bit offset of character 0 within the 704-bit stream, as derived in the two setters above.
     */
    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsFlag;
    }

    /**
     * Bits taken by the internal characters only, end gaps excluded; for example 20 characters at
     * 5 bits is 100 bits.
     */
    private int charSequenceBitLength() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }
    /**
     * End gaps are never stored as characters, so indexes before the leading count or past the
     * internal part return '-' without touching storage.
     */
    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leading = getLeadingGapsLength();
        if (index < leading) {
            return '-';
        }
        // Example: with 3 leading gaps and 4 stored characters, index 2 gives '-', index 5 reads
        // stored character 2, and index 7 gives '-'.
        index = index - leading;
        if (index < getInternalSequenceLength())
            return charAtIgnoringEndGaps(index);
        else
            return '-';
    }

    /**
     * Returns the character at the given index of the packed data, ignoring end gaps.
     * @param index Index zero based to return
     * @return char at the given index
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        // Reads the raw code; the modulo below keeps values past the table size in range, e.g.
        // with 25 states a value of 52 maps to states[2].
        int value = getPackedValueAt(index);
        if (value < states.length)
            return states[value];
        else
            return states[value % states.length];  // It is a valid character with a quality
    }


    /**
     * Fills data from offsetData with length decoded characters that start at internal index
     * offsetBase; it walks the ints in order instead of calling getPackedValueAt for each
     * character.
     */
    @Override
    public void getData(int offsetBase, int length, byte[] data, byte[] sequenceQuality, int offsetData) {

        // Returning early keeps a zero-length request from reading storage at all.
        if (length == 0)
            return;

        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();

        // Example: with 5 bits per character and a data offset of 10, offsetBase 4 starts at bit
        // 30, so startIndex is 0 and bitsFromRight is 30.
        int bitOffset = offsetBase * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int startIndex = bitOffset >> 5;
        int bitsFromRight = bitOffset & 31;

        int intBackingArrayData = getInt(startIndex) >>> bitsFromRight;
        // Counts how many unread bits remain in the current int; it goes negative once a character
        // runs into the next int.
        int bitsNotUsedInFirstInt = 32-bitsFromRight;

        // Low-bit mask for one character, e.g. 31 for 5 bits.
        int maskData = (1 << bitsPerCharIncludingQuality) - 1;
        char[] charsArray = getStates();
        int numberOfChars = charsArray.length;

        // Simple copy without Sequence qualities
        int value;
        if (!hasSequenceQualities()) {
            // Without qualities the quality output is zeroed for the requested length so callers
            // never see stale values.
            if (sequenceQuality != null)
                Arrays.fill(sequenceQuality, 0, length, (byte)0);
            for (int i = 0; i < length; i++) {
                bitsNotUsedInFirstInt -= bitsPerCharIncludingQuality;
                // The character fits in what is left of this int, so take the low bits and shift
                // them out.
                if (bitsNotUsedInFirstInt >= 0) {
                    value = intBackingArrayData & maskData;
                    intBackingArrayData = intBackingArrayData >>> bitsPerCharIncludingQuality;
                }
                else {
                    // the value spans two ints: high bits from this one, low bits from the next
                    int secondaryIndex = -bitsNotUsedInFirstInt;
                    // Continuing the example: 2 bits remain, so the 5-bit value needs 3 bits from
                    // the next int; those 2 bits become the high part (shifted left 3) and the
                    // next int's low 3 bits become the low part.
                    int highBits = intBackingArrayData << secondaryIndex;
                    int nextInt = getInt(++startIndex);

                    // After taking 3 bits from the new int, 29 remain unread in it.
                    bitsNotUsedInFirstInt = 32 - secondaryIndex;
                    value = highBits + (nextInt & (1 << secondaryIndex) - 1);
                    intBackingArrayData = nextInt >>> secondaryIndex;
                }
                // The code is used directly as the index into the state table, with no modulo.
                data[offsetData++] = (byte) charsArray[value];
            }
            return;
        }

        // Complex copy for Sequence qualities
        boolean statesUseFixedBits;
        int maskState;
        int bitsToShift;
        if (numberOfChars == 4) {
            statesUseFixedBits = true;
            maskState = 0x03;  // bitsPerChar = 2
            bitsToShift = 2;
        } else if (numberOfChars == 8) {
            statesUseFixedBits = true;
            maskState = 0x07; // bitsPerChar = 3
            bitsToShift = 3;
        } else if (numberOfChars == 16) {
            statesUseFixedBits = true;
            maskState = 0x0f;
            bitsToShift = 4;
        } else {
            statesUseFixedBits = false;
            maskState = 0;
            bitsToShift = 0;
        }



        for (int i = 0; i < length; i++) {
            bitsNotUsedInFirstInt -= bitsPerCharIncludingQuality;
            if (bitsNotUsedInFirstInt >= 0) {
                value = intBackingArrayData & maskData;
                intBackingArrayData = intBackingArrayData >>> bitsPerCharIncludingQuality;
            } else {
                // the value spans two ints: high bits from this one, low bits from the next
                int secondaryIndex = -bitsNotUsedInFirstInt;
                int highBits = intBackingArrayData << secondaryIndex;
                int nextInt = getInt(++startIndex);

                bitsNotUsedInFirstInt = 32 - secondaryIndex;

                value = highBits + (nextInt & (1 << secondaryIndex) - 1);
                intBackingArrayData = nextInt >>> secondaryIndex;
            }

            if (statesUseFixedBits) {
                data[offsetData] = (byte) charsArray[value & maskState];
                if (sequenceQuality != null)
                    sequenceQuality[offsetData] = (byte)(value >>> bitsToShift);
            } else {
                int quality = 0;
                if (value >= numberOfChars) {
                    quality = value / numberOfChars;
                    if (quality > 0xff)
                        quality = 0xff;
                    value = value % numberOfChars;
                }
                data[offsetData] = (byte) charsArray[value];
                if (sequenceQuality != null)
                    sequenceQuality[offsetData] = (byte) quality;
            }
            offsetData++;
        }
    }

    /**
     * This is a non public method used to get at the packed values in the sequence
     */
    int getPackedValueAt(int indexOfPackedChars) {

        // finds start index
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Same bit order as getData: within an int, lower bits come first, and a value that
        // crosses into the next int keeps the bits from the earlier int as its high part.
        int bitOffset = indexOfPackedChars * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        // Offset of the value's last bit; if it falls in a later int than the first bit, the value
        // spans two ints.
        int stopBitOffset = bitOffset + bitsPerCharIncludingQuality - 1;

        int startIndex = bitOffset >>> 5;
        int stopIndex = stopBitOffset >>> 5;

        // removes the trailing chars beyond the start, by an unsigned shift
        int bitsFromRight = bitOffset & 31;
        // The unsigned shift brings the first bit down to bit 0 and fills with zeros, so no sign
        // bits leak into the value.
        int data = getInt(startIndex) >>> bitsFromRight;

        // Example: 5 bits at offset 20 covers bits 20 to 24 of one int, so (int >>> 20) & 31 is
        // the answer.
        if (startIndex == stopIndex) {

            int mask = (1 << bitsPerCharIncludingQuality) - 1;
            // and keeps the bottom bits

            return data & mask;
        }

        // A value is at most 32 bits wide, so it can never touch more than two ints.
        assert startIndex == stopIndex - 1;

        // Example: 5 bits at offset 30 end at bit 34, so (34 & 31) + 1 = 3 low bits come from int
        // 1, under mask 7, and the 2 bits from int 0 shift up by 3.
        int mask = (1 << ((stopBitOffset & 31) + 1)) - 1;
        // shift operators >> << only use bottom 5 bits of shift!

        return (data << ((stopBitOffset & 31) + 1)) + (getInt(stopIndex) & mask);

    }
    /**
     * Same two-int read as getPackedValueAt, but for any bit offset and width; the trim readers
     * use it for fields that do not sit on the character grid.
     */
    private int readBits(int offset, int nbits) {

        // finds start index
        int bitOffset = offset;
        int stopBitOffset = bitOffset + nbits - 1;

        int startIndex = bitOffset >>> 5;
        int stopIndex = stopBitOffset >>> 5;

        // removes the trailing chars beyond the start, by an unsigned shift
        int bitsFromRight = bitOffset & 31;
        int data = getInt(startIndex) >>> bitsFromRight;

        if (startIndex == stopIndex) {

            int mask = (1 << nbits) - 1;
            // and keeps the bottom bits

            return data & mask;
        }

        assert startIndex == stopIndex - 1;

        int mask = (1 << ((stopBitOffset & 31) + 1)) - 1;
        // shift operators >> << only use bottom 5 bits of shift!

        return (data << ((stopBitOffset & 31) + 1)) + (getInt(stopIndex) & mask);
    }

    /**
     * Trim data follows the last internal character, e.g. offset 10 plus 20 characters at 5 bits
     * gives bit 110.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + charSequenceBitLength();
    }

    /**
     * With trims, two lengths of lengthBits each come before the name data, so 110 plus 2 × 10
     * gives 130; without trims it equals the trim offset.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims()? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the length includes the leading and trailing gaps, so it can exceed the number
     * of stored characters.
     */
    public int length() {
        if (!hasEndGaps())
            return getInternalSequenceLength();
        else
            return getLengthOfSequenceIncludingEndGaps();
    }

    /**
     * The first index after the stored characters, e.g. 5 leading gaps and 90 characters give 95.
     */
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }
    /**
     * End gaps count as '-' for this check even though they are not stored.
     */
    @Override
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps())
            return true;

        // The table lets a character outside the set be rejected without scanning the sequence.
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();

        if (c < 0 || c >= indexByCharacterCaseSensitive.length)
            return false;
        if (indexByCharacterCaseSensitive[c] < 0)
            return false;
        // Only stored characters are scanned; end gaps were handled above.
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                return true;
        }
        return false;
    }

    @Override
    public int count(char c) {
        int counted = 0;
        // All leading and trailing gaps count as '-' here, and a '-' inside the stored part is
        // added by the scan below if the character set has one.
        if (c == '-' && hasEndGaps())
            counted = counted + length() - getInternalSequenceLength();

        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();

        // A character outside the set cannot occur in storage, so only the end-gap count is
        // returned.
        if (c < 0 || c >= indexByCharacterCaseSensitive.length)
            return counted;
        if (indexByCharacterCaseSensitive[c] < 0)
            return counted;

        int length = getInternalSequenceLength();

        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                counted++;
        }

        return counted;
    }
    /**
     * The low lengthBits bits of int 0 hold the length with no end gaps; with end gaps it is int
     * 1, or int 2 when int 1 holds the full length.
     */
    @Override
    public int getInternalSequenceLength() {
        // The mask drops the character bits that share this int with the length.
        return getInt(hasEndGaps() ? lengthIncludingEndGaps == -1? 2 : 1 : 0) & getLengthMask();
    }
    /**
     * With end gaps, all of storage int 0 holds the leading gap count.
     */
    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps())
            return 0;
        else
            return getInt(0);
    }
    /**
     * Example: a full length of 100, 5 leading gaps and 90 stored characters leave 5 trailing
     * gaps.
     */
    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps())
            return 0;
        else
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * The leading trim is the first lengthBits-wide field at the trim offset.
     */
    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims())
            return 0;
        else
            return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }
    /**
     * The trailing trim is the second field, directly after the leading one.
     */
    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims())
            return 0;
        else {
            int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
            return readBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
        }
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Gap positions have no quality and return Integer.MIN_VALUE; other positions go through
     * getQualityAtIgnoringEndGaps, which here always throws UnsupportedOperationException.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException{
        // Checks against length(), so with end gaps the valid range covers the gaps as well as the
        // stored characters.
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());

        if (!hasEndGaps())
            return getQualityAtIgnoringEndGaps(index);

        int leading = getLeadingGapsLength();
        if (index < leading) {
            return Integer.MIN_VALUE;
        }
        index = index - leading;
        if (index < getInternalSequenceLength())
            return getQualityAtIgnoringEndGaps(index);
        else
            return Integer.MIN_VALUE;
    }
    /**
     * Quality would be the packed value divided by the number of states; hasSequenceQualities is
     * false here, so this throws first.
     */
    int getQualityAtIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException{
        if (!hasSequenceQualities())
            throw new UnsupportedOperationException();
        return getPackedValueAt(index) / getStates().length;
    }

    /**
     * Packs the character into the low 8 bits and the quality from bit 8 up; here there are no
     * qualities, so the result is just the character code.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int value = getPackedValueAt(index);
        char[] chars = getStates();
        int numberOfChars = chars.length;
        int resultInt;
        if (value < numberOfChars)
            resultInt = chars[value];
        else
            resultInt = chars[value % numberOfChars];
        if (hasSequenceQualities()) {
            int quality = value / numberOfChars;
            resultInt += (quality << 8);
        }
        return resultInt;
    }

    /**
     * Counts gaps in the half-open range [start, stop); end gaps always count, while stored
     * characters count only if they are '-'.
     */
    @Override
    public int countGaps(int start, int stop) {
        int result = 0;
        // Range lies entirely outside the internal sequence
        if (stop < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            // The whole range is in the leading or trailing gaps, so every position is a gap.
            return stop - start;
        }
        // Example: with 2 leading gaps and trailing gaps from 10, countGaps(0, 12) counts 2 here
        // and 2 below, then scans stored indexes 2 to 9.
        if (start < getLeadingGapsLength()) {
            result += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();    
        }
        if (stop > getTrailingGapsStartIndex()) {
            result += stop - getTrailingGapsStartIndex();
            stop = getTrailingGapsStartIndex();
        }
        // If the character set has no '-', no stored character can be a gap, so the scan is
        // skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = start; i < stop; i++) {
                if (charAt(i) == '-')
                    result++;
            }
        }
        return result;
    }

    /**
     * Without end gaps this returns false for any index, with no range check.
     */
    @Override
    public boolean isEndGap(int i) {
        if (!hasEndGaps())
            return false;
        if (i < getLeadingGapsLength()) {
        	// Only a negative index is reported here; any other index below the leading count is
        	// an end gap.
        	if(i < 0) reportIndexOutOfRange(i);
            return true;
        }
        if (i >= getTrailingGapsStartIndex()) {
        	if(i >= length()) reportIndexOutOfRange(i);
            return true;
        }
        return false;
    }

    /**
     * The end-gap test runs first, so charAt is reached only for indexes that are not end gaps.
     */
    @Override
    public boolean isGap(int i) {
        return isEndGap(i) || charAt(i) == '-';
    }

    /**
     * Stores into the class-wide field, so every instance of this class shares one accessor.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

/*
 * Stores an immutable amino acid sequence bit-packed into seventeen int fields (544 bits in all).
 * The layout parameters are held in static fields, so every instance of this class shares one
 * layout: bits per character, bits per length field, the end-gap and trim flags, and the character
 * set. The static setters configure that layout and recompute where character data starts, while
 * getInt and setInt map a slot index onto the fields and the readers go through them. The packed
 * stream holds the length and gap header values, then one code per stored character, then optional
 * leading and trailing trim lengths, then name data. Readers such as charAt, getData and the trim
 * getters compute bit offsets from the statics and turn codes into characters through the
 * character set's state array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

class ImmutableSequenceBackedBy17IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * The slots form one stream of 544 bits: bit n of the stream is bit n mod 32 of slot n/32,
     * counted from the least significant bit, and a value that crosses a slot boundary keeps its
     * high bits in the earlier slot.
     */
    private int $intSlot0;
    private int $intSlot1;
    private int $intSlot2;
    private int $intSlot3;
    private int $intSlot4;
    private int $intSlot5;
    private int $intSlot6;
    private int $intSlot7;
    private int $intSlot8;
    private int $intSlot9;
    private int $intSlot10;
    private int $intSlot11;
    private int $intSlot12;
    private int $intSlot13;
    private int $intSlot14;
    private int $intSlot15;
    private int $intSlot16;
    // Static Fields
    private static int bitsUsedToStoreLength;
    /**
     * Width of one packed character code; getData and getPackedCharValue step through the stream
     * by this many bits per character.
     */
    private static int bitsPerChar;
    /**
     * Ones in the low bitsUsedToStoreLength bits, applied when reading the internal length so
     * other bits sharing that slot are ignored.
     */
    private static int lengthMask;
    /**
     * First bit of character data: the length field, plus 32 bits for the leading gap slot with
     * end gaps, plus another 32 when the total length is kept per instance. Both static setters
     * recompute it from the current statics, so it is right once both have run, in either order.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsStatic;
    private static boolean hasTrimsStatic;
    /**
     * Zero makes the length including end gaps read as 0, -1 means each instance keeps that length
     * in slot 1, and any other value is the length shared by all instances.
     */
    private static int lengthIncludingEndGapsStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy17IntegersAminoAcid() {
    }

    /**
     * An index outside 0..16 falls past the switch to the exception, so reads beyond the 544 bits
     * fail instead of wrapping.
     */
    @Override
    public int getInt(int index) {
        switch(index) {
            case 0:
                return $intSlot0;
            case 1:
                return $intSlot1;
            case 2:
                return $intSlot2;
            case 3:
                return $intSlot3;
            case 4:
                return $intSlot4;
            case 5:
                return $intSlot5;
            case 6:
                return $intSlot6;
            case 7:
                return $intSlot7;
            case 8:
                return $intSlot8;
            case 9:
                return $intSlot9;
            case 10:
                return $intSlot10;
            case 11:
                return $intSlot11;
            case 12:
                return $intSlot12;
            case 13:
                return $intSlot13;
            case 14:
                return $intSlot14;
            case 15:
                return $intSlot15;
            case 16:
                return $intSlot16;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 17");
    }

    /**
     * Same index range as getInt; the default branch rejects anything else, negatives included.
     */
    @Override
    public void setInt(int index, int value) {
        switch(index) {
            case 0:
                $intSlot0 = value;
                break;
            case 1:
                $intSlot1 = value;
                break;
            case 2:
                $intSlot2 = value;
                break;
            case 3:
                $intSlot3 = value;
                break;
            case 4:
                $intSlot4 = value;
                break;
            case 5:
                $intSlot5 = value;
                break;
            case 6:
                $intSlot6 = value;
                break;
            case 7:
                $intSlot7 = value;
                break;
            case 8:
                $intSlot8 = value;
                break;
            case 9:
                $intSlot9 = value;
                break;
            case 10:
                $intSlot10 = value;
                break;
            case 11:
                $intSlot11 = value;
                break;
            case 12:
                $intSlot12 = value;
                break;
            case 13:
                $intSlot13 = value;
                break;
            case 14:
                $intSlot14 = value;
                break;
            case 15:
                $intSlot15 = value;
                break;
            case 16:
                $intSlot16 = value;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 17");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 17;
    }

    /**
     * Storage size is fixed by the seventeen fields, so any request to change it is refused.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return bitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsStatic;
    }

    /**
     * With -1 the value comes from slot 1 of this instance; any other static value is returned as
     * it is.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGapsStatic == 0) {
            return 0;
        }
        if(lengthIncludingEndGapsStatic == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGapsStatic;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGapsStatic;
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
    protected void setCompactNamePatternStatic(Object compactName) {
        namePatternObject = compactName;
    }

    /**
     * Writes static fields even through this, so the character set, its state array and the bit
     * width change for every instance at once.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        ImmutableSequenceBackedBy17IntegersAminoAcid.states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    /**
     * The mask is built by doubling and adding one once per bit, so 10 bits give 1023, and at 32
     * bits the int wraps to -1, all ones. The data offset is then recomputed with the current
     * end-gap statics.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsUsedToStoreLength) {
        this.bitsUsedToStoreLength = bitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < this.bitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }

        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsStatic ? 32 : 0) + (hasEndGapsStatic && lengthIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    /**
     * Stores both values in statics and recomputes the data offset from the current length width;
     * 10 length bits with end gaps and a total length of -1 give 10 + 32 + 32 = 74.
     */
    @Override
    public void setHasEndGapsStatic(boolean hasEndGapsStatic, int lengthIncludingEndGapsStatic) {
        this.hasEndGapsStatic = hasEndGapsStatic;
        this.lengthIncludingEndGapsStatic = lengthIncludingEndGapsStatic;

        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (this.hasEndGapsStatic ? 32 : 0) + (this.hasEndGapsStatic && this.lengthIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrimsStatic) {
        ImmutableSequenceBackedBy17IntegersAminoAcid.hasTrimsStatic = hasTrimsStatic;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;  // This value configured when you first set bitsUsedToStoreLength
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsStatic;
    }

    /**
     * Bits taken by the character codes alone: width per character times the stored length, end
     * gaps excluded.
     */
    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Indexes below the leading gap count, or at or past that count plus the stored length, are
     * end gaps and give '-' without reading the stream. With 3 leading gaps and 5 stored
     * characters, index 2 gives '-', index 4 reads stored character 1 and index 8 gives '-'.
     */
    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingEndGapsStart = getLeadingGapsLength();
        if(index < leadingEndGapsStart) {
            return '-';
        }
        int relativePositionInSequence = index - leadingEndGapsStart;
        if(relativePositionInSequence < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(relativePositionInSequence);
        }
        return '-';
    }

    /**
     * Codes at or beyond the state count wrap modulo it, so with 25 states a code of 27 reads
     * states[2].
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int charValue = getPackedCharValue(index);
        if (charValue < states.length) {
            return states[charValue];
        } else {
            return states[charValue % states.length];
        }
    }

    /**
     * Decodes numBases codes, starting at stored character startIndex (no end-gap shift), into
     * dataStore as bytes of the state characters, writing from offsetInDestinationArrays.
     */
    @Override
    public void getData(int startIndex, int numBases, byte[] dataStore, byte[] qualityStore, int offsetInDestinationArrays) {
        if(numBases == 0) {
            return;
        }

        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bitPos = startIndex * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();

        // The bit position splits into a slot (divide by 32) and a bit within it (low 5 bits);
        // position 70 is slot 2, bit 6.
        int intIndex = bitPos >> 5;
        int bitIndex = bitPos & 0x1f;
        int data = getInt(intIndex) >>> bitIndex; //shift so the first char starts at the LSB
        // Counts the unread bits left in data; data stays shifted so the next code always starts
        // at bit 0.
        int remainingBitsInData = Integer.SIZE - bitIndex;

        // A run of ones as wide as one code, e.g. 31 for 5 bits.
        int charMask = (1 << bitsPerCharIncludingQuality) - 1;

        char[] states = getStates();
        int statesLength = states.length;

        int i, val;
        if(!hasSequenceQualities()) {
            if(qualityStore != null) {
                // Without qualities every quality is 0, so the quality array is filled with zeros
                // before decoding.
                Arrays.fill(qualityStore, 0, numBases, (byte)0);
            }

            for(int baseIndex = 0; baseIndex < numBases; baseIndex++) {
                // A code that fits in the unread bits is masked off the bottom; otherwise it is
                // split across this slot and the next.
                int remainingBitsAfterThisChar = remainingBitsInData - bitsPerCharIncludingQuality;
                if(remainingBitsAfterThisChar >= 0) {
                    i = data & charMask;
                    data = data >>> bitsPerCharIncludingQuality;
                    remainingBitsInData = remainingBitsAfterThisChar;
                }
                else {
                    int overhang = -remainingBitsAfterThisChar;


                    // overhang is how many of the code's bits lie in the next slot, and the bits
                    // still in data become the high part. For a 5-bit code with 2 bits left,
                    // overhang is 3, so val = data << 3 plus the low 3 bits of the next slot. If
                    // exactly 0 bits were left, the whole code comes from the next slot with a
                    // zero high part.
                    val = data << overhang;


                    data = getInt(++intIndex);
                    // After the overhang bits are taken from the new slot, 32 minus overhang bits
                    // of it remain unread.
                    remainingBitsInData = Integer.SIZE - overhang;


                    val += (data & (1 << overhang) - 1);
                    i = val;
                    data = data >>> overhang;
                }

                dataStore[offsetInDestinationArrays++] = (byte)states[i];
            }
        }


        else {
            boolean qualityInPackedFormat;
            int charMask1;
            int qualityShift;
            // With 4, 8 or 16 states, the state index sits in the low 2, 3 or 4 bits of the code
            // and the quality above them; other state counts fall back to dividing by the state
            // count.
            if(statesLength == 4) {
                qualityShift = 2;
                qualityInPackedFormat = true;
                charMask1 = 0x03;

            } else if(statesLength == 8) {
                qualityShift = 3;
                qualityInPackedFormat = true;
                charMask1 = 0x07;
            }
            else if(statesLength == 16) {
                qualityShift = 4;
                qualityInPackedFormat = true;
                charMask1 = 0x0F;
            }
            else {
                qualityShift = 0;
                qualityInPackedFormat = false;
                charMask1 = 0;
            }

            for(int baseIndex = 0; baseIndex < numBases; baseIndex++) {
                int remainingBitsAfterThisChar = remainingBitsInData - bitsPerCharIncludingQuality;
                if(remainingBitsAfterThisChar >= 0) {
                    i = data & charMask;
                    data = data >>> bitsPerCharIncludingQuality;
                    remainingBitsInData = remainingBitsAfterThisChar;
                }
                else {
                    int overhang = -remainingBitsAfterThisChar;

                    val = data << overhang;
                    data = getInt(++intIndex);
                    remainingBitsInData = Integer.SIZE - overhang;

                    val += (data & (1 << overhang) - 1);
                    i = val;
                    data = data >>> overhang;
                }
                if(qualityInPackedFormat) {
                    // The low bits pick the state, and the rest, shifted down, is the quality
                    // byte.
                    dataStore[offsetInDestinationArrays] = (byte)states[i & charMask1];
                    if(qualityStore != null) {
                        qualityStore[offsetInDestinationArrays] = (byte)(i >>> qualityShift);
                    }
                }
                else {
                    int qualityValue = 0;
                    // Here code = quality × states + state, so with 25 states a code of 77 gives
                    // quality 3 and state 2; qualities above 255 are capped to fit a byte.
                    if(i >= statesLength) {
                        qualityValue = i / statesLength;
                        if(qualityValue > 255) {
                            qualityValue = 255;
                        }
                        i = i % statesLength;
                    }
                    dataStore[offsetInDestinationArrays] = (byte)states[i];
                    if(qualityStore != null) {
                        qualityStore[offsetInDestinationArrays] = (byte)qualityValue;
                    }
                }
                offsetInDestinationArrays++;
            }
        }
    }

    /**
     * Reads the code of stored character index at the data offset plus index times width. If the
     * code crosses into the next slot, the bits from the first slot become its high part; width 5
     * at bit 30 takes 2 bits from slot 0, shifts them left by 3, and adds the low 3 bits of slot
     * 1.
     */
    int getPackedCharValue(int index) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bitsUpToStartOfChar = index * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int bitsUpToEndOfChar = bitsUpToStartOfChar + bitsPerCharIncludingQuality - 1;

        int firstIntegerContainingCharData = bitsUpToStartOfChar >>> 5;  // 2 to the power of 5 is 32
        int lastIntegerContainingCharData = bitsUpToEndOfChar >>> 5;

        int bitOffsetWithinFirstInt = bitsUpToStartOfChar & 31;
        int charValue = getInt(firstIntegerContainingCharData);
        charValue = charValue >>> bitOffsetWithinFirstInt;
        if(firstIntegerContainingCharData == lastIntegerContainingCharData) {
            charValue = charValue & ((1 << bitsPerCharIncludingQuality) - 1);
            return charValue;
        }

        // The split case expects exactly one slot boundary to be crossed, which holds while the
        // width is at most 32 bits.
        assert firstIntegerContainingCharData == lastIntegerContainingCharData - 1;

        int upperBitCount = (bitsUpToEndOfChar & 31) + 1;

        int lowValue = getInt(lastIntegerContainingCharData);
        lowValue = lowValue & ((1 << upperBitCount) - 1); // truncate off the bits that aren't part of our char
        charValue = charValue << upperBitCount;

        charValue = charValue + lowValue;
        return charValue;
    }

    /**
     * Same split as getPackedCharValue, but for any bit count; the trim getters use it, and the
     * earlier slot again supplies the high bits.
     */
    private int readBits(int bitsUpToStart, int numBits) {
        int bitsUpToEndOfRead = bitsUpToStart + numBits - 1;

        int firstInt = bitsUpToStart >>> 5;
        int lastInt = bitsUpToEndOfRead >>> 5;
        int bitOffsetWithinFirstInt = bitsUpToStart & 31;
        int value = getInt(firstInt);
        value = value >>> bitOffsetWithinFirstInt; // drop the bits before our chunk
        if(firstInt == lastInt) {
            value = value & ((1 << numBits) - 1);
            return value;
        }

        assert firstInt == lastInt - 1;

        int upperBitCount = (bitsUpToEndOfRead & 31) + 1;

        int lowValue = getInt(lastInt);
        lowValue = lowValue & ((1 << upperBitCount) - 1); // truncate off the bits that aren't part of our chunk

        value = value << upperBitCount;
        value = value + lowValue;
        return value;
    }

    /**
     * Trim lengths follow the character data. With 10 length bits, no end gaps, width 5 and 100
     * stored characters, the characters take bits 10..509 and the trims start at 510.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    /**
     * With trims, two length-wide fields (leading, then trailing) come first, so the example above
     * puts name data at 510 + 20 = 530, inside the 544 bits of storage.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the length counts the leading and trailing gaps around the stored characters;
     * otherwise it is the stored count alone.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * First trailing-gap index in gapped coordinates; without end gaps the leading count is 0, so
     * it equals the stored length.
     */
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' is reported present whenever end gaps are enabled, without a scan. A character the set
     * gives no index can't be stored, so it returns false before scanning.
     */
    @Override
    public boolean contains(char seq)
    {
        if (seq == '-' && hasEndGaps())
        {
            return true;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (seq < 0 || seq >= indexByCharacterCaseSensitive.length || indexByCharacterCaseSensitive[seq] < 0)
        {
            return false;
        }
        for (int i = 0, seqLength = getInternalSequenceLength(); i < seqLength; i++)
        {
            if (charAtIgnoringEndGaps(i) == seq)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * For '-', end gaps add length minus the stored length, e.g. 10 total with 5 stored adds 5;
     * the stored characters are then scanned as in contains.
     */
    @Override
    public int count(char seq)
    {
        int count = 0;
        if (seq == '-' && hasEndGaps())
        {
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (seq < 0 || seq >= indexByCharacterCaseSensitive.length || indexByCharacterCaseSensitive[seq] < 0)
        {
            return count;
        }
        for (int i = 0, seqLength = getInternalSequenceLength(); i < seqLength; i++)
        {
            if (charAtIgnoringEndGaps(i) == seq)
            {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length is in int 0 without end gaps; with end gaps it follows the leading gap count
        // (and the total length, when that isn't stored statically). Only the low length bits are used.
        return getInt(hasEndGaps() ? lengthIncludingEndGapsStatic == -1 ? 2 : 1 : 0) & getLengthMask();
    }

    /**
     * With end gaps, slot 0 holds the leading gap count as a full int, with no mask applied.
     */
    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) return 0;
        return getInt(0);
    }

    /**
     * Trailing gaps are whatever remains: a total of 10 with 3 leading and 5 stored leaves 2.
     */
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) return 0;
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * The leading trim is one length-wide field at getTrimDataBitOffset; without trims it is 0.
     */
    @Override
    public int getLeadingTrimLength() {
		int result;
		if(!hasTrims()) {
			result = 0;
		}
		else {
			int bitsUpToStart = getTrimDataBitOffset();
			int numBits = getNumberOfBitsUsedToStoreLength();
			result = readBits(bitsUpToStart, numBits);
		}
		return result;
	}

    /**
     * The trailing trim is the field directly after the leading trim.
     */
    @Override
    public int getTrailingTrimLength() {
		if(!hasTrims()) {
            return 0;
        }
        int numTrimBits = getNumberOfBitsUsedToStoreLength();
        int start = getTrimDataBitOffset() + numTrimBits;
        return readBits(start, numTrimBits);
	}

    /**
     * A call to <code>getSequenceLength()</code> should always return the same value as a call to <code>length()</code>.
     *
     * @return The length of the <code>SequenceDocument</code>
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * An index outside 0..length-1 throws first; positions inside end gaps return
     * Integer.MIN_VALUE instead of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }
        int leadingEndGapsStart = getLeadingGapsLength();
        if(index < leadingEndGapsStart) {
            return Integer.MIN_VALUE;
        }
        int relativePositionInSequence = index - leadingEndGapsStart;
        if(relativePositionInSequence < getInternalSequenceLength()) {
            return getQualityAt(relativePositionInSequence);
        }
        return Integer.MIN_VALUE;

    }

    /**
     * Quality is the code divided by the state count; hasSequenceQualities is false in this class,
     * so this throws UnsupportedOperationException.
     */
    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int charValue = getPackedCharValue(index);
        return charValue/getStates().length;
    }

    /**
     * The character goes in the low bits of the result and, when qualities exist, the quality
     * shifted left by 8; codes past the state count wrap as in charAtIgnoringEndGaps.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int charValue = getPackedCharValue(index);

        int ret;

        char[] states = getStates();
        int statesLength = states.length;
        if (charValue < statesLength) {
            ret = states[charValue];
        } else {
            ret = states[charValue % statesLength];
        }

        if(hasSequenceQualities()) {
            int quality = (charValue/statesLength);
            ret += (quality) << 8;
        }
        return ret;
    }

    /**
     * Counts '-' in [start, end) of gapped coordinates. A range wholly inside one end-gap region
     * returns end-start at once; otherwise overlaps with end gaps are counted and clipped off, and
     * the middle is scanned only if '-' has an index in the set. With 3 leading and 5 stored,
     * countGaps(1, 9) adds 2 and 1, then scans 3..7.
     */
    @Override
    public int countGaps(int start, int end) {
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end-start; //all the charAt stuff is guaranteed to be == '-'
        }

        int numGaps = 0;

        if(start < getLeadingGapsLength()) {
            numGaps += getLeadingGapsLength()-start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            numGaps += end-getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0)
        {
            for(int i = start; i < end; i++) {
                if(charAt(i) == '-') {
                    numGaps++;
                }
            }
        }
        return numGaps;
    }

    /**
     * Returns false at once when end gaps are off. A negative index in the leading region, or one
     * at or past length in the trailing region, is passed to throwIndexOutOfBounds.
     */
    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) return false;
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBounds(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBounds(index);
            }
            return true;
        }
        return false;
    }

    /**
     * End gaps answer without reading the stream; other positions decode the character and compare
     * it with '-'.
     */
    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Shared by every instance, like the layout statics.
     */
    @Override
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy17IntegersAminoAcid.constructorAccessor=constructorAccessor;
    }

    @Override
    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores one amino-acid sequence bit-packed into ten int fields, while the layout settings (length
 * width, end-gap and trim flags, alphabet, bits per character) sit in static fields that every
 * instance of this class shares. The layout has header words first. Without end gaps the length
 * sits in the low bits of slot 0. With end gaps, slot 0 holds the leading gap count, slot 1 holds
 * the length or the full length, and slot 2 may hold the length. Packed characters start at
 * charSequenceBitOffset, followed by optional trim lengths and then name data. The static setters
 * must run before any read, because every bit offset is derived from them. Reads turn a bit offset
 * into a slot index and shift, then fetch through getInt.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Each instance owns only its ten slot values; the alphabet, widths and flags are class-wide, so
 * every instance of this class decodes its bits with one shared layout.
 */
class ImmutableSequenceBackedBy10IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * The slots act as one 320-bit store: bit n is found in slot n>>5 at shift n&31, which is how
     * every reader below locates data.
     */
    private int intSlot0;
    private int intSlot1;
    private int intSlot2;
    private int intSlot3;
    private int intSlot4;
    private int intSlot5;
    private int intSlot6;
    private int intSlot7;
    private int intSlot8;
    private int intSlot9;

    // Static fields
    private static int lengthBits;
    /**
     * Width of one packed entry; when qualities are present an entry holds
     * quality*alphabetSize+stateIndex, so the quality shares these bits with the state.
     */
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceBitOffset;
    private static boolean endGapsEnabled;
    private static boolean trimsEnabled;
    /**
     * 0 means no stored total, -1 means each instance keeps its total in slot 1 (pushing the
     * length to slot 2), and any other value is a total shared by every instance.
     */
    private static int lengthIncludingEndGaps;
    private static char[] stateChars;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy10IntegersAminoAcid() {
    }

    @Override
    public int getInt(int offset) {
        // A switch over named fields stands in for array indexing; any offset outside 0..9,
        // negatives included, throws, so a bit offset past bit 319 fails here.
        switch(offset) {
            case 0: return intSlot0;
            case 1: return intSlot1;
            case 2: return intSlot2;
            case 3: return intSlot3;
            case 4: return intSlot4;
            case 5: return intSlot5;
            case 6: return intSlot6;
            case 7: return intSlot7;
            case 8: return intSlot8;
            case 9: return intSlot9;
            default:
                throw new IllegalArgumentException("invalid index " + offset + ". Expected less than 10");
        }
    }

    @Override
    public void setInt(int offset, int value) {
        switch(offset) {
            case 0: intSlot0 = value; break;
            case 1: intSlot1 = value; break;
            case 2: intSlot2 = value; break;
            case 3: intSlot3 = value; break;
            case 4: intSlot4 = value; break;
            case 5: intSlot5 = value; break;
            case 6: intSlot6 = value; break;
            case 7: intSlot7 = value; break;
            case 8: intSlot8 = value; break;
            case 9: intSlot9 = value; break;
            default:
                throw new IllegalArgumentException("invalid index " + offset + ". Expected less than 10");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 10;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int length) {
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
        // The static setting picks the source: with -1 the per-instance value in slot 1 is
        // returned, otherwise the shared static total.
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    @Override
    public char[] getStates() {
        return stateChars;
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
    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy10IntegersAminoAcid.namePattern = namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy10IntegersAminoAcid.characterSet = characterSet;
        ImmutableSequenceBackedBy10IntegersAminoAcid.stateChars = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy10IntegersAminoAcid.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        ImmutableSequenceBackedBy10IntegersAminoAcid.lengthBits = lengthBits;
        int lengthMask = 0;
        // Builds a mask of lengthBits low ones by doubling and adding one; for lengthBits 5 it
        // goes 1, 3, 7, 15, 31. With lengthBits 0 the mask stays 0.
        for(int i=0; i<ImmutableSequenceBackedBy10IntegersAminoAcid.lengthBits; i++) {
            lengthMask = lengthMask*2+1;
        }
        ImmutableSequenceBackedBy10IntegersAminoAcid.lengthMask = lengthMask;

        // Characters start after the length field, plus a 32-bit leading-gap word when end gaps
        // are on, plus another word for the per-instance total; e.g. lengthBits 20, end gaps on,
        // total -1 gives 20+32+32 = 84.
        ImmutableSequenceBackedBy10IntegersAminoAcid.charSequenceBitOffset =
                getNumberOfBitsUsedToStoreLength()
                +
                (ImmutableSequenceBackedBy10IntegersAminoAcid.endGapsEnabled ? 32 : 0) //lengthIncludingEndGaps
                +
                (ImmutableSequenceBackedBy10IntegersAminoAcid.endGapsEnabled && ImmutableSequenceBackedBy10IntegersAminoAcid.lengthIncludingEndGaps == -1 ? 32 : 0); //length in 2 words
    }

    @Override
    public void setHasEndGapsStatic(boolean endGapsEnabled, int lengthOfSequenceIncludingEndGaps) {
        ImmutableSequenceBackedBy10IntegersAminoAcid.endGapsEnabled = endGapsEnabled;
        ImmutableSequenceBackedBy10IntegersAminoAcid.lengthIncludingEndGaps = lengthOfSequenceIncludingEndGaps;
        // Same formula as the length setter, so calling the two setters in either order leaves the
        // offset matching both settings.
        ImmutableSequenceBackedBy10IntegersAminoAcid.charSequenceBitOffset =
                getNumberOfBitsUsedToStoreLength()
                +
                (ImmutableSequenceBackedBy10IntegersAminoAcid.endGapsEnabled ? 32 : 0) //lengthIncludingEndGaps
                +
                (ImmutableSequenceBackedBy10IntegersAminoAcid.endGapsEnabled && ImmutableSequenceBackedBy10IntegersAminoAcid.lengthIncludingEndGaps == -1 ? 32 : 0); //length in 2 words
    }

    @Override
    protected void setHasTrimsStatic(boolean trimsEnabled) {
        ImmutableSequenceBackedBy10IntegersAminoAcid.trimsEnabled = trimsEnabled;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsEnabled;
    }

    private int charSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // With end gaps, positions map around the leading run; e.g. 3 leading gaps and 5 stored
        // characters give '-' for 0..2, stored characters 0..4 for 3..7, and '-' from 8 on.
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

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int value = readPackedChar(index);

        if(value < stateChars.length) {
            return stateChars[value];
        } else {
            // if there is a quality score then the word will be
            // build as (quality score)*numStates(.length) + stateIndex
            return stateChars[value % stateChars.length];
        }
    }

    @Override
    public void getData(int startIndex, int length, byte[] chars, byte[] qualities, int offset) {
        // Returning early avoids reading a slot when nothing is requested, which could otherwise
        // hit an invalid slot at the very end of the store.
        if(length == 0) {
            return;
        }

        int tempBitsPerChar = getBitsPerCharIncludingQuality();
        // Converts the start position to an absolute bit; e.g. startIndex 3, 5 bits per char, data
        // offset 20 gives bit 35, which is slot 1, shift 3.
        int bitOffset = startIndex * tempBitsPerChar + getCharSequenceDataBitOffset();

        int integerOffset = bitOffset >> 5;
        int shift = bitOffset & 31;

        // extra holds the not yet consumed bits of the current slot, already shifted down, and
        // extraSize counts them; each entry is then taken from the bottom of extra.
        int extra = getInt(integerOffset)>>>shift;
        int extraSize = 32 - shift;

        int mask = (1 << tempBitsPerChar) - 1;

        char[] alphabet = getStates();
        int alphabetLength = alphabet.length;
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, length, (byte)0);
            }
            for (int i = 0; i < length; i++) {
                int remaining = extraSize - tempBitsPerChar;
                int value;
                // A non-negative remainder means the whole entry fits in the bits left in the
                // current slot, so it is masked off and extra is shifted past it.
                if(remaining >= 0) {
                    value = extra & mask;
                    extra >>>= tempBitsPerChar;
                    extraSize = remaining;
                } else {
                    // the packed value continues into the next integer
                    int bitsFromNext = -remaining;
                    // The leftover bits of the current slot become the high part and the bottom
                    // bitsFromNext bits of the next slot the low part, the same split
                    // readPackedChar uses.
                    int high = extra << bitsFromNext;
                    integerOffset++;
                    int next = getInt(integerOffset);
                    extraSize = 32 - bitsFromNext;
                    value = high + (next & ((1 << bitsFromNext) - 1));
                    extra = next >>> bitsFromNext;
                }
                chars[offset++] = (byte) alphabet[value];
            }
        } else {
            int byteSelectionMask;
            int qualityShiftDistance;

            // For alphabets of 4, 8 or 16 states, quality*size+state puts the state in the low
            // bits and the quality above; e.g. size 16 and value 0x53 give state 3 and quality 5.
            if(alphabetLength == 4) {
                qualityShiftDistance = 2;
                byteSelectionMask = 3;
            } else if(alphabetLength == 8) {
                byteSelectionMask = 7;
                qualityShiftDistance = 3;
            } else if(alphabetLength == 16) {
                byteSelectionMask = 15;
                qualityShiftDistance = 4;
            } else {
                byteSelectionMask = 0;
                qualityShiftDistance = 0;
            }
            for (int i = 0; i < length; i++) {
                int remaining = extraSize - tempBitsPerChar;
                int value;
                if(remaining >= 0) {
                    value = extra & mask;
                    extra >>>= tempBitsPerChar;
                    extraSize = remaining;
                } else {
                    // the packed value continues into the next integer
                    int bitsFromNext = -remaining;
                    int high = extra << bitsFromNext;
                    integerOffset++;
                    int next = getInt(integerOffset);
                    extraSize = 32 - bitsFromNext;
                    value = high + (next & ((1 << bitsFromNext) - 1));
                    extra = next >>> bitsFromNext;
                }

                if(byteSelectionMask != 0) {
                    chars[offset] = (byte) (alphabet[value & byteSelectionMask]);
                    if(qualities != null) {
                        qualities[offset] = (byte) (value >>> qualityShiftDistance);
                    }
                } else {
                    int quality;
                    // Other alphabet sizes need division; e.g. 25 states and value 60 give quality
                    // 2 and state 10. A quality above 255 is clamped so it fits the byte array.
                    if(value >= alphabetLength) {
                        quality = value / alphabetLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        value = value % alphabetLength;
                    }
                    else {
                        quality = 0;
                    }
                    chars[offset] = (byte) (alphabet[value]);
                    if(qualities != null) {
                        qualities[offset] = (byte) quality;
                    }
                }
                offset++;

            }
        }
    }

    /**
     * Reads one entry at an absolute bit; e.g. bitStart 30 with 5 bits ends at 34, so the top 2
     * bits of slot 0 are shifted up by (34&31)+1 = 3 and joined with the low 3 bits of slot 1.
     */
    int readPackedChar(int index) {
        int tempBitsPerChar = getBitsPerCharIncludingQuality();
        int bitStart = index*tempBitsPerChar + getCharSequenceDataBitOffset();
        int bitEnd = bitStart + tempBitsPerChar - 1;

        int startInt = bitStart >>> 5;
        int endingInt = bitEnd >>> 5;

        int firstPart = getInt(startInt) >>> (bitStart & 31);
        if(startInt == endingInt) {
            return firstPart & ((1 << tempBitsPerChar) - 1);
        }
        // With widths up to 32 bits an entry can touch at most two adjacent slots; this assert
        // only runs when assertions are enabled.
        assert(startInt == endingInt - 1);

        int sizeOfCharInSecondInt = (bitEnd & 31) + 1;
        firstPart <<= sizeOfCharInSecondInt;
        int firstMask = (1 << sizeOfCharInSecondInt) - 1;
        return firstPart + (getInt(endingInt)&firstMask);
    }

    /**
     * Same two-slot arithmetic as readPackedChar but with explicit start and width, used for the
     * trim-length fields, which need not align with character entries.
     */
    private int readBits(int bitStart, int bitCount) {

        int bitEnd = bitStart + bitCount - 1;

        int startInt = bitStart >>> 5;
        int endingInt = bitEnd >>> 5;

        int firstPart = getInt(startInt) >>> (bitStart & 31);
        if(startInt == endingInt) {
            return firstPart & ((1 << bitCount) - 1);
        }
        assert(startInt == endingInt - 1);

        int sizeOfCharInSecondInt = (bitEnd & 31) + 1;
        firstPart <<= sizeOfCharInSecondInt;
        int firstMask = (1 << sizeOfCharInSecondInt) - 1;
        return firstPart + (getInt(endingInt)&firstMask);
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the characters directly: the data offset plus width times the stored
        // length, with end gaps not counted since they are never stored.
        return getCharSequenceDataBitOffset() + charSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Trims occupy two fields of the length width, leading then trailing, so name data starts
        // after both when trims are enabled.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() : getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex(){
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps enabled, '-' is reported from the flag alone, without checking that any
        // leading or trailing gap actually exists.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // Characters absent from the case-sensitive lookup, or mapped to a negative index, cannot
        // be stored, so the linear scan only runs for characters the alphabet can hold.
        int[] indexLookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexLookup.length) {
            //If the character is not in the lookup then it is not part of the character set so cannot appear
            //in the sequence
            return false;
        }

        int expectedStateValue = indexLookup[c];

        if(expectedStateValue < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // End gaps are counted as total length minus stored length; any '-' stored inside the
            // sequence is then added by the scan below.
            count += length() - getInternalSequenceLength();
        }
        int[] indexLookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexLookup.length) {
            //If the character is not in the lookup then it is not part of the character set so cannot appear
            //in the sequence
            return count;
        }

        int expectedStateValue = indexLookup[c];

        if(expectedStateValue < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // Picks the slot holding the stored length: slot 0 without end gaps, slot 1 with a shared
        // total, slot 2 when slot 1 holds a per-instance total; the mask strips any bits above the
        // length field.
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }

        // With end gaps the whole of slot 0 is the leading gap count, which is why the data offset
        // skips a full 32-bit word.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }

        // Trailing gaps are what remains of the total; e.g. total 20, 3 leading, 12 stored gives
        // 5.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field after the characters; the trailing trim
        // follows it.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }

        int bitsForTrimLength = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + bitsForTrimLength, bitsForTrimLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Positions inside end gaps return Integer.MIN_VALUE rather than a quality; stored
        // positions go to qualityAt, which throws UnsupportedOperationException here because
        // hasSequenceQualities returns false.
        if(position < 0 || position >= length()) {
            throw new IndexOutOfBoundsException("Index " + position + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return qualityAt(position);
        }

        int leadingGaps = getLeadingGapsLength();
        if(position < leadingGaps) {
            return Integer.MIN_VALUE;
        }
        position = position - leadingGaps;
        if(position < getInternalSequenceLength()) {
            return qualityAt(position);
        }
        return Integer.MIN_VALUE;
    }

    int qualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        // character index is given by value % charset.size(), quality by value / charset.size()
        return readPackedChar(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int position) {
        // The result carries the character in the low 8 bits and, only when qualities are present,
        // the quality from bit 8 up; e.g. 'K' with quality 30 gives 'K' + (30<<8).
        int packedChar = readPackedChar(position);

        char[] alphabet = getStates();
        int alphabetLength = alphabet.length;

        int charComponent;
        if(packedChar < alphabetLength) {
            charComponent = alphabet[packedChar];

        } else {
            charComponent = alphabet[packedChar % alphabetLength];
        }

        if(hasSequenceQualities()) {
            int qualityComponent = (packedChar / alphabetLength);
            charComponent += (qualityComponent) << 8;
        }

        return charComponent;
    }

    @Override
    public int countGaps(int fromInclusive, int toExclusive) {
        // Ranges lying wholly inside the leading or trailing gaps count every position without a
        // scan; e.g. 3 leading gaps and trailing start 10, range 1..12 counts 2 leading, 2
        // trailing and scans 3..9.
        if(toExclusive < getLeadingGapsLength() || fromInclusive >= getTrailingGapsStartIndex()) {
            return toExclusive - fromInclusive;
        }


        int gapCount = 0;
        if(fromInclusive < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - fromInclusive;
            fromInclusive = getLeadingGapsLength();
        }

        if(toExclusive > getTrailingGapsStartIndex()) {
            gapCount += toExclusive - getTrailingGapsStartIndex();
            toExclusive = getTrailingGapsStartIndex();
        }

        int[] indexLookup = getCharacterSet().getIndexByCharacterCaseSensitive();
        // If the alphabet has no '-', no interior gap can be stored, so only the end-gap counts
        // are returned.
        int expectedStateValue = indexLookup['-'];

        if(expectedStateValue < 0) {
            return gapCount;
        }

        for(int i=fromInclusive; i<toExclusive; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int pos) {
        if(!hasEndGaps()) {
            return false;
        }
        if(pos < getLeadingGapsLength()) {
            // The range check happens only inside the end-gap branches, so a position out of range
            // is reported only when end gaps are enabled.
            if(pos < 0) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }
        if(pos >= getTrailingGapsStartIndex()) {
            if(pos >= length()) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int pos) {
        // The end-gap test comes first, so charAt decodes bits only for positions outside the end
        // gaps.
        return isEndGap(pos) || charAt(pos) == '-';
    }

    /**
     * The accessor is stored statically, so one value serves every instance of this class.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy10IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}

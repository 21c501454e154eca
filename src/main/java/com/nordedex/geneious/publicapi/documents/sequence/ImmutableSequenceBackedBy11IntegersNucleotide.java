/*
 * Holds one nucleotide sequence as a bit-packed layout across eleven int fields. The layout has a
 * length header, then one state index per residue, then optional leading and trailing trim
 * lengths. The layout settings live in static fields and are written by the Static setters, so
 * every instance of this class shares a single layout. getInt maps a word index onto a field, and
 * getPackedValue and readBits pull bit ranges spanning at most two words from it. charAt, getData,
 * count and the gap methods all read through them, and report end gaps as '-' without storing
 * them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy11IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument
{
    /**
     * The eleven words are exposed only through getInt and setInt. Bit 0 of the data sits at the
     * low end of packedWord0 and continues upward through the following words.
     */
    private int packedWord0;
    private int packedWord1;
    private int packedWord2;
    private int packedWord3;
    private int packedWord4;
    private int packedWord5;
    private int packedWord6;
    private int packedWord7;
    private int packedWord8;
    private int packedWord9;
    private int packedWord10;

    //<editor-fold desc="Static Variables">
    private static int lengthBitCount;
    /**
     * All fields below are static, so setting any of them on one instance changes the layout for
     * every instance of this class.
     */
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * Zero means no stored total. -1 means each instance keeps its own total in word 1. Any other
     * value is the total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;
    
    //</editor-fold>

    public ImmutableSequenceBackedBy11IntegersNucleotide() {
    }

    /**
     * Returns one of the 11 packed storage words, which hold the header followed by the char data.
     */
    public int getInt(int index) {
        // The storage is separate fields rather than an array, so a switch maps each index onto
        // its field. Any index outside 0 to 10 throws.
        switch(index) {
            case 0: return packedWord0;
            case 1: return packedWord1;
            case 2: return packedWord2;
            case 3: return packedWord3;
            case 4: return packedWord4;
            case 5: return packedWord5;
            case 6: return packedWord6;
            case 7: return packedWord7;
            case 8: return packedWord8;
            case 9: return packedWord9;
            case 10: return packedWord10;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 11);
        }

    }

    public void setInt(int index, int value) {
        switch(index) {
            case 0: packedWord0 = value;break;
            case 1: packedWord1 = value;break;
            case 2: packedWord2 = value;break;
            case 3: packedWord3 = value;break;
            case 4: packedWord4 = value;break;
            case 5: packedWord5 = value;break;
            case 6: packedWord6 = value;break;
            case 7: packedWord7 = value;break;
            case 8: packedWord8 = value;break;
            case 9: packedWord9 = value;break;
            case 10: packedWord10 = value;break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 11);
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 11;
    }

    public void setNumberOfIntegersOfStorage(int ints) {
        // The storage size is fixed at eleven fields, so any resize request throws regardless of
        // the argument.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    //<editor-fold desc="Header Methods">
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    /**
     * With -1 the total comes from word 1 of this instance. Otherwise it comes from the shared
     * static value.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps==0) {
            return 0;
        }
        if(lengthIncludingEndGaps==-1) {
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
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

    //<editor-fold desc="State Setting">
    protected void setCompactNamePatternStatic(Object namePattern) {
        this.namePattern = namePattern;
    }

    /**
     * The states array is taken from the character set here. Packed values are indices into it, so
     * it must be set before any character is read.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        this.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        this.lengthBitCount = numberOfBits;
        // The loop builds a mask with the lowest lengthBitCount bits set, for example 3 gives 0,
        // 1, 3 and then 7.
        lengthMask = 0;
        //Mask with the lowest lengthBitCount bits set
        for (int i=0; i<lengthBitCount; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // This recomputes the data offset from the current end-gap settings as well. Whichever of
        // this setter and setHasEndGapsStatic runs last produces the final offset, so both must be
        // called before characters are read.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        this.hasEndGapsFlag = hasEndGaps;
        this.lengthIncludingEndGaps = lengthOfSequenceIncludingEndGaps;
        // The data starts after the length bits. With end gaps, one extra word holds the leading
        // gap count, and a -1 total adds a second word. For example, 10 length bits with end gaps
        // and a -1 total put the data at bit 74.
        charSequenceDataBitOffset =
                getNumberOfBitsUsedToStoreLength() +
                (hasEndGapsFlag ? 32 : 0) +
                (hasEndGapsFlag && lengthIncludingEndGaps==-1 ? 32 : 0);
    }
    
    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        this.hasTrimsFlag = hasTrims;
    }

    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="Sequence Specific Methods">
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    /**
     * Trims follow immediately after this many bits of character data.
     */
    private int getCharSequenceDataLengthInBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    //</editor-fold>

    //<editor-fold desc="AnnotatableDocument Methods">
    public char charAt(int index)
    {
        // Leading gaps are positions below the count held in word 0. Trailing gaps are positions
        // past the stored residues. Neither kind is packed, so both are answered as '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        int internalIndex = index - leadingGapsLength;
        if(internalIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(internalIndex);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index)
    {
        final int value = getPackedValue(index);
        char[] states = ImmutableSequenceBackedBy11IntegersNucleotide.states;
        // A value at or beyond the number of states carries quality in its higher multiples, so
        // the modulo recovers the state. With four states, 9 maps to states[1].
        if(value < states.length) {
            return states[value];
        }
        return states[value % states.length];
    }

    //</editor-fold>

    //<editor-fold desc="Sequence Specific Methods">
    public void getData(int index, int length, final byte[] chars, final byte[] qualities, int bufferOffset)
    {
        // getData decodes length residues in order, keeping the unread remainder of the current
        // word in prevBits. This avoids recomputing the word and shift for every character the way
        // getPackedValue does.
        if(length == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitOffset = index*bitsPerChar + getCharSequenceDataBitOffset();
        int offset = bitOffset>>5;
        // The unsigned shift drops the bits below the first character so the next value always
        // sits at the low end of prevBits.
        int prevBits = getInt(offset)>>>(bitOffset&0x1F);
        int unshiftedBits = 0;
        int bitsInPrevBits = 32 - (bitOffset&0x1F);
        // This mask keeps the low bitsPerChar bits of a value. For example, 4 bits per char gives
        // 15.
        int mask = (1<<bitsPerChar) - 1;
        char[] states = getStates();
        int stateSetLength = states.length;

        if(!hasSequenceQualities()) {
            if(qualities!=null)
                Arrays.fill(qualities, 0, length, (byte)0);
            for(int i=0; i<length; i++, bufferOffset++) {
                int bitsLeft = bitsInPrevBits - bitsPerChar;
                final int value;
                if(bitsLeft >= 0) {
                    value = prevBits&mask;
                    prevBits>>>=bitsPerChar;
                    bitsInPrevBits = bitsLeft;
                }
                else {
                    // The character straddles two words. The remaining bits of the current word
                    // form the high part of the value, and the low bitsLeft bits of the next word
                    // fill in below them.
                    bitsLeft = -bitsLeft;
                    unshiftedBits = prevBits<<bitsLeft;
                    prevBits = getInt(++offset);
                    bitsInPrevBits = 32 - bitsLeft;
                    // With 4 bits per char and 2 bits left in the word, bitsLeft becomes 2. The 2
                    // old bits are shifted up by 2, and the low 2 bits of the next word are added.
                    value = unshiftedBits + (prevBits&((1<<bitsLeft)-1));
                    prevBits>>>=bitsLeft;
                }
                chars[bufferOffset] = (byte)states[value];
            }
        }
        else {
            int qualityMask = 0;
            int qualityShift = 0;
            boolean hasPackedQual = false;
            // For 4, 8 or 16 states, the state occupies the low log2 bits of the value and the
            // quality occupies the bits above. Other set sizes encode the value as quality times
            // the set size plus the state.
            if(stateSetLength == 4) {
                hasPackedQual = true;
                qualityMask = 3;
                qualityShift = 2;
            }
            else if(stateSetLength == 8) {
                hasPackedQual = true;
                qualityMask = 7;
                qualityShift = 3;
            }
            else if(stateSetLength == 16) {
                hasPackedQual = true;
                qualityMask = 15;
                qualityShift = 4;
            }
            for(int i=0; i<length; i++, bufferOffset++) {
                int bitsLeft = bitsInPrevBits - bitsPerChar;
                int value;
                if(bitsLeft >= 0) {
                    value = prevBits&mask;
                    prevBits>>>=bitsPerChar;
                    bitsInPrevBits = bitsLeft;
                }
                else {
                    bitsLeft = -bitsLeft;
                    unshiftedBits = prevBits<<bitsLeft;
                    prevBits = getInt(++offset);
                    bitsInPrevBits = 32 - bitsLeft;
                    value = unshiftedBits + (prevBits&((1<<bitsLeft)-1));
                    prevBits>>>=bitsLeft;
                }
                if(hasPackedQual) {
                    chars[bufferOffset] = (byte)states[value&qualityMask];
                    if(qualities!=null)
                        qualities[bufferOffset] = (byte)(value>>>qualityShift);
                }
                else {
                    //Quality is capped at 255 so it fits in a byte
                    int quality = 0;
                    if(value >= stateSetLength) {
                        // With 5 states a value of 17 gives quality 3 and state index 2.
                        quality = value/stateSetLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        value%=stateSetLength;
                    }
                    chars[bufferOffset] = (byte)states[value];
                    if(qualities!=null)
                        qualities[bufferOffset] = (byte)quality;
                }
            }
        }

    }

    /**
     * Reads the bitsPerChar-bit value of one residue, ignoring end gaps. The result is a raw
     * packed number that still includes any quality part.
     */
    int getPackedValue(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitOffset = index*bitsPerChar + getCharSequenceDataBitOffset();
        int bitsToRead = bitsPerChar;
        int topBitIndex = bitOffset + bitsToRead - 1;
        int bottomWord = bitOffset>>>5;
        int topWord = topBitIndex>>>5;
        // The unsigned shift discards the bits below the start of the value within its word.
        int bottomBits = getInt(bottomWord)>>>(bitOffset&0x1F);
        if(bottomWord == topWord) {
            return bottomBits&((1<<bitsToRead)-1);
        }
        assert bottomWord == topWord - 1;
        int topBits = getInt(topWord);
        int offset = (topBitIndex&0x1F) + 1;
        // When the value crosses a word boundary, the lower word supplies the high bits. For
        // example, 4 bits at bit offset 30 take 2 bits from word 0, shifted left by 2, plus the
        // low 2 bits of word 1.
        return (bottomBits<<offset) + (topBits&((1<<offset)-1));
    }

    /**
     * Get a segment of the packed bits
     * @param bitOffset The index of the first bit to read.
     * @param bitLength The number of bits to read.
     * @return The value
     */
    private int readBits(int bitOffset, int bitLength) {
        int bitIndex = bitOffset + bitLength - 1;
        int bottomWord = bitOffset>>>5;
        int topWord = bitIndex>>>5;
        int bottomBits = getInt(bottomWord)>>>(bitOffset&0x1F);
        if(bottomWord == topWord) {
            return bottomBits&((1<<bitLength)-1);
        }
        assert bottomWord == topWord - 1;
        int topBits = getInt(topWord);
        int offset = (bitIndex&0x1F) + 1;
        return (bottomBits<<offset) + (topBits&((1<<offset)-1));
    }

    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataLengthInBits();
    }

    public int getNameDataBitOffset() {
        // The name data sits after the two trim lengths, each stored in the same number of bits as
        // the sequence length.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return  getInternalSequenceLength();
    }

    /**
     * Without end gaps this equals the internal length, since the leading count is then zero.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // End gaps are never packed, so '-' is present whenever end gaps are enabled.
        if(c=='-' && hasEndGaps()) {
            return true;
        }
        // A character absent from the character set cannot be stored, so it is rejected before
        // scanning. Scanning covers only packed residues and never end gaps.
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c<0 || c>=indexByCharacterCaseSensitive.length) {
            return false;
        }
        if(indexByCharacterCaseSensitive[c] < 0) {
            return false;
        }

        int internalSequenceLength = getInternalSequenceLength();
        for(int i=0; i<internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char residue) {
        int count = 0;
        if(residue=='-' && hasEndGaps()) {
            // Every position outside the packed residues is an end gap, so those positions are
            // added as '-' in one step.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(residue<0 || residue>=indexByCharacterCaseSensitive.length) {
            return count;
        }
        if(indexByCharacterCaseSensitive[residue] < 0) {
            return count;
        }

        int internalSequenceLength = getInternalSequenceLength();
        for(int i=0; i<internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == residue) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length sits in word 0 without end gaps, in word 1 with a stored total, and
        // in word 2 when the total is per-instance. Masking removes any character bits that share
        // the word.
        return (getInt(hasEndGaps() ? (lengthIncludingEndGaps==-1 ? 2 : 1) : 0) & getLengthMask());
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 10 with 3 leading gaps and 5 residues leaves 2 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim length is stored first, directly after the character data, using the
        // length bit width.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int lengthBits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + lengthBits, lengthBits);
    }


    //</editor-fold>

    //<editor-fold desc="Quality Methods">
    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Indices run from 0 to length minus one, end gaps included.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End gap positions have no quality, so Integer.MIN_VALUE marks them.
            return Integer.MIN_VALUE;
        }
        int internalIndex = index - leadingGapsLength;
        if(internalIndex < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(internalIndex);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // hasSequenceQualities in this class always returns false, so this check always throws
        // here. The division after it would strip the state part of the packed value.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return getPackedValue(index)/getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        final int value = getPackedValue(index);
        char[] states = getStates();
        int stateSetLength = states.length;
        final int charAndQuality;
        if(value < stateSetLength) {
            charAndQuality = states[value];
        }
        else {
            charAndQuality = states[value % stateSetLength];
        }
        // The character occupies the low 8 bits and any quality is shifted above it.
        return hasSequenceQualities() ? charAndQuality + ((value / stateSetLength) << 8) : charAndQuality;
    }
    //</editor-fold>

    //<editor-fold desc="Gap Methods">
    /**
     * Counts the number of gaps from startIndex (inclusive) to endIndex (exclusive).
     */
    public int countGaps(int startIndex, int endIndex) {
        int nGaps = 0;
        // A range lying wholly inside the leading or the trailing end gaps is entirely gaps. Its
        // length is returned without scanning.
        if(endIndex < getLeadingGapsLength() || startIndex>=getTrailingGapsStartIndex()) {
            return endIndex - startIndex;
        }
        // The parts overlapping end gaps are counted directly, and the range is clamped to the
        // packed residues. With 3 leading gaps, 5 residues and range 1 to 9, this counts 2 plus 1
        // and then scans 3 to 8.
        if(startIndex < getLeadingGapsLength()) {
            nGaps += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndex > getTrailingGapsStartIndex()) {
            nGaps += endIndex - getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }

        // Internal positions are scanned only when '-' is a storable state in this character set.
        // The lookup assumes the index table reaches the '-' character.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex; i<endIndex; i++) {
                if(charAt(i)=='-') {
                    nGaps++;
                }
            }
        }
        return nGaps;
    }

    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                // Out-of-range indices are passed to reportIndexOutOfRange. If that call returns,
                // the index is still treated as an end gap.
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

    public boolean isGap(int index) {
        // End gaps are checked first, then stored '-' residues via charAt.
        return isEndGap(index) || charAt(index) == '-';
    }
    //</editor-fold>

    //<editor-fold desc="Reflection Methods">
    public void setConstructorAccessorStatic(ConstructorAccessor accessor)
    {
        // The accessor is static, so one accessor is shared by every instance of this class.
        constructorAccessor = accessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic()
    {
        return constructorAccessor;
    }

    //</editor-fold>

}

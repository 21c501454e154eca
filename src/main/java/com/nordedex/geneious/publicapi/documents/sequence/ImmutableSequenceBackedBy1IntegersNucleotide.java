/*
 * Represents a nucleotide sequence whose packed data fits in one int. The layout settings live in
 * static fields shared by every instance of the class: bits for the length, bits per character,
 * end-gap and trim flags, and the character set. Readers find each field by bit offset. The
 * internal length sits in the low bits picked by the length mask, and character data starts at the
 * char data bit offset. Optional leading and trailing trim lengths follow the character data, then
 * the name data. charAt, getData and the quality readers decode a character's raw value with
 * shifts and masks and map it onto the states array. The static setters have to run before any
 * read.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * An immutable nucleotide sequence backed by a single integer of storage, with its layout settings held in static fields.
 */
class ImmutableSequenceBackedBy1IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * The only int of storage; getInt and setInt accept only index 0 when assertions are enabled.
     */
    private int integerStorage;

    /**
     * Every layout field is static, so calling a setter on any instance changes how all instances
     * of this class decode their integer.
     */
    private static int bitsForLength;
    private static int bitsPerCharStatic;
    /**
     * Has the low bitsForLength bits set, for example 5 length bits give 31.
     */
    private static int lengthMask;
    /**
     * Bit where character data begins: the length bits plus 32 bits for each end-gap int that is
     * stored.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * A value of 0 means no total length, -1 means each sequence stores its own total in an int,
     * and any other value is the total shared by all instances.
     */
    private static int lengthIncludingEndGapsStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;
    public ImmutableSequenceBackedBy1IntegersNucleotide() {
    }

    public int getInt(int whichOfTheIntegers) {
        assert whichOfTheIntegers == 0;
        return integerStorage;
    }

    public void setInt(int whichOfTheIntegers, int value) {
        assert whichOfTheIntegers == 0;
        integerStorage = value;
    }

    public int getNumberOfIntegersOfStorage() {
        return 1;
    }


    /**
     * Always throws, because this storage is fixed at one int.
     */
    public void setNumberOfIntegersOfStorage(int newNumberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return bitsForLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }


    public boolean hasEndGaps() {
        return endGaps;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        // Three cases: 0 returns 0, -1 reads the total from int index 1, and any other value is
        // returned as the shared total.
        if(lengthIncludingEndGapsStatic==0) {
            return 0;
        }
        if(lengthIncludingEndGapsStatic==-1) {
            return getInt(1);
        } else {
            return lengthIncludingEndGapsStatic;
        }
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGapsStatic;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharStatic;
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

    protected void setCompactNamePatternStatic(Object namePatternObject) {
        // Assigning through this still writes the static field, so every instance sees the new
        // name pattern.
        this.namePatternObject = namePatternObject;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        this.characterSet = characterSet;
        // The state characters are cached so that decoders can index them directly by raw value.
        states = characterSet.getCharacterSet();
        bitsPerCharStatic = bitsPerCharIncludingQuality;        
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        bitsForLength = numberOfBitsUsedToStoreLength;
        // Builds the mask by shifting in one bit per length bit, for example 3 bits go 0, 1, 3, 7.
        lengthMask= 0;
        for(int i=0; i<bitsForLength; i++) {
            lengthMask *=2;
            lengthMask++;
        }
        // Both this setter and setHasEndGapsStatic recompute the offset from the current values of
        // both settings, so the offset is right only after the later of the two calls. For
        // example, 10 length bits with end gaps and a per-sequence total give 10 + 32 + 32 = 74.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGapsStatic==-1 ?  32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        endGaps = hasEndGaps;
        this.lengthIncludingEndGapsStatic = lengthIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGapsStatic==-1 ?  32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        trims = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }


    public boolean hasTrims() {
        return trims;
    }

    private int getCharSequenceDataBitLength() {
        // Character data width, for example 2 bits per char times 12 chars gives 24 bits.
        int charSequenceDataBitLength = getBitsPerCharIncludingQuality() * getInternalSequenceLength();
        return charSequenceDataBitLength;
    }

    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            // When end gaps exist, the number of leading gaps is stored in int 0.
            int leadingGapsLength = getLeadingGapsLength();
            if(index<leadingGapsLength) {
                return '-';
            } else {
                int internalIndex = index - leadingGapsLength;
                // Positions past the internal characters are trailing gaps, so '-' is returned for
                // them.
                if (internalIndex < getInternalSequenceLength()) {
                    return charAtIgnoringEndGaps(internalIndex);
                } else {
                    return '-';
                }
            }
        }
    }


    /**
     * Returns the char of the residue at the specified position, ignoring end gaps.
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int intValue = getRawCharValue(index);
        // Raw values at or above the state count also carry a quality multiple, which the modulo
        // strips; with 4 states a raw 9 gives states[1].
        if(intValue<states.length) {
            return states[intValue];
        }
        else {
            return states[intValue % states.length];
        }
    }

    @Override
    public void getData(int start, int length, byte[] sequence, byte[] quality, int
            responseStart) {
        // Zero length returns before any storage is read.
        if(length == 0) {
            return;
        }
        final int bitStorageSize = getBitsPerCharIncludingQuality();

        // The bit offset of the first requested char; shifting right by 5 picks the int and
        // masking with 31 picks the bit. For example, start 3 with 2 bits per char and offset 10
        // gives bit 16, which is int 0, bit 16.
        final int offset = start * bitStorageSize+getCharSequenceDataBitOffset();
        int nextBatchOfBits = offset >> 5;

        int countDown = offset & 31;
        // An unsigned shift so the next char's bits sit at the bottom of the buffer.
        int bitStorage = getInt(nextBatchOfBits) >>> countDown;

        int bitsLeft = 32 - countDown;
        // Low-bit mask of the char width, for example 2 bits give 3.
        final int mask = (1 << bitStorageSize) - 1;

        final char[] states = getStates();
        int numberOfStates = states.length;
        if (!hasSequenceQualities()) {
            // Without qualities, the quality slots for the requested range are zeroed.
            if (quality != null) Arrays.fill(quality, 0, length, (byte)0);
            for (int i = 0; i < length; i++) {
                final int newBitsLeft = bitsLeft - bitStorageSize;
                int newKey;
                // Enough bits remain in the buffer, so the char's bits are taken from the low end
                // and shifted out.
                if (newBitsLeft >= 0) {
                    newKey = bitStorage & mask;
                    bitStorage >>>= bitStorageSize;
                    bitsLeft = newBitsLeft;
                } else {
                    // The char spans two ints. The remaining buffer bits are shifted up by the
                    // missing count and the next int's low missing bits are added below them. The
                    // rest of that next int becomes the new buffer.
                    int missingBits = -newBitsLeft;
                    newKey = (bitStorage << missingBits) + (getInt(++nextBatchOfBits) & ((1 << missingBits) - 1));
                    bitsLeft = 32 - missingBits;
                    bitStorage = getInt(nextBatchOfBits) >>> missingBits;
                }
                // In this branch the key indexes states directly, with no modulo.
                sequence[responseStart++] = (byte) states[newKey];
            }

        } else {
            final int charMask, qualityShift;
            final boolean fastQuality;

            // When the state count is a power of two, the character and quality split by mask and
            // shift; with 4 states, key 13 gives char index 1 and quality 3.
            if (numberOfStates == 4) {
                fastQuality = true;
                charMask = 3;
                qualityShift = 2;
            } else if (numberOfStates == 8) {
                fastQuality = true;
                charMask = 7;
                qualityShift = 3;
            } else if (numberOfStates == 16) {
                fastQuality = true;
                charMask = 15;
                qualityShift = 4;
            } else {
                fastQuality = false;
                charMask = 0;
                qualityShift = 0;
            }
            for (int i = 0; i < length; i++) {
                final int newBitsLeft = bitsLeft - bitStorageSize;
                int newKey;
                if (newBitsLeft >= 0) {
                    newKey = bitStorage & mask;
                    bitStorage >>>= bitStorageSize;
                    bitsLeft = newBitsLeft;
                } else {
                    int missingBits = -newBitsLeft;
                    newKey = (bitStorage << missingBits) + (getInt(++nextBatchOfBits) & ((1 << missingBits) - 1));
                    bitsLeft = 32 - missingBits;
                    bitStorage = getInt(nextBatchOfBits) >>> missingBits;
                }
                if (fastQuality) {
                    sequence[responseStart] = (byte) states[newKey & charMask];
                    if (quality != null) quality[responseStart] = (byte) (newKey >>> qualityShift);
                } else {
                    // For other state counts, quality is the key divided by the state count,
                    // capped at 255 to fit a byte. With 5 states, key 23 gives quality 4 and char
                    // index 3.
                    int q = 0;
                    if (newKey >= numberOfStates) {
                        q = newKey / numberOfStates;
                        if (q > 255) q = 255;
                        newKey = newKey % numberOfStates;
                    }
                    sequence[responseStart] = (byte) states[newKey];
                    if (quality != null) {
                        quality[responseStart] = (byte) q;
                    }
                }
                responseStart++;
            }
        }

    }

    /**
     * Gets the integer value of the char.  If the char uses only 2 bits, this will be 0,1,2,3 for the 4 bases.
     */
    int getRawCharValue(int index) {
        int intValue;

        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // Bit range of the char, for example index 4 with 3 bits and offset 10 gives bits 22 to
        // 24, all within int 0.
        int start = index * bitsPerCharIncludingQuality +getCharSequenceDataBitOffset();
        int end = start + bitsPerCharIncludingQuality - 1;

        int bitStorageStart = start >>> 5;
        int bitStorageEnd = end >>> 5;

        int storageInt = getInt(bitStorageStart) >>> (start & 31);

        if(bitStorageStart==bitStorageEnd) {//common case.  Everything in 1 int
            intValue = storageInt & ((1 << bitsPerCharIncludingQuality) - 1);
        } else {//bits required span 2 ints
            assert bitStorageStart == bitStorageEnd - 1;
            // When the bits span two ints, end & 31 + 1 bits come from the second int. For
            // example, bits 30 to 32 take 1 bit from int 1 and shift the 2 bits from int 0 up by
            // one.
            int totalNumberOfBitsPreserved = (end & 31) + 1;
            intValue = ((storageInt << totalNumberOfBitsPreserved)  + (getInt(bitStorageEnd) & ((1 << totalNumberOfBitsPreserved) - 1)));
        }

        return intValue;
    }


    /**
     * Same extraction as getRawCharValue but at any bit position and width; the trim length
     * getters use it.
     */
    private int readBits(int start, int bitsToRead) {
        int end = start + bitsToRead - 1;

        int bitStorageStart = start >>> 5;
        int bitStorageEnd = end >>> 5;


        int intValue;
        int storageInt = getInt(bitStorageStart) >>> (start & 31);
        if(bitStorageStart==bitStorageEnd) {//common case.  Everything in 1 int
            intValue = storageInt & ((1 << bitsToRead) - 1);
        } else {//bits required span 2 ints
            assert bitStorageStart == bitStorageEnd - 1;

            int totalNumberOfBitsPreserved = (end & 31) + 1;
            intValue = ((storageInt << totalNumberOfBitsPreserved)  + (getInt(bitStorageEnd) & ((1 << totalNumberOfBitsPreserved) - 1)));
        }

        return intValue;
    }

    public int getTrimDataBitOffset() {
        // Trim data follows directly after the character data.
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }


    public int getNameDataBitOffset() {
        // Two length-width fields for the leading and trailing trims come before the name data
        // when trims are present.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * Gets the starting position of trailing gaps
     *
     */
    public int getTrailingGapsStartIndex() {
        // For example, 3 leading gaps and 10 internal characters put the trailing gaps at index
        // 13.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Returns true if at least one base within this sequence is the specified char
     */
    public boolean contains(char base) {
        // Returns true whenever end gaps are enabled, without checking that any end gap has
        // nonzero length.
        if(base=='-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the index table or missing from the character set return false
        // without scanning.
        if(base>=0 && base < indexByCharacter.length) {
            if(indexByCharacter[base]<0) {
                return false;
            }
            final int len = getInternalSequenceLength();
            for(int index = 0; index<len; index++) {
                if(charAtIgnoringEndGaps(index)==base) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the number of occurrences of the specified base
     */
    public int count(char base) {
        int countOfBase = 0;
        if(base=='-' && hasEndGaps()) {
            // End gaps count as the total length minus the internal length.
            countOfBase+=length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(base>=0 && base < indexByCharacter.length) {
            if (indexByCharacter[base] < 0) {
                return countOfBase;
            }
            final int len = getInternalSequenceLength();
            for (int index = 0; index < len; index++) {
                if (charAtIgnoringEndGaps(index) == base) {
                    countOfBase++;
                }
            }
        }
        return countOfBase;
    }

    public int getInternalSequenceLength() {
        // The length is read from int 0 without end gaps, from int 1 with a shared total, and from
        // int 2 when each sequence stores its total; it is then masked to the length bits.
        return getInt(hasEndGaps() ? lengthIncludingEndGapsStatic==-1 ? 2 : 1 : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            return getInt(0);
        }
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // For example, total 20 minus 3 leading minus 10 internal gives 7 trailing gaps.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int start = getTrimDataBitOffset();
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The leading trim is the first of the two trim fields; the trailing trim follows it.
        return readBits(start, numberOfBitsUsedToStoreLength);
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        int start = getTrimDataBitOffset()+numberOfBitsUsedToStoreLength;

        return readBits(start, numberOfBitsUsedToStoreLength);
    }

    /**
     * Same as length(), which includes end gaps
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * Gets the quality value at the given index, or Integer.MIN_VALUE if the index is an end gap
     *
     * @throws IndexOutOfBoundsException if base is not in the range [ 0 LENGTH-1 ]
     * @throws UnsupportedOperationException if this sequence does not support quality values
     */
    public int getSequenceQuality(final int base) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bounds check uses the length including end gaps.
        if(base<0 || base>=length()) {
            throw new IndexOutOfBoundsException("Index "+base+" is not in the range 0->"+length());
        } else {
            if(!hasEndGaps()) {
                return getQualityValue(base);
            } else {
                int leadingGapsLength = getLeadingGapsLength();
                if(base<leadingGapsLength) {
                    // End-gap positions have no quality, so Integer.MIN_VALUE is returned.
                    return Integer.MIN_VALUE;
                } else {
                    int internalIndex = base - leadingGapsLength;
                    if (internalIndex < getInternalSequenceLength()) {
                        return getQualityValue(internalIndex);
                    } else {
                        return Integer.MIN_VALUE;
                    }
                }
            }
        }
    }

    int getQualityValue(final int base) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int rawCharValue = getRawCharValue(base);
        int value = getStates().length;
        // Quality is the raw value divided by the state count, for example 4 states and raw 14
        // give 3. Unlike getData, this result is not capped at 255.
        int q = rawCharValue / value;

        return q;
    }


    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int rawCharValue = getRawCharValue(index);
        final char[] states = getStates();
        int numberOfStates = states.length;


        int base;
        if(rawCharValue<numberOfStates) {
            base = states[rawCharValue];
        }
        else {
            base = states[rawCharValue % states.length];
        }
        if(hasSequenceQualities()) {
            int q = rawCharValue / numberOfStates;
            // Packs the character in the low 8 bits and the quality from bit 8 up; 'G' with
            // quality 30 gives 71 + 7680 = 7751.
            base += (q << 8);
        }
        return base;
    }

    @Override
    public int countGaps(int start, int end) {
        int count = 0;

        // start is inclusive and end is exclusive. A range ending exactly at the leading gap
        // length falls through to the general branch, which counts it the same way.
        if(end<getLeadingGapsLength()) {//entirely in leading gaps
            return end - start;
        } else if(start>=getTrailingGapsStartIndex()) {//entirely in trailing gaps
            return end - start;
        } else {//crosses with non-end gaps
            //leading gaps within the range all count
            if(start<getLeadingGapsLength()) {
                // Leading gaps inside the range are counted and then clipped off, so the scan
                // below covers only internal positions.
                count += getLeadingGapsLength() - start;
                start =getLeadingGapsLength();
            }
            //trailing gaps within the range all count
            if(end>getTrailingGapsStartIndex()) {
                count += end - getTrailingGapsStartIndex();
                end = getTrailingGapsStartIndex();
            }

            int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
            // Internal positions are scanned only if the character set contains '-'; otherwise
            // only the end gaps are counted.
            if(indexByCharacter['-']>=0) {
                for(int index=start; index<end; index++) {
                    // charAt takes the absolute index, which includes the leading gaps.
                    if(charAt(index)=='-') {
                        count++;
                    }
                }


            }
            return count;
        }
    }

    @Override
    public boolean isEndGap(int pos) {
        if(!hasEndGaps()) {
            return false;
        }
        if (pos < getLeadingGapsLength()) {
            // Negative positions and positions past the length are passed to
            // reportIndexOutOfRange.
            if(pos<0) {
                reportIndexOutOfRange(pos);
            }
            return true;
        } else if (pos >= getTrailingGapsStartIndex()) {
            if(pos>=length()) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(final int pos) {
        // The end-gap check comes first, so end-gap positions are answered without decoding a
        // character.
        return isEndGap(pos) || charAt(pos) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // Assigning through this writes the static field shared by all instances.
        this.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

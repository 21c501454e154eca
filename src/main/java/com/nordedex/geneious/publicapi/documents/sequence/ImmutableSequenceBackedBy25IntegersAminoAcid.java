/*
 * Holds an immutable amino-acid sequence as a bit stream packed into 25 int fields per instance,
 * while the layout that decodes it lives in static fields shared by every instance of the class:
 * bits per character, bits per length, end-gap and trim flags, character set and name pattern.
 * getInt and setInt map a word index to a field, and readPackedValue and readBits pull values that
 * may straddle two words. The stream starts with a header (leading-gap count, optional
 * per-instance total length, then internal length), followed by character data at
 * charSequenceDataBitOffset, then two trim lengths and name data. The static setters must run
 * before any instance is read, and the two that affect the data offset each recompute it from the
 * other's current value.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy25IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Word n holds stream bits 32*n to 32*n+31, read from the low end first, so the 25 words give
     * 800 bits for header, characters, trims and name data.
     */
    private int storageWord0;
    private int storageWord1;
    private int storageWord2;
    private int storageWord3;
    private int storageWord4;
    private int storageWord5;
    private int storageWord6;
    private int storageWord7;
    private int storageWord8;
    private int storageWord9;
    private int storageWord10;
    private int storageWord11;
    private int storageWord12;
    private int storageWord13;
    private int storageWord14;
    private int storageWord15;
    private int storageWord16;
    private int storageWord17;
    private int storageWord18;
    private int storageWord19;
    private int storageWord20;
    private int storageWord21;
    private int storageWord22;
    private int storageWord23;
    private int storageWord24;
    /**
     * These statics are shared by all instances, so changing one changes how every existing
     * instance of this class decodes its words.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * Three cases are used: 0 makes getLengthOfSequenceIncludingEndGaps return 0, -1 means each
     * instance keeps its own total length in word 1, and any other value is the total length
     * shared by all instances.
     */
    private static int endGapsLength;
    /**
     * Filled from characterSet in setCharactersAndBitsPerCharStatic; a packed value is an index
     * into this array, reduced modulo its length where needed.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy25IntegersAminoAcid() {
    }

    /**
     * Any index outside 0..24, negative ones included, falls through the switch to the exception.
     */
    public int getInt(int index) {
        switch(index) {
            case 0:
                return this.storageWord0;
            case 1:
                return this.storageWord1;
            case 2:
                return this.storageWord2;
            case 3:
                return this.storageWord3;
            case 4:
                return this.storageWord4;
            case 5:
                return this.storageWord5;
            case 6:
                return this.storageWord6;
            case 7:
                return this.storageWord7;
            case 8:
                return this.storageWord8;
            case 9:
                return this.storageWord9;
            case 10:
                return this.storageWord10;
            case 11:
                return this.storageWord11;
            case 12:
                return this.storageWord12;
            case 13:
                return this.storageWord13;
            case 14:
                return this.storageWord14;
            case 15:
                return this.storageWord15;
            case 16:
                return this.storageWord16;
            case 17:
                return this.storageWord17;
            case 18:
                return this.storageWord18;
            case 19:
                return this.storageWord19;
            case 20:
                return this.storageWord20;
            case 21:
                return this.storageWord21;
            case 22:
                return this.storageWord22;
            case 23:
                return this.storageWord23;
            case 24:
                return this.storageWord24;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
    }

    /**
     * Same index rule as getInt, and storage is written only through this switch.
     */
    public void setInt(int index, int value) {
        switch(index) {
            case 0:
                this.storageWord0 = value;
                return;
            case 1:
                this.storageWord1 = value;
                return;
            case 2:
                this.storageWord2 = value;
                return;
            case 3:
                this.storageWord3 = value;
                return;
            case 4:
                this.storageWord4 = value;
                return;
            case 5:
                this.storageWord5 = value;
                return;
            case 6:
                this.storageWord6 = value;
                return;
            case 7:
                this.storageWord7 = value;
                return;
            case 8:
                this.storageWord8 = value;
                return;
            case 9:
                this.storageWord9 = value;
                return;
            case 10:
                this.storageWord10 = value;
                return;
            case 11:
                this.storageWord11 = value;
                return;
            case 12:
                this.storageWord12 = value;
                return;
            case 13:
                this.storageWord13 = value;
                return;
            case 14:
                this.storageWord14 = value;
                return;
            case 15:
                this.storageWord15 = value;
                return;
            case 16:
                this.storageWord16 = value;
                return;
            case 17:
                this.storageWord17 = value;
                return;
            case 18:
                this.storageWord18 = value;
                return;
            case 19:
                this.storageWord19 = value;
                return;
            case 20:
                this.storageWord20 = value;
                return;
            case 21:
                this.storageWord21 = value;
                return;
            case 22:
                this.storageWord22 = value;
                return;
            case 23:
                this.storageWord23 = value;
                return;
            case 24:
                this.storageWord24 = value;
                return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
    }

    /**
     * Fixed by the 25 fields, so bit offsets computed elsewhere must stay below 800.
     */
    public int getNumberOfIntegersOfStorage() {
        return 25;
    }

    /**
     * Always throws, because the storage size is set by the field count and not by an array.
     */
    public void setNumberOfIntegersOfStorage(int yetAnotherWordOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Constant false, so getData runs its branch without qualities and getQualityAt throws
     * UnsupportedOperationException.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    /**
     * With endGapsLength -1 the total length comes from this instance's word 1; otherwise it is
     * the shared static value.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(endGapsLength == 0) {
            return 0;
        } else {
            return endGapsLength == -1?this.getInt(1):endGapsLength;
        }
    }

    /**
     * Returns the raw static, so -1 here means the length is stored per instance and is not itself
     * a length.
     */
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
        return namePatternObject;
    }

    protected void setCompactNamePatternStatic(Object namePatternObject) {
        ImmutableSequenceBackedBy25IntegersAminoAcid.namePatternObject = namePatternObject;
    }

    /**
     * The states array is cached here so that charAtIgnoringEndGaps and getData can index it
     * directly without going back to the character set.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy25IntegersAminoAcid.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy25IntegersAminoAcid.bitsPerChar = bitsPerChar;
    }

    /**
     * The loop sets lengthBits low bits of the mask, for example 3 bits gives 1, 3, then 7.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        ImmutableSequenceBackedBy25IntegersAminoAcid.lengthBits = lengthBits;
        lengthMask = 0;

        for(int i = 0; i < lengthBits; ++i) {
            lengthMask = lengthMask * 2 + 1;
        }

        // The data offset skips the length bits plus one 32-bit word for leading gaps and another
        // for a per-instance total length, for example lengthBits 20 with endGapsLength -1 gives
        // 20 + 32 + 32 = 84.
        charSequenceDataBitOffset = this.getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag?32:0) + (hasEndGapsFlag && endGapsLength == -1?32:0);
    }

    /**
     * Recomputes the offset with the current lengthBits, so calling this and
     * setNumberOfBitsUsedToStoreLengthStatic in either order gives the same result once both have
     * run.
     */
    public void setHasEndGapsStatic(boolean hasEndGaps, int endGapsLength) {
        hasEndGapsFlag = hasEndGaps;
        ImmutableSequenceBackedBy25IntegersAminoAcid.endGapsLength = endGapsLength;
        charSequenceDataBitOffset = this.getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag?32:0) + (hasEndGapsFlag && endGapsLength == -1?32:0);
    }

    protected void setHasTrimsStatic(boolean hasTrimsFlag) {
        ImmutableSequenceBackedBy25IntegersAminoAcid.hasTrimsFlag = hasTrimsFlag;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    /**
     * Number of bits taken by the character data, used to find where trim data starts.
     */
    private int getCharSequenceBitLength() {
        return this.getBitsPerCharIncludingQuality() * this.getInternalSequenceLength();
    }

    /**
     * Indexes are in gapped coordinates: positions before the leading gaps, or at or past the end
     * of the internal sequence, return '-' without touching storage.
     */
    public char charAt(int index) {
        if(!this.hasEndGaps()) {
            return this.charAtIgnoringEndGaps(index);
        } else {
            int leadingGaps = this.getLeadingGapsLength();
            if(index < leadingGaps) {
                return '-';
            } else {
                int internalSequenceIndex = index - leadingGaps;
                // For example, with 3 leading gaps and internal length 10, index 5 reads internal
                // index 2 and index 13 returns '-'.
                return internalSequenceIndex < this.getInternalSequenceLength()?this.charAtIgnoringEndGaps(internalSequenceIndex):'-';
            }
        }
    }

    public char charAtIgnoringEndGaps(int index) {
        int values = this.readPackedValue(index);
        // Values at or above the number of states wrap modulo its size, for example 25 states and
        // value 53 give states[3], which drops a quality stored as a multiple of the set size.
        return values < states.length?states[values]:states[values % states.length];
    }

    /**
     * Decodes numChars characters starting at internal index firstCharIndex (end gaps are not
     * applied) into dest from dstOffset, reading the stream sequentially instead of calling
     * readPackedValue for each character.
     */
    public void getData(int firstCharIndex, int numChars, byte[] dest, byte[] qualitiesDest, int dstOffset) {
        // A zero count returns at once without reading storage or writing either array.
        if(numChars != 0) {
            int bitsPerChar = this.getBitsPerCharIncludingQuality();
            int charSequenceDataBitOffset = this.getCharSequenceDataBitOffset();
            // For example, 5 bits per char, offset 84 and firstCharIndex 10 give start bit 134,
            // which is word 4 (134 >> 5) at bit 6 (134 & 31).
            int startBitInStorage = firstCharIndex * bitsPerChar + charSequenceDataBitOffset;
            int storageIntIndex = startBitInStorage >> 5;
            int offset = startBitInStorage & 31;
            // bits holds the not-yet-consumed part of the current word shifted down, and bitsLeft
            // counts how many of its bits remain valid.
            int bits = this.getInt(storageIntIndex) >>> offset;
            int bitsLeft = 32 - offset;
            int bitMask = (1 << bitsPerChar) - 1;
            char[] states = this.getStates();
            int characterSetSize = states.length;
            if(this.hasSequenceQualities()) {
                boolean canUseQualitiesBitsShortCut = false;
                int qualitiesBitsOffset = 0;
                int qualitiesBitsMask = 0;
                // power-of-two character sets keep the quality in the bits above the character index
                if(characterSetSize == 4) {
                    canUseQualitiesBitsShortCut = true;
                    qualitiesBitsMask = 3;
                    qualitiesBitsOffset = 2;
                } else if(characterSetSize == 8) {
                    canUseQualitiesBitsShortCut = true;
                    qualitiesBitsMask = 7;
                    qualitiesBitsOffset = 3;
                } else if(characterSetSize == 16) {
                    canUseQualitiesBitsShortCut = true;
                    qualitiesBitsMask = 15;
                    qualitiesBitsOffset = 4;
                }

                for(int i = 0; i < numChars; ++dstOffset) {
                    int valueBits;
                    if(bitsLeft - bitsPerChar >= 0) {
                        valueBits = bits & bitMask;
                        bitsLeft -= bitsPerChar;
                        bits >>>= bitsPerChar;
                    } else {
                        int overflow = bitsPerChar - bitsLeft;
                        valueBits = (bits << overflow) + (this.getInt(++storageIntIndex) & (1 << overflow) - 1);
                        bits = this.getInt(storageIntIndex) >>> overflow;
                        bitsLeft = 32 - overflow;
                    }

                    if(canUseQualitiesBitsShortCut) {
                        dest[dstOffset] = (byte)states[valueBits & qualitiesBitsMask];
                        if(qualitiesDest != null) {
                            qualitiesDest[dstOffset] = (byte)(valueBits >>> qualitiesBitsOffset);
                        }
                    } else {
                        int qualitiesMod = 0;
                        if(valueBits >= characterSetSize) {
                            qualitiesMod = valueBits / characterSetSize;
                            if(qualitiesMod > 255) {
                                qualitiesMod = 255;
                            }

                            valueBits %= characterSetSize;
                        }

                        dest[dstOffset] = (byte)states[valueBits];
                        if(qualitiesDest != null) {
                            qualitiesDest[dstOffset] = (byte)qualitiesMod;
                        }
                    }

                    ++i;
                }
            } else {
                if(qualitiesDest != null) {
                    Arrays.fill(qualitiesDest, 0, numChars, (byte)0);
                }

                // i advances at the bottom of the body and dstOffset in the loop header, so dest
                // is written at dstOffset through dstOffset + numChars - 1.
                for(int i = 0; i < numChars; ++dstOffset) {
                    int values;
                    // When the whole character fits in what is left of the current word, it is
                    // masked off the low end and the buffer is shifted down past it.
                    if(bitsLeft - bitsPerChar >= 0) {
                        values = bits & bitMask;
                        bitsLeft -= bitsPerChar;
                        bits >>>= bitsPerChar;
                    } else {
                        // A character straddling two words takes the leftover bits as its high
                        // part and the low overflow bits of the next word as its low part; the
                        // rest of that word becomes the new buffer.
                        int overflow = bitsPerChar - bitsLeft;
                        values = (bits << overflow) + (this.getInt(++storageIntIndex) & (1 << overflow) - 1);
                        bits = this.getInt(storageIntIndex) >>> overflow;
                        bitsLeft = 32 - overflow;
                    }

                    dest[dstOffset] = (byte)states[values];
                    ++i;
                }
            }

        }
    }

    // reads the packed character (and quality) value, which may span two storage integers
    int readPackedValue(int internalSequenceIndex) {
        int bitsPerChar = this.getBitsPerCharIncludingQuality();
        int charSequenceDataBitOffset = this.getCharSequenceDataBitOffset();
        // For example, 5 bits per char with start bit 30 ends at bit 34, so the value spans words
        // 0 and 1; the 2 bits from word 0 are shifted left by 3 and the low 3 bits of word 1 are
        // added.
        int startBitInStorage = internalSequenceIndex * bitsPerChar + charSequenceDataBitOffset;
        int endBitInStorage = startBitInStorage + bitsPerChar - 1;
        int startIntIndex = startBitInStorage >>> 5;
        int endIntIndex = endBitInStorage >>> 5;
        int value = this.getInt(startIntIndex) >>> (startBitInStorage & 31);
        if(startIntIndex == endIntIndex) {
            value &= (1 << bitsPerChar) - 1;
            return value;
        } else {
            // A value of at most 32 bits can touch at most two adjacent words, which is what this
            // branch assumes.
            assert startIntIndex == endIntIndex - 1;

            int offset = (endBitInStorage & 31) + 1;
            return (value << offset) + (this.getInt(endIntIndex) & (1 << offset) - 1);
        }
    }

    /**
     * Works like readPackedValue but takes an explicit bit offset and width, which the trim
     * readers need because trim fields are not character-sized.
     */
    private int readBits(int bitOffset, int nBits) {
        int endBitInStorage = bitOffset + nBits - 1;
        int startIntIndex = bitOffset >>> 5;
        int endIntIndex = endBitInStorage >>> 5;
        int value = this.getInt(startIntIndex) >>> (bitOffset & 31);
        if(startIntIndex == endIntIndex) {
            value &= (1 << nBits) - 1;
            return value;
        } else {
            assert startIntIndex == endIntIndex - 1;

            int offset = (endBitInStorage & 31) + 1;
            return (value << offset) + (this.getInt(endIntIndex) & (1 << offset) - 1);
        }
    }

    /**
     * Trim data starts right after the last character bit, for example offset 20, 5 bits per char
     * and 10 characters give bit 70.
     */
    public int getTrimDataBitOffset() {
        return this.getCharSequenceDataBitOffset() + this.getCharSequenceBitLength();
    }

    public int getNameDataBitOffset() {
        // With trims the name data follows two length-sized fields, leading then trailing trim, so
        // the example above with lengthBits 20 puts name data at bit 110.
        return this.getTrimDataBitOffset() + (this.hasTrims()?this.getNumberOfBitsUsedToStoreLength() << 1:0);
    }

    /**
     * With end gaps this is the gapped total, otherwise just the stored internal length.
     */
    public int length() {
        return this.hasEndGaps()?this.getLengthOfSequenceIncludingEndGaps():this.getInternalSequenceLength();
    }

    /**
     * Without end gaps the leading length is 0, so this equals the internal length.
     */
    public int getTrailingGapsStartIndex() {
        return this.getLeadingGapsLength() + this.getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // 45 is '-', and it is reported present whenever the layout has end gaps, without checking
        // the gap counts.
        if(c == 45 && this.hasEndGaps()) {
            return true;
        } else {
            int[] charToIndexInCharacterSet = this.getCharacterSet().getIndexByCharacterCaseSensitive();
            // A character missing from the lookup table, or mapped to a negative index, cannot be
            // stored in this set, so false is returned without scanning.
            if(c >= 0 && c < charToIndexInCharacterSet.length) {
                if(charToIndexInCharacterSet[c] < 0) {
                    return false;
                } else {
                    int internalLength = this.getInternalSequenceLength();

                    // Otherwise a linear scan over the internal sequence, stopping at the first
                    // match.
                    for(int i = 0; i < internalLength; ++i) {
                        if(this.charAtIgnoringEndGaps(i) == c) {
                            return true;
                        }
                    }

                    return false;
                }
            } else {
                return false;
            }
        }
    }

    public int count(char c) {
        int total = 0;
        if(c == 45 && this.hasEndGaps()) {
            // For '-', every end gap counts: the gapped length minus the internal length.
            total += this.length() - this.getInternalSequenceLength();
        }

        int[] charToIndexInCharacterSet = this.getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < charToIndexInCharacterSet.length) {
            // An unstorable character adds nothing beyond the end gaps already counted, so the
            // scan is skipped.
            if(charToIndexInCharacterSet[c] < 0) {
                return total;
            } else {
                int internalLength = this.getInternalSequenceLength();

                for(int i = 0; i < internalLength; ++i) {
                    if(this.charAtIgnoringEndGaps(i) == c) {
                        ++total;
                    }
                }

                return total;
            }
        } else {
            return total;
        }
    }

    public int getInternalSequenceLength() {
        // The internal length sits in word 0 without end gaps, word 1 with a shared total length
        // and word 2 with a per-instance total; the mask is needed because character bits start in
        // the same word right after the length bits.
        return this.getInt(this.hasEndGaps()?(endGapsLength == -1?2:1):0) & this.getLengthMask();
    }

    public int getLeadingGapsLength() {
        // With end gaps, word 0 is taken whole as the leading-gap count.
        return !this.hasEndGaps()?0:this.getInt(0);
    }

    public int getTrailingGapsLength() {
        // Derived rather than stored, for example total 50, 5 leading gaps and internal length 40
        // give 5 trailing gaps.
        return !this.hasEndGaps()?0:this.getLengthOfSequenceIncludingEndGaps() - this.getInt(0) - this.getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!this.hasTrims()) {
            return 0;
        } else {
            // The leading trim is the first length-sized field at the trim offset.
            int startTrimBitIndex = this.getTrimDataBitOffset();
            int trimBits = this.readBits(startTrimBitIndex, this.getNumberOfBitsUsedToStoreLength());
            return trimBits;
        }
    }

    public int getTrailingTrimLength() {
        if(!this.hasTrims()) {
            return 0;
        } else {
            int nBits = this.getNumberOfBitsUsedToStoreLength();
            // The trailing trim is the second field, one length width after the leading trim.
            int startTrimBitIndex = this.getTrimDataBitOffset() + nBits;
            int trimBits = this.readBits(startTrimBitIndex, nBits);
            return trimBits;
        }
    }

    public int getSequenceLength() {
        return this.length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The range check uses the gapped length, so end-gap positions are valid indexes.
        if(index >= 0 && index < this.length()) {
            if(!this.hasEndGaps()) {
                return this.getQualityAt(index);
            } else {
                int leadingGaps = this.getLeadingGapsLength();
                if(index < leadingGaps) {
                    // Integer.MIN_VALUE marks a position in the leading end gaps, which has no
                    // quality.
                    return -2147483648;
                } else {
                    int internalSequenceIndex = index - leadingGaps;
                    if(internalSequenceIndex < this.getInternalSequenceLength()) {
                        return this.getQualityAt(internalSequenceIndex);
                    } else {
                        // The same marker is returned for positions in the trailing end gaps.
                        return -2147483648;
                    }
                }
            }
        } else {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + this.length());
        }
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Without stored qualities this throws, and for this class that is every call.
        if(!this.hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        } else {
            int valueWithQuality = this.readPackedValue(index);
            // A packed value is the quality times the character set size plus the character index,
            // so integer division recovers the quality.
            return valueWithQuality / this.getStates().length;
        }
    }

    /**
     * Returns the character in the low bits with the quality shifted left by 8; here the quality
     * is always 0, so for example 'A' gives 65.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int internalSequenceIndex) {
        int values = this.readPackedValue(internalSequenceIndex);
        boolean hasSequenceQualities = this.hasSequenceQualities();
        char[] states = this.getStates();
        int characterSetSize = states.length;
        int charCodeSet = values < characterSetSize?states[values]:states[values % characterSetSize];
        int quality = hasSequenceQualities?values / characterSetSize:0;
        charCodeSet += quality << 8;
        return charCodeSet;
    }

    /**
     * Counts gap positions in the gapped range start to end, end exclusive; a range lying wholly
     * inside one block of end gaps is all gaps, so end - start is returned.
     */
    public int countGaps(int start, int end) {
        int total = 0;
        if(end >= this.getLeadingGapsLength() && start < this.getTrailingGapsStartIndex()) {
            // End-gap parts of the range are counted arithmetically and cut off, for example 3
            // leading gaps and internal length 10 turn countGaps(0, 5) into 3 plus a scan of
            // positions 3 and 4.
            if(start < this.getLeadingGapsLength()) {
                total += this.getLeadingGapsLength() - start;
                start = this.getLeadingGapsLength();
            }

            if(end > this.getTrailingGapsStartIndex()) {
                total += end - this.getTrailingGapsStartIndex();
                end = this.getTrailingGapsStartIndex();
            }

            // Internal characters are scanned only if '-' can be stored in this character set;
            // otherwise none of them can be a gap.
            if(this.getCharacterSet().getIndexByCharacterCaseSensitive()[45] >= 0) {
                for(int i = start; i < end; ++i) {
                    if(this.charAt(i) == 45) {
                        ++total;
                    }
                }
            }

            return total;
        } else {
            return end - start;
        }
    }

    public boolean isEndGap(int index) {
        if(!this.hasEndGaps()) {
            return false;
        } else if(index < this.getLeadingGapsLength()) {
            // Negative or past-the-end indexes go to reportIndexOutOfRange before the method
            // returns true.
            if(index < 0) {
                this.reportIndexOutOfRange(index);
            }

            return true;
        } else if(index >= this.getTrailingGapsStartIndex()) {
            if(index >= this.length()) {
                this.reportIndexOutOfRange(index);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean isGap(int index) {
        // The end-gap check comes first, so charAt is called only when the index is not an end
        // gap.
        return this.isEndGap(index) || this.charAt(index) == 45;
    }

    /**
     * The accessor is kept statically, like the layout fields, and shared by all instances of this
     * class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy25IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

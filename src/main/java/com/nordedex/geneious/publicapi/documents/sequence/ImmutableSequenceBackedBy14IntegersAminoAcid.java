/*
 * Stores an amino acid sequence as a bit-packed stream held in fourteen int fields (448 bits).
 * Everything that is the same for a whole group of sequences lives in static fields shared by
 * every instance: the character table, the bits per character, the width of the length field, and
 * the end-gap and trim layout. With end gaps, word 0 holds the leading-gap length, an optional
 * second word holds the total length, and the internal length sits in the low bits of the next
 * word. Packed character values follow, then optional leading and trailing trim lengths, then name
 * data. getInt maps word indices to fields, readCharIndex, readBits and getData extract bit
 * fields, and the public accessors translate positions around end gaps.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

/**
 * Amino acid sequence whose packed data is held in 14 integer fields instead of an array.
 * <p/>
 * All the properties that don't need to be stored per sequence are represented statically so that space is not
 * wasted on them in every object in memory.
 */
class ImmutableSequenceBackedBy14IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * 0 | 1 index is where 32 bit integer is stored in the underlying sequence integer array
     */
    private int storageWord0, storageWord1;
    /**
     * 2 | 3 index is where 32 bit integer is stored in the underlying sequence integer array
     */
    private int storageWord2, storageWord3;
    /**
     * 4 | 5 index is where 32 bit integer is stored in the underlying sequence integer array
     */
    private int storageWord4, storageWord5;
    /**
     * 6 | 7 index is where 32 bit integer is stored in the underlying sequence integer array
     */
    private int storageWord6, storageWord7;
    /**
     * 8 | 9 index is where 32 bit integer is stored in the underlying sequence integer array
     */
    private int storageWord8, storageWord9;
    /**
     * 10 | 11 index is where 32 bit integer is stored in the underlying sequence integer array
     */
    private int storageWord10, storageWord11;
    /**
     * 12 | 13 index is where 32 bit integer is stored in the underlying sequence integer array
     */
    private int storageWord12, storageWord13;

    /**
     * Where to start reading characters in the underlying work array taking into account the number of bits used to store
     * the length and possibly how long the end gaps are
     */
    private static int charSequenceDataBitOffsetStatic;

    /**
     * The number of bits used to store the sequence length.
     */
    private static int numberOfBitsUsedToStoreLengthStatic;

    /**
     * Static mask used to extract the length of the sequence from its storageWord.  It has the lowest
     * numberOfBitsUsedToStoreLengthStatic bits set.
     */
    private static int lengthMask;

    /**
     * The number of bits used to store each character.  If there are quality scores then they are also stored adjacent
     * to the character as extra bits.
     */
    private static int bitsPerCharIncludingQualityStatic;

    /**
     * true if the first storageWord holds the length of the leading end gaps
     */
    private static boolean hasEndGapsStatic;
    /**
     * If hasEndGapsStatic is set to true then store the length including end gaps.  If this is -1 the length is
     * read per sequence from the second storageWord.
     */
    private static int lengthOfSequenceIncludingEndGapsStatic;
    /**
     * It simplifies certain methods to know whether this sequence has trims
     */
    private static boolean hasTrimsStatic;

    /**
     * Lookup table from a packed character value to its character, shared by all instances; packed
     * values at or beyond its length are folded back with a modulo.
     */
    private static char[] states;

    /**
     * Source of the case-sensitive character index used by contains, count and countGaps to rule
     * out characters the set cannot hold before scanning.
     */
    private static SequenceCharacterSets.CharacterSet characterSet;

    /**
     * Only stored and returned here; one value is shared by all instances.
     */
    private static Object namePatternObject;

    /**
     * Held statically, so one accessor serves every instance of this class.
     */
    private static jdk.internal.reflect.ConstructorAccessor constructorAccessorStatic;

    /**
     * All fourteen words start at zero, so before any setInt call the stored internal length reads
     * as 0.
     */
    public ImmutableSequenceBackedBy14IntegersAminoAcid() {}

    /**
     * Maps a word index to its field; any bit position that falls in word 14 or beyond ends up
     * here and throws IllegalArgumentException.
     */
    public int getInt(int i) {
        switch(i) {
            case 0: return storageWord0;
            case 1: return storageWord1;
            case 2: return storageWord2;
            case 3: return storageWord3;
            case 4: return storageWord4;
            case 5: return storageWord5;
            case 6: return storageWord6;
            case 7: return storageWord7;
            case 8: return storageWord8;
            case 9: return storageWord9;
            case 10: return storageWord10;
            case 11: return storageWord11;
            case 12: return storageWord12;
            case 13: return storageWord13;
            default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than 14");
        }
    }

    public void setInt(int i, int value) {
        switch(i) {
            case 0: storageWord0 = value; break;
            case 1: storageWord1 = value; break;
            case 2: storageWord2 = value; break;
            case 3: storageWord3 = value; break;
            case 4: storageWord4 = value; break;
            case 5: storageWord5 = value; break;
            case 6: storageWord6 = value; break;
            case 7: storageWord7 = value; break;
            case 8: storageWord8 = value; break;
            case 9: storageWord9 = value; break;
            case 10: storageWord10 = value; break;
            case 11: storageWord11 = value; break;
            case 12: storageWord12 = value; break;
            case 13: storageWord13 = value; break;
            default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than 14");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 14;
    }

    /**
     * The storage size is fixed at 14 words for this class, so this always throws.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false, so characters here carry no quality bits and getQualityOfIndex always throws.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLengthStatic;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGapsStatic;
    }

    /**
     * A static value of 0 means no total is stored, and -1 means each sequence stores its own
     * total in word 1. Any other value is one total shared by every instance.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGapsStatic == 0) {
            return 0;
        }else if(lengthOfSequenceIncludingEndGapsStatic == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGapsStatic;    
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGapsStatic;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQualityStatic;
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

    protected void setCompactNamePatternStatic(Object value) {
        namePatternObject = value;
    }

    /**
     * The bitsPerChar value is the width of each packed field that readCharIndex and getData
     * extract, and the states come from the given set's characters.
     */
    public void setCharactersAndBitsPerCharStatic(final SequenceCharacterSets.CharacterSet characterSet, final int bitsPerChar) {
        ImmutableSequenceBackedBy14IntegersAminoAcid.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        bitsPerCharIncludingQualityStatic = bitsPerChar;
    }

    /**
     * The loop builds a mask of the lowest n bits: for n = 12 it yields 4095. The data offset is
     * recomputed here, and also in setHasEndGapsStatic, so the final offset is right whichever of
     * the two is called last.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLengthStatic = numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLengthStatic; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The offset is the length bits, plus 32 for the leading-gap word, plus 32 more when the
        // total length is per sequence. For example, n = 12 with no end gaps gives 12, and n = 12
        // with per-sequence totals gives 76.
        charSequenceDataBitOffsetStatic = getNumberOfBitsUsedToStoreLength() + (hasEndGapsStatic ? 32 : 0)
                + (hasEndGapsStatic && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    /**
     * This shares one setting across every instance, so it changes how all existing objects of
     * this class decode their words.
     */
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        hasEndGapsStatic = hasEndGaps;
        lengthOfSequenceIncludingEndGapsStatic = lengthOfSequenceIncludingEndGaps;
        charSequenceDataBitOffsetStatic = getNumberOfBitsUsedToStoreLength() + (hasEndGapsStatic ? 32 : 0)
                + (hasEndGapsStatic && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsStatic = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffsetStatic;
    }

    public boolean hasTrims() {
        return hasTrimsStatic;
    }
    /**
     * This is the span of the character area in bits, which marks where the trim fields begin.
     */
    private int getCharDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions inside the leading gap, or past the stored characters, yield '-' without reading
     * any bits. Other positions are shifted left by the leading-gap length before decoding. For
     * example, with 3 leading gaps, position 5 decodes stored character 2.
     */
    public char charAt(int i) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(i);
        }else{
            final int leadingGapsLength = getLeadingGapsLength();
            if(i < leadingGapsLength) {
                return '-';
            }else{
                i = i-leadingGapsLength;
            }
            if(i < getInternalSequenceLength()) {
                return charAtIgnoringEndGaps(i);
            }
        }
        return '-';
    }

    /**
     * A packed value at or beyond the table size is reduced modulo that size. For example, with 25
     * states, value 30 gives states[5].
     */
    public char charAtIgnoringEndGaps(final int i) {
        final int charIndex = readCharIndex(i);
        final char[] states = this.states;
        if (charIndex < states.length) {
            return states[charIndex];
        } else {
            return states[charIndex % states.length];
        }
    }
    
    /**
     * The method walks the words once instead of calling readCharIndex per position. It keeps the
     * not-yet-consumed bits of the current word right-aligned in word, and
     * bitPositionInWordAdjusted counts how many of those bits remain. A length of 0 returns before
     * any word is read.
     */
    public void getData(int start, int length, byte[] dataDst, byte[] qualities, int dstOffset) {
        if(length == 0) {
            return;
        }
        // grab the first word and shift it to the first bit of the start character
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // For example, with 12 length bits, 5 bits per char and start 4, this is bit 32, which is
        // word 1, bit 0.
        int bitPosition = start * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int bitPositionInWord = bitPosition & 31;
        int wordPosition = bitPosition >> 5;
        int nextWord = getInt(wordPosition++);
        int word = nextWord >>> bitPositionInWord;
        // This counts the bits left in the first word after skipping the bits before the start
        // character.
        int bitPositionInWordAdjusted = 32 - bitPositionInWord;
        int mask = (1 << bitsPerCharIncludingQuality) - 1;
        int c;
        final char[] states = this.getStates();
        final int numStates = states.length;

        if (!this.hasSequenceQualities()) {
            // Without quality data, the first length quality slots are cleared, if an array is
            // given, so callers always receive zeros.
            if (qualities != null) {
                Arrays.fill(qualities, 0, length, (byte)0X00);
            }
            for (int i = 0; i < length; i++) {
                bitPositionInWordAdjusted -= bitsPerCharIncludingQuality;
                // A non-negative remainder means the whole character lay in the current word. A
                // negative remainder gives, by its size, how many low bits must come from the next
                // word.
                if (bitPositionInWordAdjusted >= 0) {
                    // char in this word
                    c = word & mask;
                    word >>>= bitsPerCharIncludingQuality;
                } else {
                    // split with previous word
                    bitPositionInWord = -bitPositionInWordAdjusted;
                    // The high part of a split character comes from the current word, shifted left
                    // to leave room. For example, with 2 bits left and 5 bits per char, it shifts
                    // by 3 and takes the low 3 bits of the next word.
                    word <<= bitPositionInWord;
                    // read most significant bits first
                    nextWord = getInt(wordPosition++);
                    // update bitPositionInWordAdjusted
                    bitPositionInWordAdjusted = 32 - bitPositionInWord;
                    // read least significant bits out of nextWord
                    c = word + (nextWord & ((1 << bitPositionInWord) - 1));
                    word = nextWord >>> bitPositionInWord;
                }
                // The stored character is narrowed to a byte, so each destination slot holds the
                // character code truncated to 8 bits.
                dataDst[dstOffset++] = (byte)states[c];
            }
        } else {
            int qualityMask = 0;
            int qualityShift = 0;
            if (numStates == 4) {
                qualityMask = 3;
                qualityShift = 2;
            } else if (numStates == 8) {
                qualityMask = 7;
                qualityShift = 3;
            } else if (numStates == 16) {
                qualityMask = 15;
                qualityShift = 4;
            }
            for (int i = 0; i < length; i++) {
                bitPositionInWordAdjusted -= bitsPerCharIncludingQuality;
                if (bitPositionInWordAdjusted >= 0) {
                    // both char and its quality in this word, so update
                    c = word & mask;
                    word >>>= bitsPerCharIncludingQuality;
                } else {
                    // split with previous word
                    bitPositionInWord = -bitPositionInWordAdjusted;
                    word <<= bitPositionInWord;
                    // read most significant bits first
                    nextWord = getInt(wordPosition++);
                    // update bitPositionInWordAdjusted
                    bitPositionInWordAdjusted = 32 - bitPositionInWord;
                    // read least significant bits out of nextWord
                    c = word + (nextWord & ((1 << bitPositionInWord) - 1));
                    word = nextWord >>> bitPositionInWord;
                }
                if (qualityMask != 0) {
                    dataDst[dstOffset] = (byte)states[c & qualityMask];
                    if (qualities != null) {
                        qualities[dstOffset] = (byte)(c >>> qualityShift);
                    }
                } else {
                    int q = 0;
                    if (c >= numStates) {
                        q = c / numStates;
                        if (q > 255) {
                            q = 0xFF;
                        }
                        c = c % numStates;
                    }
                    dataDst[dstOffset] = (byte)states[c];
                    if (qualities != null) {
                        qualities[dstOffset] = (byte)q;
                    }
                }
                dstOffset++;
            }
        }
    }

    /**
     * This reads the packed value at internal position i, ignoring end gaps. When the field
     * straddles two words, the upper bits come from the end of the start word and the lower
     * (endBit & 31) + 1 bits come from the low end of the next word. This is the same split layout
     * that getData decodes.
     */
    int readCharIndex(final int i) {
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        final int startBit = i * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        final int endBit = startBit + bitsPerCharIncludingQuality - 1;

        final int startWord = startBit >>> 5;
        final int endWord = endBit >>> 5;
        int c = getInt(startWord) >>> (startBit & 31);
        if (startWord == endWord) {
            final int mask = (1 << bitsPerCharIncludingQuality) - 1;
            return c & mask;
        } else {
            // The field width is below 32 bits, so the field spans at most two words.
            assert (startWord == endWord - 1);
            final int i1 = (endBit & 31) + 1;
            final int mask = (1 << i1) - 1;
            c = (c << i1) + (getInt(endWord) & mask);
            return c;
        }
    }

    /**
     * This uses the same two-word extraction as readCharIndex but with a caller-given width. It
     * reads the trim-length fields, each as wide as the length field.
     */
    private int readBits(final int startBit, final int bitsToRead) {
        final int endBit = startBit + bitsToRead - 1;

        final int startWord = startBit >>> 5;
        final int endWord = endBit >>> 5;
        int c = getInt(startWord) >>> (startBit & 31);
        if (startWord == endWord) {
            final int mask = (1 << bitsToRead) - 1;
            return c & mask;
        } else {
            assert (startWord == endWord - 1);
            final int i1 = (endBit & 31) + 1;
            final int mask = (1 << i1) - 1;
            c = (c << i1) + (getInt(endWord) & mask);
            return c;
        }
    }
    /**
     * The trims follow directly after the last character field. For example, offset 12 plus 5 bits
     * times 10 characters puts them at bit 62.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    public int getNameDataBitOffset() {
        // With trims there are two fields, leading then trailing, each the width of the length
        // field. Name data starts after both fields.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0); 
    }

    /**
     * With end gaps this returns the total including gaps; otherwise it returns only the stored
     * characters.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }else{
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' counts as present whenever end gaps are in use. Characters missing from the set's
     * case-sensitive index return false without decoding anything, and other characters scan every
     * stored position.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        final int[] caseSensitiveCharToInt = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= caseSensitiveCharToInt.length || caseSensitiveCharToInt[c] < 0) {
            return false;
        }
        int seqLength = getInternalSequenceLength();
        for(int i = 0; i < seqLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;    
    }

    /**
     * For '-', both end gaps are added first as length minus stored characters. For example, total
     * 100 with 80 stored gives 20, and gaps stored among the characters are then added by the
     * scan.
     */
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            count+= (length() - getInternalSequenceLength());
        }
        final int[] caseSensitiveCharToInt = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= caseSensitiveCharToInt.length || caseSensitiveCharToInt[c] < 0) {        
            return count;
        }
        int seqLength = getInternalSequenceLength();
        for(int i = 0; i < seqLength; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The internal length is the low bits of the first word after the gap header: word 0 with no
     * end gaps, word 1 with a shared total, and word 2 with a per-sequence total.
     */
    public int getInternalSequenceLength() {
        int index = 0;
        if(hasEndGaps()) {
            index = lengthOfSequenceIncludingEndGapsStatic == -1 ? 2 : 1;
        }
        return getInt(index) & getLengthMask();    
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * The trailing gap is the total minus the leading gaps minus the stored characters. For
     * example, 100 - 10 - 80 gives 10.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Trim lengths are 0 unless the shared trim flag is set. When it is set, the leading trim is
     * read from the first of the two fields after the character data.
     */
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsed = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + bitsUsed, bitsUsed);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions are checked against the full length, including end gaps. Positions inside either
     * end gap return Integer.MIN_VALUE, and the rest are shifted past the leading gap and passed
     * to getQualityOfIndex.
     */
    public int getSequenceQuality(int range) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(range < 0 || range >= length()) {
            throw new IndexOutOfBoundsException("Index " + range + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityOfIndex(range);
        }else{
            final int leadingGapsLength = getLeadingGapsLength();
            if(range < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }else{
                range = range-leadingGapsLength;
            }
            if(range < getInternalSequenceLength()) {
                return getQualityOfIndex(range);
            }
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Qualities would be the packed value divided by the state count. Here hasSequenceQualities is
     * false, so this always throws UnsupportedOperationException.
     */
    int getQualityOfIndex(int start) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return readCharIndex(start) / getStates().length;
    }

    /**
     * The character goes in the low bits, with any quality in bits 8 and up. Since there are no
     * qualities here, the result is just the character code.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int start) {
        final int charIndex = readCharIndex(start);
        int result;
        final char[] states = this.getStates();
        final int numStates = states.length;
        if (charIndex < numStates) {
            result = (states[charIndex]);
        }
        else {
            result =(states[charIndex % numStates]);
        }
        if (hasSequenceQualities()) {
            int q = (charIndex/numStates);
            result += q << 8;
        }
        return result;
    }

    /**
     * The range is half-open, [startIndex, endIndex). A range ending before the leading gap ends,
     * or starting at or after the trailing gap, is counted entirely as gaps. Otherwise any end-gap
     * parts are counted and clipped off before the middle is scanned. For example, with 5 leading
     * gaps, trailing gaps starting at 85 and a range of [3, 90), this adds 2, then 5, then scans
     * [5, 85).
     */
    public int countGaps(int startIndex, int endIndex) {
        int gapCount = 0;
        if(endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
                return endIndex - startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            gapCount+=getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndex > getTrailingGapsStartIndex()) {
            gapCount+=endIndex-getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }

        //the gap character may or may not be in internal chars.  Only try reading if it might be
        final int[] caseSensitiveCharToInt = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Stored characters are decoded only when '-' is in the character set; otherwise the
        // middle part contributes nothing.
        if(caseSensitiveCharToInt['-'] >= 0) {
           for(int i = startIndex; i < endIndex; i++) {
               if(charAt(i) == '-') {
                   gapCount++;
               }
           }
        }
        return gapCount;
    }

    /**
     * Positions inside either end gap return true, and positions outside 0..length-1 are first
     * passed to reportIndexOutOfRange. Without end gaps, every position returns false.
     */
    public boolean isEndGap(int pos) {
        if(!hasEndGaps()) {
            return false;
        }else if(pos < getLeadingGapsLength()) {
            if(pos < 0) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }else if(pos >= getTrailingGapsStartIndex()) {
            if(pos >= length()) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int pos) {
        // End gaps are recognised without decoding, and only other positions go through charAt.
        return isEndGap(pos) || charAt(pos) == '-';
    }

    /**
     * This sets one accessor shared by every instance of this class, replacing any earlier one.
     */
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor constructorAccessor) {
        constructorAccessorStatic = constructorAccessor;
    }

    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessorStatic;
    }
}

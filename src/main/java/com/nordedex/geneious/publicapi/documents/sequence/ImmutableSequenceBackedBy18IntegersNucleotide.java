/*
 * Stores one nucleotide sequence packed into eighteen int fields and decodes its characters, end
 * gaps, trims and lengths from those bits. The layout is shared by every instance through static
 * fields set by the ...Static setters. Optional 32-bit words for the leading-gap count and the
 * total length come first, then a length field of lengthBitCount bits, then the packed characters,
 * then optional leading and trailing trim lengths, then name data. getInt and setInt map a word
 * index to a field, and getPackedCharValue, readBits and getData each turn a bit offset into a
 * word index plus a position inside that word. Because the layout state is static, the setters
 * have to run before instances are read, and changing them changes how every existing instance is
 * decoded.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy18IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Eighteen words give 576 bits of storage. Bit offset b is bit b & 31 of word b >> 5, counted
     * from the least significant end, so offset 37 is bit 5 of sequenceWord1.
     */
    private int sequenceWord0;

    private int sequenceWord1;

    private int sequenceWord2;

    private int sequenceWord3;

    private int sequenceWord4;

    private int sequenceWord5;

    private int sequenceWord6;

    private int sequenceWord7;

    private int sequenceWord8;

    private int sequenceWord9;

    private int sequenceWord10;

    private int sequenceWord11;

    private int sequenceWord12;

    private int sequenceWord13;

    private int sequenceWord14;

    private int sequenceWord15;

    private int sequenceWord16;

    private int sequenceWord17;

    /**
     * Static layout settings shared by all instances of this class. They describe where each field
     * sits in the words, not the data of any one sequence.
     */
    private static int lengthBitCount;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;

    private static int charSequenceDataBitOffset;

    private static boolean hasEndGaps;
    private static boolean hasTrims;

    /**
     * 0 means the total length is zero, -1 means each instance keeps its own total length in word
     * 1, and any other value is a total length shared by all instances.
     */
    private static int lengthIncludingEndGaps;

    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy18IntegersNucleotide() {
    }

    @Override
    public int getInt(int i) {
        switch(i) {
            case 0:
                return sequenceWord0;
            case 1:
                return sequenceWord1;
            case 2:
                return sequenceWord2;
            case 3:
                return sequenceWord3;
            case 4:
                return sequenceWord4;
            case 5:
                return sequenceWord5;
            case 6:
                return sequenceWord6;
            case 7:
                return sequenceWord7;
            case 8:
                return sequenceWord8;
            case 9:
                return sequenceWord9;
            case 10:
                return sequenceWord10;
            case 11:
                return sequenceWord11;
            case 12:
                return sequenceWord12;
            case 13:
                return sequenceWord13;
            case 14:
                return sequenceWord14;
            case 15:
                return sequenceWord15;
            case 16:
                return sequenceWord16;
            case 17:
                return sequenceWord17;
            default:
                // Indexes outside 0 to 17 throw, so a bit offset at or past 576 fails here instead
                // of reading zero.
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than 18");

        }
    }

    @Override
    public void setInt(int i, int value) {
        switch(i) {
            case 0:
                sequenceWord0 = value;
                return;
            case 1:
                sequenceWord1 = value;
                return;
            case 2:
                sequenceWord2 = value;
                return;
            case 3:
                sequenceWord3 = value;
                return;
            case 4:
                sequenceWord4 = value;
                return;
            case 5:
                sequenceWord5 = value;
                return;
            case 6:
                sequenceWord6 = value;
                return;
            case 7:
                sequenceWord7 = value;
                return;
            case 8:
                sequenceWord8 = value;
                return;
            case 9:
                sequenceWord9 = value;
                return;
            case 10:
                sequenceWord10 = value;
                return;
            case 11:
                sequenceWord11 = value;
                return;
            case 12:
                sequenceWord12 = value;
                return;
            case 13:
                sequenceWord13 = value;
                return;
            case 14:
                sequenceWord14 = value;
                return;
            case 15:
                sequenceWord15 = value;
                return;
            case 16:
                sequenceWord16 = value;
                return;
            case 17:
                sequenceWord17 = value;
                return;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than 18");

        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 18;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int v) {
        // The storage size is fixed by the eighteen fields, so every requested size is refused,
        // even 18.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Returning false sends getData, getSequenceQuality and getCharAndQualityAtIgnoringEndGaps
        // down their no-quality paths.
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBitCount;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Case 0 returns zero, case -1 reads this instance's own total from word 1, and any other
        // value is the shared total.
        switch(lengthIncludingEndGaps) {
            case 0: return 0;
            case -1: return getInt(1);
            default: return lengthIncludingEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw setting, including the 0 and -1 markers, without reading any word.
        return lengthIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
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
    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy18IntegersNucleotide.namePatternObject = namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy18IntegersNucleotide.characterSet = characterSet;
        // The state array is cached so charAt and getData can index it directly. The bit width
        // given here also counts any quality bits.
        ImmutableSequenceBackedBy18IntegersNucleotide.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy18IntegersNucleotide.bitsPerCharIncludingQuality = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBitCount) {
        ImmutableSequenceBackedBy18IntegersNucleotide.lengthBitCount = lengthBitCount;
        // Builds a mask of lengthBitCount low one bits; for example, 20 gives 0xFFFFF. A count of
        // 32 gives all ones (-1), and 0 leaves the mask at 0.
        lengthMask = 0;
        for (int i = 0; i < ImmutableSequenceBackedBy18IntegersNucleotide.lengthBitCount; i++) {
            lengthMask = (lengthMask << 1) + 1;
        }
        // Character data starts after the length field, plus 32 bits for the leading-gap word and
        // 32 more when each instance keeps its own total. With 20 length bits and both words the
        // offset is 84, so character 0 starts at bit 20 of word 2. This setter and
        // setHasEndGapsStatic both recompute the offset from the current statics, so the result is
        // the same whichever of them runs last.
        charSequenceDataBitOffset = (getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthIncludingEndGaps == -1 ? 32 : 0));
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        ImmutableSequenceBackedBy18IntegersNucleotide.hasEndGaps = hasEndGaps;
        ImmutableSequenceBackedBy18IntegersNucleotide.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset = (getNumberOfBitsUsedToStoreLength() + (ImmutableSequenceBackedBy18IntegersNucleotide.hasEndGaps ? 32 : 0) + (ImmutableSequenceBackedBy18IntegersNucleotide.hasEndGaps && ImmutableSequenceBackedBy18IntegersNucleotide.lengthIncludingEndGaps == -1 ? 32 : 0));
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy18IntegersNucleotide.hasTrims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    private int getCharSequenceBitLength() {
        // Counts the bits taken by the internal characters; for example, 3 bits times 100
        // characters is 300. Trim data starts right after them.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        // With 3 leading gaps and 5 internal characters, indexes 0 to 2 and 8 upward give '-', and
        // indexes 3 to 7 map to internal characters 0 to 4.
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

    @Override
    public char charAtIgnoringEndGaps(int charIndex) {
        int packedCharValue = getPackedCharValue(charIndex);
        // A packed value below states.length has no quality part. Larger values are reduced modulo
        // the state count, which drops the quality multiple; for example, 22 with 4 states gives
        // states[2].
        if(packedCharValue < states.length) {
            return states[packedCharValue];
        }
        return states[packedCharValue % states.length];
    }
    
    @Override
    public void getData(int charIndex, int charCount, byte[] bases, byte[] qualities, int outIndex) {
        // Zero characters returns at once, without touching qualities or reading any word.
        if (charCount == 0) return;
        final int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();

        // Finds the word and bit position of the first character and shifts that word so its next
        // bits sit at bit 0. remainingBits counts the unread bits still held in wordValue.
        int seqBitOffset = charIndex * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int word = seqBitOffset >> 5;
        int bitOffsetWithinWord = seqBitOffset & 0x1f;
        int wordValue = getInt(word) >>> bitOffsetWithinWord;
        int remainingBits = 32 - bitOffsetWithinWord;

        final int charBitsMask = (1 << bitsPerCharIncludingQuality) - 1;
        final char[] charset = getStates();

        int bitLength = bitsPerCharIncludingQuality;
        int encodedVal;

        //without stored qualities every quality is zero, so only the bases need decoding
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                // Zeroes qualities[0] to qualities[charCount - 1].
                Arrays.fill(qualities, 0, charCount, (byte)0);
            }
            for (int i = 0; i < charCount; i++) {
                int newRemainingBits = remainingBits - bitLength;
                if (newRemainingBits >= 0) {  //the easy case
                    encodedVal = wordValue & charBitsMask;
                    wordValue = wordValue >>> bitLength;
                    remainingBits = newRemainingBits;
                } else {    //we need to read the next word
                    // The character spans two words. The bits left in this word become the high
                    // part, and the low carriedOverBitCount bits of the next word become the low
                    // part. With 3 bits per character at bit 30, the two bits from this word are
                    // shifted left by 1 and bit 0 of the next word is added, the same result
                    // getPackedCharValue gives.
                    int carriedOverBitCount = -newRemainingBits;
                    int firstPart = wordValue << carriedOverBitCount;
                    word++;
                    wordValue = getInt(word);
                    remainingBits = 32 - carriedOverBitCount;
                    int seconedPartMask = (1 << carriedOverBitCount) - 1;
                    encodedVal = firstPart + (wordValue & seconedPartMask);
                    wordValue = wordValue >>> carriedOverBitCount;
                }
                // encodedVal is used here as a direct charset index, with no modulo as in
                // charAtIgnoringEndGaps.
                bases[outIndex++] = (byte)charset[encodedVal];
            }
            return;
        }

        int qualityOffset;
        int charsetMapping;
        boolean isPowerOf2; //in the case the number of chars is a power of 2, we have optimized cases because we can use a bit mask rather than mod and fwd slash
        final int charsInCharset = charset.length;
        // For 4, 8 or 16 states, the base is the low 2, 3 or 4 bits and the quality is the bits
        // above them, which matches % and / for those sizes. For example, 22 with 4 states gives
        // base index 2 and quality 5.
        if(charsInCharset == 4) {
            isPowerOf2 = true;
            qualityOffset = 2;
            charsetMapping = 3;
        } else if(charsInCharset == 8) {
            isPowerOf2 = true;
            qualityOffset = 3;
            charsetMapping = 7;
        } else if(charsInCharset == 16) {
            isPowerOf2 = true;
            qualityOffset = 4;
            charsetMapping = 0xf;
        } else {
            isPowerOf2 = false;
            qualityOffset = charsetMapping = 0;
        }

        for (int i = 0; i < charCount; i++) {
            int newRemainingBits = remainingBits - bitLength;
            if(newRemainingBits >= 0) {  //the easy case
                encodedVal = wordValue & charBitsMask;
                wordValue = wordValue >>> bitLength;
                remainingBits = newRemainingBits;
            } else {    //we need to read the next word
                int carriedOverBitCount = -newRemainingBits;
                int firstPart = wordValue << carriedOverBitCount;
                word++;
                wordValue = getInt(word);
                remainingBits = 32 - carriedOverBitCount;
                int seconedPartMask = (1 << carriedOverBitCount) - 1;
                encodedVal = firstPart + (wordValue & seconedPartMask);
                wordValue = wordValue >>> carriedOverBitCount;
            }

            if(isPowerOf2) {
                bases[outIndex] = (byte)charset[encodedVal & charsetMapping];
                if(qualities != null) {
                    qualities[outIndex] = (byte)(encodedVal >>> qualityOffset);
                }
            } else {
                int qualityValue = 0;
                // Values below the state count have quality 0. Otherwise the quotient is the
                // quality, capped at 255 to fit a byte, and the remainder is the base; for
                // example, 23 with 5 states gives quality 4 and base index 3.
                if (encodedVal >= charsInCharset) {
                    qualityValue = encodedVal / charsInCharset;
                    if(qualityValue > 255) {
                        qualityValue = 255;
                    }
                    encodedVal %= charsInCharset;
                }
                bases[outIndex] = (byte)charset[encodedVal];
                if(qualities != null) {
                    qualities[outIndex] = (byte)(qualityValue);
                }
            }
            outIndex++;
        }
    }

    /**
     * Reads the bitsPerChar-bit value of one internal character. When the value straddles a word
     * boundary, it joins the two parts in the same order as getData.
     */
    int getPackedCharValue(int charIndex) {
        int bitsPerChar = getBitsPerCharIncludingQuality();

        int seqBitOffset = charIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int seqBitLastOffset = seqBitOffset + bitsPerChar - 1;
        int word = seqBitOffset >>> 5;
        int lastWord = seqBitLastOffset >>> 5;

        int wordValue = getInt(word);
        int bitOffsetWithinWord = seqBitOffset & 0x1f;

        wordValue = wordValue >>> bitOffsetWithinWord;

        if (word == lastWord) {
            //all of the data we need is in this word
            int seconedPartMask = (1 << bitsPerChar) -1;
            return wordValue & seconedPartMask;
        } else {
            assert word == lastWord -1;
            //grab the last bits from the next word along
            int newWord = getInt(lastWord);
            // The mask keeps bits 0 through seqBitLastOffset & 31 of the next word. When the last
            // bit sits at offset 32, that is a single bit.
            int seconedPartMask = (1 << ((seqBitLastOffset & 0x1f) +1)) -1;
            return  (wordValue << ((seqBitLastOffset & 0x1f) + 1)) + (newWord & seconedPartMask);
        }
    }

    /**
     * Uses the same extraction as getPackedCharValue but for any offset and width. The trim
     * getters use it to read their lengthBitCount-bit fields.
     */
    private int readBits(int bitOffset, int bitCount) {
        int bitLastOffset = bitOffset + bitCount - 1;
        int word = bitOffset >>> 5;
        int lastWord = bitLastOffset >>> 5;
        int wordValue = getInt(word);

        int bitOffsetWithinWord = bitOffset & 0x1f;

        wordValue = wordValue >>> bitOffsetWithinWord;

        if(word == lastWord) {
            //all of the data we need is in this word
            int seconedPartMask = (1 << bitCount) -1;
            return wordValue & seconedPartMask;
        } else {
            assert word == lastWord -1;
            //grab the next bits from the next word along
            int newWord = getInt(lastWord);
            int seconedPartMask = (1 << ((bitLastOffset & 0x1f) +1)) -1;
            return  (wordValue << ((bitLastOffset & 0x1f) + 1)) + (newWord & seconedPartMask);
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim fields of lengthBitCount bits each (the shift by one
        // doubles the width). Without trims it starts right after the characters.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // With end gaps the length is the total including them; without end gaps it is just the
        // internal count.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // This is the first index after the internal characters; with 3 leading gaps and 5
        // internal characters it is 8.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // A '-' counts as present whenever end gaps are enabled, even if both gap lengths are
        // zero.
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set's lookup table, or mapped to a negative index, cannot be
        // decoded from the packed data, so the scan is skipped.
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            return false;
        }

        if(indexByCharacterCaseSensitive[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        // Scans only the internal characters, since end gaps were handled above.
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // End gaps add length() minus the internal length; for example, a total of 12 with 5
        // internal characters adds 7 before any internal '-' is counted.
        if(c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
            return count;
        }

        if(indexByCharacterCaseSensitive[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field sits in the low bits of word 0, of word 1 after the leading-gap word,
        // or of word 2 after both the leading-gap and total-length words.
        int lengthWordOffset = hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0;
        return getInt(lengthWordOffset) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, the whole of word 0 holds the leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever remains of the total after the leading gaps and internal
        // characters; for example, 12 - 3 - 5 = 4.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        // The leading trim is the first lengthBitCount-bit field after the character data.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        int lengthBitCount = getNumberOfBitsUsedToStoreLength();
        // The trailing trim comes directly after the leading trim field.
        return readBits(getTrimDataBitOffset() + lengthBitCount, lengthBitCount);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException,UnsupportedOperationException {
        // Indexes are checked against length(), so end-gap positions are accepted and return
        // Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index = index - leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // hasSequenceQualities returns false here, so this throws UnsupportedOperationException
        // before any bits are read.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int packedCharValue = getPackedCharValue(index);
        return packedCharValue / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int charIndex) {
        // Returns the character in the low bits, adding the quality shifted left by 8 when
        // qualities are stored. For example, 22 with 4 states gives the code of states[2], plus 5
        // << 8 when qualities apply.
        int packedCharValue = getPackedCharValue(charIndex);

        char[] chars = getStates();
        int charsInCharset = chars.length;
        int returnVal;
        if(packedCharValue < charsInCharset) {
            returnVal = chars[packedCharValue];
        } else {
            returnVal = chars[packedCharValue % charsInCharset];
        }
        if(hasSequenceQualities()) {
            returnVal += ((packedCharValue / charsInCharset) << 8);
        }
        return returnVal;
    }

    @Override
    public int countGaps(int start, int end) {
        int gaps = 0;
        // This branch runs when the range reaches the internal characters. The parts of the range
        // in the leading and trailing gaps are counted and clipped off before the interior is
        // scanned. With 3 leading gaps, 5 internal characters and a range of 1 to 10, it counts 2
        // leading and 2 trailing gaps, then scans 3 to 7.
        if (end >= getLeadingGapsLength() && start < getTrailingGapsStartIndex()) {
            if(start < getLeadingGapsLength()) {
                gaps += getLeadingGapsLength() - start;
                start = getLeadingGapsLength();
            }

            if(end > getTrailingGapsStartIndex()) {
                gaps += end - getTrailingGapsStartIndex();
                end = getTrailingGapsStartIndex();
            }

            SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
            // A '-' can only appear among internal characters if the character set maps '-', so
            // the scan is skipped otherwise.
            if (characterSet.getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for (int i=start; i<end; i++) {
                    //We can have an internal sequence which contains gaps in the middle.
                    if (charAt(i) == '-')
                        gaps++;
                }
            }
            return gaps;
        } else {
            //the range lies entirely within the end gaps
            return end - start;
        }
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps, every index gives false and none is range-checked here. With end gaps,
        // negative indexes and indexes at or past length() are passed to reportIndexOutOfRange.
        if(hasEndGaps()) {
            if(index < getLeadingGapsLength()) {
                if(index < 0) {
                    reportIndexOutOfRange(index);
                }
                return true;
            } else if(index >= getTrailingGapsStartIndex()) {
                if(index >= length()) {
                    reportIndexOutOfRange(index);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // isEndGap runs first, so end-gap positions are answered without reading packed data.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor accessor) {
        // The accessor is stored statically, so one value serves every instance of this class.
        constructorAccessor = accessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Holds a nucleotide sequence as a bit-packed record in seven int fields, while every layout
 * setting (length field width, bits per character, end-gap and trim flags, character set, name
 * pattern) lives in static fields shared by all instances of this class. getInt and setInt expose
 * the seven words as a small indexed array, and every decoder reads through them. Bit offsets are
 * derived from the static setters, so those must run before any character, length or trim is read.
 * Characters are pulled as packed codes by unpackCharIndex or getData and mapped through the
 * states table. End-gap handling wraps those reads so positions outside the stored characters
 * report '-'.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

/**
 * Every layout value below is static, so a setter called on any instance changes how the words of
 * every instance are decoded.
 */
class ImmutableSequenceBackedBy7IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * Word 0; with end gaps it holds the leading gap count, otherwise its low bits hold the
     * internal length followed by character data.
     */
    private int storageInt0;
    private int storageInt1;
    private int storageInt2;
    private int storageInt3;
    private int storageInt4;
    private int storageInt5;
    private int storageInt6;

    public ImmutableSequenceBackedBy7IntegersNucleotide() {
    }

    @Override
    public int getInt(int arrayIndex) {
        // The switch stands in for array indexing; any index outside 0..6, negatives included,
        // throws.
        switch(arrayIndex) {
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
            default:
                throw new IllegalArgumentException("invalid index "+arrayIndex+". Expected less than "+7);
        }
    }

    @Override
    public void setInt(int arrayIndex, int storageInt) {
        switch(arrayIndex) {
            case 0:
                storageInt0 = storageInt;
                break;
            case 1:
                storageInt1 = storageInt;
                break;
            case 2:
                storageInt2 = storageInt;
                break;
            case 3:
                storageInt3 = storageInt;
                break;
            case 4:
                storageInt4 = storageInt;
                break;
            case 5:
                storageInt5 = storageInt;
                break;
            case 6:
                storageInt6 = storageInt;
                break;
            default:
                throw new IllegalArgumentException("invalid index "+arrayIndex+". Expected less than "+7);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 7;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numInts) {
        // Storage is fixed at seven words, so resizing is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always false here, so getQualityAt throws and getData takes its quality-free branch,
        // zero-filling any quality array.
        return false;
    }


    /**
     * Width in bits of the internal length field, and of each trim length field.
     */
    private static int bitsForLength;

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return bitsForLength;
    }

    private static int bitsPerChar;
    private static int lengthMask;
    /**
     * Bit where packed characters start; with 20 length bits, end gaps and a per-instance total
     * length it is 20+32+32 = 84.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;

    /**
     * 0 means a zero total, -1 means each instance keeps its total in word 1, any other value is
     * one total shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A shared total of 0 or -1 is never returned directly; -1 sends the read to word 1 of
        // this instance.
        if (lengthIncludingEndGaps == 0) {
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
    protected void setCompactNamePatternStatic(Object namePatternObject) {
        this.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bitsPerChar) {
        this.characterSet = characters;
        // Packed codes index this states array, so its order defines the encoding.
        this.states = characters.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsForLength) {
        this.bitsForLength = bitsForLength;
        // Builds a mask of bitsForLength low ones: 20 gives 0xFFFFF, 32 gives all bits set.
        lengthMask = 0;
        for (int k = 0; k < this.bitsForLength; k++)
            lengthMask = (lengthMask * 2) + 1;
        //32 bits for the leading gaps length if hasEndGaps, plus 32 more for the total length
        //when lengthIncludingEndGaps is -1 (length stored in the data rather than statically)
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+ (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);

    }

    /**
     * Recomputes the character offset just as the length-width setter does, so either call order
     * ends with an offset built from both current values.
     */
    @Override
    public void setHasEndGapsStatic(boolean hasEndGapsFlag, int lengthIncludingEndGaps) {
        this.hasEndGapsFlag = hasEndGapsFlag;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;

        //32 bits for the leading gaps length if hasEndGaps, plus 32 more for the total length
        //when lengthIncludingEndGaps is -1
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+ (this.hasEndGapsFlag ? 32 : 0) + (this.hasEndGapsFlag && this.lengthIncludingEndGaps == -1 ? 32 : 0);

    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        this.hasTrimsFlag = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    private int getCharDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }


    /**
     * Positions before the leading gaps or past the stored characters are end gaps and read as
     * '-'.
     */
    public char charAt(int seqPosIncludingEndGaps) {
        if (!hasEndGaps())
            return charAtIgnoringEndGaps(seqPosIncludingEndGaps);
        int leadingGapsLength = getLeadingGapsLength();
        if (seqPosIncludingEndGaps < leadingGapsLength)
            return '-';


        int localSeqPos = seqPosIncludingEndGaps - leadingGapsLength;
        if(localSeqPos < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(localSeqPos);
        }

        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int localSeqPos) {
        // With qualities packed in, codes can exceed the state count; the modulo keeps only the
        // state part.
        int index = unpackCharIndex(localSeqPos);
        if(index < states.length) {
            return states[index];
        }
        return states[index % states.length];
    }

    @Override
    public void getData(int savedPos, int len, byte[] data, byte[] quality, int offset) {
        if (len == 0)
            return;
        // Example: 2 bits per char, position 20, offset 20 gives bitstart 60, word 1, bit 28,
        // leaving 4 unread bits in that word.
        int numOfBits    = getBitsPerCharIncludingQuality();
        int bitstart = numOfBits*savedPos + getCharSequenceDataBitOffset();
        int wordstart = bitstart >> 5;
        int bitoffset = bitstart & 31;
        int word = (getInt(wordstart)) >>> bitoffset;
        // bits of the current word not yet consumed
        int remainingBits = 32 - bitoffset;

        int bitsInWord = numOfBits;
        int mask = (1 << bitsInWord) - 1;
        char[] states = getStates();

        int val;
        int statesLength = states.length;
        if (!hasSequenceQualities()) {
            if (quality != null)
                Arrays.fill(quality, 0, len, (byte)0);
            for (int i = 0; i < len; i++) {
                // A negative x means the next code straddles into the following word.
                int x = remainingBits - numOfBits;
                if (x >= 0) {
                    val = word & mask;
                    word >>>= numOfBits;
                    remainingBits = x;
                }
                else {
                    // The bits left in the current word become the high part of the code and the
                    // low bits of the next word fill the rest.
                    int bitsFromNextWord = -x;
                    int nums=word << bitsFromNextWord;
                    wordstart++;
                    word = getInt(wordstart);
                    remainingBits = 32 - bitsFromNextWord;
                    val = nums +  (word & ((1<<bitsFromNextWord)-1));
                    word = word >>> bitsFromNextWord;
                }
                // No modulo here, so each packed code must be a valid states index.
                data[offset++] = (byte)states[val];
            }
        }
        else {
            int mask2 = 0;
            int shiftBits = 0;
            int doubleStateLength = 0;
            // Power-of-two state counts split each code by mask and shift: with 4 states, code 22
            // gives state 2 and quality 5.
            if (statesLength == 4) {
                doubleStateLength = 1;
                mask2 = 3;
                shiftBits = 2;
            }
            else if (statesLength == 8) {
                doubleStateLength = 1;
                mask2 = 7;
                shiftBits = 3;
            }
            else if (statesLength == 16) {
                doubleStateLength = 1;
                mask2 = 15;
                shiftBits = 4;
            }
            for (int i = 0; i < len; i++) {
                int x = remainingBits - bitsInWord;
                if (x >= 0) {
                    val = word & mask;
                    word >>>= bitsInWord;
                    remainingBits = x;
                }
                else {
                    int bitsFromNextWord = -x;
                    int nums=word << bitsFromNextWord;
                    wordstart++;
                    word = getInt(wordstart);
                    remainingBits = 32 - bitsFromNextWord;
                    val = nums +  (word & ((1<<bitsFromNextWord)-1));
                    word = word >>> bitsFromNextWord;
                }
                if (doubleStateLength != 0) {
                    data[offset] = (byte)states[val & mask2];
                    if (quality != null)
                        quality[offset] = (byte)(val >>> shiftBits);
                }
                else {
                    // Other state counts split by division; the quality is capped at 255 so it
                    // fits a byte.
                    int q = 0;
                    if (val >= statesLength) {
                        q = val / statesLength;
                        if (q > 255)
                            q = 255;
                        val = val % statesLength;
                    }
                    data[offset] = (byte)states[val];
                    if (quality != null)
                        quality[offset] = (byte)q;
                }
                offset++;
            }
        }
    }


    /**
     * Example: 3 bits per char, offset 20, index 14 gives bits 62..64, so the 2 top bits of word 1
     * are shifted left by 1 and joined with bit 0 of word 2.
     */
    int unpackCharIndex(int indexIgnoringEndGaps) {
        int bitsPerCharacter = getBitsPerCharIncludingQuality();
        int bitStartIndex = (bitsPerCharacter * indexIgnoringEndGaps) + getCharSequenceDataBitOffset();
        int bitEndIndex =  bitStartIndex + bitsPerCharacter -1;
        int wordIndexStart = bitStartIndex >>> 5;
        int wordIndexEnd = bitEndIndex >>> 5;

        int bitInWord = bitStartIndex & 0x1f;

        int leadingBits = getInt(wordIndexStart) >>> bitInWord;
        if (wordIndexStart == wordIndexEnd)
        {
            // all the bits are in the one word
            return leadingBits & ((1 << bitsPerCharacter) - 1);
        }

        // A code must fit within two consecutive words.
        assert wordIndexStart == wordIndexEnd - 1;

        int bitsInLastWord = (bitEndIndex & 0x1f) + 1;
        return (leadingBits << bitsInLastWord) + ((getInt(wordIndexEnd) & ((1 << bitsInLastWord) - 1)));
    }

    /**
     * Same two-word extraction as unpackCharIndex but for an arbitrary start and width, used for
     * the trim lengths.
     */
    private int readBitsAt(int bitStartIndex, int bitLength) {
        int bitEndIndex = bitStartIndex + bitLength -1;
        int wordIndexStart = bitStartIndex >>> 5;
        int wordIndexEnd = bitEndIndex >>> 5;

        int bitInWord = bitStartIndex & 0x1f;

        int leadingBits = getInt(wordIndexStart) >>> bitInWord;
        if (wordIndexStart == wordIndexEnd)
        {
            // all the bits are in the one word
            return leadingBits & ((1 << bitLength) - 1);
        }

        assert wordIndexStart == wordIndexEnd - 1;

        int bitsInLastWord = (bitEndIndex & 0x1f) + 1;
        return (leadingBits << bitsInLastWord) + ((getInt(wordIndexEnd) & ((1 << bitsInLastWord) - 1)));
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim fields follow directly after the last packed character.
        return getCharSequenceDataBitOffset() + getCharDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim length fields, each bitsForLength wide, when trims exist.
        return getTrimDataBitOffset()  + (hasTrims() ? (getNumberOfBitsUsedToStoreLength()<<1) : 0);
    }

    /**
     * With end gaps the length counts them; otherwise it is just the stored character count.
     */
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }
    


    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap, right after the leading gaps and stored characters.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char ch) {
        // End gaps are '-' even when '-' is not in the character set.
        if (ch == '-' && hasEndGaps())
            return true;

        int[] spec = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the set cannot be stored, so the scan is skipped.
        if (ch < 0 || ch >= spec.length || spec[ch] < 0) {
            return false;
        }
        
        for(int i=0, length = getInternalSequenceLength(); i < length; i++) {
            if(charAtIgnoringEndGaps(i) == ch) {
                return true;
            }
        }
        return false;
    }

    public  int count(char ch) {
        int result = 0;
        // End gaps contribute every position that is not a stored character.
        if (ch == '-' && hasEndGaps())
            result += length() - getInternalSequenceLength();

        int[] spec = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (ch < 0 || ch >= spec.length || spec[ch] < 0) {
            return result;
        }

        for(int i=0, length = getInternalSequenceLength(); i < length; i++) {
            if(charAtIgnoringEndGaps(i) == ch) {
                result++;
            }
        }
        return result;
    }





    public int getInternalSequenceLength() {
        // The length field sits after one word of leading gaps and, for per-instance totals, one
        // more word, so it starts in word 0, 1 or 2.
        int index =  hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0;
        return getInt(index) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, word 0 is the leading gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 100, leading 5, stored 80 gives 15 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }


    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // Leading trim is the first of the two trim fields.
        return readBitsAt(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());

    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int length = getNumberOfBitsUsedToStoreLength();
        // Trailing trim is read one field width past the leading trim.
        return readBitsAt(getTrimDataBitOffset() + length, length);
    }



    public int getSequenceLength() {
        return length();
    }

    
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The index is checked against the length including end gaps.
        if(index < 0 || index >= length()){
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }

        if(!hasEndGaps()) {
            return getQualityAt(index);
        }

        int leadingGapsLength = getLeadingGapsLength();


        if (index < leadingGapsLength) {
            // End gap positions have no quality and report Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        int localSeqPos = index - leadingGapsLength;

        if(localSeqPos < getInternalSequenceLength()) {
            return getQualityAt(localSeqPos);
        }

        return Integer.MIN_VALUE;
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()){
            throw new UnsupportedOperationException();
        }
        // Quality is the part of the packed code above the state count.
        return unpackCharIndex(index) /  getStates().length;
    }
    public int getCharAndQualityAtIgnoringEndGaps(int seqPosIgnoringEndGaps) {
        int information = unpackCharIndex(seqPosIgnoringEndGaps);
        char[] states = getStates();
        int length = states.length;
        int result;
        if (information < length) {
            result = states[information];
        } else {
            result = states[information % length];
        }
        if(hasSequenceQualities()) {
            // Quality is added from bit 8 upward, above the character value.
            result += ((information / length) << 8);
        }

        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndex) {
        int result = 0;

        // A range lying wholly in one end-gap region is all gaps.
        if(endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndex - startIndex;
        }

        // Clips the range to the stored characters, counting the clipped end-gap parts as gaps.
        if(startIndex < getLeadingGapsLength()) {
            result += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }

        if(endIndex > getTrailingGapsStartIndex()) {
            result += endIndex - getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }

        int[] spec = getCharacterSet().getIndexByCharacterCaseSensitive();
        // When '-' is not in the character set no internal gaps can exist, so the scan is skipped.
        if(spec['-'] < 0) {
            return result;
        }

        for (int base = startIndex; base < endIndex; base++) {
            if(charAt(base) == '-'){
                result++;
            }
        }
        return result;
    }

    public boolean isEndGap(int seqPosIncludingEndGaps)
    {
        if(!hasEndGaps()) {
            return false;
        }
        // Positions outside 0..length-1 are passed to reportIndexOutOfRange before the end-gap
        // answer.
        if (seqPosIncludingEndGaps < getLeadingGapsLength()) {
            // position lies before the start of the sequence
            if (seqPosIncludingEndGaps < 0)
                reportIndexOutOfRange(seqPosIncludingEndGaps);
            return true;
        }
        else if (seqPosIncludingEndGaps >= getTrailingGapsStartIndex()) {
            // position lies past the end of the sequence
            if (seqPosIncludingEndGaps >= length())
                reportIndexOutOfRange(seqPosIncludingEndGaps);
            return true;
        }
        else
            return false;
    }

    public boolean isGap(int seqPosIncludingEndGaps) {
        // Internal '-' characters count as gaps along with end gaps.
        return isEndGap(seqPosIncludingEndGaps) || charAt(seqPosIncludingEndGaps) == '-';
    }
    





    @Override
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor accessor) {
        // The accessor is kept in a static field, so it is shared by all instances.
        constructorAccessor = accessor;
    }

    @Override
    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

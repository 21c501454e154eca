/*
 * Stores an immutable amino-acid sequence as a bitstream packed into twelve int fields, and
 * decodes characters, qualities, end gaps and trim lengths from it. Layout settings such as bits
 * per character, length width, end-gap mode and the character set are static, so all instances of
 * this class share one layout and differ only in their twelve words. The stream starts with
 * optional end-gap words and the internal length, then holds the character states, then optional
 * trim lengths, then name data. getCharSequenceDataBitOffset, getTrimDataBitOffset and
 * getNameDataBitOffset chain to find each section, and every bit read goes through getInt.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy12IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Words 0 to 11 of the bitstream; a value starting at stream bit n sits at bit (n & 31) upward
     * in word n >> 5.
     */
    private int storage0;
    private int storage1;
    private int storage2;
    private int storage3;
    private int storage4;
    private int storage5;
    private int storage6;
    private int storage7;
    private int storage8;
    private int storage9;
    private int storage10;
    private int storage11;

    /**
     * The layout values below are static, so a setter call changes how every existing instance of
     * this class decodes its words.
     */
    private static int numberOfBitsStoredStatic;
    private static int bitsPerCharStatic;
    /**
     * All-ones mask over the low numberOfBitsStoredStatic bits, applied to the word holding the
     * internal length.
     */
    private static int lengthMaskStatic;
    /**
     * Bit where character data begins: the length bits, plus 32 for the leading-gap word when end
     * gaps exist, plus another 32 when the total length is kept per instance.
     */
    private static int charSequenceDataBitOffsetStatic;
    private static boolean hasEndGapsStatic;
    private static boolean hasTrimsStatic;
    /**
     * 0 makes the total length read as zero, -1 means each instance keeps its total in word 1, and
     * any other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGapsStatic;
    private static char[] stateChars;
    private static SequenceCharacterSets.CharacterSet charSet;
    private static Object namePattern;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy12IntegersAminoAcid() {
        super();
    }

    /**
     * Maps a word index to its field; any index outside 0 to 11 throws IllegalArgumentException,
     * so a bit read that runs past the twelfth word fails here.
     */
    @Override
    public int getInt(int i) {
        switch(i) {
            case 0: return storage0;
            case 1: return storage1;
            case 2: return storage2;
            case 3: return storage3;
            case 4: return storage4;
            case 5: return storage5;
            case 6: return storage6;
            case 7: return storage7;
            case 8: return storage8;
            case 9: return storage9;
            case 10: return storage10;
            case 11: return storage11;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 12);
        }
    }

    /**
     * Writes one word by index, with the same 0 to 11 range and exception as getInt.
     */
    @Override
    public void setInt(int i, int value) {
        switch(i) {
            case 0:
                storage0 = value;
                break;
            case 1:
                storage1 = value;
                break;
            case 2:
                storage2 = value;
                break;
            case 3:
                storage3 = value;
                break;
            case 4:
                storage4 = value;
                break;
            case 5:
                storage5 = value;
                break;
            case 6:
                storage6 = value;
                break;
            case 7:
                storage7 = value;
                break;
            case 8:
                storage8 = value;
                break;
            case 9:
                storage9 = value;
                break;
            case 10:
                storage10 = value;
                break;
            case 11:
                storage11 = value;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 12);

        }
    }

    /**
     * Matches the twelve fields; setNumberOfIntegersOfStorage below throws because that count is
     * fixed.
     */
    @Override
    public int getNumberOfIntegersOfStorage() {
        return 12;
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
        return numberOfBitsStoredStatic;
    }

    public int getLengthMask() {
        return lengthMaskStatic;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsStatic;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGapsStatic == 0) {
            return 0;
        }
        // With -1 the layout spends word 1 on this per-instance value, which is why the data
        // offset gains a second 32 bits.
        if(lengthOfSequenceIncludingEndGapsStatic == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGapsStatic;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGapsStatic;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
       return bitsPerCharStatic;
    }

    @Override
    public char[] getStates() {
        return stateChars;
    }
    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return charSet;
    }
    @Override
    public Object getNamePatternObject() {
        return namePattern;
    }

    /**
     * The name pattern is static too, so getNamePatternObject returns the same object for every
     * instance.
     */
    @Override
    protected void setCompactNamePatternStatic(Object pattern) {
        namePattern = pattern;
    }

    /**
     * stateChars is indexed directly by charAtIgnoringEndGaps and getData; its length is the
     * modulus that splits a state value into character and quality.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bitsPerChar) {
        charSet = characters;
        stateChars = characters.getCharacterSet();
        bitsPerCharStatic = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsStored) {
        numberOfBitsStoredStatic = numberOfBitsStored;
        lengthMaskStatic = 0;
        // Builds the mask one bit at a time, e.g. 3 bits goes 0, 1, 3, 7; at 32 the last step
        // overflows to all 32 bits set.
        for (int i = 0; i < numberOfBitsStoredStatic; i++) {
            lengthMaskStatic = lengthMaskStatic * 2 + 1;
        }
        // The offset is recomputed here and in setHasEndGapsStatic from the current values of both
        // settings, so once both setters have run it is right whichever ran last. Example: 20
        // length bits with end gaps and a per-instance total gives 20 + 32 + 32 = 84.
        charSequenceDataBitOffsetStatic = getNumberOfBitsUsedToStoreLength() + (hasEndGapsStatic ? 32 : 0) +
                (hasEndGapsStatic && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        hasEndGapsStatic = hasEndGaps;
        lengthOfSequenceIncludingEndGapsStatic = lengthOfSequenceIncludingEndGaps;
        charSequenceDataBitOffsetStatic = getNumberOfBitsUsedToStoreLength() + (hasEndGapsStatic ? 32 : 0) +
                (hasEndGapsStatic && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsStatic = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffsetStatic;
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsStatic;
    }

    /**
     * Bits taken by the character data: bits per character times the internal length.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps, or at or after the end of the internal data, return '-';
     * others are shifted by the leading-gap count, e.g. with 3 leading gaps index 5 reads internal
     * position 2.
     */
    @Override
    public char charAt(int index) {
        if (!hasEndGaps())  {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        int newIndex = index - leadingGapsLength;
        if (newIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(newIndex);
        }
        return '-';
    }

    /**
     * A state value of at least the state count carries a quality in its upper part, so the
     * character is the value modulo the state count; with 25 states, value 53 gives stateChars[3].
     */
    @Override
    public char charAtIgnoringEndGaps(int stringPosition) {
        int stateIndex = getStateIndexAt(stringPosition);
        if(stateIndex < stateChars.length) {
            return stateChars[stateIndex];
        }
        return stateChars[stateIndex % stateChars.length];
    }

    /**
     * Decodes charactersRequired characters from internal position sequenceOffset (end gaps are
     * not applied) into outputChars starting at outputOffset, walking the words once instead of
     * calling getStateIndexAt per character. Every branch runs the same bit reader and differs
     * only in how a state value splits into character and quality. A request for zero characters
     * returns before any word is read.
     */
    @Override
    public void getData(int sequenceOffset, int charactersRequired, byte[] outputChars, byte[] outputQualities, int outputOffset) {
        if(charactersRequired == 0) {
            return;
        }
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();

        int offsetFromStartInBits = sequenceOffset * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();

        // currentInt holds the unread bits of the current word shifted down to bit 0, and
        // currentBitsRead counts how many of them remain.
        final int intPos = offsetFromStartInBits >> 5;
        int bitPos = offsetFromStartInBits & 0x1f;
        int currentInt = getInt(intPos) >>> bitPos;
        int currentBitsRead = 32 - bitPos;

        // Mask for one state value, e.g. 5 bits per state gives 31.
        int charMask = (1 << bitsPerCharIncludingQuality) - 1;
        char[] characters = getStates();
        int numberOfCharacters = characters.length;
        int currentOutputOffset = outputOffset;

        if(!hasSequenceQualities()) {
            if (outputQualities != null) {
                // Without qualities, the quality output is zero-filled for charactersRequired
                // entries starting at index 0.
                Arrays.fill(outputQualities, 0, charactersRequired, (byte) 0);
            }
            int soFar = intPos;
            for(int i = 0; i < charactersRequired; i++) {
                int newBitPos = currentBitsRead - bitsPerCharIncludingQuality;
                int c;
                if (newBitPos >= 0) {
                    c = currentInt & charMask;
                    currentInt = currentInt >>> bitsPerCharIncludingQuality;
                    currentBitsRead = newBitPos;
                } else {
                    // Example with 5 bits per state and 3 bits left: newBitPos is -2, so bitPos is
                    // 2; the 3 leftover bits move up by 2, the low 2 bits of the next word fill
                    // the bottom, and that word shifted right by 2 leaves 30 unread bits.
                    bitPos = -newBitPos;
                    c = (currentInt << bitPos) + (getInt(++soFar) & ((1 << bitPos) - 1));
                    currentInt = getInt(soFar) >>> bitPos;
                    currentBitsRead = 32 - bitPos;
                }
                // Without qualities, a state value indexes the state array directly.
                outputChars[currentOutputOffset++] = (byte)(characters[c]);
            }
        } else if(numberOfCharacters == 4){
            int soFar = intPos;
            for(int i = 0; i < charactersRequired; i++) {
                int newBitPos = currentBitsRead - bitsPerCharIncludingQuality;
                int c;
                if (newBitPos >= 0) {
                    c = currentInt & charMask;
                    currentInt = currentInt >>> bitsPerCharIncludingQuality;
                    currentBitsRead = newBitPos;
                } else {
                    bitPos = -newBitPos;
                    c = (currentInt << bitPos) + (getInt(++soFar) & ((1 << bitPos) - 1));
                    currentInt = getInt(soFar) >>> bitPos;
                    currentBitsRead = 32 - bitPos;
                }
                outputChars[currentOutputOffset] = (byte)(characters[c & 3]);
                if (outputQualities != null) {
                    outputQualities[currentOutputOffset] = (byte)(c >>> 2);
                }
                currentOutputOffset++;
            }
        } else if(numberOfCharacters == 8){
            int soFar = intPos;
            for(int i = 0; i < charactersRequired; i++) {
                int newBitPos = currentBitsRead - bitsPerCharIncludingQuality;
                int c;
                if (newBitPos >= 0) {
                    c = currentInt & charMask;
                    currentInt = currentInt >>> bitsPerCharIncludingQuality;
                    currentBitsRead = newBitPos;
                } else {
                    bitPos = -newBitPos;
                    c = (currentInt << bitPos) + (getInt(++soFar) & ((1 << bitPos) - 1));
                    currentInt = getInt(soFar) >>> bitPos;
                    currentBitsRead = 32 - bitPos;
                }
                outputChars[currentOutputOffset] = (byte)(characters[c & 7]);
                if (outputQualities != null) {
                    outputQualities[currentOutputOffset] = (byte)(c >>> 3);
                }
                currentOutputOffset++;
            }
        } else if(numberOfCharacters == 16){
            int soFar = intPos;
            for(int i = 0; i < charactersRequired; i++) {
                int newBitPos = currentBitsRead - bitsPerCharIncludingQuality;
                int c;
                if (newBitPos >= 0) {
                    c = currentInt & charMask;
                    currentInt = currentInt >>> bitsPerCharIncludingQuality;
                    currentBitsRead = newBitPos;
                } else {
                    bitPos = -newBitPos;
                    c = (currentInt << bitPos) + (getInt(++soFar) & ((1 << bitPos) - 1));
                    currentInt = getInt(soFar) >>> bitPos;
                    currentBitsRead = 32 - bitPos;
                }
                outputChars[currentOutputOffset] = (byte)(characters[c & 15]);
                if (outputQualities != null) {
                    outputQualities[currentOutputOffset] = (byte)(c >>> 4);
                }
                currentOutputOffset++;
            }
        } else {
            int soFar = intPos;
            for (int i = 0; i < charactersRequired; i++) {
                int newBitPos = currentBitsRead - bitsPerCharIncludingQuality;
                int c;
                if (newBitPos >= 0) {
                    c = currentInt & charMask;
                    currentInt = currentInt >>> bitsPerCharIncludingQuality;
                    currentBitsRead = newBitPos;
                } else {
                    bitPos = -newBitPos;
                    c = (currentInt << bitPos) + (getInt(++soFar) & ((1 << bitPos) - 1));
                    currentInt = getInt(soFar) >>> bitPos;
                    currentBitsRead = 32 - bitPos;
                }
                int index;
                int q = 0;
                // A value below the state count has quality 0; otherwise the remainder is the
                // character index and the quotient the quality, clamped to 255 to fit a byte. With
                // 25 states, value 53 gives character 3 and quality 2.
                if (c < numberOfCharacters) {
                    index = c;
                } else {
                    index = c % numberOfCharacters;
                    q = c / numberOfCharacters;
                    if (q > 0xFF) {
                        q = 0xFF;
                    }
                }
                outputChars[currentOutputOffset] = (byte) (characters[index]);
                if (outputQualities != null) {
                    outputQualities[currentOutputOffset] = (byte) q;
                }
                currentOutputOffset++;
            }
        }
    }

    /**
     * Reads one state value at an internal position; nextOffsetFromStartInBits is its last bit, so
     * differing word indexes mean the value spans a boundary. Example: 5 bits per state and data
     * offset 30, position 0 covers bits 30 to 34; word 0 gives its top 2 bits, bitsToGet is 3, and
     * the result is those 2 bits shifted up 3 plus the low 3 bits of word 1.
     */
    int getStateIndexAt(int sequenceOffset) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int offsetFromStartInBits = sequenceOffset * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int nextOffsetFromStartInBits = offsetFromStartInBits + bitsPerCharIncludingQuality - 1;
        int intPos = offsetFromStartInBits >>> 5;
        int nextIntPos = nextOffsetFromStartInBits >>> 5;
        int currentInt = getInt(intPos) >>> (offsetFromStartInBits & 0x1f);
        if(intPos == nextIntPos) {
            return currentInt & ((1 << bitsPerCharIncludingQuality) - 1);
        } else {
            assert (intPos == nextIntPos - 1);
            int bitsToGet = (nextOffsetFromStartInBits & 0x1f) + 1;
            return (currentInt << bitsToGet) + (getInt(nextIntPos) & ((1 << bitsToGet) - 1));
        }
    }

    /**
     * The same read as getStateIndexAt on raw units: the first argument is used as an absolute bit
     * offset and the second as a bit count, which lets trim lengths be read at any bit position.
     */
    private int readBitField(int sequenceOffset, int charactersRequired) {
        int nextOffsetFromStartInBits = sequenceOffset + charactersRequired - 1;
        int intPos = sequenceOffset >>> 5;
        int nextIntPos = nextOffsetFromStartInBits >>> 5;
        int currentInt = getInt(intPos) >>> (sequenceOffset & 0x1f);
        if(intPos == nextIntPos) {
            return currentInt & ((1 << charactersRequired) - 1);
        } else {
            assert (intPos == nextIntPos - 1);
            int bitsToGet = (nextOffsetFromStartInBits & 0x1f) + 1;
            return (currentInt << bitsToGet) + (getInt(nextIntPos) & ((1 << bitsToGet) - 1));
        }
    }

    /**
     * Trim lengths follow the character data, e.g. data offset 20, 5 bits per state and internal
     * length 40 give 220.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    /**
     * Two trim lengths of the stored-length width precede the name data, so with 20 length bits
     * and trims the name starts 40 bits after the trim offset.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps this is the total including them, otherwise just the internal length.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * Index of the first trailing gap, e.g. 3 leading gaps and 5 internal characters give 8.
     */
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' counts as present whenever end gaps exist. Characters outside the set's case-sensitive
     * lookup table, or mapped to a negative index, return false without scanning; others need a
     * linear scan of the internal data.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] index = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < index.length) {
            if(index[c] < 0) { //if c is not a character in this sequence
                return false;
            }
            int length = getInternalSequenceLength();
            for(int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For '-' the end-gap total, length minus internal length, is added first, then internal
     * matches are counted with the same lookup and scan as contains; e.g. total 10, internal 5 and
     * two internal '-' give 7.
     */
    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength(); //there still might be gaps inside the sequence, so we can't just return array size
        }
        int[] index = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < index.length) {
            if(index[c] < 0) { //if c is not a character in this sequence
                return count;
            }
            int length = getInternalSequenceLength();
            for(int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
            return count;
        }
        return count;
    }

    /**
     * The length bits share their word with the character data that follows, so the word is masked
     * to the stored-length width. The word is 0 without end gaps, 1 after the leading-gap word, or
     * 2 when word 1 also holds a per-instance total.
     */
    @Override
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGapsStatic == -1 ? 2 : 1) : 0) & getLengthMask() ;
    }

    /**
     * With end gaps the leading-gap count is the whole of word 0, unmasked.
     */
    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            return getInt(0);
        }
    }

    /**
     * Total length minus leading gaps minus internal length, e.g. 10 - 3 - 5 gives 2.
     */
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            return getLengthOfSequenceIncludingEndGaps() -  getInt(0) - getInternalSequenceLength();
        }
    }

    /**
     * The leading trim is the first length-width field at the trim offset.
     */
    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            return readBitField(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    /**
     * The trailing trim is the second field, one length width further on.
     */
    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            int lengthStoredInBits = getNumberOfBitsUsedToStoreLength();
            return readBitField(getTrimDataBitOffset() + lengthStoredInBits, lengthStoredInBits);
        }
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions inside end gaps have no quality and return Integer.MIN_VALUE, and positions
     * outside 0 to length() - 1 throw IndexOutOfBoundsException; internal positions go to
     * getQualityAt after removing the leading gaps.
     */
    public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(position >= 0 && position < length()) {
            //can just refer exclusively to the internal sequence in this method.
            if(!hasEndGaps()) {
                return getQualityAt(position);
            }
            int leadingGapsLength = getLeadingGapsLength();
            if(position < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            int newPosition = position - leadingGapsLength;
            if(newPosition < getInternalSequenceLength()) {
                return getQualityAt(newPosition);
            }
            return Integer.MIN_VALUE;
        }
        throw new IndexOutOfBoundsException("Index " + position + " is not in the range 0->" + length());
    }

    /**
     * The quality is the state value divided by the state count; without qualities this throws
     * UnsupportedOperationException.
     */
    int getQualityAt(int sequenceOffset) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return getStateIndexAt(sequenceOffset) / getStates().length;
    }

    /**
     * Adds the quality shifted left by 8 to the character code, only when qualities exist; with 25
     * states, value 53 gives stateChars[3] plus 512.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int stringPosition) {
        int stateIndex = getStateIndexAt(stringPosition);
        int numberOfLetters = getStates().length;
        int result= stateIndex < numberOfLetters ? getStates()[stateIndex] : getStates()[stateIndex % numberOfLetters];
        if (hasSequenceQualities()) {
            result += ((stateIndex / numberOfLetters) << 8);
        }
        return result;
    }

    /**
     * Counts gaps from start inclusive to end exclusive. A range ending before the leading gaps,
     * or starting at the trailing-gap start or later, counts wholly as gaps; otherwise the parts
     * overlapping end gaps are added and clipped off, and only the middle is scanned. Example: 3
     * leading gaps, trailing start 8, range 1 to 9 adds 2 and 1, then scans 3 to 7.
     */
    @Override
    public int countGaps(int start, int end) {
        int count = 0;
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }
        if(start < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            count += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // The middle is scanned only when the set's lookup gives '-' a non-negative index;
        // otherwise internal positions add nothing.
        int gapIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if(gapIndex >= 0) { //only scan when '-' is a character of this set
            for(int i = start; i < end; i++) {
                if(charAt(i) == '-') {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Without end gaps no position is an end gap. Negative indexes and indexes at or past length()
     * go to reportIndexOutOfRange; these checks sit inside the leading and trailing branches, so
     * an internal position needs just two comparisons.
     */
    @Override
    public boolean isEndGap(int i) {
        if(!hasEndGaps()) {
            return false;
        }
        if(i < getLeadingGapsLength()) {
            if(i < 0) {
                reportIndexOutOfRange(i);
            }
            return true;
        }
        if(i >= getTrailingGapsStartIndex()) {
            if(i >= length()) {
                reportIndexOutOfRange(i);
            }
            return true;
        }
        return false;

    }

    /**
     * The end-gap test runs first, so with end gaps charAt is reached only for positions inside
     * the internal data.
     */
    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is kept in a static field, so one accessor is shared by every instance of this
     * class.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy12IntegersAminoAcid.constructorAccessor = constructorAccessor;

    }
    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

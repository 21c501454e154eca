/*
 * Stores a nucleotide sequence as a bit-packed record spread over 23 int fields. getInt and setInt
 * address those fields by index, so the inherited packing code can treat them as one run of 736
 * bits. Layout parameters (bits per character, width of the length field, end-gap and trim flags,
 * character set) live in static fields, so every instance of this class shares them and the
 * *Static setters have to set them before any instance is decoded. The record starts with a header
 * (leading-gap count, optional total length, internal length), then the packed characters, then
 * optional trim lengths, then name data. The offset methods chain to locate each section, and
 * charAt, getData and the counting methods decode characters from it.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * An immutable implementation of the NucleotideSequenceDocument interface whose packed data is held
 * in 23 integer fields rather than in an integer array.
 */
class ImmutableSequenceBackedBy23IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Packed storage words: word n holds record bits 32n through 32n+31, matching the bitOffset >>
     * 5 and bitOffset & 31 arithmetic used by the readers.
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

    /**
     * Layout parameters shared by all instances; each one is written only by the *Static setters
     * below.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * All-ones mask as wide as numberOfBitsUsedToStoreLength, applied to the header word that
     * holds the internal length.
     */
    private static int lengthMask;
    /**
     * Bit position where the packed characters begin, recomputed whenever the length width or the
     * end-gap settings change.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * A value of 0 means the total length is zero, -1 means each instance keeps its own total in
     * word 1, and any other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGapsStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy23IntegersNucleotide() {
    }

    @Override
    public int getInt(int index) {
        // Maps indexes 0 to 22 onto the matching field; any other index, including negatives,
        // throws instead of reading past the record.
        switch (index) {
            case 0:
                return storageWord0;
            case 1:
                return storageWord1;
            case 2:
                return storageWord2;
            case 3:
                return storageWord3;
            case 4:
                return storageWord4;
            case 5:
                return storageWord5;
            case 6:
                return storageWord6;
            case 7:
                return storageWord7;
            case 8:
                return storageWord8;
            case 9:
                return storageWord9;
            case 10:
                return storageWord10;
            case 11:
                return storageWord11;
            case 12:
                return storageWord12;
            case 13:
                return storageWord13;
            case 14:
                return storageWord14;
            case 15:
                return storageWord15;
            case 16:
                return storageWord16;
            case 17:
                return storageWord17;
            case 18:
                return storageWord18;
            case 19:
                return storageWord19;
            case 20:
                return storageWord20;
            case 21:
                return storageWord21;
            case 22:
                return storageWord22;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
        }
    }

    @Override
    public void setInt(int index, int i) {
        switch (index) {
            case 0:
                storageWord0 = i;
                break;
            case 1:
                storageWord1 = i;
                break;
            case 2:
                storageWord2 = i;
                break;
            case 3:
                storageWord3 = i;
                break;
            case 4:
                storageWord4 = i;
                break;
            case 5:
                storageWord5 = i;
                break;
            case 6:
                storageWord6 = i;
                break;
            case 7:
                storageWord7 = i;
                break;
            case 8:
                storageWord8 = i;
                break;
            case 9:
                storageWord9 = i;
                break;
            case 10:
                storageWord10 = i;
                break;
            case 11:
                storageWord11 = i;
                break;
            case 12:
                storageWord12 = i;
                break;
            case 13:
                storageWord13 = i;
                break;
            case 14:
                storageWord14 = i;
                break;
            case 15:
                storageWord15 = i;
                break;
            case 16:
                storageWord16 = i;
                break;
            case 17:
                storageWord17 = i;
                break;
            case 18:
                storageWord18 = i;
                break;
            case 19:
                storageWord19 = i;
                break;
            case 20:
                storageWord20 = i;
                break;
            case 21:
                storageWord21 = i;
                break;
            case 22:
                storageWord22 = i;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
        }        
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 23;      
    }

    @Override
    public void setNumberOfIntegersOfStorage(int storageSize) {
        // The word count is fixed at 23 by the field list, so resizing is refused unconditionally.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }


    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    /**
     * Gets the number of bits used to store the length of the sequence.  This is used when packing
     * the internal representation of a sequence.
     *
     * @return The number of bits used to store the length of the sequence.
     */
    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }


    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Only the -1 case reads per-instance data (word 1); the other cases return the shared
        // static value without touching storage.
        if(lengthOfSequenceIncludingEndGapsStatic == 0) {
            return 0;
        }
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
    protected void setCompactNamePatternStatic(Object pattern) {
        namePatternObject = pattern;
    }


    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        // The state array is cached from the character set so that decoding can index it directly
        // with a packed value.
        this.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        this.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }


    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        this.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        // Builds a mask of n one-bits, e.g. n = 20 gives 2^20 - 1; for n of 32 or more it stays
        // -1, i.e. all 32 bits set.
        lengthMask = 0;
        for(int i = 0; i < this.numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Example: 20 length bits, end gaps on and a static length of -1 give 20 + 32 + 32 = 84,
        // so characters start in word 2 right after the length. This setter and
        // setHasEndGapsStatic both recompute the value, so it is correct once both have run, in
        // either order.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0); // +32 for the leading gaps, +32 for the length including end gaps
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int length) {
        hasEndGapsFlag = hasEndGaps;
        lengthOfSequenceIncludingEndGapsStatic = length;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0); // +32 for the leading gaps, +32 for the length including end gaps
    }


    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsFlag = hasTrims;
    }


    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrimsFlag;
    }


    /**
     * Bits occupied by the characters of this instance, used to find where the trim data starts.
     */
    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }


    /**
     * Gets the character at the index of the sequence.  If end gaps are used these are taken into account
     * and '-' is returned for them.
     *
     * @param indexWithGaps The index location
     * @return The character base pair at indexWithGaps bp.
     */
    @Override
    public char charAt(int indexWithGaps) {
        // Example: 3 leading gaps and 5 stored bases give '-' at indexes 0 to 2, bases at 3 to 7
        // and '-' from 8 onward.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(indexWithGaps);
        }
        int numberOfLeadingGaps = getLeadingGapsLength();
        if(indexWithGaps < numberOfLeadingGaps) {
            return '-';
        }

        int indexWithoutGaps = indexWithGaps - numberOfLeadingGaps;
        if(indexWithoutGaps < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(indexWithoutGaps);
        }
        return '-';
    }

    /**
     * Gets the character at the index of the sequence internal data not counting the leading gaps.
     *
     * @param indexOfBase The zero based index of the character
     * @return The character base pair at indexOfBase bp.
     */
    @Override
    public char charAtIgnoringEndGaps(int indexOfBase) {
        // When qualities are packed alongside a base, the value can exceed the state count; the
        // modulo below keeps only the base index.
        int index = getPackedValueAt(indexOfBase);
        char[] states = ImmutableSequenceBackedBy23IntegersNucleotide.states;
        if(index < states.length) {
            return states[index];            
        }
        //wouldn't normally be entered
        return states[index % states.length];
    }




    @Override
    public void getData(int sequenceIndex, int length, byte[] data, byte[] qualityScores, int dataIndex) {
        // Returning early leaves data and qualityScores untouched when no characters are
        // requested.
        if(length == 0) {
            return;
        }
        int bits = getBitsPerCharIncludingQuality();
        // Example: start offset 20, 4 bits per char, sequenceIndex 3 give bit 32, so reading
        // begins at word 1, bit 0.
        int bitOffset = sequenceIndex*bits + getCharSequenceDataBitOffset();
        int integerOffset =  bitOffset >> 5; //equivalent to /32

        int startBitOffset = bitOffset & 31; //32 bits in an integer see Integer.SIZE

        // resultWord holds the not yet consumed bits of the current word in its low positions, and
        // localBitOffset counts how many remain.
        int resultWord = getInt(integerOffset) >>> startBitOffset;
        int localBitOffset = 32-startBitOffset;


        int mask = (1 << bits) - 1;
        char[] states = getStates();
        int numberOfStates = states.length;
        if(!hasSequenceQualities()) {
            if(qualityScores != null) {
                // Without stored qualities every requested quality slot is zeroed so callers see a
                // defined value.
                Arrays.fill(qualityScores, 0, length, (byte)0);
            }

            for(int i = 0; i < length; i++) {
                // A negative result means the next character straddles two words.
                int bases = localBitOffset - bits;
                int maskedResultWord;
                if(bases >= 0) {
                    maskedResultWord = resultWord & mask;
                    resultWord >>>= bits;
                    localBitOffset = bases;
                } else {
                    //needs to pick up from adjacent int
                    int localstartBitOffset = -bases;
                    // The bits left in the current word become the high part of the value and the
                    // low bits of the next word fill the rest, the same order getPackedValueAt
                    // uses.
                    int upperBits = resultWord << localstartBitOffset;
                    int nextWord = getInt(++integerOffset);
                    localBitOffset = 32-localstartBitOffset;
                    maskedResultWord = upperBits + (nextWord & ((1 << localstartBitOffset) -1));
                    resultWord = nextWord >>> localstartBitOffset;
                }
                data[dataIndex++] = (byte)states[maskedResultWord];
            }
        } else {
            boolean qualityScoresDoneFast;
            int baseMask;
            int baseShift;
            // With 4, 8 or 16 states the base index sits in the low 2, 3 or 4 bits and the quality
            // in the bits above, so a mask and shift replace division.
            if(numberOfStates == 4) {
                qualityScoresDoneFast = true;
                baseMask = 3;
                baseShift = 2;
            } else if(numberOfStates == 8) {
                qualityScoresDoneFast = true;
                baseMask = 7;
                baseShift = 3;
            } else if(numberOfStates == 16) {
                qualityScoresDoneFast = true;
                baseMask = 15;
                baseShift = 4;
                
            } else {
                qualityScoresDoneFast = false;
                baseMask = 0;
                baseShift = 0; //keep javac from complaining about uninitialized use later
            }
            for(int i = 0; i < length; i++) {
                int bases = localBitOffset - bits;
                int maskedResultWord;
                if(bases >= 0) {
                    maskedResultWord = resultWord & mask;
                    resultWord >>>= bits;
                    localBitOffset = bases;
                } else {
                    //needs to pick up from adjacent int
                    int localstartBitOffset = -bases;
                    int upperBits = resultWord << localstartBitOffset;
                    int nextWord = getInt(++integerOffset);
                    localBitOffset = 32-localstartBitOffset;
                    maskedResultWord = upperBits + (nextWord & ((1 << localstartBitOffset) -1));
                    resultWord = nextWord >>> localstartBitOffset;
                }
                if(qualityScoresDoneFast) {
                    // Example with 4 states: packed value 14 gives state index 14 & 3 = 2 and
                    // quality 14 >>> 2 = 3.
                    data[dataIndex] = (byte)states[maskedResultWord & baseMask];
                    if(qualityScores != null)
                        qualityScores[dataIndex] = (byte)(maskedResultWord >>> baseShift);
                } else {//not so fast - no checks but division
                    // Other state counts use division, e.g. 5 states and value 23 give quality 4
                    // and state index 3, with quality capped at 255 to fit a byte.
                    int qualityScore = 0;
                    if(maskedResultWord >= numberOfStates) {
                        qualityScore = maskedResultWord / numberOfStates;
                        if(qualityScore > 255) {
                            qualityScore = 255;
                        }
                        maskedResultWord = maskedResultWord % numberOfStates;
                    }
                    data[dataIndex] = (byte)states[maskedResultWord];
                    if(qualityScores != null)
                        qualityScores[dataIndex] = (byte)qualityScore;
                }
                dataIndex++;
            }
        }
    }

    /**
     * Example with 5 bits per char at bit 30: bits 30 to 31 of word 0 become the top 2 bits,
     * shifted left by 3, and the low 3 bits of word 1 are added below them. A value never spans
     * more than two words, as the assertion states.
     */
    int getPackedValueAt(int indexOfBase) {
        int bits = getBitsPerCharIncludingQuality();
        int bitOffset = indexOfBase*bits + getCharSequenceDataBitOffset();
        int upperBitOffset = bitOffset + bits -1;
        int integerOffsetLow =  bitOffset >>> 5; //equivalent to /32
        int integerOffsetHigh =  upperBitOffset >>> 5; //equivalent to /32
        int startBitOffset = bitOffset & 31; //50 % 32 = 18

        // The unsigned shift drops the bits below the value and leaves no sign bits, so the
        // straddling case needs no extra mask.
        int resultWord = getInt(integerOffsetLow) >>> startBitOffset; //lower bit offset;
        if(integerOffsetLow != integerOffsetHigh) {
            assert integerOffsetLow == integerOffsetHigh - 1;
            int bitsOnUpperWord = (upperBitOffset & 31) + 1;
            resultWord = (resultWord << bitsOnUpperWord) + (getInt(integerOffsetHigh) & ((1 << bitsOnUpperWord) - 1));
        } else {
            int mask = (1 << bits) - 1;
            resultWord = resultWord & mask;
        }
        return resultWord;
    }

    /**
     * Same two-word extraction as getPackedValueAt but at any bit offset and width, used for the
     * trim length fields.
     */
    private int readBits(int bitOffset, int bits) {
        int upperBitOffset = bitOffset + bits -1;
        int integerOffsetLow =  bitOffset >>> 5; //equivalent to /32
        int integerOffsetHigh =  upperBitOffset >>> 5; //equivalent to /32
        int startBitOffset = bitOffset & 31; //50 % 32 = 18

        int resultWord = getInt(integerOffsetLow) >>> startBitOffset; //lower bit offset;
        if(integerOffsetLow != integerOffsetHigh) {
            assert integerOffsetLow == integerOffsetHigh - 1;
            int bitsOnUpperWord = (upperBitOffset & 31) + 1;
            resultWord = (resultWord << bitsOnUpperWord) + (getInt(integerOffsetHigh) & ((1 << bitsOnUpperWord) - 1));
        } else {
            int mask = (1 << bits) - 1;
            resultWord = resultWord & mask;
        }
        return resultWord;
    }


    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the last packed character.
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }


    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim length fields when trims are present, otherwise it starts
        // where trims would.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()*2 : 0);
    }


    /**
     * With end gaps the full length includes the leading and trailing gaps; otherwise it is the
     * stored character count alone.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }


    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap, which equals the internal length when there are no end
        // gaps.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps count as '-' even though no '-' is stored for them.
        if (c == '-' && hasEndGaps()) return true;

        SequenceCharacterSets.CharacterSet states = getCharacterSet();
        int[] characterMapping = states.getIndexByCharacterCaseSensitive();
        // Characters outside the character set cannot be stored, so the scan is skipped for them.
        if (c < 0 || c >= characterMapping.length) return false;
        if(characterMapping[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for (int i=0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) return true;
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // Every end-gap position adds one to the '-' count before the stored characters are
        // scanned.
        if (c == '-' && hasEndGaps()) count += length() - getInternalSequenceLength();

        SequenceCharacterSets.CharacterSet states = getCharacterSet();
        int[] characterMapping = states.getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= characterMapping.length) return count;
        if(characterMapping[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) count++;
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length is read from word 0 without end gaps, word 1 when a static total is
        // shared, or word 2 when word 1 holds a per-instance total; the mask strips any character
        // bits that share that word.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGapsStatic == -1 ? 2 : 1) : 0) & getLengthMask();
    }


    @Override
    public int getLeadingGapsLength() {
        // Without end gaps there is no leading-gap word; otherwise word 0 is read whole.
        if(!hasEndGaps()) {
            return 0;
        }
        //assume always in first slot for the time being
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 100, 10 leading gaps and 80 stored bases leave 10 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim occupies the first length-width field after the character data and the
        // trailing trim the next one.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset()+bits, bits);
    }


    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int sequencePosition) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Positions are checked against the full length, end gaps included.
        if (sequencePosition < 0 || sequencePosition >= length()) {
            throw new IndexOutOfBoundsException("Index " + sequencePosition + " is not in the range 0->" + length());
        }

        if(!hasEndGaps()) {
            return getQualityAt(sequencePosition);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(sequencePosition < leadingGapsLength) {
            // End-gap positions have no quality and report Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        int internalPosition = sequencePosition - leadingGapsLength;
        if(internalPosition < getInternalSequenceLength()) {
            return getQualityAt(internalPosition);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The quality is the packed value divided by the state count, matching the packing decoded
        // in getData.
        return getPackedValueAt(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int sequencePositionWithoutGaps) {
        // The result carries the character in its low 8 bits and, when qualities are stored, the
        // quality above them.
        int index = getPackedValueAt(sequencePositionWithoutGaps);
        char[] states = getStates();
        int numberOfStates = states.length;
        int characterAndQualityPreMasking;
        if(index < numberOfStates) {
            characterAndQualityPreMasking = states[index];
        } else {
            characterAndQualityPreMasking = states[index % numberOfStates];
        }
        // Example with 4 states: packed value 14 gives states[2] plus 3 << 8, i.e. 768.
        if(hasSequenceQualities())
            characterAndQualityPreMasking += (index / numberOfStates) << 8;
        return characterAndQualityPreMasking;
    }

    @Override
    public int countGaps(int startInclusive, int endExclusive){
        int counter = 0;
        // A range wholly inside the leading gaps or wholly after the stored bases is all gaps, so
        // its width is returned directly.
        if(endExclusive < getLeadingGapsLength() || startInclusive >= getTrailingGapsStartIndex()){
            return endExclusive-startInclusive;
        }
        // Example: 5 leading gaps, trailing gaps from 15, range [2, 20) counts 3 + 5 = 8 and then
        // scans only [5, 15).
        if(startInclusive < getLeadingGapsLength()){
            counter+=getLeadingGapsLength()-startInclusive;
            startInclusive=getLeadingGapsLength();
        }
        if(endExclusive > getTrailingGapsStartIndex()){
            counter+=endExclusive-getTrailingGapsStartIndex();
            endExclusive= getTrailingGapsStartIndex();
        }
        SequenceCharacterSets.CharacterSet charset = getCharacterSet();    
        int[] characterMapping = charset.getIndexByCharacterCaseSensitive();
        // Stored '-' characters can only occur when the character set maps '-', so otherwise the
        // scan is skipped.
        if (characterMapping[(int)'-']>=0) {
            for(int i=startInclusive; i<endExclusive; i++){
                if(charAt(i)=='-'){
                    counter++;
                }
            }
        }
        return counter;
    }

    @Override
    public boolean isEndGap(int sequencePositionWithGaps) {
        if(!hasEndGaps()) {
            return false;
        }
        // Negative positions and positions at or past length() are passed to reportIndexOutOfRange
        // before an end-gap result is returned.
        if(sequencePositionWithGaps < getLeadingGapsLength()) {
            if(sequencePositionWithGaps < 0) {
                reportIndexOutOfRange(sequencePositionWithGaps);
            }
            return true;
        }
        if(sequencePositionWithGaps >= getTrailingGapsStartIndex()) {
            if(sequencePositionWithGaps >= length()) {
                reportIndexOutOfRange(sequencePositionWithGaps);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int sequencePositionWithGaps) {
        // End gaps are answered from the header alone; other positions decode the stored
        // character.
        return isEndGap(sequencePositionWithGaps) || charAt(sequencePositionWithGaps) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }

    @Override
    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

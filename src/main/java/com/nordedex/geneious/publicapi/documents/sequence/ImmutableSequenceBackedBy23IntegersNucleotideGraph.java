/*
 * Holds one nucleotide sequence with a quality per residue, packed bit by bit into 23 int fields,
 * while the layout (bit widths, end-gap form, trim presence, character set) sits in static fields
 * that every instance shares. getInt maps an index from 0 to 22 onto a field. readCharIndex and
 * readBits pull out a bit run that may straddle two words, and charAt, the quality getters and
 * getData split each run into a state index and a quality. From bit 0 upward the layout is:
 * optional end-gap words, the length field, the packed residues, two optional trim fields, then
 * name data. Every read depends on the static setters having set these values first.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * All data for an instance lives in packedWord0 to packedWord22, 736 bits in total, and the
 * storage size cannot change. The length field, residues, trims and name data of one sequence
 * therefore share that fixed space.
 */
class ImmutableSequenceBackedBy23IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    // instance variables
    private int packedWord0;
    /**
     * What each word holds depends on the shared layout. With end gaps, word 0 holds the leading
     * gap count, and word 1 holds the total length when lengthIncludingEndGaps is -1. The next
     * word starts with the internal length in its low bits, and residue bits follow above it.
     */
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
    private int packedWord11;
    private int packedWord12;
    private int packedWord13;
    private int packedWord14;
    private int packedWord15;
    private int packedWord16;
    private int packedWord17;
    private int packedWord18;
    private int packedWord19;
    private int packedWord20;
    private int packedWord21;
    private int packedWord22;


    // Settings shared by all instances of this class
    private static int bitsUsedToStoreLength;
    /**
     * Width of one stored residue. The stored value is the state index plus the quality times the
     * number of states, so with 4 states, state 2 with quality 30 is stored as 122.
     */
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low bitsUsedToStoreLength bits set, so masking the length word drops the residue
     * bits packed above the length.
     */
    private static int lengthMask;

    /**
     * Bit position where residue data begins, counted upward from bit 0 of packedWord0. It skips
     * one 32-bit word per end-gap field and then the length bits.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * Zero makes the end-gap length report 0. -1 means each instance stores its own total in word
     * 1. Any other value is the total shared by every instance.
     */
    private static int lengthIncludingEndGaps;

    /**
     * Cached from the character set; a decoded state index selects a character here.
     */
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    /**
     * Only stored and returned in the code shown.
     */
    private static ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy23IntegersNucleotideGraph() {
        super();
    }

    /**
     * Storage is separate fields rather than an array, hence the switch. Any index outside 0 to 22
     * throws IllegalArgumentException, which is what a read past the packed data produces.
     */
    public int getInt(int index) {
        switch(index) {
            case 0 : return packedWord0;
            case 1 : return packedWord1;
            case 2 : return packedWord2;
            case 3 : return packedWord3;
            case 4 : return packedWord4;
            case 5 : return packedWord5;
            case 6 : return packedWord6;
            case 7 : return packedWord7;
            case 8 : return packedWord8;
            case 9 : return packedWord9;
            case 10 : return packedWord10;
            case 11 : return packedWord11;
            case 12 : return packedWord12;
            case 13 : return packedWord13;
            case 14 : return packedWord14;
            case 15 : return packedWord15;
            case 16 : return packedWord16;
            case 17 : return packedWord17;
            case 18 : return packedWord18;
            case 19 : return packedWord19;
            case 20 : return packedWord20;
            case 21 : return packedWord21;
            case 22 : return packedWord22;
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
        }
    }

    public void setInt(int index, int value) {
        switch(index) {
            case 0 : packedWord0 = value; break;
            case 1 : packedWord1 = value; break;
            case 2 : packedWord2 = value; break;
            case 3 : packedWord3 = value; break;
            case 4 : packedWord4 = value; break;
            case 5 : packedWord5 = value; break;
            case 6 : packedWord6 = value; break;
            case 7 : packedWord7 = value; break;
            case 8 : packedWord8 = value; break;
            case 9 : packedWord9 = value; break;
            case 10 : packedWord10 = value; break;
            case 11 : packedWord11 = value; break;
            case 12 : packedWord12 = value; break;
            case 13 : packedWord13 = value; break;
            case 14 : packedWord14 = value; break;
            case 15 : packedWord15 = value; break;
            case 16 : packedWord16 = value; break;
            case 17 : packedWord17 = value; break;
            case 18 : packedWord18 = value; break;
            case 19 : packedWord19 = value; break;
            case 20 : packedWord20 = value; break;
            case 21 : packedWord21 = value; break;
            case 22 : packedWord22 = value; break;
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 23;
    }

    /**
     * The storage size is fixed by the fields, so resizing is always refused.
     */
    public void setNumberOfIntegersOfStorage(int newSize) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true, so every stored value carries a quality component and
     * getQualityForInternalIndex never throws its UnsupportedOperationException here.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is kept: these getters throw, report false or return a length of 0.
     */
    public int getChromatogramValue(int index, int channel) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int channel) {
        return false;
    }

    public int getChromatogramPositionForResidue(int index) throws IndexOutOfBoundsException, UnsupportedOperationException{
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return bitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        // -1 is a marker meaning the total is per instance and read from word 1; any other value
        // is the shared total.
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    /**
     * Returns the raw setting, including the -1 marker, unlike the method above.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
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

    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        namePatternObject = compactNamePattern;
    }

    /**
     * states is refreshed from the new character set here, so charAt and getData decode with the
     * new alphabet for every instance at once.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy23IntegersNucleotideGraph.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        bitsPerCharIncludingQuality = bitsPerChar;
    }

    /**
     * Builds a mask of numberOfBits ones (10 bits gives 1023), then recomputes the residue offset
     * from the current end-gap settings. setHasEndGapsStatic does the same recomputation, so
     * calling the two in either order ends with the same offset.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        bitsUsedToStoreLength = numberOfBits;
        lengthMask = 0;
        for(int i = 0; i < bitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Example: 10 length bits, end gaps and a lengthIncludingEndGaps of -1 give 10 + 32 + 32 =
        // 74. Residues then start at bit 10 of word 2, right after the length bits in that word.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * Both end-gap values are set together because the residue offset depends on both.
     */
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        hasEndGapsFlag = hasEndGaps;
        ImmutableSequenceBackedBy23IntegersNucleotideGraph.lengthIncludingEndGaps = lengthIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthIncludingEndGaps == -1 ? 32 : 0);

    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        hasTrimsFlag = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    /**
     * Total bits of residue data; the trim and name offsets are placed after it.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Despite the parameter name, the index includes end gaps. Positions before the leading gap
     * count, or at or past leading plus internal length, read as '-'; others are shifted down by
     * the leading count into internal data. Example: with 3 leading gaps and 5 residues, index 2
     * gives '-', index 4 reads internal index 1 and index 8 gives '-'.
     */
    public char charAt(int indexExcludingEndGaps) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(indexExcludingEndGaps);
        }
        int indexIncludingEndGaps = indexExcludingEndGaps;
        int leadingGapsLength = getLeadingGapsLength();
        if(indexIncludingEndGaps < leadingGapsLength) {
            return '-';
        }
        int internalIndex = indexIncludingEndGaps - leadingGapsLength;
        if(internalIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(internalIndex);
        }
        return '-';
    }

    /**
     * The stored value mixes state and quality, so the remainder by the state count recovers the
     * state. The first branch skips the division when the quality part is zero.
     */
    public char charAtIgnoringEndGaps(int indexIgnoringEndGaps) {
        int charIndex = readCharIndex(indexIgnoringEndGaps);

        if(charIndex < states.length) {
            return states[charIndex];
        }
        else {
            return states[charIndex % states.length];
        }
    }

    /**
     * Extracts a run of characters and quality values directly from the packed words.
     * @param startIndex the sequence index where we want to start getting data
     * @param length the number of residues / qualities to get back
     * @param residuesOutput the output array of characters to use for sequence residues
     * @param qualitiesOutput the output array of character qualities. May be null, in which case this is ignored.
     * @param outputIndex where in the output arrays to start copying the data
     */
    public void getData(int startIndex, int length, byte[] residuesOutput, byte[] qualitiesOutput, int outputIndex) {
        // For a zero length nothing is read or written.
        if (length ==0) {
            return;
        }

        // Skip ahead to the startIndex to find where the bit range containing the char index starts
        int bitsPerCharacter = getBitsPerCharIncludingQuality();
        int bitsIn = startIndex * bitsPerCharacter + getCharSequenceDataBitOffset();
        // The word index is bitsIn / 32 and the bit position is bitsIn mod 32. After the shift,
        // the current residue's low bits sit at bit 0, and bitsRemainingInPackedWord becomes the
        // count of unread bits left in that word. Example: 7 bits per residue, offset 74 and
        // startIndex 3 give bitsIn 95, word 2 and bit 31, so one bit remains.
        int packedWordPointer = bitsIn >> 5;
        int bitsRemainingInPackedWord = bitsIn & 31;
        int packedWord = getInt(packedWordPointer) >>> bitsRemainingInPackedWord; //shift bits down; effectively removing the bits that are not needed.
        bitsRemainingInPackedWord = 32 - bitsRemainingInPackedWord;
        // Covers one whole residue, for example 127 for 7 bits.
        int mask = (1 << bitsPerCharacter) - 1;

        char[] states = getStates();
        int numStates = states.length;

        if (!hasSequenceQualities()) {
            if (qualitiesOutput != null) {
                Arrays.fill(qualitiesOutput,0,length,(byte)0);
            }
            //Same decoding as charAtIgnoringEndGaps, but reading the packed words sequentially.
            for (int i=0; i<length; i++) {
                int charIndex;
                // A negative result means the residue runs past this word, and its magnitude is
                // how many bits must come from the next word.
                int bitsRemainingInPackedWordAfterShift = bitsRemainingInPackedWord - bitsPerCharacter;
                if(bitsRemainingInPackedWordAfterShift >= 0) {
                    charIndex = packedWord & mask;
                    packedWord = packedWord >>> bitsPerCharacter;
                    bitsRemainingInPackedWord = bitsRemainingInPackedWordAfterShift;
                }
                else {
                    // The bits left in the current word become the high part of the value, shifted
                    // up by neededFirstBits, and the low neededFirstBits of the next word fill the
                    // low part. Those next-word bits are then shifted out, so the loop continues
                    // at the following residue. Example: with 1 bit left and 7 bits per residue,
                    // neededFirstBits is 6, first is that bit shifted up by 6, and second is the
                    // low 6 bits of the next word.
                    int neededFirstBits = -bitsRemainingInPackedWordAfterShift;
                    int first = packedWord << neededFirstBits;
                    packedWordPointer++;
                    int nextPackedWord = getInt(packedWordPointer);
                    bitsRemainingInPackedWord = 32-neededFirstBits;
                    int second = nextPackedWord & ((1 << neededFirstBits) - 1);
                    charIndex = first + second;
                    packedWord = nextPackedWord >>> neededFirstBits;
                }
                // In this branch the stored value is used directly as a state index, with no
                // quality split.
                residuesOutput[outputIndex++] = (byte)states[charIndex];
            }
        }
        else {
            //Same decoding as charAtIgnoringEndGaps, but reading the packed words sequentially.
            boolean manageQualities;
            int manageQualitiesMask;
            int manageQualitiesShift;
            // For 4, 8 or 16 states the count is a power of two, so masking with the count minus
            // one equals the remainder and shifting by its base-2 log equals the division. The
            // mask and shift are chosen once here rather than per residue.
            if (numStates == 4) {
                manageQualities = true;
                manageQualitiesMask = 3;
                manageQualitiesShift = 2;
            }
            else if (numStates == 8) {
                manageQualities = true;
                manageQualitiesMask = 7;
                manageQualitiesShift = 3;
            }
            else if (numStates == 16) {
                manageQualities = true;
                manageQualitiesMask = 15;
                manageQualitiesShift = 4;
            }
            else {
                manageQualities = false;
                manageQualitiesMask = 0;
                manageQualitiesShift = 0;
            }

            for (int i=0; i<length; i++) {
                int charIndex;
                int bitsRemainingInPackedWordAfterShift = bitsRemainingInPackedWord - bitsPerCharacter;
                if(bitsRemainingInPackedWordAfterShift >= 0) {
                    charIndex = packedWord & mask;
                    packedWord = packedWord >>> bitsPerCharacter;
                    bitsRemainingInPackedWord = bitsRemainingInPackedWordAfterShift;
                }
                else {
                    int neededFirstBits = -bitsRemainingInPackedWordAfterShift;
                    int first = packedWord << neededFirstBits;
                    packedWordPointer++;
                    int nextPackedWord =  getInt(packedWordPointer);
                    bitsRemainingInPackedWord = 32-neededFirstBits;
                    int second = nextPackedWord & ((1 << neededFirstBits) - 1);
                    charIndex = first + second;
                    packedWord = nextPackedWord >>> neededFirstBits;
                }

                if (manageQualities) {
                    // The number of states is a power of two, so state and quality can be split with a mask and a shift.

                    residuesOutput[outputIndex] = (byte)states[charIndex & manageQualitiesMask]; // sub the quality out of the state
                    if (qualitiesOutput != null) {
                        // The quality is the value shifted down past the state bits, for example
                        // 122 with 4 states shifts by 2 to give 30. The byte cast keeps only its
                        // low 8 bits.
                        qualitiesOutput[outputIndex] = (byte)(charIndex >>> manageQualitiesShift);
                    }

                }
                else {
                    // Other state counts: split state and quality by division, capping the quality at 255
                    int quality = 0;
                    // Values below the state count have quality 0 and serve as the state index
                    // unchanged. Larger values are split, for example 37 with 5 states gives
                    // quality 7 and state 2.
                    if(charIndex >= numStates) {
                        quality = charIndex / numStates;
                        if (quality > 255) {
                            quality = 255;
                        }
                        charIndex = charIndex % numStates;
                    }
                    residuesOutput[outputIndex] = (byte)states[charIndex];
                    if (qualitiesOutput != null) {
                        qualitiesOutput[outputIndex] = (byte)quality;
                    }
                }

                // Advanced once per residue after both outputs are written, so a position's
                // residue and quality share the same output index.
                outputIndex++;
            }
        }
    }

    /**
     * Reads one residue's stored value straight from its bit position, without the running state
     * that getData keeps. lastChar is the position of its final bit, and the residue spans two
     * words when lastChar falls in a later word than bitsIn.
     */
    int readCharIndex(int indexIgnoringEndGaps) {
        int bitsIn = indexIgnoringEndGaps * getBitsPerCharIncludingQuality() + getCharSequenceDataBitOffset();
        int bitsRemainingInPackedWord = getBitsPerCharIncludingQuality();
        int lastChar = bitsIn + bitsRemainingInPackedWord - 1;

        int leftmostWordForChar = bitsIn >>> 5;
        int rightmostWordForChar = lastChar >>> 5;
        int packedWord = getInt(leftmostWordForChar);
        packedWord = packedWord >>> (bitsIn & 31); //shift bits down; effectively removing the bits in the leftmost integer before the sequence data.
        if(leftmostWordForChar == rightmostWordForChar) {
            return packedWord & ((1 << bitsRemainingInPackedWord) - 1);
        }
        else {
            // A residue no wider than 32 bits can touch at most two adjacent words.
            assert leftmostWordForChar == rightmostWordForChar-1;
            // neededFirstBits is how many bits lie in the second word. Example: 10 bits per
            // residue starting at bit 28 gives lastChar 37. Word 0's 4 bits become the high part,
            // shifted up by 6, and the low 6 bits of word 1 form the low part.
            int first = (packedWord << (1 + (lastChar & 31)));
            int neededFirstBits = 1 + (lastChar & 31);
            int second = getInt(rightmostWordForChar) & ((1 << neededFirstBits) - 1);
            return first + second;
        }
    }

    /**
     * Same two-word read as readCharIndex, but for any bit offset and width; the trim getters use
     * it for fields placed after the residue data. The earlier word's bits form the high part of
     * the result.
     */
    private int readBits(int offset, int len) {
        int packedWord;
        int first;
        int result;
        int mask;
        int shift;
        int neededFirstBits;
        int bitsIn = offset;

        //Read the bits between bitsIn and bitsIn + len, starting with the left integer
        int bitsRemainingInPackedWord = len;
        int lastChar = bitsIn + bitsRemainingInPackedWord - 1;

        int leftmostWordForChar = bitsIn >>> 5;
        int rightmostWordForChar = lastChar >>> 5;
        packedWord = getInt(leftmostWordForChar);
        packedWord = packedWord >>> (bitsIn & 31); //shift bits down; effectively removing the bits in the leftmost integer before the sequence data.
        if(leftmostWordForChar == rightmostWordForChar) {
            //easy stuff... both bitsIn and bitsOut in the same integer.  Just mask out the irrelevant bits and return
            result = packedWord & ((1 << bitsRemainingInPackedWord) - 1);
        }
        else {
            assert leftmostWordForChar == rightmostWordForChar - 1;

            neededFirstBits = 1 + (lastChar & 31);     //bits needed from right edge of left integer
            shift = neededFirstBits;
            first = (packedWord << shift);     //bits from left side of left integer

            packedWord = getInt(rightmostWordForChar);

            mask = ((1 << neededFirstBits) - 1);
            result = first + (packedWord & mask);
        }
        return result;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim fields begin right after the last residue bit, so this offset grows with the
        // instance's internal length.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows two trim fields, each as wide as the length field, or follows the
        // residues directly when there are no trims.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the length includes the gaps; otherwise it is just the stored residue count.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' counts as present whenever end gaps exist, even if no stored residue is '-'. Letters
     * outside the character set's lookup table, or mapped to a negative index there, return false
     * without a scan.
     */
    public boolean contains(final char letter) {
        if(letter == '-' && hasEndGaps()) {
            return true;
        }
        int[] stateItoIntMap = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(letter < 0 || letter >= stateItoIntMap.length) {
            return false;
        }
        if(stateItoIntMap[letter] < 0) {
            return false; //if the character set of this sequence is nucleotides and letter is the character: '&'
        }

        int length = getInternalSequenceLength();

        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == letter) {
                return true;
            }
        }
        return false;
    }

    public int count(final char letter) {
        int count = 0;
        if(letter == '-' && hasEndGaps()) {
            // End gaps add length() minus the internal length, that is leading plus trailing gaps,
            // before the scan counts any stored matches.
            count += length() - getInternalSequenceLength();
        }
        int[] stateItoIntMap = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(letter < 0 || letter >= stateItoIntMap.length) {
            return count;
        }
        if(stateItoIntMap[letter] < 0) {
            return count; //if the character set of this sequence is nucleotides and letter is the character: '&'
        }

        int length = getInternalSequenceLength();

        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == letter) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        int index;
        if(hasEndGaps()) {
            // The internal length is in word 2 with end gaps and -1, in word 1 with a shared
            // total, and in word 0 without end gaps. The mask drops residue bits that share that
            // word.
            index = lengthIncludingEndGaps == -1 ? 2 : 1;
        }
        else {
            index = 0;
        }
        return getInt(index) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, word 0 holds the leading gap count as a whole int.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever remains of the total after leading gaps and residues, for
        // example total 20, leading 3 and internal 5 give 12.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        // The leading trim is the first of the two trim fields.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        int eachTrimLength = getNumberOfBitsUsedToStoreLength();

        // The trailing trim field follows the leading one, one field width further on.
        return readBits(getTrimDataBitOffset() + eachTrimLength, eachTrimLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Despite its name, the index includes end gaps. Positions inside end gaps return
     * Integer.MIN_VALUE instead of a quality, and any index outside 0 to length() minus 1 throws.
     */
    public int getSequenceQuality(int indexExcludingEndGaps) throws IndexOutOfBoundsException, UnsupportedOperationException{
        if(indexExcludingEndGaps < 0 || indexExcludingEndGaps >= length()) {
            throw new IndexOutOfBoundsException("Index "+indexExcludingEndGaps+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityForInternalIndex(indexExcludingEndGaps);
        }
        int indexIncludingEndGaps = indexExcludingEndGaps;
        int leadingGapsLength = getLeadingGapsLength();
        if(indexIncludingEndGaps < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int internalIndex = indexIncludingEndGaps - leadingGapsLength;
        if(internalIndex < getInternalSequenceLength()) {
            return getQualityForInternalIndex(internalIndex);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityForInternalIndex(int indexIgnoringEndGaps) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int charIndex = readCharIndex(indexIgnoringEndGaps);
        // Integer division drops the state part, for example 122 with 4 states gives 30.
        return charIndex / getStates().length;
    }

    /**
     * Returns the character code plus the quality times 256, for example 'C' with quality 30 gives
     * 67 + 30 * 256 = 7747.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int indexIgnoringEndGaps) {
        int charIndex = readCharIndex(indexIgnoringEndGaps);
        int numStates = getStates().length;
        int neg;
        if(charIndex < numStates) {
            neg = getStates()[charIndex];
        }
        else {
            neg = getStates()[charIndex % numStates];
        }
        if(hasSequenceQualities()) {
            neg += (charIndex / numStates) << 8;
        }
        return neg;
    }

    /**
     * Counts gaps in the half-open range from start to end, using indices that include end gaps. A
     * range lying wholly inside the leading or trailing gaps is all gaps; otherwise the end-gap
     * parts are counted and clipped off first. Example: with 3 leading gaps and 5 residues, range
     * 1 to 10 counts 2 leading and 2 trailing gaps, then scans 3 to 8.
     */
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
        // If '-' has no index in the character set, the stored residues are not scanned and only
        // end gaps are counted.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return count;
        }
        for(int i = start; i < end; i++) {
            if(charAt(i) == '-') {
                count++;
            }
        }
        return count;
    }

    /**
     * Without end gaps every index returns false, with no bounds check. With end gaps, a negative
     * index or one at or past length() goes to throwIndexOutOfBounds, while internal indices
     * return false.
     */
    public boolean isEndGap(int indexIncludingEndGaps) {
        if(!hasEndGaps()) {
            return false;
        }
        if(indexIncludingEndGaps < getLeadingGapsLength()) {
            if (indexIncludingEndGaps < 0) {
                throwIndexOutOfBounds(indexIncludingEndGaps);
            }
            return true;
        }
        if(indexIncludingEndGaps >= getTrailingGapsStartIndex()) {
            if (indexIncludingEndGaps >= length()) {
                throwIndexOutOfBounds(indexIncludingEndGaps);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // isEndGap is checked first so end-gap positions answer true without decoding; other
        // positions go through charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is held in a static field, so one accessor is shared by every instance.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructor) {
        constructorAccessor = constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

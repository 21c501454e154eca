/*
 * Stores one nucleotide sequence, with optional per-residue quality, leading and trailing end-gap
 * counts and trim lengths, bit-packed into two int words per instance. The layout parameters
 * (length-field width, bits per residue, character states, end-gap and trim flags) live in static
 * fields, so every instance of the class shares one layout, written through the methods whose
 * names end in Static. Readers work out bit offsets from these statics in a fixed order: end-gap
 * words, the internal length field, packed residue values (state index plus quality times the
 * number of states), two trim fields, then name data. setNumberOfBitsUsedToStoreLengthStatic and
 * setHasEndGapsStatic each recompute the residue data offset from both settings, so the offset is
 * complete once both have run.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

// Sequence representation with 2 integers of storage.
class ImmutableSequenceBackedBy2IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    private int firstStorageInt;        // First storage word.
    private int secondStorageInt;       // Second storage word.

    /**
     * These fields are static, so every instance of this class shares one layout; the Static
     * setters write these class-wide fields even though they are called on an instance.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * All ones in the low numberOfBitsUsedToStoreLength bits, used to pull the internal length out
     * of its storage word.
     */
    private static int lengthMask;

    /**
     * Bit position where the packed residue data begins.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGapsPresent;
    private static boolean trimsPresent;
    /**
     * 0 marks an empty sequence, -1 means each instance keeps its own total length in word 1, and
     * any other value is a total length shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;


    @Override
    public int getInt(int wordNumber) {
        // With assertions disabled, any nonzero word number reads the second word.
        assert(wordNumber == 0 || wordNumber == 1);
        return wordNumber == 0 ? firstStorageInt : secondStorageInt;
    }

    @Override
    public void setInt(int wordNumber, int value) {
        assert(wordNumber == 0 || wordNumber == 1);
        if(wordNumber == 0) {
            firstStorageInt = value;
        }
        else {
            secondStorageInt = value;
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 2;
    }

    /**
     * Storage is fixed at two words, so resizing is rejected.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true here, so getData takes its quality branch and getQualityAt does not throw.
     */
    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    public int getChromatogramValue(int chromatogramPositionIndex, int chromatogramChannel) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();  // No chromatograms.
    }

    public boolean hasChromatogramValues(int chromatogramChannel) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGapsPresent;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) {       // Special case for empty sequence
            return 0;
        }
        else if(lengthIncludingEndGaps == -1) { // -1 means the length is stored in the second integer
            return getInt(1);
        }
        return lengthIncludingEndGaps;          // Otherwise the length is shared by the whole class
    }

    /**
     * Returns the raw class-wide value, including the 0 and -1 markers that
     * getLengthOfSequenceIncludingEndGaps resolves.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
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
    protected void setCompactNamePatternStatic(Object namePatternObject) {
        this.namePatternObject = namePatternObject;
    }

    /**
     * totalBitsPerBase covers both the state index and the quality packed with it; states is
     * cached from the character set so readers can index it directly.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int totalBitsPerBase) {
        this.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        this.bitsPerCharIncludingQuality = totalBitsPerBase;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        numberOfBitsUsedToStoreLength = numberOfBits;
        lengthMask = 0;
        // Each pass shifts in one more set bit, so 5 bits gives 1, 3, 7, 15, 31.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Data begins after the length field, plus a 32-bit leading-gap word when end gaps are
        // present, plus another word when the total length is per instance; e.g. 10 length bits
        // with end gaps and a shared total length gives 10 + 32 = 42.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent ? 32 : 0) +
                (endGapsPresent && lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean endGapsPresent, int lengthIncludingEndGaps) {
        this.endGapsPresent = endGapsPresent;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, so once both setters have run
        // the offset reflects both settings, whichever ran last.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (this.endGapsPresent ? 32 : 0) +
                (this.endGapsPresent && this.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trimsPresent) {
        this.trimsPresent = trimsPresent;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trimsPresent;
    }

    /**
     * Bits taken by all stored residues, e.g. 6 bits per residue times 5 residues gives 30.
     */
    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    // ExtendedNucleotideGraph and NucleotideGraphSequenceDocument methods.

    @Override
    public char charAt(int index) {
        // With end gaps, indices below the leading gap count or past the stored residues read as
        // '-', which is not stored.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if(index < leadingGaps) {
            return '-';
        }
        index -= leadingGaps;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        else {
            return '-';
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // The packed value mixes state and quality; modulo by the state count strips the quality,
        // e.g. 4 states and value 13 gives states[1].
        int charValue = getPackedValueAt(index);
        if(charValue < states.length) {
            return states[charValue];
        }
        return states[charValue % states.length];
    }

    @Override
    public void getData(int startResidueOffset, int numberOfResidues, byte[] residues, byte[] qualities, int destOffset) {
        // Returns before reading any storage word.
        if(numberOfResidues == 0) {
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // The quality for IUPAC is encoded by extending the data so includes the quality level.
        int startBit = startResidueOffset*bitsPerChar + getCharSequenceDataBitOffset();
        int wordIndex = startBit >> 5;          // Get the integer number containing the start residue.
        int thisInt = getInt(wordIndex);        // Read first integer.
        int shiftOffset = startBit & 0x1F;      // Search for the start bit within that integer.
        // Bits are consumed from the low end; shifting right leaves the next residue in the lowest
        // bits.
        thisInt = thisInt >>> shiftOffset;
        int numberOfBitsAvailableInThisInt = 32 - shiftOffset;
        // e.g. 6 bits per char gives 0x3F.
        final int bitReadMask = (1 << bitsPerChar) - 1;
        final char[] states = this.getStates();
        final int numberOfStates = states.length;
        int stateValue;
        if(!hasSequenceQualities()) {
            // No quality information.
            if (qualities != null) {
                // Only the first numberOfResidues entries are zeroed, starting at index 0 rather
                // than at destOffset.
                Arrays.fill(qualities, 0, numberOfResidues, (byte)0);
            }
            for(int i=0; i<numberOfResidues; i++) {
                if((numberOfBitsAvailableInThisInt - bitsPerChar) >= 0) {
                    // The result is within thisInteger
                    stateValue = thisInt & bitReadMask;
                    thisInt = thisInt >>> bitsPerChar;
                    numberOfBitsAvailableInThisInt -= bitsPerChar;
                }
                else {
                    // The result crosses an integer boundary.
                    int overflowNumberOfBits = bitsPerChar - numberOfBitsAvailableInThisInt;
                    // Bits left in the current word become the high bits of the value and the
                    // overflow bits come from the low end of the next word; e.g. 6 bits per char
                    // with 4 left gives those 4 shifted by 2 plus 2 bits from the next word,
                    // matching getPackedValueAt.
                    stateValue = thisInt << overflowNumberOfBits;
                    thisInt = getInt(++wordIndex);
                    stateValue += thisInt & ((1 << overflowNumberOfBits) - 1);
                    thisInt = thisInt >>> overflowNumberOfBits;
                    numberOfBitsAvailableInThisInt = 32 - overflowNumberOfBits;
                }
                residues[destOffset++] = (byte)states[stateValue];
            }
        }
        else {
            // Has quality information.
            final boolean isFastCalcCharsAndQuality;
            final int qualityShiftOffset;
            final int residuesMask;
            // For 4, 8 or 16 states the state index is the low bits and the quality is the bits
            // above them, so a mask and a shift replace % and /; e.g. value 13 with 4 states is
            // state 1, quality 3.
            if(numberOfStates == 4) {
                isFastCalcCharsAndQuality = true;
                residuesMask = 0x3;
                qualityShiftOffset = 2;
            }
            else if(numberOfStates == 8) {
                isFastCalcCharsAndQuality = true;
                residuesMask = 0x7;
                qualityShiftOffset = 3;
            }
            else if(numberOfStates == 16) {
                isFastCalcCharsAndQuality = true;
                residuesMask = 0xF;
                qualityShiftOffset = 4;
            }
            else {
                isFastCalcCharsAndQuality = false;
                // Not read on the division path; set so the final locals are definitely assigned.
                residuesMask = qualityShiftOffset = 0;
            }
            for(int i=0; i<numberOfResidues; i++) {
                if((numberOfBitsAvailableInThisInt - bitsPerChar) >= 0) {
                    // The result is within thisInteger
                    stateValue = thisInt & bitReadMask;
                    thisInt = thisInt >>> bitsPerChar;
                    numberOfBitsAvailableInThisInt -= bitsPerChar;
                }
                else {
                    // The result crosses an integer boundary.
                    int overflowNumberOfBits = bitsPerChar - numberOfBitsAvailableInThisInt;
                    stateValue = thisInt << overflowNumberOfBits;
                    thisInt = getInt(++wordIndex);
                    stateValue += thisInt & ((1 << overflowNumberOfBits) - 1);
                    thisInt = thisInt >>> overflowNumberOfBits;
                    numberOfBitsAvailableInThisInt = 32 - overflowNumberOfBits;
                }
                if(isFastCalcCharsAndQuality) {
                    residues[destOffset] = (byte)states[stateValue & residuesMask];
                    if(qualities != null) {
                        // The shift keeps every bit above the state index, and the byte cast keeps
                        // only the low 8 bits of that.
                        qualities[destOffset] = (byte)(stateValue >>> qualityShiftOffset);
                    }
                }
                else {
                    int stateQuality = 0;
                    // Values below the state count carry quality 0.
                    if(stateValue >= numberOfStates) {
                        stateQuality = stateValue / numberOfStates;
                        // Quality is clamped to 255 before the byte cast.
                        if(stateQuality > 255) {
                            stateQuality = 255;
                        }
                        stateValue = stateValue % numberOfStates;
                    }
                    residues[destOffset] = (byte)states[stateValue];
                    if(qualities != null) {
                        qualities[destOffset] = (byte) stateQuality;
                    }
                }
                // Advances once per residue whether or not qualities is written.
                destOffset++;
            }
        }
    }

    // Returns the packed value at index: the state index plus the quality multiplied by the number of states.
    int getPackedValueAt(int index) {
        // Reads one residue's value; the same straddling rule as getData applies when it crosses a
        // word boundary.
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int char0BitOffset = index*bitsPerChar + getCharSequenceDataBitOffset();
        // Bit position of the value's last bit; if it lands in the next word, the value spans two
        // words.
        final int char1BitOffset = char0BitOffset + bitsPerChar - 1;
        final int int0Index = char0BitOffset >>> 5;
        final int int1Index = char1BitOffset >>> 5;
        int data = getInt(int0Index);
        int currentLowBitOffset = char0BitOffset & 0x1F;
        data = data >>> currentLowBitOffset;
        if(int0Index == int1Index) {
            return data & ((1 << bitsPerChar) - 1);
        }
        else {
            assert(int0Index == int1Index - 1);
            // Number of bits taken from the second word; e.g. 5 bits starting at bit 30 end at bit
            // 34, so 2 bits from word 0 are shifted left by 3 and 3 bits come from word 1.
            currentLowBitOffset = (char1BitOffset & 0x1F) + 1;
            return ((data << currentLowBitOffset) + (getInt(int1Index) & ((1 << currentLowBitOffset) - 1)));
        }
    }

    // Reads a lengthBitCount sized chunk of the storage starting at bitOffset.
    // The chunk may span two adjacent integers.
    private int readBits(final int bitOffset, int lengthBitCount) {
        // Same straddling rule as getPackedValueAt, used here for the trim fields.
        final int char1BitOffset = bitOffset + lengthBitCount - 1;
        final int int0Index = bitOffset >>> 5;
        final int int1Index = char1BitOffset >>> 5;

        int data = getInt(int0Index);
        final int currentLowBitOffset = bitOffset & 0x1F;
        data = data >>> currentLowBitOffset;
        if(int0Index == int1Index) {
            return data & ((1 << lengthBitCount) - 1);
         }
        else {
            assert(int0Index == int1Index - 1);
            final int secondLowBitOffset = (char1BitOffset & 0x1F) + 1;
            return ((data << secondLowBitOffset) + (getInt(int1Index) & ((1 << secondLowBitOffset) - 1)));
        }
    }

    /**
     * Trim fields start right after the last residue's bits.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // There are two trim fields, leading then trailing, each as wide as the length field, so
        // the shift doubles it; e.g. 10-bit lengths put name data 20 bits after the trim offset.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    // ExtendedNucleotideGraph and NucleotideGraphSequenceDocument methods.

    public int length() {
        // With end gaps the length counts them; otherwise it counts only stored residues.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * Index of the first trailing gap; e.g. 3 leading gaps and 7 stored residues give 10.
     */
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps count as '-' even when the character set lacks it.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set can never be stored, so no scan is needed.
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return false;
        }
        int end = getInternalSequenceLength();
        for(int i=0; i<end; i++) {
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
            // End gaps are every position not stored: the total length minus the internal length.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            // Returns only the end-gap count when c is not in the set.
            return count;
        }
        int end = getInternalSequenceLength();
        for(int i=0; i<end; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // Find the word index holding the length value.
        int wordIndex = 0;
        // The length field sits in word 0, or after the leading-gap word, or after both the
        // leading-gap and the per-instance total-length words.
        if(hasEndGaps()) {
            wordIndex++;
            if(lengthIncludingEndGaps == -1) {
                wordIndex++;
            }
        }
        // The mask drops any residue bits packed into the same word above the length field.
        return getInt(wordIndex) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading gap count occupies the whole first word when end gaps are present.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // e.g. total 100, 10 leading and 80 stored gives 10 trailing.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int trimNumberOfBits = getNumberOfBitsUsedToStoreLength();
        int trimDataStartBit = getTrimDataBitOffset();
        return readBits(trimDataStartBit, trimNumberOfBits);
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int trimNumberOfBits = getNumberOfBitsUsedToStoreLength();
        int trimDataStartBit = getTrimDataBitOffset();
        // The trailing trim field directly follows the leading one.
        return readBits(trimDataStartBit + trimNumberOfBits, trimNumberOfBits);
    }

    /**
     * Same as length(), so it counts end gaps when they are present.
     */
    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The index is checked against the length including end gaps.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityAt(index);
        }

        int leadingGaps = getLeadingGapsLength();
        if(index < leadingGaps) {
            // End gaps have no quality and report Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        index -= leadingGaps;
        if(index < getInternalSequenceLength()) {
            return getQualityAt(index);
        }
        else {
            return Integer.MIN_VALUE;
        }
    }

    int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();    // We don't have qualities!
        }
        // Integer division drops the state index, e.g. value 13 with 4 states gives 3.
        return getPackedValueAt(index)/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int value = getPackedValueAt(index);
        char[] states = getStates();
        int numberOfStates = states.length;
        int returnValue;
        if(value < numberOfStates) {
            returnValue = states[value];
        }
        else {
            returnValue = states[value % numberOfStates];
        }
        if(hasSequenceQualities()) {
            int quality = value/numberOfStates;
            // e.g. 'C' (67) with quality 3 gives 67 + 768 = 835.
            returnValue = returnValue + (quality << 8);         // Quality goes above the character's low 8 bits
        }
        return returnValue;
    }

    @Override
    public int countGaps(int firstResidueOffset, int lastResidueOffset) {
        // The range is [first, last); if it lies wholly within the leading or trailing end gaps,
        // every position is a gap.
        if(lastResidueOffset < getLeadingGapsLength() || firstResidueOffset >= getTrailingGapsStartIndex()) {
            return lastResidueOffset - firstResidueOffset;
        }
        int gapCount = 0;
        // Do leading gaps
        if(firstResidueOffset < getLeadingGapsLength()) {
            // Counts the leading-gap part and clips the range to start at the first stored
            // residue.
            gapCount += getLeadingGapsLength() - firstResidueOffset;
            firstResidueOffset = getLeadingGapsLength();
        }
        // Do trailing gaps
        if(lastResidueOffset > getTrailingGapsStartIndex()) {
            // Counts the trailing-gap part and clips the range to end at the last stored residue.
            gapCount += lastResidueOffset - getTrailingGapsStartIndex();
            lastResidueOffset = getTrailingGapsStartIndex();
        }
        // If '-' is not in the character set, no stored residue can be a gap, so only end gaps
        // count.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }
        // Do internal gaps
        for(int i = firstResidueOffset; i<lastResidueOffset; i++) {
            // e.g. 3 leading gaps, trailing gaps from 10, and range 1 to 12 count 2 + 2 end gaps,
            // then scan 3 to 9.
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int offset) {
        // Without end gaps this returns false with no bounds check.
        if(!hasEndGaps()) {
            return false;
        }
        if(offset < getLeadingGapsLength()) {
            // Negative offsets always fall below the leading-gap count, so they reach this throw.
            if(offset < 0) {
                throwIndexOutOfBounds(offset);
            }
            return true;
        }
        if(offset >= getTrailingGapsStartIndex()) {
            // Offsets past the end throw; the others in the trailing region are gaps.
            if(offset >= length()) {
                throwIndexOutOfBounds(offset);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // A '-' stored as a residue also counts as a gap.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Stored class-wide like the other Static setters, so every instance returns the same
     * accessor.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        this.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

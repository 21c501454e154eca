/*
 * Stores a nucleotide sequence with per-residue qualities packed into a fixed block of 28 ints,
 * and decodes residues, qualities, end gaps and trim lengths from that bit block. How to read the
 * bits is held in static fields shared by every instance, while each instance holds only its own
 * bits, reached through getInt and setInt. setHasEndGapsStatic and
 * setNumberOfBitsUsedToStoreLengthStatic each recompute where residue data starts from both
 * settings, so the offset is right once both have run, in either order.
 * setCharactersAndBitsPerCharStatic must have run before any residue is decoded. The bit stream
 * holds, in order, the end-gap slots, the internal length field, the residues, two trim lengths,
 * and then the data found at getNameDataBitOffset.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Instances differ only in their 28 slots, so changing any static setting reinterprets the bits of
 * every existing instance.
 */
class ImmutableSequenceBackedBy28IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    /**
     * Bit k of the stream is bit k % 32 of slot k / 32, counted from the least significant end.
     */
    private int slot0, slot1, slot2, slot3, slot4, slot5, slot6, slot7;
    private int slot8, slot9, slot10, slot11, slot12, slot13, slot14, slot15;
    private int slot16, slot17, slot18, slot19, slot20, slot21, slot22, slot23;
    private int slot24, slot25, slot26, slot27;

    /**
     * Width of the internal length field and of each of the two trim length fields.
     */
    private static int bitsForLength;

    /**
     * Width of one packed residue, whose value is quality * alphabet size + character index.
     */
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Bit at which residue 0 starts; set only by the two layout setters below.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means the total length is 0, -1 means each instance keeps its own total in slot 1, and any
     * other value is a total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGapsStatic;

    /**
     * All slots start at zero and are filled through setInt.
     */
    public ImmutableSequenceBackedBy28IntegersNucleotideGraph(){
    }

    @Override
    public int getInt(int integerIndex) {
        // Indexes outside 0 to 27 throw IllegalArgumentException, so any bit read past bit 895
        // fails here.
        switch(integerIndex) {
        case 0: return slot0;
        case 1: return slot1;
        case 2: return slot2;
        case 3: return slot3;
        case 4: return slot4;
        case 5: return slot5;
        case 6: return slot6;
        case 7: return slot7;
        case 8: return slot8;
        case 9: return slot9;
        case 10: return slot10;
        case 11: return slot11;
        case 12: return slot12;
        case 13: return slot13;
        case 14: return slot14;
        case 15: return slot15;
        case 16: return slot16;
        case 17: return slot17;
        case 18: return slot18;
        case 19: return slot19;
        case 20: return slot20;
        case 21: return slot21;
        case 22: return slot22;
        case 23: return slot23;
        case 24: return slot24;
        case 25: return slot25;
        case 26: return slot26;
        case 27: return slot27;
        default: throw new IllegalArgumentException("invalid index " + integerIndex + ". Expected less than 28");
        }
    }

    @Override
    public void setInt(int integerIndex, int value) {
        switch(integerIndex) {
        case 0: slot0 = value; return;
        case 1: slot1 = value; return;
        case 2: slot2 = value; return;
        case 3: slot3 = value; return;
        case 4: slot4 = value; return;
        case 5: slot5 = value; return;
        case 6: slot6 = value; return;
        case 7: slot7 = value; return;
        case 8: slot8 = value; return;
        case 9: slot9 = value; return;
        case 10: slot10 = value; return;
        case 11: slot11 = value; return;
        case 12: slot12 = value; return;
        case 13: slot13 = value; return;
        case 14: slot14 = value; return;
        case 15: slot15 = value; return;
        case 16: slot16 = value; return;
        case 17: slot17 = value; return;
        case 18: slot18 = value; return;
        case 19: slot19 = value; return;
        case 20: slot20 = value; return;
        case 21: slot21 = value; return;
        case 22: slot22 = value; return;
        case 23: slot23 = value; return;
        case 24: slot24 = value; return;
        case 25: slot25 = value; return;
        case 26: slot26 = value; return;
        case 27: slot27 = value; return;
        default: throw new IllegalArgumentException("invalid index " + integerIndex + ". Expected less than 28");

        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 28;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int intSize) {
        // Storage is fixed by the 28 fields, so resizing always throws.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always true, so every decoder below treats the part of a packed value above the
        // character index as quality.
        return true;
    }

    /**
     * No chromatogram data is kept: the value and position lookups throw
     * UnsupportedOperationException, the has-checks return false and the length is 0.
     */
    public int getChromatogramValue(int residueIndex, int channel) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int residueIndex) {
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
    public int getTrimDataBitOffset() {
        // Trim lengths start right after the last residue bit, at the residue offset plus bits per
        // residue times the internal length.
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return bitsForLength;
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
        // 0 gives 0, -1 reads this instance's own total from slot 1, and any other value is the
        // shared total.
        if(lengthOfSequenceIncludingEndGapsStatic == 0) {
            return 0;
        }
        else if(lengthOfSequenceIncludingEndGapsStatic == -1) {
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

    private static char[] states;

    @Override
    public char[] getStates() {
        return states;
    }

    private static SequenceCharacterSets.CharacterSet characterSet;

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    private static Object namePatternObject;
    @Override
    public Object getNamePatternObject() {
        return namePatternObject;
    }

    @Override
    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        namePatternObject = compactNamePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy28IntegersNucleotideGraph.characterSet = characterSet;
        // The array cached here is what every decoder indexes, and its length is the divisor that
        // splits a packed value into character and quality.
        ImmutableSequenceBackedBy28IntegersNucleotideGraph.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy28IntegersNucleotideGraph.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsForLength) {
        ImmutableSequenceBackedBy28IntegersNucleotideGraph.bitsForLength = bitsForLength;
        // One set bit is shifted in per length bit: 3 bits gives 1, 3, 7. With 32 bits the last
        // step wraps to -1, which has every bit set.
        lengthMask = 0;
        for(int i=0; i<bitsForLength; i++) {
            lengthMask = (lengthMask*2) + 1;
        }
        // Residues follow the length field, plus 32 bits for slot 0 when there are end gaps, plus
        // 32 more for slot 1 when the total is -1. Example: 20 length bits, end gaps and total -1
        // give 20 + 32 + 32 = 84, so residue 0 starts at bit 20 of slot 2.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGapsStatic) {
        ImmutableSequenceBackedBy28IntegersNucleotideGraph.hasEndGaps = hasEndGaps;
        ImmutableSequenceBackedBy28IntegersNucleotideGraph.lengthOfSequenceIncludingEndGapsStatic = lengthOfSequenceIncludingEndGapsStatic;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, so whichever setter runs last
        // leaves the correct offset.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (ImmutableSequenceBackedBy28IntegersNucleotideGraph.hasEndGaps ? 32 : 0) + (ImmutableSequenceBackedBy28IntegersNucleotideGraph.hasEndGaps && ImmutableSequenceBackedBy28IntegersNucleotideGraph.lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy28IntegersNucleotideGraph.hasTrims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    private int getCharSequenceDataBitLength() {
        // Example: 6 bits per residue and 10 residues occupy 60 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps the index goes straight to the packed data. With them, positions before
        // the leading gaps end, or at or past leading gaps plus internal length, read as '-'.
        // Example: 3 leading gaps and 5 residues: index 2 gives '-', index 4 gives residue 1 and
        // index 8 gives '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int offset = getLeadingGapsLength();
        if(index < offset) return '-';
        index -= offset;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // A packed value below the alphabet size has quality 0 and is the index itself; otherwise
        // the modulo strips the quality, e.g. 4 letters and packed 22 give index 2.
        int packedValue = getPackedValue(index);
        if(packedValue < states.length) {
            return states[packedValue];
        }
        else {
            return states[packedValue % states.length];
        }
    }

    @Override
    public void getData(int start, int length, byte[] residues, byte[] qualities, int residuesOffset) {
        // An empty request returns before any slot is read.
        if(length==0) {
            return;
        }
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        // The first residue's bit index becomes a slot index (bitIndex >> 5) and an offset in it
        // (bitIndex & 31). The slot is shifted so the next unread bits sit at bit 0, and
        // bitsLeftInCurrentInt counts how many of them remain.
        int bitIndex = start*bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int intIndex = bitIndex>>5;
        int bitOffset = bitIndex&0x1f;
        int currentInt = getInt(intIndex);
        currentInt = currentInt >>> bitOffset;
        int bitsLeftInCurrentInt = 32 - bitOffset;
        int mask = (1<<bitsPerCharIncludingQuality)-1;
        char[] alphabet = getStates();
        final int alphabetLength = alphabet.length;
        // Without qualities the packed value is the alphabet index itself, and a supplied quality
        // array is zeroed for the first length entries.
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, length, (byte)0);
            }
            for(int i=0; i<length; i++) {
                // When fewer bits remain than a residue needs, it spans into the next slot: the
                // remaining bits become the high part and the next slot's low bitsShifted bits are
                // added below. Example: 6 bits per residue with 4 left gives bitsShifted 2 and
                // leaves 30 bits. If exactly 6 remain, the else branch takes them and leaves 0, so
                // the next residue comes wholly from the next slot.
                boolean isOnLastInt = bitsLeftInCurrentInt-bitsPerCharIncludingQuality<0;
                int packedValue;
                if(isOnLastInt) {
                    int bitsShifted = -(bitsLeftInCurrentInt-bitsPerCharIncludingQuality);
                    int lastInt = currentInt << bitsShifted;
                    intIndex++;
                    int nextInt = getInt(intIndex);
                    bitsLeftInCurrentInt = 32-bitsShifted;
                    packedValue = lastInt + (nextInt & ((1<<bitsShifted)-1));
                    currentInt = nextInt >>> bitsShifted;
                }
                else {
                    packedValue = (currentInt&mask);
                    currentInt = currentInt >>> bitsPerCharIncludingQuality;
                    bitsLeftInCurrentInt -= bitsPerCharIncludingQuality;
                }
                residues[residuesOffset++] = (byte)alphabet[packedValue];
            }
        }
        else {
            int fourLetterDnaMask;
            int quailtyShift;
            boolean isPowerOfTwoAlphabet;
            // For 4, 8 or 16 letters a mask and shift split the packed value, e.g. 4 letters and
            // packed 22: 22 & 3 = 2 is the character index and 22 >>> 2 = 5 the quality.
            if(alphabetLength == 4) {
                isPowerOfTwoAlphabet = true;
                fourLetterDnaMask = 3;
                quailtyShift = 2;
            }
            else if (alphabetLength == 8) {
                isPowerOfTwoAlphabet = true;
                fourLetterDnaMask = 7;
                quailtyShift = 3;
            }
            else if(alphabetLength == 16) {
                isPowerOfTwoAlphabet = true;
                fourLetterDnaMask = 15;
                quailtyShift = 4;
            }
            else {
                // Any other alphabet size uses the division path in the loop below.
                isPowerOfTwoAlphabet = false;
                fourLetterDnaMask = 0;
                quailtyShift = 0;
            }
            for(int i=0; i<length; i++) {
                // Same slot-crossing read as in the branch above.
                boolean isOnLastInt = bitsLeftInCurrentInt-bitsPerCharIncludingQuality<0;
                int packedValue;
                if(isOnLastInt) {
                    int bitsShifted = -(bitsLeftInCurrentInt-bitsPerCharIncludingQuality);
                    int lastInt = currentInt << bitsShifted;
                    intIndex++;
                    int nextInt = getInt(intIndex);
                    bitsLeftInCurrentInt = 32-bitsShifted;
                    packedValue = lastInt + (nextInt & ((1<<bitsShifted)-1));
                    currentInt = nextInt >>> bitsShifted;
                }
                else {
                    packedValue = (currentInt&mask);
                    currentInt = currentInt >>> bitsPerCharIncludingQuality;
                    bitsLeftInCurrentInt -= bitsPerCharIncludingQuality;
                }
                if(isPowerOfTwoAlphabet) {
                    residues[residuesOffset] = (byte)alphabet[packedValue & fourLetterDnaMask];
                    if(qualities != null) {
                        qualities[residuesOffset] = (byte) (packedValue >>> quailtyShift);
                    }
                }
                else {
                    // Repeated subtraction counts packed / alphabet size, capped at 255. Example:
                    // 5 letters and packed 23 step through 18, 13, 8, 3, -2, giving quality 4, and
                    // 23 % 5 = 3 is the character index.
                    int t = packedValue;
                    t -= alphabetLength;
                    int quality = 0;
                    while(t>=0) {
                        quality++;
                        t -= alphabetLength;
                    }
                    if(quality > 255) {
                        quality = 255;
                    }
                    packedValue = packedValue % alphabetLength;
                    residues[residuesOffset] = (byte)alphabet[packedValue];
                    if(qualities != null) {
                        qualities[residuesOffset] = (byte)quality;
                    }
                }
                // Residues and qualities share one write position, so both arrays are written at
                // residuesOffset.
                residuesOffset++;
            }
        }
    }

    /**
     * Returns the packed bits of one residue counted from the first stored residue, with no
     * end-gap shift, reading one slot or two.
     */
    int getPackedValue(int index) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bitIndex = index*bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int endBitIndex = bitIndex + bitsPerCharIncludingQuality - 1;
        int startIntIndex = bitIndex >>> 5;
        int endIntIndex = endBitIndex >>> 5;

        int bitOffset = bitIndex&0x1f;
        int currentInt = getInt(startIntIndex) >>> bitOffset;

        // A value that fits in one slot is masked to its width. A value of up to 32 bits can cover
        // at most two slots, which the assertion checks.
        if(startIntIndex == endIntIndex) {
            return currentInt & ((1<<bitsPerCharIncludingQuality)-1);
        }
        assert startIntIndex == endIntIndex - 1;

		// bitsShifted is the number of bits in the second slot. Example: 6 bits at bit 60 take 4
		// bits from slot 1 at offset 28, and end bit 65 is offset 1 in slot 2, so bitsShifted is
		// 2. The 4 bits move up by 2 and slot 2's low 2 bits fill the bottom. The unsigned shift
		// has already cleared the bits above the value, so no mask is needed.
		int bitsShifted = (endBitIndex&0x1f) + 1;
		int lastInt = currentInt << bitsShifted;
		int nextInt = getInt(endIntIndex);
		return lastInt + (nextInt & ((1<<bitsShifted)-1));
	}

    /**
	 * Reads bits out of the data structure.
	 */
	private int readBits(int bitIndex, int size) {
		// Same two-slot read as getPackedValue but for any start bit and width, as needed for the
		// trim length fields.
		int endBitIndex = bitIndex + size - 1;
		int startIntIndex = bitIndex >>> 5;
		int endIntIndex = endBitIndex >>> 5;

		int bitOffset = bitIndex&0x1f;
		int currentInt = getInt(startIntIndex) >>> bitOffset;

		if(startIntIndex == endIntIndex) {
			return currentInt & ((1<<size)-1);
		}

		assert startIntIndex == endIntIndex - 1;

		int bitsShifted = (endBitIndex&0x1f) + 1;

		int lastInt = currentInt << bitsShifted;
		int nextInt = getInt(endIntIndex);
		return lastInt + (nextInt & ((1<<bitsShifted)-1));
	}

    @Override
    public int getNameDataBitOffset() {
        // Example: with trims and 20 length bits the trim block adds 40 bits after the residues.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength()*2) : 0);
    }

    public int length() {
        // With end gaps the length counts the gap positions, so it can exceed the number of stored
        // residues.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char charSequence) {
        // With end gaps '-' is present whatever the residues hold. Characters outside the
        // character set's index table, or mapped to a negative index, cannot be stored, so false
        // returns without a scan; otherwise the stored residues are scanned in order.
        if(charSequence == '-') {
            if(hasEndGaps()) {
                return true;
            }
        }
        int[] indexByChar = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(charSequence < 0 || charSequence >= indexByChar.length) {
            return false;
        }
        if(indexByChar[charSequence] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == charSequence) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char charSequence) {
        int count = 0;
        // Each end-gap position counts as one '-'. Stored '-' residues are then added too when the
        // alphabet has '-'. Example: length 12 with 8 stored residues gives 4 before the scan.
        if(charSequence == '-') {
            if(hasEndGaps()) {
                count += (length() - getInternalSequenceLength());
            }
        }
        int[] indexByChar = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(charSequence < 0 || charSequence >= indexByChar.length) {
            return count;
        }
        if(indexByChar[charSequence] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == charSequence) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field starts at the bottom of slot 0 without end gaps, of slot 1 when the
        // total is shared or 0, and of slot 2 when slot 1 holds this instance's total. The mask
        // drops the higher bits, where the residue data begins in the same slot.
        int lengthIndex = hasEndGaps() ? (lengthOfSequenceIncludingEndGapsStatic == -1 ? 2 : 1) : 0;
        return getInt(lengthIndex) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Slot 0 holds the whole leading gap count in its 32 bits.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 12, 3 leading gaps and 5 residues leave 4 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0)  - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field after the residues, and the trailing
        // trim comes right after it.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsForStoringLength = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + numberOfBitsForStoringLength, numberOfBitsForStoringLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bounds cover the full length including end gaps. End-gap positions have no quality
        // and give Integer.MIN_VALUE.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getQualityIgnoringEndGaps(index);
        }
        int offset = getLeadingGapsLength();
        if(index < offset) return Integer.MIN_VALUE;
        index -= offset;
        if(index < getInternalSequenceLength()) {
            return getQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Example: 4 letters and packed 22 give quality 5.
        return getPackedValue(index)/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        // Example: 4 letters and packed 22 give the code of alphabet[2] plus 5 << 8 = 1280.
        int packedValue = getPackedValue(index);
        char[] alphabet = getStates();
        int alphabetLength = alphabet.length;
        int returnValue;
        if(packedValue < alphabetLength) {
            returnValue = alphabet[packedValue];
        }
        else {
            returnValue = alphabet[packedValue % alphabetLength];
        }
        if(hasSequenceQualities()) {
            // quality is stored above the character in the second byte
            returnValue += (packedValue/alphabetLength) << 8;
        }
        return returnValue;
    }

    @Override
    public int countGaps(int fromIndex, int toIndex) {
        int gapCount = 0;
        // A range that ends before the leading gaps end, or starts at the trailing gaps, is all
        // gap, so its size is returned. Otherwise the parts inside end gaps are counted and
        // clipped. Example: 3 leading gaps, trailing gaps from 8 and range 1 to 10 count 2 + 2,
        // then scan 3 to 8.
        if(toIndex < getLeadingGapsLength() || fromIndex >= getTrailingGapsStartIndex()) {
            return toIndex - fromIndex;
        }
        if(fromIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - fromIndex;
            fromIndex = getLeadingGapsLength();
        }
        if(toIndex > getTrailingGapsStartIndex()) {
            gapCount += toIndex - getTrailingGapsStartIndex();
            toIndex = getTrailingGapsStartIndex();
        }
        // Stored residues can only be gaps when the character set maps '-' to an index, so
        // otherwise the scan is skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=fromIndex; i<toIndex; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps any index gives false with no bounds check. Only indexes in a gap
        // region are range-checked: negatives, and those at or past length(), go to
        // throwIndexOutOfBounds.
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBounds(index);
            }
            return true;
            
        }
        else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBounds(index);
            }
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isGap(int index) {
        // End-gap positions answer without decoding, and only other indexes go through charAt.
        return isEndGap(index) || charAt(index) == '-';
    }


    /**
     * Shared by all instances and only stored and returned unchanged by the two methods below.
     */
    private static ConstructorAccessor constructorAccessor;


    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy28IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

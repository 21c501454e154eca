/*
 * Stores one nucleotide sequence, with a quality per base, in 29 int fields that act as a single
 * 928-bit buffer; bit n sits in storage(n/32) at bit n%32. The bit layout is held in static fields
 * shared by every instance and set through the ...Static setters: optional end-gap ints, then the
 * internal length in the low lengthBits bits, then packed per-base codes, then optional leading
 * and trailing trim lengths, then name data. Reads go through getInt, getPackedCharValue and
 * readBits. charAt, length and the gap methods map positions that include end gaps onto internal
 * offsets. Each packed code is a state index plus quality times the number of states.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Implementation of an immutable sequence, using 29 fields of storage.
 * Supports DNA sequence graphs.
 */
class ImmutableSequenceBackedBy29IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    /**
     * The 29 slots are read and written only by index through getInt and setInt. With end gaps
     * enabled, slot 0 holds the leading gap count and slot 1 or 2 holds the internal length.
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
    private int storage12;
    private int storage13;
    private int storage14;
    private int storage15;
    private int storage16;
    private int storage17;
    private int storage18;
    private int storage19;
    private int storage20;
    private int storage21;
    private int storage22;
    private int storage23;
    private int storage24;
    private int storage25;
    private int storage26;
    private int storage27;
    private int storage28;


    /**
     * These statics describe the layout for every instance of this class at once, so changing one
     * changes how all existing instances are decoded.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean endGapsEnabled;
    private static boolean trimsEnabled;
    /**
     * 0 means no end-gap length, -1 means each instance keeps its own total length in slot 1, and
     * any other value is a total length shared by all instances.
     */
    private static int lengthIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object compactNamePattern;
    private static ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy29IntegersNucleotideGraph() {
    }

    /**
     * Any index outside 0..28, including negatives, falls through the switch to the exception.
     */
    public int getInt(int index) {
        switch(index) {
            case 0:
                return storage0;
            case 1:
                return storage1;
            case 2:
                return storage2;
            case 3:
                return storage3;
            case 4:
                return storage4;
            case 5:
                return storage5;
            case 6:
                return storage6;
            case 7:
                return storage7;
            case 8:
                return storage8;
            case 9:
                return storage9;
            case 10:
                return storage10;
            case 11:
                return storage11;
            case 12:
                return storage12;
            case 13:
                return storage13;
            case 14:
                return storage14;
            case 15:
                return storage15;
            case 16:
                return storage16;
            case 17:
                return storage17;
            case 18:
                return storage18;
            case 19:
                return storage19;
            case 20:
                return storage20;
            case 21:
                return storage21;
            case 22:
                return storage22;
            case 23:
                return storage23;
            case 24:
                return storage24;
            case 25:
                return storage25;
            case 26:
                return storage26;
            case 27:
                return storage27;
            case 28:
                return storage28;

        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 29");
    }

    /**
     * Index rules are the same as in getInt; there is no bounds check beyond the switch.
     */
    public void setInt(int index, int value){
        switch(index) {
            case 0:
                storage0 = value;
                return;
            case 1:
                storage1 = value;
                return;
            case 2:
                storage2 = value;
                return;
            case 3:
                storage3 = value;
                return;
            case 4:
                storage4 = value;
                return;
            case 5:
                storage5 = value;
                return;
            case 6:
                storage6 = value;
                return;
            case 7:
                storage7 = value;
                return;
            case 8:
                storage8 = value;
                return;
            case 9:
                storage9 = value;
                return;
            case 10:
                storage10 = value;
                return;
            case 11:
                storage11 = value;
                return;
            case 12:
                storage12 = value;
                return;
            case 13:
                storage13 = value;
                return;
            case 14:
                storage14 = value;
                return;
            case 15:
                storage15 = value;
                return;
            case 16:
                storage16 = value;
                return;
            case 17:
                storage17 = value;
                return;
            case 18:
                storage18 = value;
                return;
            case 19:
                storage19 = value;
                return;
            case 20:
                storage20 = value;
                return;
            case 21:
                storage21 = value;
                return;
            case 22:
                storage22 = value;
                return;
            case 23:
                storage23 = value;
                return;
            case 24:
                storage24 = value;
                return;
            case 25:
                storage25 = value;
                return;
            case 26:
                storage26 = value;
                return;
            case 27:
                storage27 = value;
                return;
            case 28:
                storage28 = value;
                return;

        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 29");       
    }

    public int getNumberOfIntegersOfStorage() {
        return 29;
    }

    /**
     * The slot count is fixed at 29 by the fields, so resizing is always refused.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true here, so getQualityAt never throws and getData always takes its quality-decoding
     * path.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is kept: the value getters throw, the has-methods return false and the
     * length is 0.
     */
    public int getChromatogramValue(int channelArrayOffset, int seqPosition) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int seqPosition) {
        return false;
    }

    public int getChromatogramPositionForResidue(int seqPosition) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return endGapsEnabled;
    }

    /**
     * With -1 the total is per instance and read from slot 1; otherwise every instance reports the
     * same static total.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthIncludingEndGaps == -1) {
            // Have to get length from storage
            return getInt(1);  // 1 is the index of the int containing the length including gaps
        }
        return lengthIncludingEndGaps;

    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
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
        return compactNamePattern;
    }

    protected void setCompactNamePatternStatic(Object obj) {
        compactNamePattern = obj;
    }

    /**
     * The character set supplies the shared states array used to decode every packed code.
     * bitsPerChar must be wide enough for the state index plus its quality multiple.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        this.states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    /**
     * The loop builds a mask of lengthBits ones, so 10 bits gives 1023. Both this setter and
     * setHasEndGapsStatic recompute the data offset, so the final offset is right whichever is
     * called last. For example, 10 length bits with end gaps and a per-instance total give
     * 10+32+32=74, so base data starts at bit 10 of slot 2, just after the internal length.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        this.lengthBits = numberOfBitsUsedToStoreLength;
        this.lengthMask = 0;
        for(int i=0;i<this.lengthBits;i++) {
            lengthMask = (lengthMask * 2)+1;
        }
        this.charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()
                                      + (endGapsEnabled ? 32 : 0)
                                      + (endGapsEnabled && lengthIncludingEndGaps == -1 ? 32 : 0);


    }

    /**
     * With end gaps but a fixed total, only one extra int (the leading gap count) precedes the
     * length, so the offset grows by 32 rather than 64.
     */
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        endGapsEnabled = hasEndGaps;
        this.lengthIncludingEndGaps = lengthIncludingEndGaps;
        this.charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()
                        + (endGapsEnabled ? 32 : 0)
                        + (endGapsEnabled && this.lengthIncludingEndGaps == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        trimsEnabled = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return trimsEnabled;
    }

    /**
     * This size decides where the trim and name data begin.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps or after the internal bases read as '-'; everything in
     * between is shifted by the leading gap count.
     */
    public char charAt(int offset) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(offset);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(offset < leadingGapsLength) {
            return '-';
        }
        int internalOffset = offset - leadingGapsLength;
        if(internalOffset < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(internalOffset);
        }
        return '-';

    }

    /**
     * The packed value carries quality in its multiples of the state count, so the remainder
     * recovers the state index. The comparison skips the division when there is no quality part.
     */
    public char charAtIgnoringEndGaps(int offset) {
        int val = getPackedCharValue(offset);
        return states[val < states.length ? val : (val % states.length)];
    }

    /**
     * startOffset is an internal offset: end gaps are not applied here. Bases go to buffer and
     * qualities to qualitiesBuffer, both from bufferOffset onward.
     */
    public void getData(int startOffset, int length, byte[] buffer, byte[] qualitiesBuffer, int bufferOffset) {
        if(length == 0) {
            return;
        }
        int bitsUsedPerChar = getBitsPerCharIncludingQuality();
        int bitsLeftInCurrentInt = 32;
        // The bit position of the first base splits into a slot index (bits / 32) and a shift
        // within that slot (bits % 32).
        int infoBitOffset = startOffset*bitsUsedPerChar + getCharSequenceDataBitOffset();
        int currentIntOffset = infoBitOffset >> 5;       // get the int storage slot index where we start.
        int bitsLeftToSkip = infoBitOffset & 0x1F;        // work out how many bits (if any) need to be discarded from the first int
        // The unsigned shift drops the bits before the first base and leaves zeros above, so later
        // masks only need to cut the low bits.
        int infoInCurrentInt = getInt(currentIntOffset) >>> bitsLeftToSkip;
        bitsLeftInCurrentInt -= bitsLeftToSkip;
        int charMask = (1 << bitsUsedPerChar) - 1;

        char[] localStates = getStates();
        int localStatesLength = localStates.length;

        int numberOfSequenceQualities;
        int localQualitySeparator = 0;
        int localQualityMask = 0;
        // This path is taken only when hasSequenceQualities is false. Every code is then a plain
        // state index and any qualities come out as zero.
        if(!hasSequenceQualities()) {
            if(qualitiesBuffer != null) {
                Arrays.fill(qualitiesBuffer, 0, length, (byte)0);
            }

            for(int i=0;i<length;i++) {
                bitsLeftInCurrentInt -= bitsUsedPerChar;
                int localChar;
                if(bitsLeftInCurrentInt >= 0) {
                    localChar = infoInCurrentInt & charMask;
                    infoInCurrentInt >>>= bitsUsedPerChar;
                }
                else {
                    // The base spans two slots. The leftover high bits of the current slot become
                    // the upper part of the code and the low extraBits of the next slot become its
                    // lower part, matching getPackedCharValue.
                    int extraBits = -bitsLeftInCurrentInt;
                    localChar = infoInCurrentInt << extraBits;
                    currentIntOffset++;
                    infoInCurrentInt = getInt(currentIntOffset);
                    localChar += infoInCurrentInt & ((1 << extraBits) - 1);
                    infoInCurrentInt >>>= extraBits;
                    bitsLeftInCurrentInt = 32 - extraBits;
                }
                buffer[bufferOffset++] = (byte)localStates[localChar];
            }
            return;
        }

        // For 4, 8 or 16 states the division and remainder are done with a mask and shift. For
        // example, with 4 states, code 13 gives state 13&3=1 and quality 13>>>2=3.
        if(localStatesLength == 4) {
            numberOfSequenceQualities = 1;
            localQualityMask = 3;
            localQualitySeparator = 2;
        }
        else if(localStatesLength == 8) {
            numberOfSequenceQualities = 1;
            localQualityMask = 7;
            localQualitySeparator = 3;
        }
        else if(localStatesLength == 16) {
            numberOfSequenceQualities = 1;
            localQualityMask = 15;
            localQualitySeparator = 4;
        }
        else {
            numberOfSequenceQualities = 0;
        }

        for(int i=0;i<length;i++) {
            bitsLeftInCurrentInt -= bitsUsedPerChar;
            int localChar;
            if(bitsLeftInCurrentInt >= 0) {
                localChar = infoInCurrentInt & charMask;
                infoInCurrentInt >>>= bitsUsedPerChar;
            }
            else {
                int extraBits = -bitsLeftInCurrentInt;
                localChar = infoInCurrentInt << extraBits;
                currentIntOffset++;
                infoInCurrentInt = getInt(currentIntOffset);
                localChar += infoInCurrentInt & ((1 << extraBits) - 1);
                infoInCurrentInt >>>= extraBits;
                bitsLeftInCurrentInt = 32 - extraBits;
            }

            // Qualities on the mask path are not capped before the byte cast; the general path
            // below caps them at 255.
            if(numberOfSequenceQualities != 0) {
                buffer[bufferOffset] = (byte)localStates[localChar & localQualityMask];
                if(qualitiesBuffer != null) {
                    qualitiesBuffer[bufferOffset] = (byte)(localChar >>> localQualitySeparator);
                }
            }
            else {
                // For state counts other than 4, 8 or 16 the code is divided: with 5 states, code
                // 23 gives quality 4 and state index 3.
                int quality = 0;
                if(localChar >= localStatesLength) {
                    quality =  localChar / localStatesLength;
                    if(quality > 255) {
                        quality = 255;
                    }
                    localChar %= localStatesLength;
                }
                buffer[bufferOffset] = (byte)localStates[localChar];
                if(qualitiesBuffer != null) {
                    qualitiesBuffer[bufferOffset] = (byte)quality;
                }
            }
            bufferOffset++;
        }
    }

    /**
     * The code for one internal base is read from bitsPerChar bits starting after the length and
     * end-gap header. For example, 6 bits at bit 30 gives bitEnd 35 and slots 0 and 1. The top 2
     * bits of slot 0 are shifted left by 4 and joined with the low 4 bits of slot 1.
     */
    int getPackedCharValue(int seqOffset) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bitStart = seqOffset * bitsPerCharIncludingQuality + getCharSequenceDataBitOffset();
        int bitEnd = bitStart + bitsPerCharIncludingQuality - 1;
        int startInt = bitStart >>> 5;
        int endInt = bitEnd >>> 5;
        int bitsAtStart = getInt(startInt) >>> (bitStart & 0x1F);
        if(startInt == endInt) { // all the bits are in the same int of storage
            int mask = (1 << bitsPerCharIncludingQuality) - 1;
            return bitsAtStart & mask;
        }
        // A code may cross at most one slot boundary, which holds while bitsPerChar does not
        // exceed 32.
        assert(startInt == endInt-1);
        int bitsAtEnd = getInt(endInt);
        // Despite its name this is the number of bits taken from the end slot, since bitEnd's
        // position within that slot is zero-based.
        int numberOfBitsInStartInt = (bitEnd & 0x1F) + 1;
        return (bitsAtStart << numberOfBitsInStartInt) + (bitsAtEnd & ((1 << numberOfBitsInStartInt) -1));
    }

    /**
     * @param bitOffset The bitOffset is the bit-wise offset within this glob of the first bit to read.
     * @param numberOfBits The number of bits to read.
     * @return the int value represented by the read bits.
     */
    private int readBits(int bitOffset, int numberOfBits) {
        // Uses the same split-across-slots convention as getPackedCharValue; it is used for the
        // fixed-width trim lengths.
        int bitEnd = (bitOffset + numberOfBits - 1);
        int startInt = bitOffset >>> 5;        // (slightly hacky) convert a bit offset  to an int offset (through division by 32)
        int endInt = bitEnd >>> 5;             // the int offset of the last bit we will need to access.
        int bitsAtStart = getInt(startInt) >>> (bitOffset & 0x1F); // remove the bits before the first bit we need to access within the int.
        if(startInt == endInt) { // all the bits are in the same int of storage
            int mask = (1<<numberOfBits) -1;
            return bitsAtStart &  mask;
        }
        assert(startInt == endInt-1); // we expect the length to be fairly small compared to the size of the int
        int bitsAtEnd = getInt(endInt);
        int numberOfBitsInStartInt = (bitEnd & 0x1F) + 1; // number of the bits the length is spread across two ints.
        return (bitsAtStart << numberOfBitsInStartInt) + (bitsAtEnd & ((1<<numberOfBitsInStartInt) -1));
    }

    /**
     * Trim data follows immediately after the last base's bits.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    /**
     * When trims are enabled, two fields of lengthBits bits each (leading, then trailing) come
     * before the name data.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);  // two lengths worth of trim bits
    }

    /**
     * With end gaps the length is the total including gaps; otherwise it is only the stored bases.
     */
    public int length() {
        if(hasEndGaps()){
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }


    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }


    /**
     * '-' counts as present whenever the layout enables end gaps. Any other character absent from
     * the character set's index returns false without scanning the bases.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacterCaseSensitive.length) {
            if(indexByCharacterCaseSensitive[c] < 0) {
                return false;
            }
            for(int i=0, n=getInternalSequenceLength(); i<n; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For '-', leading plus trailing end gaps are added before the stored bases are scanned.
     */
    public int count(char c) {
        int count = 0;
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
        for(int i=0, n=getInternalSequenceLength(); i<n; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The length sits in slot 0 without end gaps, slot 1 with a fixed shared total, or slot 2 when
     * slot 1 holds a per-instance total. The mask strips the base bits that share that slot.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }




    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * This is the total minus the leading gaps minus the stored bases, so it depends on slot 0 and
     * the total agreeing.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()){
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }


    /**
     * Read from the first lengthBits bits at the trim offset; 0 when trims are disabled.
     */
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The trailing trim field follows the leading one at the trim offset.
     */
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }



    /**
     * Positions are checked against the full length including end gaps. End-gap positions return
     * Integer.MIN_VALUE instead of a quality.
     */
    public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(position < 0 || position >= length()) {
            throw new IndexOutOfBoundsException("Index " + position + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()){
            return getQualityAt(position);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(position < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int internalOffset = position-leadingGapsLength;
        if(internalOffset < getInternalSequenceLength()) {
            return getQualityAt(internalOffset);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The quality is the packed code divided by the state count, since codes are stored as state
     * plus quality times the state count.
     */
    int getQualityAt(int internalOffset) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        return getPackedCharValue(internalOffset) / getStates().length;
    }

    /**
     * The state character is returned in the low bits and the quality is shifted up by 8. For
     * example, with 4 states, code 14 gives states[2] + (3<<8).
     */
    public int getCharAndQualityAtIgnoringEndGaps(int internalOffset) {
        int packedCharValue = getPackedCharValue(internalOffset);
        char[] localStates = getStates();
        int localStatesLength = localStates.length;
        int out;
        if(packedCharValue < localStatesLength) {
            out =   localStates[packedCharValue];
        }
        else {
            out =  localStates[packedCharValue % localStatesLength];
        }
        if(hasSequenceQualities()) {
            out += (packedCharValue / localStatesLength) << 8;
        }
        return out;
    }

    /**
     * Counts gaps in the range start (inclusive) to end (exclusive). A range lying wholly in the
     * leading or trailing gaps is all gaps. Otherwise the end-gap parts are counted, the range is
     * clipped, and the remaining bases are scanned. For example, with 3 leading gaps, 10 bases and
     * range 1..15, 2+2 end gaps are counted and bases 3..12 are scanned.
     */
    public int countGaps(int start, int end) {
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;  // All gaps
        }
        int numGaps = 0;
        if(start < getLeadingGapsLength()) {
            numGaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength(); // Only check the portion of the range that isn't leading gaps
        }
        if(end > getTrailingGapsStartIndex()) {
            numGaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // If the character set has no index for '-', no stored base can be a gap, so the scan is
        // skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return numGaps;  // the character set has no index for the gap character, so only end gaps count
        }
        for(int i=start; i<end; i++) {
            if(charAt(i) == '-') {
                numGaps++;
            }
        }
        return numGaps;
    }

    /**
     * Bounds are checked only for positions that fall on the end-gap side: negatives before the
     * leading gaps and positions at or past length() after the trailing start. Without end gaps,
     * every position returns false unchecked.
     */
    public boolean isEndGap(int position) {
        if(!hasEndGaps()) {
            return false;
        }
        if(position < getLeadingGapsLength()) {
            if(position < 0) {
                throwIndexOutOfBounds(position);
            }
            return true;
        }
        if(position >= getTrailingGapsStartIndex()){
            if(position >= length()) {
                throwIndexOutOfBounds(position);
            }
            return true;
        }
        return false;
    }

    /**
     * The end-gap test comes first, so out-of-range end-gap positions are reported before charAt
     * is reached.
     */
    public boolean isGap(int position) {
        return isEndGap(position) || charAt(position) == '-';
    }

    /**
     * The accessor is kept in a static field, so it is shared by every instance of this class;
     * this code only stores and returns it.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructor) {
        constructorAccessor = constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

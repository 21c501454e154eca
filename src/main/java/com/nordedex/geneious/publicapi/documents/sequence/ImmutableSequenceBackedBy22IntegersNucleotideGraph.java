/*
 * Holds a nucleotide sequence with per-base qualities packed into a bit stream spread over 22 int
 * fields (704 bits), with no chromatogram data. The layout is described by static fields, so every
 * instance of this class shares one layout, which the *Static setters set. That layout is the
 * length field, optional end-gap ints, the character codes, optional trim lengths and then the
 * name data. Each instance holds only its own bits, reached through the getInt and setInt
 * switches. Readers such as charAt, getData and getCharacterCode turn a logical index into a bit
 * position from getCharSequenceDataBitOffset and split each code into a state index and a quality.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * A nucleotide graph sequence whose packed data is held in 22 int fields instead of an array, without chromatograms.
 */
@SuppressWarnings({"WeakerAccess"})
class ImmutableSequenceBackedBy22IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    // storage0 to storage21 form one bit stream, read and written only through getInt and setInt:
    // stream bit b lives in field b >>> 5 at bit b & 31 counted from the low end, so bit 32 is the
    // lowest bit of storage1.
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

    // Width of the length field at the start of the stream, also used for each of the two trim
    // lengths.
    private static int numberOfBitsUsedToStoreLength;

    // Bits per stored code; the code holds both the state index and the quality.
    private static int bitsPerCharIncludingQuality;

    // Low numberOfBitsUsedToStoreLength bits set, applied when reading the internal length so
    // neighbouring bits in the same int are dropped.
    private static int lengthMask;
    // First stream bit of character code 0, kept in step by both
    // setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic.
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    // 0 means no total length, -1 means each instance stores its own total in int 1, and any other
    // value is one total shared by all instances.
    private static int lengthOfSequenceIncludingEndGaps;
    // Characters of the current character set, indexed by state code; getData and the char readers
    // index into it.
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy22IntegersNucleotideGraph() {}

    // Maps an index to its field; any index outside 0..21, negative included, throws
    // IllegalArgumentException rather than reading past the storage.
    @Override
    public int getInt(int index) {
        switch (index) {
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
            case 12: return storage12;
            case 13: return storage13;
            case 14: return storage14;
            case 15: return storage15;
            case 16: return storage16;
            case 17: return storage17;
            case 18: return storage18;
            case 19: return storage19;
            case 20: return storage20;
            case 21: return storage21;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 22");
        }
    }

    // Same mapping as getInt, used to fill the stream; an index outside 0..21 throws.
    @Override
    public void setInt(int index, int value) {
        switch (index) {
            case 0: this.storage0 = value; break;
            case 1: this.storage1 = value; break;
            case 2: this.storage2 = value; break;
            case 3: this.storage3 = value; break;
            case 4: this.storage4 = value; break;
            case 5: this.storage5 = value; break;
            case 6: this.storage6 = value; break;
            case 7: this.storage7 = value; break;
            case 8: this.storage8 = value; break;
            case 9: this.storage9 = value; break;
            case 10: this.storage10 = value; break;
            case 11: this.storage11 = value; break;
            case 12: this.storage12 = value; break;
            case 13: this.storage13 = value; break;
            case 14: this.storage14 = value; break;
            case 15: this.storage15 = value; break;
            case 16: this.storage16 = value; break;
            case 17: this.storage17 = value; break;
            case 18: this.storage18 = value; break;
            case 19: this.storage19 = value; break;
            case 20: this.storage20 = value; break;
            case 21: this.storage21 = value; break;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 22");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 22;
    }

    // The field count is fixed at 22, so resizing is refused.
    @Override
    public void setNumberOfIntegersOfStorage(int length) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    // No trace data is kept, so the chromatogram queries report none or zero length, and the value
    // and position getters throw UnsupportedOperationException.
    @Override
    public int getChromatogramValue(int sequenceIndex, int traceOffset) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasChromatogramValues(int traceChannel) {
        return false;
    }

    @Override
    public int getChromatogramPositionForResidue(int residueNumber) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    @Override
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
        return hasEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // -1 means each instance stores its own total length in storage int 1.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            // A fixed total is held in a static field, so it applies to every instance of this
            // class.
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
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
    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        namePatternObject = compactNamePattern;
    }

    // Changes the character set and code width for all instances at once; states is refreshed here
    // so the readers never see a stale table.
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy22IntegersNucleotideGraph.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy22IntegersNucleotideGraph.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    // Builds a mask of n low one-bits, for example 12 gives 4095, then recomputes the data offset
    // from the current end-gap settings.
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsForLength) {
        numberOfBitsUsedToStoreLength = bitsForLength;
        lengthMask = 0;
        // Doubling plus one avoids (1 << 32) - 1, which is 0 in Java because shift counts are
        // taken mod 32; with 32 bits the loop gives all ones.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Example: 12 length bits with end gaps and a per-instance total gives 12 + 32 + 32 = 76,
        // so codes start at bit 12 of int 2.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? Integer.SIZE : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? Integer.SIZE : 0);
    }

    // Recomputes the offset with the current length width, so the result is consistent whichever
    // of this and setNumberOfBitsUsedToStoreLengthStatic runs last.
    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        ImmutableSequenceBackedBy22IntegersNucleotideGraph.hasEndGaps = hasEndGaps;
        ImmutableSequenceBackedBy22IntegersNucleotideGraph.lengthOfSequenceIncludingEndGaps = lengthOfSequenceIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (ImmutableSequenceBackedBy22IntegersNucleotideGraph.hasEndGaps ? Integer.SIZE : 0) + (ImmutableSequenceBackedBy22IntegersNucleotideGraph.hasEndGaps && ImmutableSequenceBackedBy22IntegersNucleotideGraph.lengthOfSequenceIncludingEndGaps == -1 ? Integer.SIZE : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy22IntegersNucleotideGraph.hasTrims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    // Number of stream bits the character codes occupy, which is where the trim data starts.
    private int charSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    // Indexes count end gaps; with 3 leading gaps, 5 internal bases and a total of 10, index 2
    // gives '-', index 4 gives internal base 1 and index 8 gives '-'.
    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        int sdIndex = index - leadingGapsLength;
        if (sdIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(sdIndex);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int characterCode = getCharacterCode(index);
        // Codes at or above states.length carry a quality; the modulo strips it, so with 4 states
        // code 9 reads states[1].
        if(characterCode < states.length) {
            return states[characterCode];
        }
        return states[characterCode % states.length];
    }

    // lots of manual inlining to avoid method call overhead
    @Override
    public void getData(int sdStart, int length, byte[] bases, byte[] qualities, int offset) {
        if(length == 0) {
            return;
        }
        final int bitsPerBase = getBitsPerCharIncludingQuality();
        // Converts the start base to a stream bit, then splits it into an int index and a bit
        // within that int; for example start 3, 6 bits and offset 12 give bit 30, so int 0 at bit
        // 30.
        final int sdBitStart = sdStart * bitsPerBase + getCharSequenceDataBitOffset();
        int sdArrayIndex = sdBitStart >> 5; // bitStart / 32 (integer ints in storage)
        final int sdStartBitOffset = sdBitStart & 0x1f; // bitStart % 32 (integer ints in storage)

        // byte0 holds the not-yet-consumed bits of the current int shifted down to bit 0, and
        // bitsLeft counts how many of them remain.
        int byte0 = getInt(sdArrayIndex) >>> sdStartBitOffset;
        int bitsLeft = 32 - sdStartBitOffset;
        final int sequenceMask = (1 << bitsPerBase) - 1;

        final char[] states = getStates();
        final int charStateCardinality = states.length;
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, length, (byte) 0);
            }
            for(int i = 0; i < length; i++) {
                final int nextIth;
                // Subtracting first tells whether the whole code fits in the current int; when
                // exactly 0 bits remain, the next pass takes all bits from the next int because
                // byte0 has shifted down to zero.
                if((bitsLeft -= bitsPerBase) >= 0) {
                    nextIth = byte0 & sequenceMask;
                    byte0 >>>= bitsPerBase;
                } else {
                    // the value continues in the next storage int
                    final int bitsFromNext = -bitsLeft;
                    // The bits left in the current int become the high part and the low
                    // bitsFromNext bits of the next int the low part, matching getCharacterCode.
                    final int highPart = byte0 << bitsFromNext;
                    final int nextInt = getInt(++sdArrayIndex);
                    bitsLeft = 32 - bitsFromNext;
                    nextIth = highPart + (nextInt & ((1 << bitsFromNext) - 1));
                    byte0 = nextInt >>> bitsFromNext;
                }
                bases[offset++] = (byte) states[nextIth];
            }
        } else {
            int bitShift;
            int baseMask;
            int qualityShift;
            // For 4, 8 or 16 states the base is the low 2, 3 or 4 bits and the quality the bits
            // above; for example code 23 with 4 states gives base 23 & 3 = 3 and quality 23 >>> 2
            // = 5, the same as division.
            if(charStateCardinality == 4) {
                bitShift = 1;
                baseMask = 3;
                qualityShift = 2;
            }
            else if(charStateCardinality == 8) {
                bitShift = 1;
                baseMask = 7;
                qualityShift = 3;
            }
            else if(charStateCardinality == 16) {
                bitShift = 1;
                baseMask = 15;
                qualityShift = 4;
            }
            else {
                bitShift = 0;
                baseMask = 0;
                qualityShift = 0;
            }
            for(int i = 0; i < length; i++) {
                final int nextIth;
                if((bitsLeft -= bitsPerBase) >= 0) {
                    nextIth = byte0 & sequenceMask;
                    byte0 >>>= bitsPerBase;
                } else {
                    // the value continues in the next storage int
                    final int bitsFromNext = -bitsLeft;
                    final int highPart = byte0 << bitsFromNext;
                    final int nextInt = getInt(++sdArrayIndex);
                    bitsLeft = 32 - bitsFromNext;
                    nextIth = highPart + (nextInt & ((1 << bitsFromNext) - 1));
                    byte0 = nextInt >>> bitsFromNext;
                }
                if(bitShift != 0) {
                    bases[offset] = (byte) states[nextIth  & baseMask];
                    if(qualities != null) {
                        qualities[offset] = (byte) (nextIth >>> qualityShift);
                    }
                }
                else {
                    // For other state counts the code is split by division; for example 5 states
                    // and code 23 give quality 4 and base 3, and qualities are capped at 255
                    // before the byte cast.
                    int quality = 0;
                    int value = nextIth;
                    if(value >= charStateCardinality) {
                        quality = value / charStateCardinality;
                        if(quality > 255) {
                            quality = 255;
                        }
                        value = value % charStateCardinality;
                    }
                    bases[offset] = (byte) states[value];
                    if(qualities != null) {
                        qualities[offset] = (byte) quality;
                    }
                }
                offset++;
            }
        }
    }

    // Reads one code the same way as getData; example with offset 12 and 6 bits: index 5 spans
    // bits 42..47, all in int 1, giving (int1 >>> 10) & 63.
    int getCharacterCode(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startBitIndex = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int endBitIndex = startBitIndex + bitsPerChar - 1;
        final int startInt = startBitIndex >>> 5;
        final int endInt = endBitIndex >>> 5;
        final int rightIntPart = getInt(startInt);
        // shift right left part
        final int charDataMask = rightIntPart >>> (startBitIndex & 31);
        if (startInt == endInt) {
            // shift left right part to keep what we want from the left part
            return charDataMask & ((1 << bitsPerChar)-1);
        } else {
            // A code spans at most two ints; for index 3 (bits 30..35) the top 2 bits of int 0 are
            // shifted left by 4 and the low 4 bits of int 1 are added.
            assert startInt == endInt - 1;
            int leftIntPart = getInt(endInt);
            int numberOfRightBits = (endBitIndex & 31) + 1;
            return  (charDataMask << numberOfRightBits) + (leftIntPart & ((1 << numberOfRightBits) - 1));
        }
    }

    // General form of getCharacterCode for any stream bit and width, used for the trim lengths.
    private int readBits(int bitIndex, int numBitsToRead) {
        int endBitIndex = bitIndex + numBitsToRead - 1;
        int startInt = bitIndex >>> 5;
        int endInt = endBitIndex >>> 5;
        int rightIntPart = getInt(startInt);
        // shift right left part
        int charDataMask = rightIntPart >>> (bitIndex & 31);
        if (startInt == endInt) {
            // shift left right part to keep what we want from the left part
            return charDataMask & ((1 << numBitsToRead)-1);
        } else {
            assert startInt == endInt - 1;
            int leftIntPart = getInt(endInt);
            int numberOfRightBits = (endBitIndex & 31) + 1;
            return  (charDataMask << numberOfRightBits) + (leftIntPart & ((1 << numberOfRightBits) - 1));
        }
    }

    // Trim data follows directly after the last character code.
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + charSequenceBitLength();
    }

    // Name data follows the two trim lengths, each numberOfBitsUsedToStoreLength wide, hence the
    // doubling; without trims it starts at the trim offset.
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    // Length counts end gaps when they are in use, otherwise only the stored bases.
    @Override
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    // A '-' counts as present whenever end gaps are in use; other characters are looked up in the
    // set's case-sensitive index table first, so characters outside the set return false without
    // scanning.
    @Override
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }

        final SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
        int[] charIndices = characterSet.getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= charIndices.length) {
            return false;
        }
        if(charIndices[c] < 0) {
            return false;
        }

        int thisLength = getInternalSequenceLength();
        for (int i = 0; i < thisLength; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // End gaps are not stored as codes, so their count is length minus the internal length
        // before the interior is scanned.
        if (c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        final SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
        int[] charIndices = characterSet.getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= charIndices.length) {
            return count;
        }
        if(charIndices[c] < 0) {
            return count;
        }
        int thisLength = getInternalSequenceLength();
        for (int i = 0; i < thisLength; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    // The internal length sits after any end-gap ints: int 0 without end gaps, int 1 after the
    // leading-gap count, or int 2 when int 1 holds a per-instance total.
    @Override
    public int getInternalSequenceLength() {
        return  getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        } else {
            return getInt(0);
        }
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        } else {
            // Example: total 10, 3 leading gaps and 5 internal bases leave 2 trailing gaps.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    // The leading trim length is the first of the two fields after the character data; without
    // trims it is 0.
    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    // The trailing trim length is the second field, one length width after the leading one.
    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int numBits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + numBits, numBits);
    }

    @Override
    public int getSequenceLength() {
        return length();
    }

    // Index is checked against length() including end gaps; end-gap positions return
    // Integer.MIN_VALUE instead of a quality.
    @Override
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getQualityIndex(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int sdIndex = index - leadingGapsLength;
        if (sdIndex < getInternalSequenceLength()) {
            return getQualityIndex(sdIndex);
        }
        return Integer.MIN_VALUE;

    }

    // The quality is the code divided by the state count, for example code 23 with 4 states gives
    // 5.
    int getQualityIndex(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        return getCharacterCode(index) / getStates().length;

    }

    // Packs the character in the low bits and the quality from bit 8 up, so code 23 with 4 states
    // gives states[3] + (5 << 8).
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        final int characterCode = getCharacterCode(i);

        int base;
        final char[] states = getStates();
        final int numberOfAtgcsIgnoringGaps = states.length;
        if(characterCode < numberOfAtgcsIgnoringGaps) {
            base = states[characterCode];
        }
        else {
            base = states[characterCode % numberOfAtgcsIgnoringGaps];
        }

        if(hasSequenceQualities()) {
            base += (characterCode / numberOfAtgcsIgnoringGaps) << 8;
        }
        return base;
    }

    // Gaps before the leading-gap end or after the trailing-gap start are counted by arithmetic,
    // and only the interior is scanned; for example 3 leading gaps, trailing start 8 and range
    // 1..10 give 2 + 2 before scanning 3..8.
    @Override
    public int countGaps(int start, int end) {
        int countOfGaps = 0;
        // A range lying wholly inside the leading or trailing gaps is all gap.
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }
        if (start < getLeadingGapsLength()) {
            countOfGaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            countOfGaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // If the character set has no '-', interior positions cannot hold a gap, so the scan is
        // skipped.
        int dashCharIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
        if(dashCharIndex < 0) {
            return countOfGaps;
        }
        for (int i = start; i < end; i++) {
            if (charAt(i) == '-') {
                countOfGaps++;
            }
        }
        return countOfGaps;
    }

    // Without end gaps every position returns false with no range check; inside the gap regions,
    // negative or too-large positions are passed to reportIndexOutOfRange.
    @Override
    public boolean isEndGap(int position) {
        if (!hasEndGaps()) {
            return false;
        }
        if (position < getLeadingGapsLength()) {
            if(position < 0) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        if (position >= getTrailingGapsStartIndex()) {
            if(position >= length()) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        return false;
    }

    // The end-gap test runs first, so positions inside the end gaps return without decoding a
    // code.
    @Override
    public boolean isGap(int position) {
        return isEndGap(position) || (charAt(position) == '-');
    }


    // The accessor is held in a static field, so one value serves every instance of this class.
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy22IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

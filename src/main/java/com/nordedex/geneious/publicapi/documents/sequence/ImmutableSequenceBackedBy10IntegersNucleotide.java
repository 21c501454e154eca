/*
 * Stores an immutable nucleotide sequence bit-packed into ten int fields, while the layout (length
 * width, bits per character, end-gap and trim flags, alphabet) lives in static fields shared by
 * every instance of the class. The static setters fill that layout and recompute the length mask
 * and the bit offset where character data begins, so they have to run before any instance is read.
 * Reads go through getInt: header ints give leading gaps, an optional full length and the internal
 * length. unpackAt, getData and readBits then pull fixed-width codes for characters and trim
 * lengths, which charAt and the counting methods map through the states table.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy10IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Bit storage is read and written only through getInt and setInt; bit 0 of storage0 is bit 0
     * of the packed stream, and bit 32 is bit 0 of storage1.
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

    /**
     * These fields are class-wide, so a change made through a static setter changes how every
     * existing instance decodes its storage.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    /**
     * Bit index where the first character code starts; both setNumberOfBitsUsedToStoreLengthStatic
     * and setHasEndGapsStatic keep it up to date.
     */
    private static int dataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * A value of 0 makes getLengthOfSequenceIncludingEndGaps return 0, -1 means each instance
     * keeps its own full length in storage1, and any other value is one full length shared by all
     * instances.
     */
    private static int lengthWithEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    public ImmutableSequenceBackedBy10IntegersNucleotide() {
    }

    @Override
    public int getInt(int x) {
        // Only indices 0 to 9 match a case; negative or larger indices fall through to the
        // exception.
        switch(x) {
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
        }
        throw new IllegalArgumentException("invalid index "+x+". Expected less than 10");
    }

    @Override
    public void setInt(int x, int v) {
        switch(x) {
            case 0:
                storage0 = v;
                return;
            case 1:
                storage1 = v;
                return;
            case 2:
                storage2 = v;
                return;
            case 3:
                storage3 = v;
                return;
            case 4:
                storage4 = v;
                return;
            case 5:
                storage5 = v;
                return;
            case 6:
                storage6 = v;
                return;
            case 7:
                storage7 = v;
                return;
            case 8:
                storage8 = v;
                return;
            case 9:
                storage9 = v;
                return;
        }
        throw new IllegalArgumentException("invalid index "+x+". Expected less than 10");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 10;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        // The width is fixed at ten ints, so any request to change it throws, even one asking for
        // 10.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return endGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Resolves the static marker: 0 yields 0, -1 reads the per-instance full length from int
        // 1, and any other value is returned as the shared length.
        if(lengthWithEndGaps == 0) {
            return 0;
        }
        if(lengthWithEndGaps == -1) {
            return getInt(1);
        }
        return lengthWithEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw marker, so callers can see -1 or 0 where
        // getLengthOfSequenceIncludingEndGaps would resolve it.
        return lengthWithEndGaps;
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
        ImmutableSequenceBackedBy10IntegersNucleotide.namePatternObject = namePatternObject;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy10IntegersNucleotide.characterSet = characterSet;
        // The states array is cached so decoding can index a plain char array, with code c mapping
        // to states[c].
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy10IntegersNucleotide.bitsPerChar = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
        ImmutableSequenceBackedBy10IntegersNucleotide.lengthBits = lengthBits;
        // Builds a mask of lengthBits low one bits; for example, 12 bits gives 4095 (0xFFF), and
        // the internal length is read from a header int through this mask.
        lengthMask = 0;
        for(int i=0; i< ImmutableSequenceBackedBy10IntegersNucleotide.lengthBits; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The offset is the length field, plus one 32-bit int for leading gaps when end gaps are
        // on, plus another for a per-instance full length when lengthWithEndGaps is -1. With 16
        // length bits and both ints this is 16+32+32 = 80, so characters start at bit 16 of
        // storage2.
        dataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + ( (endGaps && lengthWithEndGaps == -1) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean b, int lengthIncludingEndGaps) {
        endGaps = b;
        lengthWithEndGaps = lengthIncludingEndGaps;
        // The offset is recomputed here too, so it is right whichever of the two static setters
        // runs last.
        dataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + ( (endGaps && lengthWithEndGaps == -1) ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean trims) {
        ImmutableSequenceBackedBy10IntegersNucleotide.trims = trims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return dataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    private int charDataBitLength() {
        // Total bits taken by all character codes, used to locate where trim data starts.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // With end gaps the index is in full-sequence coordinates: positions before the leading
        // gaps end, or at or after leading plus internal length, read as '-', and the rest shift
        // down into stored characters.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int tmp = getLeadingGapsLength();
        if(index < tmp) {
            return '-';
        }
        int ni = index - tmp;
        if(ni < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(ni);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // Codes at or above the alphabet size are reduced modulo it, so with 4 states a code of 13
        // reads as states[1]; the part above the alphabet is where
        // getCharAndQualityAtIgnoringEndGaps looks for a quality.
        int c = unpackAt(index);
        if(c < states.length) {
            return states[c];
        }
        return states[c % states.length];
    }

    /**
     * Copies length characters, starting at stored index index with end gaps not applied, into
     * data from offset onward. It streams bits across words rather than calling unpackAt for each
     * character.
     */
    @Override
    public void getData(int index, int length, byte[] data, byte[] qualities, int offset) {
        if(length == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int rawStartBitIndex = index*bitsPerChar + getCharSequenceDataBitOffset();
        int wordIndex = rawStartBitIndex >> 5;
        int bitIndex = rawStartBitIndex & 31;
        // The word is shifted with >>> so the next code sits in the low bits and the vacated high
        // bits are zero, which lets the spanning case below shift left without masking.
        int currentIntegerLeft = getInt(wordIndex) >>> bitIndex;
        int availableBitsLeftInIntegerLeft = 32-bitIndex;
        // The mask has bitsPerChar low ones; for example, 4 bits gives 15.
        int mask = (1 << bitsPerChar) -1;

        char[] states = getStates();
        int statesLength = states.length;
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                // When the caller passes a qualities array it is zero-filled, since this branch
                // has no stored qualities to copy.
                Arrays.fill(qualities, 0, length, (byte) 0);
            }
            for(int i=0; i<length; i++) {
                int bitsLeftInsideWord = availableBitsLeftInIntegerLeft - bitsPerChar;
                int c;
                if(bitsLeftInsideWord >= 0) {
                    c = currentIntegerLeft & mask;
                    currentIntegerLeft = currentIntegerLeft >>> bitsPerChar;
                    availableBitsLeftInIntegerLeft = bitsLeftInsideWord;
                } else {
                    c = currentIntegerLeft << -bitsLeftInsideWord;
                    wordIndex++;
                    currentIntegerLeft = getInt(wordIndex);
                    availableBitsLeftInIntegerLeft = 32 + bitsLeftInsideWord;
                    int nextWordMask = (1 << -bitsLeftInsideWord) - 1;
                    c += currentIntegerLeft & nextWordMask;
                    currentIntegerLeft = currentIntegerLeft >>> -bitsLeftInsideWord;
                }
                data[offset++] = (byte) states[c];
            }
        } else {
            boolean specializedQuality = false;
            int statesMask = 0;
            int qlShift = 0;
            // For alphabets of 4, 8 or 16 states, the state is the low 2, 3 or 4 bits of the code
            // and the quality is the bits above. Other sizes split the code by division and clamp
            // the quality to 255.
            if(statesLength == 4) {
                statesMask = 0x0003;
                qlShift = 2;
                specializedQuality = true;
            } else if(statesLength == 8) {
                statesMask = 0x0007;
                qlShift = 3;
                specializedQuality = true;
            } else if(statesLength == 16) {
                statesMask = 0x000F;
                qlShift = 4;
                specializedQuality = true;
            }

            for(int i=0; i<length; i++) {
                int bitsLeftInsideWord = availableBitsLeftInIntegerLeft - bitsPerChar;
                int c;
                if(bitsLeftInsideWord >= 0) {
                    c = currentIntegerLeft & mask;
                    currentIntegerLeft = currentIntegerLeft >>> bitsPerChar;
                    availableBitsLeftInIntegerLeft = bitsLeftInsideWord;
                } else {
                    c = currentIntegerLeft << -bitsLeftInsideWord;
                    wordIndex++;
                    currentIntegerLeft = getInt(wordIndex);
                    availableBitsLeftInIntegerLeft = 32 + bitsLeftInsideWord;
                    int nextWordMask = (1 << -bitsLeftInsideWord) - 1;
                    c += currentIntegerLeft & nextWordMask;
                    currentIntegerLeft = currentIntegerLeft >>> -bitsLeftInsideWord;
                }
                if(specializedQuality) {
                    data[offset] = (byte) states[c & statesMask];
                    if(qualities != null) {
                        qualities[offset] = (byte) (c >>> qlShift);
                    }
                } else {
                    int quality = 0;
                    if(c >= statesLength) {
                        quality = c / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        c = c % statesLength;
                    }
                    data[offset] = (byte) states[c];
                    if(qualities != null) {
                        qualities[offset] = (byte) quality;
                    }
                }
                offset++;
            }
        }

    }

    int unpackAt(int rawCharIndex) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startBitIndex = rawCharIndex*bitsPerChar + getCharSequenceDataBitOffset();
        // When the first and last bit of a code land in the same int, one shift and mask is
        // enough.
        int endBitIndex = startBitIndex + bitsPerChar - 1;
        int int0Index = startBitIndex >>> 5;
        int int1Index = endBitIndex >>> 5;
        int preBitShift = startBitIndex & 31;

        int p0 = getInt(int0Index);
        // The >>> shift leaves zeros above the remaining bits, so p0 << highBits below needs no
        // mask.
        p0 = p0 >>> preBitShift;
        if(int0Index == int1Index) {
            int mask = (1 << bitsPerChar) - 1;
            return p0 & mask;
        } else {
            // the character spans two adjacent integers
            assert int0Index == int1Index - 1;
            // Example: with offset 16 and 5 bits per char, index 3 covers bits 31 to 35. The
            // single bit at the top of storage0 becomes the high bit and the low 4 bits of
            // storage1 follow, matching how getData reassembles spanning codes.
            int highBits = (endBitIndex & 31) + 1;
            int p1 = getInt(int1Index);
            int mask = (1 << highBits) - 1;
            return (p0 << highBits) + (p1 & mask);
        }
    }

    private int readBits(int startBitIndex, int numBits) {
        // Uses the same extraction as unpackAt, but for any width from a raw bit index. numBits
        // must stay below 32, because 1 << 32 is 1 in Java and the mask would become 0.
        int endBitIndex = startBitIndex + numBits - 1;

        int int0Index = startBitIndex >>> 5;
        int int1Index = endBitIndex >>> 5;
        int preBitShift = startBitIndex & 31;

        int p0 = getInt(int0Index);
        p0 = p0 >>> preBitShift;
        if(int0Index == int1Index) {
            int mask = (1 << numBits) - 1;
            return p0 & mask;
        } else {
            assert int0Index == int1Index - 1;
            int highBits = (endBitIndex & 31) + 1;
            int p1 = getInt(int1Index);
            int mask = (1 << highBits) - 1;
            return (p0 << highBits) + (p1 & mask);
        }
    }

    /**
     *
     * @return the bit index where the first bit of trim offset data is stored (if there is any)
     */
    @Override
    public int getTrimDataBitOffset() {
        // Example: with offset 16, 4 bits per char and 10 characters, trim data starts at bit 56.
        return getCharSequenceDataBitOffset() + charDataBitLength();
    }

    /**
     *
     * @return the bit index where the first bit of name data is stored (if there is any)
     */
    @Override
    public int getNameDataBitOffset() {
        // Trims take two length-width fields, leading then trailing, so with 16 length bits name
        // data starts 32 bits after trim data; without trims it starts right after the characters.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // With end gaps the length covers the gap positions; otherwise it is the stored character
        // count.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap in full-sequence coordinates; without end gaps the
        // leading length is 0, so this equals the internal length.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {

        // A '-' is reported present as soon as the layout has end gaps.
        if(c=='-' && hasEndGaps()) {
            return true;
        }
        // Characters outside the case-sensitive index table, or mapped to a negative index, return
        // false without scanning; otherwise every stored character is decoded in turn.
        int[] cs = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= cs.length) {
            return false;
        }
        if(cs[c] < 0) {
            return false;
        }
        int l = getInternalSequenceLength();
        for(int i=0; i<l; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c=='-' && hasEndGaps()) {
            // End gaps add the gap positions, full length minus internal length, before stored '-'
            // characters are counted.
            count += length() - getInternalSequenceLength();
        }
        int[] cs = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= cs.length) {
            return count;
        }
        if(cs[c] < 0) {
            return count;
        }
        int l = getInternalSequenceLength();
        for(int i=0; i<l; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of the first int after the gap ints: storage0
        // without end gaps, storage1 with them, and storage2 when each instance also keeps its own
        // full length.
        int index = 0;
        if(hasEndGaps()) {
            index = 1;
            if(lengthWithEndGaps == -1) {
                index++;
            }
        }
        return getInt(index) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a full length of 100 with 10 leading gaps and 80 stored characters leaves 10
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim length is the first length-width field after the character codes.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int lengthBits = getNumberOfBitsUsedToStoreLength();
        // The trailing trim length follows one length width further on.
        return readBits(getTrimDataBitOffset() + lengthBits, lengthBits);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        // End-gap positions have no quality and report Integer.MIN_VALUE. Stored positions go to
        // qualityIgnoringEndGaps, which throws UnsupportedOperationException here because
        // hasSequenceQualities returns false.
        if(hasEndGaps()) {
            int tmp = getLeadingGapsLength();
            if(index < tmp) {
                return Integer.MIN_VALUE;
            }
            int ni = index - tmp;
            if(ni < getInternalSequenceLength()) {
                return qualityIgnoringEndGaps(ni);
            }
            return Integer.MIN_VALUE;
        } else {
            return qualityIgnoringEndGaps(index);
        }
    }

    int qualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The quality is the part of the code above the alphabet, found by dividing by the number
        // of states.
        return unpackAt(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int v = unpackAt(index);
        char[] cs = getStates();
        int l = cs.length;
        int c;
        if(v < l) {
            c = cs[v];
        } else {
            c = cs[v % l];
        }
        // Any quality is added above bit 8 of the character; with hasSequenceQualities false, the
        // result is just the character.
        if(hasSequenceQualities()) {
            int q = v / l;
            c = c + (q << 8);
        }
        return c;
    }

    @Override
    public int countGaps(int start, int end) {
        int gaps = 0;
        // Ranges ending before the leading gaps end, or starting in the trailing gaps, are all
        // gap, so end - start is returned. The test is end < leading, so a range ending exactly at
        // the boundary goes through the clipping below.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }

        // Example: with 5 leading gaps and 10 stored characters (trailing start 15), range 2 to 20
        // counts 3 leading gaps and moves start to 5, then adds 5 trailing gaps and moves end to
        // 15, then scans positions 5 to 14.
        if(start < getLeadingGapsLength()) {
            gaps = gaps + getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            gaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // Inner positions are scanned only when '-' is a character the alphabet can store.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=start; i<end; i++) {
                if(charAt(i) == '-') {
                    gaps++;
                }
            }
        }
        return gaps;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Out-of-range indices are passed to reportIndexOutOfRange before the end-gap answer is
        // returned.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                reportIndexOutOfRange(index);
            }
            return true;
        }
        return false;

    }

    @Override
    public boolean isGap(int index) {
        if(isEndGap(index)) {
            return true;
        }
        return charAt(index) == '-';
    }

    /**
     * The accessor is held per class like the layout fields, so one accessor serves all instances.
     */
    private static ConstructorAccessor constructorAccessor;

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy10IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

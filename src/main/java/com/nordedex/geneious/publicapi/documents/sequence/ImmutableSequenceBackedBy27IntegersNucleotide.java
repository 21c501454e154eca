/*
 * Stores an immutable nucleotide sequence bit-packed into 27 int fields, while the layout settings
 * (length-field width, bits per character, end-gap and trim flags, character set and name pattern)
 * sit in static fields shared by every instance of the class. The packed bits hold, in order:
 * optional end-gap header ints, a length field, the packed characters, optional leading and
 * trailing trim lengths, and then the start of name data. getInt and setInt map indices onto the
 * fields. readPackedChar, readBits and getData decode values that may straddle two ints. Character
 * accessors map packed values through the states array and report end-gap positions as '-'.
 * Instances decode correctly only after the static setters have configured the layout.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Each instance owns only the 27 packed ints; changing any static setting changes how every
 * existing instance of this class is decoded.
 */
class ImmutableSequenceBackedBy27IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

/**
 * Bit offsets run from bit 0 of packedInt0 up through bit 31, then continue at bit 0 of the next
 * field.
 */
private int packedInt0;
private int packedInt1;
private int packedInt2;
private int packedInt3;
private int packedInt4;
private int packedInt5;
private int packedInt6;
private int packedInt7;
private int packedInt8;
private int packedInt9;
private int packedInt10;
private int packedInt11;
private int packedInt12;
private int packedInt13;
private int packedInt14;
private int packedInt15;
private int packedInt16;
private int packedInt17;
private int packedInt18;
private int packedInt19;
private int packedInt20;
private int packedInt21;
private int packedInt22;
private int packedInt23;
private int packedInt24;
private int packedInt25;
private int packedInt26;
/**
 * Width in bits of the internal-length field, and also of each trim field.
 */
private static int lengthBits;
private static int bitsPerChar;
private static int lengthMask;
/**
 * Bit where packed characters begin: the length field, plus one 32-bit int for leading gaps when
 * end gaps are on, plus another for the total length when lengthIncludingEndGaps is -1.
 */
private static int charSequenceDataBitOffset;
private static boolean endGaps;
private static boolean trims;
/**
 * -1 means each instance stores its own total length in int 1; any other value is returned as the
 * total for all instances.
 */
private static int lengthIncludingEndGaps;
private static char[] states;
private static SequenceCharacterSets.CharacterSet characterSet;
private static Object compactNamePattern;
private static ConstructorAccessor constructorAccessor;

public ImmutableSequenceBackedBy27IntegersNucleotide() {
}

@Override
@SuppressWarnings({"SwitchStatementWithoutDefaultBranch"})
public int getInt(int index) {
    // The bit readers reach here with bitOffset >> 5, so any read past bit 863 (27*32-1) ends in
    // the IllegalArgumentException below.
    switch(index) {
        case 0: return packedInt0;
        case 1: return packedInt1;
        case 2: return packedInt2;
        case 3: return packedInt3;
        case 4: return packedInt4;
        case 5: return packedInt5;
        case 6: return packedInt6;
        case 7: return packedInt7;
        case 8: return packedInt8;
        case 9: return packedInt9;
        case 10: return packedInt10;
        case 11: return packedInt11;
        case 12: return packedInt12;
        case 13: return packedInt13;
        case 14: return packedInt14;
        case 15: return packedInt15;
        case 16: return packedInt16;
        case 17: return packedInt17;
        case 18: return packedInt18;
        case 19: return packedInt19;
        case 20: return packedInt20;
        case 21: return packedInt21;
        case 22: return packedInt22;
        case 23: return packedInt23;
        case 24: return packedInt24;
        case 25: return packedInt25;
        case 26: return packedInt26;
    }
    throw new IllegalArgumentException("invalid index " +index+". Expected less than 27");
}

@Override
@SuppressWarnings({"SwitchStatementWithoutDefaultBranch"})
public void setInt(int index, int value) {
    // Same index-to-field mapping as getInt; indices outside 0..26 fall through to the exception.
    switch (index) {
        case 0: packedInt0 = value; return;
        case 1: packedInt1 = value; return;
        case 2: packedInt2 = value; return;
        case 3: packedInt3 = value; return;
        case 4: packedInt4 = value; return;
        case 5: packedInt5 = value; return;
        case 6: packedInt6 = value; return;
        case 7: packedInt7 = value; return;
        case 8: packedInt8 = value; return;
        case 9: packedInt9 = value; return;
        case 10: packedInt10 = value; return;
        case 11: packedInt11 = value; return;
        case 12: packedInt12 = value; return;
        case 13: packedInt13 = value; return;
        case 14: packedInt14 = value; return;
        case 15: packedInt15 = value; return;
        case 16: packedInt16 = value; return;
        case 17: packedInt17 = value; return;
        case 18: packedInt18 = value; return;
        case 19: packedInt19 = value; return;
        case 20: packedInt20 = value; return;
        case 21: packedInt21 = value; return;
        case 22: packedInt22 = value; return;
        case 23: packedInt23 = value; return;
        case 24: packedInt24 = value; return;
        case 25: packedInt25 = value; return;
        case 26: packedInt26 = value; return;
    }
    throw new IllegalArgumentException("invalid index " +index+". Expected less than 27");
}
@Override
public int getNumberOfIntegersOfStorage() {
    // Fixed capacity of 27*32 = 864 bits for every header, character and trim field.
    return 27;
}

@Override
public void setNumberOfIntegersOfStorage(int numberOfEntries) {
    // The size is fixed by the field count, so resizing is always rejected.
    throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
}

@Override
public boolean hasSequenceQualities() {
    // Always false here, so getData takes its plain branch and getQualityIgnoringEndGaps throws.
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
    // A shared total of 0 is returned as is; -1 sends the read to int 1, which follows the
    // leading-gap count in int 0.
    if (lengthIncludingEndGaps == 0) {
        return 0;
    }
    if (lengthIncludingEndGaps == -1) {
        return getInt(1);
    }
    return lengthIncludingEndGaps;
}

@Override
public int getLengthOfSequenceIncludingEndGapsStatic() {
    // Returns the raw shared setting, including the -1 sentinel.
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
    return compactNamePattern;
}

@Override
protected void setCompactNamePatternStatic(Object compactNamePattern) {
    // The assignment goes to a static field, so the pattern is shared by every instance.
    this.compactNamePattern = compactNamePattern;
}

@Override
public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
    // Both the character set and its states array are static, so all instances decode through the
    // same table.
    this.characterSet = characterSet;
    this.states = characterSet.getCharacterSet();
    this.bitsPerChar = bitsPerChar;
}

@Override
public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
    lengthBits = numberOfBits;
    // Rebuilds the mask as lengthBits one-bits, e.g. 5 bits gives 1, 3, 7, 15, 31.
    lengthMask = 0;
    for (int i=0; i<lengthBits; i++) {
        lengthMask = lengthMask*2+1;
    }

    // The offset is recomputed here and in setHasEndGapsStatic, so either setter can be called
    // last; e.g. 12 length bits with end gaps and a per-instance total give 12+32+32 = 76.
    charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength()+(endGaps ? 32 : 0)+(endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
}

@Override
public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
    this.endGaps = hasEndGaps;
    this.lengthIncludingEndGaps = lengthOfSequenceIncludingEndGaps;

    // Same formula as in setNumberOfBitsUsedToStoreLengthStatic; the two must stay identical.
    charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + (endGaps && lengthIncludingEndGaps == -1 ? 32 : 0);
}

@Override
protected void setHasTrimsStatic(boolean hasTrims) {
    this.trims = hasTrims;
}

@Override
protected int getCharSequenceDataBitOffset() {
    return charSequenceDataBitOffset;
}

@Override
public boolean hasTrims() {
    return trims;
}

private int charSequenceBitLength() {
    // Bits taken by the internal characters, e.g. 3 bits each for 100 characters gives 300.
    return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
}

@Override
public char charAt(final int index) {
    // E.g. with 2 leading gaps, 5 internal characters and total 10, indices 0-1 and 7-9 give '-'
    // and indices 2-6 read internal characters 0-4.
    if (!hasEndGaps()) {
        return charAtIgnoringEndGaps(index);
    }
    final int leadingGaps = getLeadingGapsLength();
    if (index < leadingGaps) {
        return '-';
    }

    final int adjustedIndex = index - leadingGaps;
    if (adjustedIndex < getInternalSequenceLength()) {
        return charAtIgnoringEndGaps(adjustedIndex);
    }
    return '-';
}

@Override
public char charAtIgnoringEndGaps(final int index) {
    final int packedChar = readPackedChar(index);
    final char[] states = ImmutableSequenceBackedBy27IntegersNucleotide.states;
    // Values at or past states.length carry a quality above the character index; the modulo keeps
    // only the character, e.g. with 4 states the value 13 gives states[1].
    if (packedChar < states.length) {
        return states[packedChar];
    } else {
        return states[packedChar % states.length];
    }
}

@Override
public void getData(int offset, final int length, byte[] dataToPopulate, byte[] qualityToPopulate, int arrayOffset) {
    // Returning before any getInt call keeps a zero-length request from touching storage.
    if (length == 0) {
        return;
    }
    int numberOfBitsPerCharIncludingQualities = getBitsPerCharIncludingQuality();
    // Absolute bit of the first requested character; >> 5 picks the storage int and & 31 picks the
    // bit within it.
    int bitOffset = offset * numberOfBitsPerCharIncludingQualities + getCharSequenceDataBitOffset();
    int offsetInEachInteger = bitOffset >> 5;
    int bitOffsetInCurrentInt = bitOffset & 31;

    // thisInt holds the unread bits of the current int shifted down to bit 0 with zeros above
    // them, and bitsLeftInCurrentInt counts those bits.
    int thisInt = getInt(offsetInEachInteger) >>> bitOffsetInCurrentInt;
    int bitsLeftInCurrentInt = 32-bitOffsetInCurrentInt;

    int characterMask = (1<<numberOfBitsPerCharIncludingQualities)-1;

    char[] states = getStates();
    int numberOfCharacters = states.length;
    int characterVal;
    int nextBitsLeftInCurrentInt;
    if (!hasSequenceQualities()) {
        if (qualityToPopulate != null) {
            // Zeroes entries 0 to length-1 of the quality array, since no qualities are stored.
            Arrays.fill(qualityToPopulate, 0, length, (byte)0);
        }
        for (int i=0; i<length; i++) {
            nextBitsLeftInCurrentInt = bitsLeftInCurrentInt - numberOfBitsPerCharIncludingQualities;
            if (nextBitsLeftInCurrentInt >= 0) {
                characterVal = (thisInt & characterMask);
                thisInt >>>= numberOfBitsPerCharIncludingQualities;
                bitsLeftInCurrentInt = nextBitsLeftInCurrentInt;
            } else {
                // The character straddles two ints: the remaining bits of the current int become
                // the high part and the low bits of the next int the low part, e.g. 3 bits with 2
                // left gives (current << 1) + (next & 1); with exactly 0 bits left this branch
                // takes everything from the next int.
                int bitsUsedFromNextInt = -nextBitsLeftInCurrentInt;
                int bitsToUseFromCurrentInt = thisInt << bitsUsedFromNextInt;
                thisInt = getInt(++offsetInEachInteger);
                int bitsToUseFromNextInt = (thisInt & ((1<<bitsUsedFromNextInt)-1));
                bitsLeftInCurrentInt = 32-bitsUsedFromNextInt;
                characterVal = bitsToUseFromCurrentInt+bitsToUseFromNextInt;
                thisInt >>>= bitsUsedFromNextInt;
            }
            dataToPopulate[arrayOffset++] = (byte)states[characterVal];
        }
    }
    else {
        // For power-of-two state counts the character and quality can be split with a mask and shift
        final int mask;
        final int mask2;
        final int length2;
        // For 4, 8 or 16 states the low log2(states) bits are the character and the rest the
        // quality, e.g. 4 states and value 13 give 13&3 = 1 and 13>>>2 = 3, matching 13%4 and
        // 13/4.
        if (numberOfCharacters == 4) {
            mask = 0x01;
            mask2 = 3;
            length2 = 2;
        }
        else if (numberOfCharacters == 8) {
            mask = 0x01;
            mask2 = 7;
            length2 = 3;
        }
        else if (numberOfCharacters == 16) {
            mask = 0x01;
            mask2 = 15;
            length2 = 4;
        }
        else {
            // Other state counts use division below; a mask of 0 marks this case.
            mask = 0x00;
            mask2 = 0x00;
            length2 = 0;
        }
        for (int i=0; i<length; i++) {
            nextBitsLeftInCurrentInt = bitsLeftInCurrentInt - numberOfBitsPerCharIncludingQualities;
            if (nextBitsLeftInCurrentInt >= 0) {
                characterVal = (thisInt & characterMask);
                thisInt >>>= numberOfBitsPerCharIncludingQualities;
                bitsLeftInCurrentInt = nextBitsLeftInCurrentInt;
            } else {
                int bitsUsedFromNextInt = -nextBitsLeftInCurrentInt;
                int bitsToUseFromCurrentInt = thisInt << bitsUsedFromNextInt;
                thisInt = getInt(++offsetInEachInteger);
                int bitsToUseFromNextInt = (thisInt & ((1<<bitsUsedFromNextInt)-1));
                bitsLeftInCurrentInt = 32-bitsUsedFromNextInt;
                characterVal = bitsToUseFromCurrentInt+bitsToUseFromNextInt;
                thisInt >>>= bitsUsedFromNextInt;
            }

            if (mask != 0x00) {
                dataToPopulate[arrayOffset] = (byte)states[characterVal&mask2];
                if (qualityToPopulate != null) {
                    qualityToPopulate[arrayOffset] = (byte)(characterVal >>> length2);
                }
            }
            else {
                int quality = 0;
                // Values below the state count have quality 0; larger values split as
                // quality*states+character, with quality capped at 255.
                if (characterVal >= numberOfCharacters) {
                    quality = characterVal / numberOfCharacters;
                    if (quality > 255) {
                        quality = 255;
                    }
                    characterVal = characterVal % numberOfCharacters;
                }
                dataToPopulate[arrayOffset] = (byte)states[characterVal];
                if (qualityToPopulate != null) {
                    qualityToPopulate[arrayOffset] = (byte)quality;
                }
            }
            arrayOffset++;
        }
    }
}

// Reads the packed character value (including any quality) stored at the given index
int readPackedChar(final int offset) {
    // Random-access form of getData's loop, where a character spans at most two ints. E.g. 3 bits
    // at bit 40 lie wholly in int 1, giving (int1 >>> 8) & 7, while at bit 30 the 2 bits from int
    // 0 are shifted left 1 and bit 0 of int 1 is added.
    int numberOfBitsPerCharIncludingQualities = getBitsPerCharIncludingQuality();
    final int bitOffset = offset * numberOfBitsPerCharIncludingQualities + getCharSequenceDataBitOffset();
    final int endCharBitOffset = bitOffset + numberOfBitsPerCharIncludingQualities - 1;
    final int firstIntIndex = bitOffset >>> 5;
    final int lastIntIndex = endCharBitOffset >>> 5;

    int rangePortion = getInt(firstIntIndex) >>> (bitOffset & 0x1F);
    if (firstIntIndex == lastIntIndex) {
        return rangePortion & ((1 << numberOfBitsPerCharIncludingQualities) - 1);
    }
    assert firstIntIndex == lastIntIndex-1;
    // Number of bits taken from the second int, e.g. a character ending at bit 32 gives (32&31)+1
    // = 1.
    final int numBitsUsedInFirstInt = (endCharBitOffset & 0x1F)+1;
    return (rangePortion << numBitsUsedInFirstInt) + (getInt(lastIntIndex) & ((1 << numBitsUsedInFirstInt) -1));
}

// Reads a value of the given bit length starting at the given bit offset
private int readBits(int bitOffset, final int length) {
    // Same two-int extraction as readPackedChar but with an explicit width, used for the trim
    // fields.
    final int endBitOffset = bitOffset + length - 1;
    final int firstIntIndex = bitOffset >>> 5;
    final int lastIntIndex = endBitOffset >>> 5;

    int rangePortion = getInt(firstIntIndex) >>> (bitOffset & 0x1F);
    if (firstIntIndex == lastIntIndex) {
        return rangePortion & ((1 << length) - 1);
    }
    assert firstIntIndex == lastIntIndex-1;
    final int numBitsUsedInFirstInt = (endBitOffset & 0x1F)+1;
    return (rangePortion << numBitsUsedInFirstInt) + (getInt(lastIntIndex) & ((1 << numBitsUsedInFirstInt) -1));
}

@Override
public int getTrimDataBitOffset() {
    // Trim fields follow the last internal character directly.
    return getCharSequenceDataBitOffset()+charSequenceBitLength();
}

@Override
public int getNameDataBitOffset() {
    // When trims are present, name data follows two lengthBits-wide trim fields; otherwise it
    // starts at the trim offset.
    return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
}

public int length() {
    // With end gaps the length includes the gap positions; otherwise only stored characters count.
    if(hasEndGaps())
        return getLengthOfSequenceIncludingEndGaps();
    return getInternalSequenceLength();
}

@Override
public int getTrailingGapsStartIndex() {
    // Index just past the last internal character, e.g. 2 leading gaps and 5 characters give 7.
    return getLeadingGapsLength()+getInternalSequenceLength();
}

@Override
public boolean contains(char c) {
    // With end gaps enabled, '-' is reported present before any scan.
    if (c == '-' && hasEndGaps()) {
        return true;
    }
    // Characters missing from the case-sensitive index table cannot be stored, so they are
    // rejected without scanning.
    int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
    if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
        return false;
    }
    for (int i=0, len=getInternalSequenceLength(); i<len; i++) {
        if (charAtIgnoringEndGaps(i) == c) {
            return true;
        }
    }
    return false;
}

@Override
public int count(char c) {
    int count = 0;
    if (c == '-' && hasEndGaps()) {
        // Adds every end-gap position first, e.g. total 10 with 5 internal characters adds 5.
        count += length() - getInternalSequenceLength();
    }

    int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
    if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
        return count;
    }
    for (int i=0, len=getInternalSequenceLength(); i<len; i++) {
        if (charAtIgnoringEndGaps(i) == c) {
            count++;
        }
    }
    return count;
}

@Override
public int getInternalSequenceLength() {
    // The length field is in int 0 without end gaps, in int 1 after the leading-gap int, or in int
    // 2 when int 1 holds a per-instance total.
    int lengthWithQualitiesAndEndGaps = getInt(!hasEndGaps() ? 0 : (lengthIncludingEndGaps == -1 ? 2 : 1));
    // The mask drops the character bits that share this int above the length field.
    int lengthWithQualities = lengthWithQualitiesAndEndGaps & getLengthMask();
    return lengthWithQualities;
}

@Override
public int getLeadingGapsLength() {
    if (!hasEndGaps()) {
        return 0;
    }
    // With end gaps, the whole of int 0 is the leading-gap count.
    return getInt(0);
}

@Override
public int getTrailingGapsLength() {
    if (!hasEndGaps()) {
        return 0;
    }
    // E.g. total 10, 2 leading gaps and 5 characters leave 3 trailing gaps.
    return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
}

@Override
public int getLeadingTrimLength() {
    if (!hasTrims()) {
        return 0;
    }
    int trimDataBitOffset = getTrimDataBitOffset();
    // Leading trim is the first lengthBits-wide field after the characters; trailing trim is the
    // second.
    return readBits(trimDataBitOffset, getNumberOfBitsUsedToStoreLength());
}

@Override
public int getTrailingTrimLength() {
    if (!hasTrims()) {
        return 0;
    }
    int lengthBits = getNumberOfBitsUsedToStoreLength();
    int trimDataBitOffset = getTrimDataBitOffset() + lengthBits;
    return readBits(trimDataBitOffset, lengthBits);
}

public int getSequenceLength() {
    return length();
}

public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
    // Checked against length(), which includes end gaps when present.
    if (index < 0 || index >= length()) {
        throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
    }
    if (!hasEndGaps()) {
        return getQualityIgnoringEndGaps(index);
    }

    int leadingGaps = getLeadingGapsLength();
    if (index < leadingGaps) {
        // End-gap positions have no quality and return Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    int adjustedIndex = index - leadingGaps;
    if (adjustedIndex < getInternalSequenceLength()) {
        return getQualityIgnoringEndGaps(adjustedIndex);
    }
    return Integer.MIN_VALUE;
}

int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
    // hasSequenceQualities is false in this class, so this always throws
    // UnsupportedOperationException.
    if (!hasSequenceQualities()) {
        throw new UnsupportedOperationException();
    }
    return readPackedChar(index) / getStates().length;
}

@Override
public int getCharAndQualityAtIgnoringEndGaps(int index) {
    final int packedChar = readPackedChar(index);
    final char[] states = getStates();
    final int statesLength = states.length;
    int result;
    if (packedChar < statesLength) {
        result = (states[packedChar]);
    }
    else {

        result = (states[packedChar%statesLength]);
    }
    // Quality would occupy bits 8 and up; here hasSequenceQualities is false, so only the
    // character is returned.
    if (hasSequenceQualities()) {
        result = result + ((packedChar / statesLength)<<8);
    }
    return result;
}

@Override
public int countGaps(int start, int end) {
    int gapCount = 0;
    // The range is half-open; if it lies wholly inside leading or trailing gaps, every position
    // counts as a gap.
    if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
        return end-start;
    }
    // Clamps to the internal region while counting the clipped gaps, e.g. start 0, end 9, 2
    // leading, trailing from 7 counts 2+2 and then scans 2..6.
    if (start < getLeadingGapsLength()) {
        gapCount += getLeadingGapsLength() - start;
        start = getLeadingGapsLength();
    }
    if (end > getTrailingGapsStartIndex()) {
        gapCount += end-getTrailingGapsStartIndex();
        end = getTrailingGapsStartIndex();
    }
    // If '-' is not in the character set, no internal position can be a gap, so the scan is
    // skipped.
    if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
        return gapCount;
    }
    for (int i=start; i<end; i++) {
        if (charAt(i) == '-') {
            gapCount++;
        }
    }
    return gapCount;
}

@Override
public boolean isEndGap(int i) {
    if(!hasEndGaps()) {
        return false;
    }
    // Indices are passed to reportIndexOutOfRange only inside the end-gap checks; without end gaps
    // no bounds check happens here.
    if (i < getLeadingGapsLength()) {
        if (i<0) {
            reportIndexOutOfRange(i);
        }
        return true;
    }
    if (i >= getTrailingGapsStartIndex()) {
        if (i>=length()) {
            reportIndexOutOfRange(i);
        }
        return true;
    }
    return false;
}

@Override
public boolean isGap(int i) {
    // The short-circuit reads charAt only for positions that are not end gaps.
    return isEndGap(i) || charAt(i) == '-';
}

@Override
public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
    // Stored statically like the other layout settings, so it is shared by every instance.
    this.constructorAccessor = constructorAccessor;
}

@Override
public ConstructorAccessor getConstructorAccessorStatic() {
    return constructorAccessor;
}
}

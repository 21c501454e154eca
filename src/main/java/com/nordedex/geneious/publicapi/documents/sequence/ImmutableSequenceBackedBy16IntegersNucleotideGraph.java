/*
 * Reads a nucleotide sequence that is bit-packed into sixteen 32-bit int fields, decoding
 * residues, qualities, end gaps and trims on demand. The layout (how many bits hold the length,
 * bits per residue, end-gap mode, trims, alphabet) lives in static fields, so each setter called
 * on any instance changes how every instance of the class is decoded. The offset setters must run
 * before any read, because the computed data offset feeds each accessor. Reads pass through
 * getInt, which maps word indexes 0 to 15 onto the fields. getPackedCharacterCode and getData then
 * pull bit fields that may straddle two words.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * The sixteen words give a fixed capacity of 512 bits, which must hold the length header, the
 * packed residues and any trim fields; reading past word 15 makes getInt throw.
 */
class ImmutableSequenceBackedBy16IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    /**
     * With end gaps, word 0 is the leading gap count and the internal length sits in word 1, or in
     * word 2 when word 1 holds the total gapped length. Without end gaps the length sits in word
     * 0. The length occupies the low bits of its word and packed residues follow.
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

    public ImmutableSequenceBackedBy16IntegersNucleotideGraph() {}

    /**
     * Valid offsets are 0 to 15. Any other value, negative ones included, throws
     * IllegalArgumentException with the same "less than 16" message.
     */
    public int getInt(int offset) {
        switch (offset) {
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

            default:
                throw new IllegalArgumentException("invalid index " + offset + ". Expected less than 16");
        }
    }

    /**
     * Uses the same 0 to 15 mapping as getInt, so a word written here is what getInt returns for
     * that offset.
     */
    public void setInt(int offset, int value) {
        switch (offset) {
            case 0:

                storageWord0 = value;
                return;

            case 1:

                storageWord1 = value;
                return;

            case 2:

                storageWord2 = value;
                return;

            case 3:

                storageWord3 = value;
                return;

            case 4:

                storageWord4 = value;
                return;

            case 5:

                storageWord5 = value;
                return;

            case 6:

                storageWord6 = value;
                return;

            case 7:

                storageWord7 = value;
                return;

            case 8:

                storageWord8 = value;
                return;

            case 9:

                storageWord9 = value;
                return;

            case 10:

                storageWord10 = value;
                return;

            case 11:

                storageWord11 = value;
                return;

            case 12:

                storageWord12 = value;
                return;

            case 13:

                storageWord13 = value;
                return;

            case 14:

                storageWord14 = value;
                return;

            case 15:

                storageWord15 = value;
                return;

            default:
                throw new IllegalArgumentException("invalid index " + offset + ". Expected less than 16");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 16;
    }

    /**
     * The storage size is fixed at 16 words, so this always throws whatever count is passed.
     */
    public void setNumberOfIntegersOfStorage(int intCount) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    // Layout settings shared by all instances of this class
    private static int sharedLengthBits;
    private static int sharedBitsPerChar;
    /**
     * Holds lengthBits low one-bits, used to strip packed residue bits from the word that holds
     * the internal length.
     */
    private static int sharedLengthMask;
    /**
     * Bit position where the first packed residue starts. It is recomputed by both
     * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic, so whichever runs last sees
     * both values.
     */
    private static int sharedDataBitOffset;
    private static boolean sharedHasEndGaps;
    private static boolean sharedHasTrims;
    /**
     * 0 makes the gapped length read as 0, and -1 means each instance stores its own gapped length
     * in word 1. Any other value is one gapped length shared by all instances.
     */
    private static int sharedLengthIncludingEndGaps;
    private static char[] sharedStates;
    private static SequenceCharacterSets.CharacterSet sharedCharacterSet;
    private static Object sharedNamePattern;
    private static ConstructorAccessor sharedConstructorAccessor;
    /**
     * Always true here, so getData always takes its quality branch and getQualityForResidue never
     * throws its UnsupportedOperationException.
     */
    public boolean hasSequenceQualities() {
        return true;
    }
    /**
     * No chromatogram data is stored, so the value and position getters throw and the has-queries
     * report false.
     */
    public int getChromatogramValue(int residueIndex, int chromatogramIndex) throws IndexOutOfBoundsException {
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

    public int getNumberOfBitsUsedToStoreLength() {
        return sharedLengthBits;
    }

    public int getLengthMask() {
        return sharedLengthMask;
    }

    public boolean hasEndGaps() {
        return sharedHasEndGaps;
    }

    /**
     * Turns the shared sentinel into a length. For example, -1 reads word 1 of this instance,
     * while 350 returns 350 for every instance.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if (sharedLengthIncludingEndGaps == 0) {
            return 0;
        } else if (sharedLengthIncludingEndGaps == -1) {
            return getInt(1);
        }
        return sharedLengthIncludingEndGaps;
    }

    /**
     * Returns the raw shared setting, including the 0 and -1 sentinels, without resolving -1 to a
     * per-instance length.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return sharedLengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return sharedBitsPerChar;
    }

    public char[] getStates() {
        return sharedStates;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return sharedCharacterSet;
    }

    public Object getNamePatternObject() {
        return sharedNamePattern;
    }

    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        sharedNamePattern = compactNamePattern;
    }

    /**
     * Caches the character set's state array so decoding indexes it directly. bitsPerChar counts
     * the quality bits too, not only the bits needed for the alphabet.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet charSet, int bitsPerChar) {
        sharedCharacterSet = charSet;
        sharedStates = charSet.getCharacterSet();
        sharedBitsPerChar = bitsPerChar;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        sharedLengthBits = numberOfBitsUsedToStoreLength;
        sharedLengthMask = 0;
        // Builds lengthBits one-bits by shifting in a 1 each pass; for 10 bits the mask ends at
        // 1023.
        for (int i = 0; i < sharedLengthBits; i++) {
            sharedLengthMask = 2 * sharedLengthMask + 1;
        }
        // With end gaps and a per-instance total (-1) and 10 length bits, data starts at 10 + 32 +
        // 32 = 74, i.e. bit 10 of word 2, right after the length.
        sharedDataBitOffset = getNumberOfBitsUsedToStoreLength() + (sharedHasEndGaps ? 32 : 0) + (sharedHasEndGaps && sharedLengthIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * Also refreshes the data offset, since end-gap mode decides how many 32-bit header words
     * precede the length.
     */
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        sharedHasEndGaps = hasEndGaps;
        sharedLengthIncludingEndGaps = lengthIncludingEndGaps;
        sharedDataBitOffset = getNumberOfBitsUsedToStoreLength() + (sharedHasEndGaps ? 32 : 0) + (sharedHasEndGaps && sharedLengthIncludingEndGaps == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        sharedHasTrims = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return sharedDataBitOffset;
    }

    public boolean hasTrims() {
        return sharedHasTrims;
    }

    /**
     * Counts only the packed residue bits, not leading or trailing end gaps, because gaps are not
     * stored per position.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Maps a gapped index onto stored residues. For example, with 3 leading gaps and 10 stored
     * residues, indexes 0 to 2 and 13 onward give '-', and index 5 reads stored residue 2.
     */
    public char charAt(int charIndex) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(charIndex);
        }
        int gapLength = getLeadingGapsLength();
        if (charIndex < gapLength) {
            return '-';
        }
        int adjustedCharIndex = charIndex - gapLength;
        if (adjustedCharIndex < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(adjustedCharIndex);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int charIndex) {
        int rawCharcterCode = getPackedCharacterCode(charIndex);

        char[] states = sharedStates;
        if (rawCharcterCode < states.length)
            return states[rawCharcterCode];
        // Codes at or above the alphabet size carry quality in their upper part, so the remainder
        // picks the residue; with 4 states, code 14 gives states[2].
        return states[rawCharcterCode % states.length];
    }

    /**
     * Note that qualities may be unavailable for this sequence, in which case a non-null qualities array is filled with zeros
     *
     * @param start       the starting index to retrieve data, zero-based
     * @param length      the number of bases/qualities to retrieve
     * @param bases       allocated array of sufficient size to hold all bases. Cannot be null.
     * @param qualities   allocated array of sufficient size to hold all qualities. Can be null.
     * @param arrayOffset offset to the bases array to write data
     */
    @Override
    public void getData(int start, int length, byte[] bases, byte[] qualities, int arrayOffset) {
        // Returns before touching storage, so an empty request never reads a word.
        if (length == 0) {
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // Absolute bit position of residue start; >> 5 picks the word and & 31 the bit within it,
        // and the unsigned shift leaves only that word's unread bits, zero-filled above.
        int readIndex = start * bitsPerChar + getCharSequenceDataBitOffset();
        int currentWordIndex = readIndex >> 5;
        int bitOffsetWithinWord = readIndex & 31;
        int currentWord = getInt(currentWordIndex) >>> bitOffsetWithinWord;
        int bitsRemainingInCurrentWord = 32 - bitOffsetWithinWord;
        // Low bitsPerChar one-bits; e.g. 6 bits gives 63.
        int bitBoundsMask = (1 << bitsPerChar) - 1;
        final char[] characters = getStates();
        final int alphabetSize = characters.length;

        // Never taken in this class, since hasSequenceQualities returns true; it decodes each code
        // as a plain state index.
        if (!hasSequenceQualities()) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, length, (byte) 0);
            }

            for (int i = 0; i < length; i++) {
                final int codeWithoutQuality;
                // Negative means the code runs past the current word. When exactly 0 bits were
                // left, currentWord is already 0, so the whole code comes from the next word.
                int bitsRemaining = bitsRemainingInCurrentWord - bitsPerChar;
                if (bitsRemaining >= 0) {
                    // Char code is within the bounds of this word. Great, easy case, no more work to do
                    codeWithoutQuality = currentWord & bitBoundsMask;
                    currentWord >>>= bitsPerChar;
                    bitsRemainingInCurrentWord = bitsRemaining;
                } else {
                    // Char code spans two word boundaries, need to read in next word
                    // We call the bits on the lower end of the character code "Suffix" bits as they make up the end of the character code
                    // Conversely we call the bits on the higher end of the character code "Prefix"

                    int suffixBits = -bitsRemaining;
                    // Bits still held from the earlier word form the high part of the code, so
                    // they move up by the number of bits taken from the next word. For example, 6
                    // bits per char with 2 bits left: those 2 bits shift up by 4, and the next
                    // word's low 4 bits fill in below.
                    int characterCodePrefixBits = currentWord << suffixBits;
                    currentWordIndex++;
                    currentWord = getInt(currentWordIndex);
                    bitsRemainingInCurrentWord = 32 - suffixBits;
                    int prefixMask = (1 << suffixBits) - 1;
                    int characterCodeSuffixBits = currentWord & prefixMask;
                    codeWithoutQuality = characterCodePrefixBits + characterCodeSuffixBits;
                    currentWord >>>= suffixBits;
                }
                bases[arrayOffset++] = (byte) characters[codeWithoutQuality];
            }
        } else {
            int characterSetMask;
            int qualityBitsToShiftRight;
            boolean isQualityEmbeddedInCharactersAlphabet;
            // For alphabets of 4, 8 or 16 states the residue is the low 2, 3 or 4 bits and the
            // rest is quality, which equals the division used for other sizes.
            if (alphabetSize == 4) {
                isQualityEmbeddedInCharactersAlphabet = true;
                characterSetMask = 3;
                qualityBitsToShiftRight = 2;
            } else if (alphabetSize == 8) {
                isQualityEmbeddedInCharactersAlphabet = true;
                characterSetMask = 7;
                qualityBitsToShiftRight = 3;
            } else if (alphabetSize == 16) {
                isQualityEmbeddedInCharactersAlphabet = true;
                characterSetMask = 15;
                qualityBitsToShiftRight = 4;
            } else {
                // Other alphabet sizes cannot be split by masking, so quality is recovered by
                // division and the residue by remainder below.
                isQualityEmbeddedInCharactersAlphabet = false;
                characterSetMask = 0;
                qualityBitsToShiftRight = 0;
            }

            for (int i = 0; i < length; i++) {
                final int codeWithoutQuality;
                int bitsRemaining = bitsRemainingInCurrentWord - bitsPerChar;
                if (bitsRemaining >= 0) {
                    // Char code is within the bounds of this word. Great, easy case, no more work to do
                    codeWithoutQuality = currentWord & bitBoundsMask;
                    currentWord >>>= bitsPerChar;
                    bitsRemainingInCurrentWord = bitsRemaining;
                } else {
                    // Char code spans two word boundaries, need to read in next word
                    // We call the bits on the lower end of the character code "Suffix" bits as they make up the end of the character code
                    // Conversely we call the bits on the higher end of the character code "Prefix"

                    int suffixBits = -bitsRemaining;
                    int characterCodePrefixBits = currentWord << suffixBits;
                    currentWordIndex++;
                    currentWord = getInt(currentWordIndex);
                    bitsRemainingInCurrentWord = 32 - suffixBits;
                    int prefixMask = (1 << suffixBits) - 1;
                    int characterCodeSuffixBits = currentWord & prefixMask;
                    codeWithoutQuality = characterCodePrefixBits + characterCodeSuffixBits;
                    currentWord >>>= suffixBits;
                }

                if (isQualityEmbeddedInCharactersAlphabet) {
                    bases[arrayOffset] = (byte) characters[codeWithoutQuality & characterSetMask]; //the low bits hold the character
                    if (qualities != null) {
                        qualities[arrayOffset] = (byte)(codeWithoutQuality >>> qualityBitsToShiftRight); // the remaining bits represent the quality of the base
                    }
                } else {
                    int quality = 0;
                    int codeWithQuality = codeWithoutQuality;
                    // For example, with 5 states, code 47 gives quality 9 and residue index 2.
                    // Codes below the alphabet size keep quality 0.
                    if (codeWithQuality >= alphabetSize) {
                        quality = codeWithQuality / alphabetSize;
                        if (quality > 255) {
                            // quality is capped at 255
                            quality = 255;
                        }
                        codeWithQuality = codeWithQuality % alphabetSize;

                    }
                    bases[arrayOffset] = (byte)characters[codeWithQuality];
                    if (qualities != null) {
                        qualities[arrayOffset] = (byte)quality;
                    }
                }
                arrayOffset++;
            }
        }
    }

    /**
     * @param residueIndex
     * @return the character code packed in the data block for the corresponding position. This is not necessarily the same as the character and residue quality
     * pair that would be returned by <code>charAtIgnoringEndGaps(int residueIndex)</code> as when we do not embed quality in the character code,
     * the quality would be stored in higher bit values of the returned integer
     */
    int getPackedCharacterCode(int residueIndex) {
        // Random-access form of the decoding in getData, using the same bit order, so both give
        // the same code for a residue.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitIndex = residueIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int bitIndexEnd = bitIndex + bitsPerChar - 1;
        int wordIndex = bitIndex >>> 5;
        int wordIndexEnd = bitIndexEnd >>> 5;

        // Shifting out the bits below the start leaves the unused high end zero-filled, so the
        // prefix needs no mask before it is shifted.
        int currentWord = getInt(wordIndex) >>> (bitIndex & 31);
        if (wordIndex == wordIndexEnd) {
            // the char code fits in this word
            return currentWord & ((1 << bitsPerChar) - 1);
        }
        assert wordIndex == wordIndexEnd - 1;

        // Counts how many low bits of the next word belong to the code. For example, 6 bits
        // starting at bit 30 end at bit 35, so 4 bits come from the next word and 2 from this one.
        final int suffixBits = (bitIndexEnd & 31) + 1;
        int characterCodePrefixBits = currentWord << suffixBits;
        currentWord = getInt(wordIndexEnd);
        int prefixMask = (1 << suffixBits) - 1;
        int characterCodeSuffixBits = currentWord & prefixMask;
        int rawCharacterCode = characterCodePrefixBits + characterCodeSuffixBits;
        return rawCharacterCode;
    }

    /**
     * Same two-word read as getPackedCharacterCode but for any field width; used for the trim
     * lengths.
     */
    private int readBits(int bitIndex, int length) {
        int bitIndexEnd = bitIndex + length - 1;
        int wordIndex = bitIndex >>> 5;
        int wordIndexEnd = bitIndexEnd >>> 5;

        int currentWord = getInt(wordIndex) >>> (bitIndex & 31);
        if (wordIndex == wordIndexEnd) {
            // the requested bits fit in this word
            return currentWord & ((1 << length) - 1);
        }
        assert wordIndex == wordIndexEnd - 1;

        final int suffixBits = (bitIndexEnd & 31) + 1;
        int characterCodePrefixBits = currentWord << suffixBits;
        currentWord = getInt(wordIndexEnd);
        int prefixMask = (1 << suffixBits) - 1;
        int characterCodeSuffixBits = currentWord & prefixMask;
        int rawCharacterCode = characterCodePrefixBits + characterCodeSuffixBits;
        return rawCharacterCode;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim fields follow directly after the last packed residue, so their position moves with
        // the internal length.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two length-sized trim fields, leading then trailing, sit before the name data when trims
        // are present; otherwise the name starts at the trim offset.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the gapped length comes from the shared setting or word 1; otherwise only
     * stored residues count.
     */
    public int length() {
        if (hasEndGaps())
            return getLengthOfSequenceIncludingEndGaps();
        else
            return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // A '-' is reported present whenever end-gap mode is on, without checking that any end gap
        // is non-empty.
        if (c == '-' && hasEndGaps()) {
            return true;
        } else {
            int[] alphaIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
            // Characters outside the lookup table, or with a negative index, cannot appear in the
            // stored residues, so the scan is skipped.
            if (c >= 0 && c < alphaIndex.length) {
                if (alphaIndex[c] < 0) {
                    return false;
                }

                int length = getInternalSequenceLength();

                for (int i = 0; i < length; i++) {
                    if (charAtIgnoringEndGaps(i) == c) {
                        return true;
                    }
                }

                return false;
            } else {
                return false;
            }
        }
    }

    public int count(char c) {
        int instanceCount = 0;
        if (c == '-' && hasEndGaps()) {
            // Adds every leading and trailing end gap, e.g. gapped length 20 with 10 stored
            // residues adds 10, before any stored '-' are counted.
            instanceCount += length() - getInternalSequenceLength();
        }

        int[] alphaIndex = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < alphaIndex.length) {
            if (alphaIndex[c] < 0) {
                return instanceCount;
            }

            int length = getInternalSequenceLength();

            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    instanceCount++;
                }
            }
            return instanceCount;
        } else {
            return instanceCount;
        }
    }

    public int getInternalSequenceLength() {
        // Chooses the word that holds the length per the header layout and masks off the residue
        // bits sharing it.
        return getInt(hasEndGaps() ? (sharedLengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        } else {
            return getInt(0);
        }
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        } else {
            // Whatever the leading gaps and stored residues do not cover is trailing gap; e.g. 20
            // - 3 - 10 gives 7.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    public int getLeadingTrimLength() {
        if (!hasTrims())
            return 0;
        // The leading trim occupies the first lengthBits bits of the trim block.
        int startOffset = getTrimDataBitOffset();
        int lengthOfLength = getNumberOfBitsUsedToStoreLength();
        return readBits(startOffset, lengthOfLength);
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int lengthOfLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading trim field, one length width further on.
        int startOffset = getTrimDataBitOffset() + lengthOfLength;
        return readBits(startOffset, lengthOfLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Indexes are checked against the gapped length, and positions inside end gaps return
     * Integer.MIN_VALUE rather than a quality.
     */
    public int getSequenceQuality(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (residueIndex < 0 || residueIndex >= length())
            throw new IndexOutOfBoundsException("Index " + residueIndex + " is not in the range 0->" + length());
        if (!hasEndGaps()) {
            return getQualityForResidue(residueIndex);
        } else {
            int leadingGapLength = getLeadingGapsLength(); // Quality undefined within the leading end gaps
            if (residueIndex < leadingGapLength)
                return Integer.MIN_VALUE;
            int nongapPosition = residueIndex - leadingGapLength;
            if (nongapPosition < getInternalSequenceLength()) {
                return getQualityForResidue(nongapPosition);
            } else {
                return Integer.MIN_VALUE; //Quality undefined within the trailing end gaps
            }
        }
    }

    int getQualityForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Quality is the part of the packed code above the alphabet; with 4 states, code 14 gives
        // quality 3.
        return getPackedCharacterCode(residueIndex) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int charIndex) {
        int rawCharcterCode = getPackedCharacterCode(charIndex);
        int result;
        char[] states = getStates();

        int length = states.length;
        if (rawCharcterCode < length)
            result = states[rawCharcterCode];
        else
            result = states[rawCharcterCode % length];
        if (hasSequenceQualities()) {
            // The residue character stays in the low byte and quality is added shifted by 8; with
            // 4 states, code 14 gives states[2] + (3 << 8), i.e. states[2] + 768.
            result += ((rawCharcterCode / length) << 8); // add the quality as the second least significant byte
        }
        return result;
    }

    public int countGaps(int startIndex, int stopIndex) {
        int gaps = 0;
        // The range is half-open [startIndex, stopIndex); a range wholly in the leading or
        // trailing end gaps counts every position as a gap.
        if (stopIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return stopIndex - startIndex;
        }
        // Clips the range to the stored residues, counting the clipped end-gap positions first.
        // For example, with 3 leading gaps and trailing gaps from 13, range 1 to 15 counts 2 + 2
        // and then scans 3 to 13.
        if (startIndex < getLeadingGapsLength()) {
            gaps += (getLeadingGapsLength() - startIndex);
            startIndex = getLeadingGapsLength();
        }

        if (stopIndex > getTrailingGapsStartIndex()) {
            gaps += (stopIndex - getTrailingGapsStartIndex());
            stopIndex = getTrailingGapsStartIndex();
        }

        // Stored residues are scanned for '-' only when '-' is in the character set, since
        // otherwise none can be stored.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < stopIndex; i++) {
                if (charAt(i) == '-') {
                    gaps++;
                }
            }
        }

        return gaps;
    }


    /**
     * Both end-gap branches hand out-of-range indexes to reportIndexOutOfRange. If that call
     * returns, the index is still answered as an end gap.
     */
    public boolean isEndGap(int i) {
        if (!hasEndGaps()) {
            return false;
        }

        if (i < getLeadingGapsLength()) {
            if (i < 0) {
                reportIndexOutOfRange(i);
            }

            return true;
        } else if (i >= getTrailingGapsStartIndex()) {
            if (i >= length()) {
                reportIndexOutOfRange(i);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean isGap(int i) {
        // Covers both gaps implied by the end-gap header and '-' characters stored among the
        // residues.
        return isEndGap(i) || charAt(i) == '-';
    }

    /**
     * Stored in static state, so the accessor is shared by every instance rather than held per
     * sequence.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor c) {
        sharedConstructorAccessor = c;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return sharedConstructorAccessor;
    }

}

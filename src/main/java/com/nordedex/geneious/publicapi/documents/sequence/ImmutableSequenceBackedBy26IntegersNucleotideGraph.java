/*
 * Stores a nucleotide sequence with per-residue qualities as a bit-packed record in 26 int fields,
 * and decodes residues, qualities, end gaps and trims from it. The layout is held in static fields
 * set through the *Static methods: the bits used for lengths, the bits per character, the
 * character states, whether end gaps and trims exist, and where character data starts. Every
 * instance of the class therefore follows one layout. Each accessor reads words through getInt,
 * starts from getCharSequenceDataBitOffset, and decodes a packed value whose low part indexes
 * getStates and whose high part is the quality. Both setNumberOfBitsUsedToStoreLengthStatic and
 * setHasEndGapsStatic must have run before any read, since the data offset depends on both.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy26IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    /**
     * Without end gaps, word 0 holds the internal length in its low bits. With end gaps, word 0
     * holds the leading gap count, then word 1 holds the full length (only when the static length
     * is -1), then the next word holds the internal length. Packed characters, trim lengths and
     * name data follow bit by bit after that.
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
    private int storageWord23;
    private int storageWord24;
    private int storageWord25;


    /**
     * Layout settings shared by all instances; they are written only through the *Static setters
     * below and read by every decoding method.
     */
    private static int lengthBitCount;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * First bit of packed character data: lengthBitCount, plus 32 for the leading gap word, plus
     * 32 more for an explicit full-length word. For example, 20 length bits with end gaps and a -1
     * full length give 20+32+32 = 84, which is bit 20 of word 2.
     */
    private static int charSequenceDataBitOffset;
    private static boolean endGaps;
    private static boolean trims;
    /**
     * Either 0, or -1 (the full length is then read per instance from word 1), or a fixed full
     * length common to every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;


    public ImmutableSequenceBackedBy26IntegersNucleotideGraph() {
    }

    @Override
    public int getInt(int index) {
        // Maps a word index to its field. The 26 words give 832 bits, so a layout whose data runs
        // past bit 831 makes a decoder hit the default branch.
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
            case 23:
                return storageWord23;
            case 24:
                return storageWord24;
            case 25:
                return storageWord25;
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 26");
        }
    }

    @Override
    public void setInt(int index, int i) {
        // Each call replaces all 32 bits of a word, including any packed characters that share the
        // word with a length field.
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
            case 23:
                    storageWord23 = i;
                break;
            case 24:
                    storageWord24 = i;
                break;
            case 25:
                    storageWord25 = i;
                break;
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 26");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 26;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntsOfStorage) {
        // The word count is fixed by the 26 fields, so it cannot be changed.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always true here, so getData takes its quality branch and getQuality never throws
        // UnsupportedOperationException.
        return true;
    }

    /**
     * No chromatogram data is kept in the packed words: the has* methods report false, the length
     * is 0 and the per-residue getters throw.
     */
    public int getChromatogramValue(int part, int residueIndex) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int part) {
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
        return lengthBitCount;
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
        //-1 means the full length is stored in the second storage word
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        // Any other value is the static full length, the same for every instance.
        return lengthOfSequenceIncludingEndGaps;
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
    public Object getNamePatternObject()  {
        return namePatternObject;
    }

    @Override
    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy26IntegersNucleotideGraph.namePatternObject = namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy26IntegersNucleotideGraph.characterSet = characterSet;
        // states holds the set's character array, which the decoders index by residue number.
        states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy26IntegersNucleotideGraph.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBitCount) {
        ImmutableSequenceBackedBy26IntegersNucleotideGraph.lengthBitCount = lengthBitCount;
        // Builds lengthBitCount low one bits, so 5 bits give 31. With 32 bits the doubling
        // overflows to -1, which has all 32 bits set.
        lengthMask = 0;
        for(int i = 0; i < lengthBitCount; i++) {
            lengthMask = lengthMask*2+1;
        }
        // Recomputed here and in setHasEndGapsStatic from the values each has at the time, so the
        // offset is right once both setters have run, in either order.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + ((endGaps && (lengthOfSequenceIncludingEndGaps == -1)) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int sequenceLengthIncludingEndGaps) {
        endGaps = hasEndGaps;
        lengthOfSequenceIncludingEndGaps = sequenceLengthIncludingEndGaps;
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + ((endGaps && (lengthOfSequenceIncludingEndGaps == -1)) ? 32 : 0);

    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy26IntegersNucleotideGraph.trims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return trims;
    }

    /**
     * Bits taken by the packed characters; for example, 10 residues at 8 bits take 80 bits, and
     * trim data starts right after them.
     */
    private int getCharSequenceBitLength() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();        
    }


    @Override
    public char charAt(int index) {
        // Coordinates include end gaps. With 3 leading gaps and 10 internal residues, index 2
        // gives '-', index 5 maps to internal index 2, and index 13 falls past the residues and
        // gives '-'. Indexes at or past length() are not rejected; they also yield '-'.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if (index < leadingGaps) {
            return '-';
        }
        index -= leadingGaps;
        if (index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        // Assume trailing gap, no need to check
        return '-';
    }
    
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int packedCharIndex = getPackedCharIndex(index);
        char[] states = ImmutableSequenceBackedBy26IntegersNucleotideGraph.states;
        // A packed value below the state count carries quality 0 and indexes the states directly.
        // A larger value carries the quality in its high part, which the modulo strips.
        if(packedCharIndex < states.length) {
            return states[packedCharIndex];
        }
        return states[packedCharIndex % states.length];
    }    

    /**
     * @param start the index of the first character to get
     * @param length the number of characters to get
     * @param residues the output residues
     * @param qualities the output qualities.
     * @param offset the index in the output arrays at which to write the first character
     */
    @Override
    public void getData(int start, int length, byte[] residues, byte[] qualities, int offset) {
        // Returning before any word is read keeps getInt from being asked for a word past 25 when
        // start points just after the last stored bit.
        if(length == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // start is an index into the packed residues, not a gap-adjusted coordinate. For example,
        // start 3 at 8 bits with data offset 52 is bit 76: word 2 at shift 12, leaving 20 bits in
        // the current word.
        int storageBitOffset = start*bitsPerChar + getCharSequenceDataBitOffset();
        //32 bits per storage word
        int index = storageBitOffset >> 5;
        int shift = storageBitOffset & 31;
        int bits = getInt(index) >>> shift;
        int bitsLeft = 32-shift;
        // Mask of bitsPerChar ones, so 8 bits give 255.
        int bitMask = (1 << bitsPerChar) - 1;
        char[] outChars = getStates();
        int charSetLength = outChars.length;
        int value;
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, length, (byte)0);
            }
            for(int i = 0; i < length; i++) {
                // Same word-spanning extraction as the quality loop below; here each value indexes
                // the states directly.
                int newBitsLeft = bitsLeft - bitsPerChar;
                if(newBitsLeft >= 0) {
                    value = bits & bitMask;
                    bits >>>= bitsPerChar;
                    bitsLeft = newBitsLeft;
                }
                else {
                    int diff = -newBitsLeft;
                    value = bits << diff;
                    bits = getInt(++index);
                    bitsLeft = 32-diff;
                    value += (bits & ((1 << diff) - 1));
                    bits>>>=diff;
                }
                residues[offset] = (byte)outChars[value];
                ++offset;
            }
        }
        else {
            int qualityMask;
            boolean hasValidQualityMask;
            int qualityShift;
            // For 4, 8 or 16 states, the residue index is the low 2, 3 or 4 bits and the quality
            // is the rest, matching value % n and value / n. For example, 4 states and value 46
            // give residue 2 and quality 11.
            if(charSetLength == 4) {
                hasValidQualityMask = true;
                qualityMask = 3;
                qualityShift = 2;
            }
            else if(charSetLength == 8) {
                hasValidQualityMask = true;
                qualityMask = 7;
                qualityShift = 3;
            }
            else if(charSetLength == 16) {
                hasValidQualityMask = true;
                qualityMask = 15;
                qualityShift = 4;
            }
            else {
                // Other state counts fall back to division in the loop below.
                hasValidQualityMask = false;
                qualityMask = 0;
                qualityShift = 0;
            }

            for(int i = 0; i < length; i++) {
                int newBitsLeft = bitsLeft - bitsPerChar;
                if(newBitsLeft >= 0) {
                    value = bits & bitMask;
                    bits >>>= bitsPerChar;
                    bitsLeft = newBitsLeft;
                }
                else {
                    // A value split across words keeps the leftover bits of the current word as
                    // its high part and takes its low diff bits from the next word. With 4
                    // leftover bits and 8 bits per char, diff is 4, so value is the leftover
                    // shifted up 4 plus the next word's low 4 bits, and that word is then shifted
                    // down by 4.
                    int diff = -newBitsLeft;
                    value = bits << diff;
                    bits = getInt(++index);
                    bitsLeft = 32-diff;
                    value += (bits & ((1 << diff) - 1));
                    bits>>>=diff;
                }

                if(hasValidQualityMask) {
                    residues[offset] = (byte)outChars[value & qualityMask];
                    if(qualities != null) {
                        qualities[offset] = (byte)(value >>> qualityShift);
                    }
                }
                else {
                    // Values below the state count have quality 0. Otherwise quality is value / n
                    // capped at 255; for example, 5 states and value 1287 give quality 257, capped
                    // to 255, and residue 1287 % 5 = 2.
                    int quality=0;
                    if(value >= charSetLength) {
                        quality = value / charSetLength;
                        // Clamp to the range of an unsigned byte
                        if(quality > 255) {
                            quality = 255;
                        }
                        value = value % charSetLength;
                    }
                    residues[offset] = (byte)outChars[value];
                    if(qualities != null) {
                        qualities[offset] = (byte)quality;
                    }
                }
                ++offset;
            }
        }
    }

    /**
     * Returns the raw packed value (quality times state count plus residue index) of internal
     * residue sourceCharIndex, read whole from one word or split across two.
     */
    int getPackedCharIndex(int sourceCharIndex) {
        int bitsPerChar = getBitsPerCharIncludingQuality();

        // A character (includes gap symbol) can occupy up to two words (int) in the payload
        int storageBitOffset = (sourceCharIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        // s is the last bit of the value, so t and u are the words holding its first and last
        // bits. For example, data offset 16, 6 bits per char and index 2 span bits 28 to 33, in
        // words 0 and 1.
        int s = storageBitOffset+bitsPerChar-1;
        int t = storageBitOffset>>>5;
        int u = s>>>5;
        // Does the the char fit into one word?
        int value = getInt(t) >>> (storageBitOffset & 31);
        if(t == u) {
            return value & ((1<<bitsPerChar)-1);
        }
        // A value of up to 32 bits touches at most two adjacent words.
        assert(t == u-1);
        // It doesn't, read second word
        int g = (s & 31)+1;
        value <<= g;
        value += (getInt(u) & ((1<<g)-1));
        return value;
    }
    
    /**
     * Same two-word read as getPackedCharIndex, applied to an arbitrary field; the trim lengths
     * are read through it.
     */
    private int readBitField(int bitOffset, int numberOfBits) {        
        int s = bitOffset+numberOfBits-1;
        int t = bitOffset>>>5;
        int u = s>>>5;
        // Does the the field fit into one word?
        int value = getInt(t) >>> (bitOffset & 31);
        if(t == u) {
            return value & ((1<<numberOfBits)-1);
        }
        assert(t == u-1);
        // It doesn't, read second word
        int g = (s & 31)+1;
        value <<= g;
        value += (getInt(u) & ((1<<g)-1));
        return value;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data directly follows the last packed character.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims exist, two length-sized trim fields (leading, then trailing) precede the name
        // data, so 20 length bits move the name offset by 40.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // With end gaps the reported length includes them; otherwise it is the stored internal
        // length.
        if(hasEndGaps()) {
           return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // First trailing-gap coordinate; 3 leading gaps and 10 residues give 13.
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char base) {
        // With end gaps, '-' counts as present without scanning the residues.
        if (base == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the character set cannot occur in the packed data, so the scan is
        // skipped.
        if (base < 0 || base >= indexByCharacter.length || indexByCharacter[base] < 0) {
            return false;
        }
        int len = getInternalSequenceLength();
        for (int i = 0; i < len; i++) {
            if (charAtIgnoringEndGaps(i) == base) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char base) {
        int count = 0;
         if (base == '-' && hasEndGaps()) {
            // End-gap positions count as '-': the full length minus the internal length.
            count += (length() - getInternalSequenceLength());
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (base < 0 || base >= indexByCharacter.length || indexByCharacter[base] < 0) {
            return count;
        }
        int len = getInternalSequenceLength();
        for (int i = 0; i < len; i++) {
            if (charAtIgnoringEndGaps(i) == base) {
                count++;
            }
        }
        return count;
    }

    /**
     * The mask keeps only the length bits, because packed characters start right after them in the
     * same word. With 20 length bits, bits 20 to 31 of that word already hold residue data.
     */
    @Override
    public int getInternalSequenceLength() {
        // With end gaps the internal length follows the leading gap count, and also the full length when that is stored explicitly (-1)
        return getInt(hasEndGaps() ? ((lengthOfSequenceIncludingEndGaps == -1) ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // When end gaps exist, word 0 is given entirely to the leading gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Whatever remains after the leading gaps and residues; a full length of 100 with 3
        // leading gaps and 90 residues gives 7.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-sized field after the character data.
        return readBitField(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int n = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the field right after the leading trim.
        return readBitField(getTrimDataBitOffset()+n, n);
    }

    public int getSequenceLength() {
        return length();
    }


    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // index is a full coordinate including end gaps; positions inside either end gap return
        // Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQuality(index);
        }
        int leadingGaps = getLeadingGapsLength();
        if (index < leadingGaps) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGaps;
        if (index < getInternalSequenceLength()) {
            return getQuality(index);
        }
        return Integer.MIN_VALUE;
    }

    int getQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Quality is the high part of the packed value; value 46 with 4 states gives 11.
        return getPackedCharIndex(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int charIndex = getPackedCharIndex(index);
        char[] characters = getStates();
        int numberOfCharacters = characters.length;
        int residue;
        if(charIndex < numberOfCharacters) {
            residue = characters[charIndex];
        }
        else {
            residue = characters[charIndex % numberOfCharacters];
        }
        if(hasSequenceQualities()) {
            // The residue character sits in the low 8 bits and the quality above it, so quality 11
            // adds 11 << 8 = 2816 to the character code.
            residue += ((charIndex / numberOfCharacters) << 8);
        }
        return residue;
    }

    @Override
    public int countGaps(int start, int end) {
        int r = 0;
        // A range lying wholly in the leading or trailing gaps is all gaps. Otherwise the parts
        // inside end gaps are counted and clipped off; with 3 leading gaps, range 1 to 8 adds 2
        // and continues from 3.
        if ((end < getLeadingGapsLength()) || (start >= getTrailingGapsStartIndex())) {
            return end - start;
        }
        if (start < getLeadingGapsLength()) {
            r += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            r += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // If '-' is not in the character set, no internal residue can be a gap, so the scan is
        // skipped.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return r;
        }
        for (int i = start; i < end; i++) {
            if (charAt(i) == '-') {
                r++;
            }
        }
        return r;
    }
    
    @Override
    public boolean isEndGap(int coordinate) {
        if (!hasEndGaps()) {
            return false;
        }
        // Negative coordinates go to reportIndexOutOfRange before the leading-gap answer, and
        // coordinates at or past length() likewise go there before the trailing-gap answer.
        if (coordinate < getLeadingGapsLength()) {
            if (coordinate < 0) {
                reportIndexOutOfRange(coordinate);
            }
            return true;
        }
        if (coordinate < getTrailingGapsStartIndex()) {
            return false;
        }
        if (coordinate >= length()) {
            reportIndexOutOfRange(coordinate);
        }
        // Assume trailing gap, no need to check
        return true;
    }
    
    @Override
    public boolean isGap(int coordinate) {
        // The short-circuit leaves charAt for coordinates outside the end gaps, where an internal
        // '-' is still a gap.
        return isEndGap(coordinate) || charAt(coordinate) == '-';
    }

    /**
     * Shared per class like the layout fields, and only stored and returned here.
     */
    private static ConstructorAccessor constructorAccessor;
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy26IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

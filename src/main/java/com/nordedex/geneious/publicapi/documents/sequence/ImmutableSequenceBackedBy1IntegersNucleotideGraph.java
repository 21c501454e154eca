/*
 * Stores a nucleotide sequence with per-base qualities packed as bit fields in one int, while the
 * layout (length width, bits per base, end gaps, trims, character set) lives in static fields
 * shared by every instance of the class. The static setters configure that layout;
 * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic each recompute the character-data
 * offset from the current statics, so the offset reflects both only once both have been called.
 * Readers go through getInt: the length and end-gap words come first, then the packed base values,
 * then the two optional trim lengths, with name data after them. Each packed value holds a state
 * index plus quality times the number of states.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy1IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    /**
     * The only per-instance state; every field the class decodes is read through getInt from here.
     */
    private int storage;
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low numberOfBitsUsedToStoreLength bits set; 10 bits gives 1023.
     */
    private static int lengthMask;
    /**
     * Bit position where the packed base values begin, derived from the length width and the
     * end-gap settings.
     */
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 makes getLengthOfSequenceIncludingEndGaps return 0, -1 means the total length is read per
     * instance from the second int, and any other value is the shared total length.
     */
    private static int lengthOfSequenceIncludingEndGapsStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;
    /**
     * Held statically, so every instance shares the one accessor.
     */
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy1IntegersNucleotideGraph() {

    }

    @Override
    public int getInt(int index) {
        // The check runs only when assertions are enabled.
        assert index == 0;
        return storage;
    }

    @Override
    public void setInt(int index, int value) {
        assert index == 0;
        storage = value;
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 1;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at a single int, so resizing is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    public int getChromatogramValue(int position, int trace) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int version) {
        return false;
    }

    public int getChromatogramPositionForResidue(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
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
        return hasEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGapsStatic == 0) return 0;
        // -1 means the length is stored per instance in the second int
        if(lengthOfSequenceIncludingEndGapsStatic == -1) {
            return getInt(1);
        }
        else return lengthOfSequenceIncludingEndGapsStatic;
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
    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy1IntegersNucleotideGraph.namePatternObject = namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        ImmutableSequenceBackedBy1IntegersNucleotideGraph.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        bitsPerCharIncludingQuality = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        numberOfBitsUsedToStoreLength = numberOfBits;
        // Set the various other statics in the class that just depend on the number of
        // bits used to store the length
        // lengthMask
        lengthMask = 0;
        // Appends one set bit per pass: for 3 bits the mask goes 1, 3, 7.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Offset is the length bits, plus 32 for the leading-gap word when there are end gaps,
        // plus 32 more when the total length is per instance; 16 length bits with end gaps and -1
        // give 80.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32  : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        ImmutableSequenceBackedBy1IntegersNucleotideGraph.hasEndGaps = hasEndGaps;
        lengthOfSequenceIncludingEndGapsStatic = lengthOfSequenceIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, so whichever setter runs last
        // leaves the offset consistent with both.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (ImmutableSequenceBackedBy1IntegersNucleotideGraph.hasEndGaps ? 32  : 0) + (ImmutableSequenceBackedBy1IntegersNucleotideGraph.hasEndGaps && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean hasTrims) {
        ImmutableSequenceBackedBy1IntegersNucleotideGraph.hasTrims = hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    private int getCharSequenceDataLength() {
        // Size in bits of the packed base values; 6 bits per base over 100 bases is 600.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }
    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // With 3 leading gaps and 5 internal bases, index 2 gives '-', index 4 reads internal base
        // 1 and index 8 gives '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        if(index < getInternalSequenceLength()) {
            return charAtIgnoringEndGaps(index);
        }
        else {
            return '-';
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int value = getStoredValue(index);
        char[] states = ImmutableSequenceBackedBy1IntegersNucleotideGraph.states;
        // Values at or above the state count carry a quality; the modulo recovers the state, so
        // with 4 states a value of 22 gives state 2.
        if(value < states.length) {
            return states[value];
        }
        else {
            return states[value % states.length];
        }
    }

    @Override
    public void getData(int startInclusive, int length, byte[] characters, byte[] qualities, int destinationStartInclusive) {
        // Returns before touching storage, so nothing in the destination arrays is written.
        if(length == 0) return;
        
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Start 3 with 6 bits per base and offset 16 gives bit 34, which is int 1 at bit offset 2.
        int startBit = startInclusive * bitsPerChar + getCharSequenceDataBitOffset();
        int offsetToCurrentStartInt = startBit >> 5;
        int bitOffset = startBit & 0x1F;
        // Unsigned shift leaves zeros above the remaining bits, which the spanning case relies on
        // when it shifts low left.
        int low = getInt(offsetToCurrentStartInt) >>> bitOffset;
        //there will be at least one integer read
        int numberOfBitsLeftInLowInt = 32 - bitOffset;
        int charMask = (1 << bitsPerChar) - 1;

        // Fetch characters and qualities out.
        char[] states = getStates();
        int numberOfStates = states.length;
        // Without qualities the quality array is zeroed and each value indexes the states
        // directly.
        if(!hasSequenceQualities()) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, length, (byte)0);
            }
            for(int i = 0; i < length; i++) {
                int newNumberOfBitsLeft = numberOfBitsLeftInLowInt - bitsPerChar;
                int value;
                if(newNumberOfBitsLeft >= 0) {
                    value = low & charMask;
                    low >>>= bitsPerChar;
                    numberOfBitsLeftInLowInt = newNumberOfBitsLeft;
                }
                else {
                    // A value crossing an int boundary takes the leftover bits of the current int
                    // as its high part and the low bits of the next int as its low part; 3
                    // leftover bits with 5 bits per base take 2 bits from the next int.
                    int bitsToTakeFromNextInt = -newNumberOfBitsLeft;
                    int highPart = low << bitsToTakeFromNextInt;
                    offsetToCurrentStartInt++;
                    int nextInt = getInt(offsetToCurrentStartInt);
                    numberOfBitsLeftInLowInt = 32 - bitsToTakeFromNextInt;
                    value = highPart + (nextInt & ((1 << bitsToTakeFromNextInt) - 1));
                    low = nextInt >>> bitsToTakeFromNextInt;
                }
                characters[destinationStartInclusive++] = (byte)states[value];
            }
        }
        else {
            // Small efficiency hack, if the number of characters is 4, 8 or 16 we can do this a bit faster.
            boolean mask;
            int characterMask = 0;
            int bitsQuality = 0;
            if(numberOfStates == 4) {
                mask = true;
                characterMask = 3;
                bitsQuality = 2;
            }
            else if(numberOfStates == 8) {
                mask = true;
                characterMask = 7;
                bitsQuality = 3;
            }
            else if(numberOfStates == 16) {
                mask = true;
                characterMask = 15;
                bitsQuality = 4;
            }
            else {
                mask = false;
            }
            for(int i = 0; i < length; i++) {
                int newNumberOfBitsLeft = numberOfBitsLeftInLowInt - bitsPerChar;
                int value;
                if(newNumberOfBitsLeft >= 0) {
                    value = low & charMask;
                    low >>>= bitsPerChar;
                    numberOfBitsLeftInLowInt = newNumberOfBitsLeft;
                }
                else {
                    int bitsToTakeFromNextInt = -newNumberOfBitsLeft;
                    int highPart = low << bitsToTakeFromNextInt;
                    offsetToCurrentStartInt++;
                    int nextInt = getInt(offsetToCurrentStartInt);
                    numberOfBitsLeftInLowInt = 32 - bitsToTakeFromNextInt;
                    value = highPart + (nextInt & ((1 << bitsToTakeFromNextInt) - 1));
                    low = nextInt >>> bitsToTakeFromNextInt;
                }
                if(mask) {
                    characters[destinationStartInclusive] = (byte)states[value & characterMask];
                    if(qualities != null) qualities[destinationStartInclusive] = (byte)(value >>> (bitsQuality));
                }
                else {
                    // Other state counts divide out the quality and clamp it to 255 before casting
                    // it to a byte.
                    int quality = 0;
                    if (value >= numberOfStates) {
                        quality = value / numberOfStates;
                        if(quality > 255) { //255 is the maximum value of an unsigned byte.
                            quality = 255;
                        }
                        value = value % numberOfStates;
                    }
                    characters[destinationStartInclusive] = (byte)states[value];
                    if(qualities != null) qualities[destinationStartInclusive] = (byte)quality;
                }

                destinationStartInclusive++;
            }
        }
    }
    /**
     * Reads the bitsPerChar-wide value for an internal index. With 6 bits and offset 16, index 3
     * covers bits 34 to 39 in int 1, while index 2 covers bits 28 to 33, so the 4 bits from int 0
     * are shifted left by 2 and joined with the low 2 bits of int 1.
     */
    int getStoredValue(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int bitOffset = index * bitsPerChar + getCharSequenceDataBitOffset();
        int endBitOffset = bitOffset + bitsPerChar - 1;
        int startInt = bitOffset >>> 5;
        int endInt = endBitOffset >>> 5;
        int bitsAtStartOfInt = getInt(startInt) >>> (bitOffset & 0x1F);
        if(startInt == endInt) {
            return bitsAtStartOfInt & ((1 << bitsPerChar) - 1);
        }
        else {
            assert startInt == endInt - 1;
            int bitsInTheTargetInt = endBitOffset & 0x1F;
            int bitsFromTargetInt = bitsInTheTargetInt + 1;
            return (bitsAtStartOfInt << bitsFromTargetInt) +
                    (getInt(endInt) & ((1 << bitsFromTargetInt) - 1));
        }
    }
    /**
     * Same two-int extraction as getStoredValue but at any bit position and width; the trim
     * lengths are read this way.
     */
    private int readBits(int bitOffset, int numberOfBits) {
        int endBitOffset = bitOffset + numberOfBits - 1;
        int startInt = bitOffset >>> 5;
        int endInt = endBitOffset >>> 5;
        int bitsAtStartOfInt = getInt(startInt) >>> (bitOffset & 0x1F);
        if(startInt == endInt) {
            return bitsAtStartOfInt & ((1 << numberOfBits) - 1);
        }
        else {
            assert startInt == endInt - 1;
            int bitsInTheTargetInt = endBitOffset & 0x1F;
            int bitsFromTargetInt = bitsInTheTargetInt + 1;
            return (bitsAtStartOfInt << bitsFromTargetInt) +
                    (getInt(endInt) & ((1 << bitsFromTargetInt) - 1));
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows directly after the packed base values.
        return getCharSequenceDataBitOffset() + getCharSequenceDataLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two trim lengths of numberOfBitsUsedToStoreLength bits each come before the name data,
        // so 10-bit lengths move it 20 bits further.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char nucleotide) {
        // An end-gap sequence contains '-' without scanning; characters missing from the character
        // set's index return false before the loop over internal bases.
        if(nucleotide == '-' && hasEndGaps()) return true;
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(nucleotide < 0 || nucleotide >= indexByCharacterCaseSensitive.length || indexByCharacterCaseSensitive[nucleotide] < 0) return false;
        int internalSequenceLength = getInternalSequenceLength();
        for(int i = 0; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == nucleotide) return true;
        }
        return false;
    }

    @Override
    public int count(char nucleotide) {
        int count = 0;
        if(nucleotide == '-' && hasEndGaps()) {
            // Each end-gap position counts as one '-' before the internal bases are scanned.
            count += (length() - getInternalSequenceLength());
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(nucleotide < 0 || nucleotide >= indexByCharacterCaseSensitive.length || indexByCharacterCaseSensitive[nucleotide] < 0) {
            return count;
        }
        int internalSequenceLength = getInternalSequenceLength();
        for(int i = 0; i < internalSequenceLength; i++) {
            if(charAtIgnoringEndGaps(i) == nucleotide) count++;
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, in int 1 with a shared total length,
        // and in int 2 with a per-instance total length; lengthMask keeps only its low bits.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGapsStatic == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        else {
            return getInt(0);
        }
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Total 20 with 3 leading gaps and 12 internal bases gives 5 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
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

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // End-gap positions report Integer.MIN_VALUE instead of a quality, and indexes outside 0
        // to length() throw.
        if(index >= 0 && index < length()) {
            if(!hasEndGaps()) {
                return getQuality(index);
            }
            else {
                int leadingGapsLength = getLeadingGapsLength();
                if(index < leadingGapsLength) {
                    return Integer.MIN_VALUE;
                }
                index -= leadingGapsLength;
                if(index < getInternalSequenceLength()) {
                    return getQuality(index);
                }
                else {
                    return Integer.MIN_VALUE;
                }
            }
        }
        else throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
    }

    int getQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) throw new UnsupportedOperationException();
        // Quality is the stored value divided by the state count, the counterpart of the modulo in
        // charAtIgnoringEndGaps.
        return getStoredValue(index) / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int value = getStoredValue(index);
        char[] states = getStates();
        // The character goes in the low 8 bits and the quality above them; 'G' (71) with quality 5
        // gives 71 + (5 << 8) = 1351.
        int qualityShift = 8;
        int numberOfStates = states.length;
        int result;
        if(value < numberOfStates) {
            result = states[value];
        }
        else {
            result = states[value % numberOfStates];
        }
        if(hasSequenceQualities()) {
            result += (value / numberOfStates) << qualityShift;
        }
        return result;
    }

    @Override
    public int countGaps(int fromInclusive, int toExclusive) {
        int numberOfGaps = 0;
        // A range lying wholly within the leading or trailing gaps counts every position; with 3
        // leading gaps, [0,2) returns 2.
        if(toExclusive < getLeadingGapsLength() || fromInclusive >= getTrailingGapsStartIndex()) {
            return toExclusive - fromInclusive;
        }
        // The end-gap parts of the range are counted arithmetically and clipped off, so the loop
        // below sees only internal positions.
        if(fromInclusive < getLeadingGapsLength()) {
            numberOfGaps += (getLeadingGapsLength() - fromInclusive);
            fromInclusive = getLeadingGapsLength();
        }
        if(toExclusive > getTrailingGapsStartIndex()) {
            numberOfGaps += (toExclusive - getTrailingGapsStartIndex());
            toExclusive = getTrailingGapsStartIndex();
        }
        // Internal '-' characters are counted only when the character set can encode '-'; charAt
        // is called with full positions because the clipped range kept them.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i = fromInclusive; i < toExclusive; i++) {
                if(charAt(i) == '-') {
                    numberOfGaps++;
                }
            }
        }
        return numberOfGaps;
    }

    @Override
    public boolean isEndGap(int position) {
        // Bounds are checked only inside the end-gap zones; other out-of-range positions return
        // false without throwing.
        if(!hasEndGaps()) return false;
        if(position < getLeadingGapsLength()) {
            if(position < 0) throwIndexOutOfBounds(position);
            return true;
        }
        if(position >= getTrailingGapsStartIndex()){
            if(position >= length()) throwIndexOutOfBounds(position);
            return true;
        }
        else return false;
    }

    @Override
    public boolean isGap(int position) {
        // End gaps short-circuit, so charAt is called only for positions outside them.
        return isEndGap(position) || charAt(position) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy1IntegersNucleotideGraph.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores one nucleotide sequence packed into a fixed block of 28 ints (896 bits) and decodes
 * characters, end gaps, trims and lengths from it. The layout settings live in static fields and
 * are shared by every instance of this class: bits per character, character set, length bit width,
 * end-gap mode and trims. So the static setters must run before any instance is read. Each
 * instance's words hold, in order: an optional leading-gap count word, an optional total-length
 * word, a masked length field, the packed characters, then optional trim lengths and name data.
 * All reads go through getInt, and a bit field that straddles two words is joined with the earlier
 * word's bits as the high part.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy28IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Words 0 to 27, reached only through getInt and setInt by index; together they give 896 bits,
     * and a bit field read past word27 ends in the IllegalArgumentException from getInt.
     */
    private int word0;
    private int word1;
    private int word2;
    private int word3;
    private int word4;
    private int word5;
    private int word6;
    private int word7;
    private int word8;
    private int word9;
    private int word10;
    private int word11;
    private int word12;
    private int word13;
    private int word14;
    private int word15;
    private int word16;
    private int word17;
    private int word18;
    private int word19;
    private int word20;
    private int word21;
    private int word22;
    private int word23;
    private int word24;
    private int word25;
    private int word26;
    private int word27;

    public ImmutableSequenceBackedBy28IntegersNucleotide() {
        super();
    }

    /**
     * Maps an index to its word field; any index outside 0 to 27, negatives included, falls
     * through the switch to the exception.
     */
    public int getInt(int n) {
        switch (n) {
            case 0: return word0;
            case 1: return word1;
            case 2: return word2;
            case 3: return word3;
            case 4: return word4;
            case 5: return word5;
            case 6: return word6;
            case 7: return word7;
            case 8: return word8;
            case 9: return word9;
            case 10: return word10;
            case 11: return word11;
            case 12: return word12;
            case 13: return word13;
            case 14: return word14;
            case 15: return word15;
            case 16: return word16;
            case 17: return word17;
            case 18: return word18;
            case 19: return word19;
            case 20: return word20;
            case 21: return word21;
            case 22: return word22;
            case 23: return word23;
            case 24: return word24;
            case 25: return word25;
            case 26: return word26;
            case 27: return word27;
        }
        throw new IllegalArgumentException("invalid index " + n + ". Expected less than 28");

    }

    /**
     * Only the index is checked, so callers must place gap, length and character bits at the
     * offsets the static layout expects.
     */
    public void setInt(int n, int value) {
        switch (n) {
            case 0: word0 = value;return;
            case 1: word1 = value;return;
            case 2: word2 = value;return;
            case 3: word3 = value;return;
            case 4: word4 = value;return;
            case 5: word5 = value;return;
            case 6: word6 = value;return;
            case 7: word7 = value;return;
            case 8: word8 = value;return;
            case 9: word9 = value;return;
            case 10: word10 = value;return;
            case 11: word11 = value;return;
            case 12: word12 = value;return;
            case 13: word13 = value;return;
            case 14: word14 = value;return;
            case 15: word15 = value;return;
            case 16: word16 = value;return;
            case 17: word17 = value;return;
            case 18: word18 = value;return;
            case 19: word19 = value;return;
            case 20: word20 = value;return;
            case 21: word21 = value;return;
            case 22: word22 = value;return;
            case 23: word23 = value;return;
            case 24: word24 = value;return;
            case 25: word25 = value;return;
            case 26: word26 = value;return;
            case 27: word27 = value;return;
        }
        throw new IllegalArgumentException("invalid index " + n + ". Expected less than 28");
    }

    public int getNumberOfIntegersOfStorage() {
        return 28;
    }

    /**
     * Storage here is fixed at 28 words, so any resize request is refused.
     */
    public void setNumberOfIntegersOfStorage(int integers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * As declared here, this makes getData take its no-quality branch and makes getQualityForIndex
     * throw.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

    /**
     * Static, so one length bit width applies to every instance of this class.
     */
    private static int numberOfBitsUsedToStoreLength;
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    private static int lengthMask;
    public int getLengthMask() {
        return lengthMask;
    }

    private static boolean endGaps;
    public boolean hasEndGaps() {
        return endGaps;
    }

    /**
     * Shared total length: 0 means empty, -1 means each instance keeps its own total in word 1,
     * and any other value is the total for every instance.
     */
    private static int lengthIncludingEndGaps;
    /**
     * If the sequence is 0 length then a length of 0 is returned.
     * If the sequence has a static length then that value is returned
     * If the length is not static then this method will return int(1)
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthIncludingEndGaps == -1) {
            // With a per-instance total, word 1 follows the leading-gap count held in word 0.
            return getInt(1);
        }
        return lengthIncludingEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthIncludingEndGaps;
    }

    private static int bitsPerCharIncludingQuality;
    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    private static char[] states;
    public char[] getStates() {
        return states;
    }

    private static SequenceCharacterSets.CharacterSet characterSet;
    /**
     * @return The character set of the sequence.
     */
    public SequenceCharacterSets.CharacterSet getCharacterSet(){
        return characterSet;
    }

    private static Object namePattern;
    public Object getNamePatternObject() {
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object namePattern) {
        ImmutableSequenceBackedBy28IntegersNucleotide.namePattern = namePattern;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy28IntegersNucleotide.characterSet = characterSet;
        // The alphabet is copied out of the character set here, so charAtIgnoringEndGaps and
        // getData decode with the set from the last call.
        ImmutableSequenceBackedBy28IntegersNucleotide.states = characterSet.getCharacterSet();
        ImmutableSequenceBackedBy28IntegersNucleotide.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsUsedToStoreLength) {
        ImmutableSequenceBackedBy28IntegersNucleotide.numberOfBitsUsedToStoreLength = bitsUsedToStoreLength;
        // Builds a mask of the low bitsUsedToStoreLength bits by shifting in ones; 10 bits gives
        // 1023, and 32 bits wraps to -1 with all bits set.
        ImmutableSequenceBackedBy28IntegersNucleotide.lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            ImmutableSequenceBackedBy28IntegersNucleotide.lengthMask = ImmutableSequenceBackedBy28IntegersNucleotide.lengthMask * 2 + 1;
        }
        // Character data starts right after the length field: its bit width, plus one word for the
        // leading-gap count and one more for a per-instance total. With 10 length bits, end gaps
        // and a total of -1 this is 10+32+32 = 74, bit 10 of word 2, whose low bits hold the
        // length.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) + ((endGaps && lengthIncludingEndGaps  == -1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
        ImmutableSequenceBackedBy28IntegersNucleotide.endGaps = hasEndGaps;
        ImmutableSequenceBackedBy28IntegersNucleotide.lengthIncludingEndGaps = lengthIncludingEndGaps;
        // Recomputed here as well from the current length width, so the offset is right whichever
        // of the two setters runs last.
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (endGaps ? 32 : 0) + ((endGaps && lengthIncludingEndGaps  == -1) ? 32 : 0);
    }

    private static boolean trims;
    protected void setHasTrimsStatic(boolean trims) {
        ImmutableSequenceBackedBy28IntegersNucleotide.trims = trims;
    }

    private static int charSequenceDataBitOffset;
    protected int getCharSequenceDataBitOffset(){
        return charSequenceDataBitOffset;
    }

    public boolean hasTrims() {
        return trims;
    }


    /**
     * End gaps are not stored, so only the stored characters take bits.
     */
    private int getCharSequenceBitLength(){
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * Maps a gapped position to stored characters: with 3 leading gaps and 5 stored characters,
     * index 2 gives '-', index 4 reads stored index 1, and index 8 gives '-' from the trailing
     * gaps.
     */
    public char charAt(int index) {
        if(!hasEndGaps()){
            return charAtIgnoringEndGaps(index);
        }else{
            int leadingGaps = getLeadingGapsLength();
            if(index < leadingGaps){
                //index is from start gap region
                return '-';
            }
            index -= leadingGaps;
            if(index < getInternalSequenceLength()){
                //index if from sequence region, that is neither start not end gap region
                return charAtIgnoringEndGaps(index);
            }
            //index is from end gap region
            return '-';
        }
    }

    /**
     * Implementation WITHOUT concept of end gaps
     */
    public char charAtIgnoringEndGaps(int index) {
        int i = getPackedStateIndex(index);
        // A packed value can carry a quality above the state index, so values past the alphabet
        // are reduced modulo its size; with 4 states, packed value 9 gives state 1.
        return  (i < states.length) ? states[i] : states[i % states.length];
    }

    /**
     * Decodes length stored characters from stored index index, end gaps not applied, into data
     * from offset, with qualities at the same offsets. It walks the words in order, keeping the
     * unread bits of the current word at the bottom of b instead of recomputing each position.
     */
    public void getData(int index, int length, byte[] data, byte[] qualities, int offset) {
        if(length == 0) {
            return;
        }

        int bits = getBitsPerCharIncludingQuality();
        int bitOffset = index * bits + getCharSequenceDataBitOffset();
        // The upper bits of bitOffset pick the word and its low five bits the starting bit; b
        // begins as that word shifted so the first character sits in its lowest bits.
        int arrayOffset = bitOffset >> 5;
        int shift = bitOffset & 0x1f;
        int b = getInt(arrayOffset) >>> shift;
        int bitsLeft = 32 - shift;
        int mask = (1 << bits) - 1;
        int charsMask = 0;
        int charsShift = 0;
        char[] states = getStates();
        int s = states.length;
        boolean noQualities = !hasSequenceQualities();
        boolean equalsPowerOfTwo = false;
        // For 4, 8 or 16 states the quality splits off with a mask and shift instead of a
        // division.
        if(s == 4) {
            charsMask = 3;
            charsShift = 2;
            equalsPowerOfTwo = true;
        }
        else if(s == 8) {
            charsMask = 7;
            charsShift = 3;
            equalsPowerOfTwo = true;
        }
        else if(s == 16) {
            charsMask = 15;
            charsShift = 4;
            equalsPowerOfTwo = true;
        }
        if(noQualities) {
            // With no qualities, a supplied qualities buffer gets zeros in its first length slots
            // rather than being left untouched.
            if(qualities != null) {
                Arrays.fill(qualities, 0, length,(byte) 0);
            }
            for (int i=0; i < length; i++) {
                int newBitsLeft =  bitsLeft - bits;
                int i3;
                // If exactly zero bits remain, b becomes 0 and the next character takes the
                // straddle path with x equal to bits, which reads its value whole from the next
                // word.
                if(newBitsLeft >= 0){
                    i3 = b & mask;
                    b = b >>> bits;
                    bitsLeft = newBitsLeft;
                }
                else {
                    // The character straddles two words: the bitsLeft bits still in b become the
                    // high part, shifted up by x, and the low x bits of the next word fill the
                    // bottom. With 3 bits per character and 2 bits left, x is 1, so i3 is (b << 1)
                    // plus bit 0 of the next word, and 31 bits remain.
                    int x = - newBitsLeft;
                    int l1 = (b << x);
                    arrayOffset++;
                    b = getInt(arrayOffset);
                    bitsLeft = 32 - x;
                    int l2 =  (b & ((1 << x) - 1));
                    b = b >>> x;
                    i3 = l1 + l2;
                }

                // Without qualities the packed value is the state index itself.
                data[offset++] = (byte) states[i3];

            }
        }
        else {
            //with qualities
            for (int i=0; i < length; i++) {
                int newBitsLeft =  bitsLeft - bits;
                int i3;
                if(newBitsLeft >= 0){
                    i3 = b & mask;
                    b = b >>> bits;
                    bitsLeft = newBitsLeft;
                }
                else {
                    int x = - newBitsLeft;
                    int l1 = (b << x);
                    arrayOffset++;
                    b = getInt(arrayOffset);
                    bitsLeft = 32 - x;
                    int l2 =  (b & ((1 << x) - 1));
                    b = b >>> x;
                    i3 = l1 + l2;
                }
                int byteVal;
                if(equalsPowerOfTwo){
                    // The low charsShift bits give the state and the rest the quality; with 4
                    // states, packed value 13 gives state 1 and quality 3.
                    byteVal = i3 & charsMask;
                    data[offset] = (byte) states[byteVal];
                    if(qualities != null) {
                        qualities[offset] = (byte) (i3 >>> charsShift);
                    }
                }
                else{
                    // Otherwise the packed value is quality*s+state; with 6 states, 20 gives
                    // quality 3 and state 2. The quality is capped at 255 before the byte cast.
                    int q = 0;
                    if(i3 >= s){
                        q = i3 / s;
                        if(q > 255){
                            q = 255;
                        }
                        i3 = i3 % s;
                    }
                    data[offset] = (byte) states[i3];
                    if(qualities != null) {
                        qualities[offset] = (byte) q;
                    }
                }
                offset++;
            }
        }
    }

    /**
     * Reads the packed value of one stored character straight from its bit position; the assertion
     * requires the field to span at most two adjacent words. With 4 bits at bit offset 30, end is
     * 33, so 2 high bits come from the top of word 0 and (33 & 31) + 1 = 2 low bits from the
     * bottom of word 1.
     */
    int getPackedStateIndex(int index) {
        int bits = getBitsPerCharIncludingQuality();
        int bitOffset = index * bits + getCharSequenceDataBitOffset();
        int end = bitOffset + bits - 1;
        int arr1 = bitOffset >>> 5;
        int arr2 = end >>> 5;
        int b1 = getInt(arr1) >>> (bitOffset & 0x1f);
        if(arr1 == arr2) {
            //the bits of interest lie in the same word
            return b1 & ((1 << bits) - 1);
        }
        assert arr1 == arr2 - 1;
        int remainingBits = (end & 0x1f) + 1;
        int b2 = getInt(arr2) & ((1 << remainingBits) - 1);
        return (b1 << remainingBits) + b2;
    }

    /**
     * The same two-word extraction for any offset and width, used here for the trim lengths.
     */
    private int readBits(int offset, int len) {
        int end = offset + len - 1;
        int arr1 = offset >>> 5;
        int arr2 = end >>> 5;
        int b1 = getInt(arr1) >>> (offset & 0x1f);
        if(arr1 == arr2) {
            //the bits of interest lie in the same word
            return b1 & ((1 << len) - 1);
        }
        assert arr1 == arr2 - 1;
        int remainingBits = (end & 0x1f) + 1;
        int b2 = getInt(arr2) & ((1 << remainingBits) - 1);
        int val = (b1 << remainingBits) + b2;
        return val;
    }

    public int getTrimDataBitOffset() {
        // Trim fields follow the character data directly.
        return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims are on, two length-width fields (leading, then trailing trim) come before the
        // name data; with 10-bit lengths that adds 20 bits.
        return getTrimDataBitOffset() + ((hasTrims()) ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    

    /**
     * @return The length of the sequence, including end gaps if the sequence has them.
     */
    public int length() {
        // Stored characters exclude end gaps, so with end gaps the length comes from the shared or
        // per-instance total.
        if(hasEndGaps()){
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        // Without end gaps this is just the stored length, since the leading count is 0.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps enabled, '-' counts as present without a scan, whatever the stored
        // characters hold.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexOfCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character with no entry in the set's case-sensitive index table can't be stored, so
        // the scan is skipped.
        if (c < 0 || c >= indexOfCharacter.length) {
            return false;
        }
        int index = indexOfCharacter[c];
        if (index < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i < length; i++) {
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
            // End gaps are never stored, so they are counted from the length difference, such as
            // 10 total minus 7 stored giving 3; the early returns below keep this count.
            count += length() - getInternalSequenceLength();
        }
        int[] indexOfCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexOfCharacter.length) {
            return count;
        }
        int index = indexOfCharacter[c];
        if (index < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The length field sits in word 0 with no end gaps, in word 1 when word 0 holds the
        // leading-gap count, and in word 2 when word 1 also holds a per-instance total.
        int i = hasEndGaps() ? ImmutableSequenceBackedBy28IntegersNucleotide.lengthIncludingEndGaps == -1 ? 2 : 1 : 0;
        int lengthBits = getInt(i);
        int mask = getLengthMask();
        // Only the low length bits form the length; the bits above them begin the character data.
        lengthBits &= mask;
        return lengthBits;
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()){
            return 0;
        }
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()){
            return 0;
        }
        // With a total of 12, 3 leading gaps and 7 stored characters, 2 trailing gaps remain.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()){
            return 0;
        }
        // The leading trim is the first length-width field at the trim offset; the trailing trim
        // follows it.
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()){
            return 0;
        }
        int nbits = getNumberOfBitsUsedToStoreLength();
        return readBits(getTrimDataBitOffset() + nbits, nbits);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the gapped length, so end-gap positions are valid here.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()){
            return getQualityForIndex(index);
        }
        int leadingGaps = getLeadingGapsLength();
        // Gap positions have no quality and return Integer.MIN_VALUE instead.
        if(index < leadingGaps){
            //index is from start gap region
            return Integer.MIN_VALUE;
        }
        index -= leadingGaps;
        if(index < getInternalSequenceLength()){
            //index if from sequence region, that is neither start not end gap region
            return getQualityForIndex(index);
        }
        //index is from end gap region
        return Integer.MIN_VALUE;
    }

    int getQualityForIndex(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The packed value is quality times the alphabet size plus state, so integer division
        // leaves the quality; with 4 states, 13 gives 3.
        int i = getPackedStateIndex(index);
        return  i/ getStates().length;
    }

    /**
     * Get a combined character (first byte) and quality data (second byte)
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        // The character code fills the low bits, and the quality is added from bit 8 up only when
        // qualities exist; 'A' (65) with quality 30 gives 65 + 30*256 = 7745.
        int i = getPackedStateIndex(index);
        char[] states = getStates();
        int s = states.length;
        int q = 0;
        int statesIndex;
        if(i >= s){
            q = i / s;
            statesIndex = i % s;
        }
        else {
            statesIndex = i;
        }
        int character =  states[statesIndex];
        if(hasSequenceQualities()) {
            character += q << 8;
        }
        return character;
    }

    @Override
    public int countGaps(int start, int end) {
        int gaps = 0;
        // A range lying wholly before the stored characters or wholly after them is all gaps.
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start; //range does not contain any of the sequence characters, so all are gaps
        }
        if(start < getLeadingGapsLength()) {
            gaps += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if(end > getTrailingGapsStartIndex()) {
            gaps += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // If '-' has no index in the character set, no stored character can be a gap, so the scan
        // is skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i = start; i < end; i++) {
                if(charAt(i) == '-') {
                    gaps++;
                }
            }
        }
        return gaps;
    }

    @Override
    public boolean isEndGap(int position) {
        // Without end gaps no position counts as an end gap, and out-of-range positions are not
        // reported.
        if(!hasEndGaps()) {
            return false;
        }
        if (position < getLeadingGapsLength()) {
            // A negative position is always below the leading-gap count, so it is reported here,
            // and a position at or past length() in the trailing branch; if the report returns,
            // true is still returned.
            if(position < 0) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        if(position >= getTrailingGapsStartIndex()) {
            if(position >= length()) {
                reportIndexOutOfRange(position);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int position) {
        // Short-circuiting keeps end-gap positions away from the stored-character read.
        return isEndGap(position) || charAt(position) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // One ConstructorAccessor is shared by all instances of this class, like the other static
        // layout settings.
        ImmutableSequenceBackedBy28IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }


    private static ConstructorAccessor constructorAccessor;
}

/*
 * Stores an immutable amino-acid sequence bit-packed into 23 int fields, which are read and
 * written only through getInt and setInt by word index. The layout is held in static fields shared
 * by every instance. It runs: an optional leading-gap word, an optional total-length word, a
 * length field of bitsUsedToStoreLength bits, then bitsPerChar bits per residue, then optional
 * leading and trailing trim lengths, then name data. The *Static setters must run before instances
 * are read, because charAt, getData and the length and trim getters all derive their bit offsets
 * from those shared values. Each packed value indexes the character set's states array, with any
 * quality folded in as multiples of the state count.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy23IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Word k holds bits 32k to 32k+31 of the packed layout, so the 23 words give 736 bits in all.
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

	/**
	 * These layout fields are static, so a setter called on any instance changes how every
	 * instance of this class decodes its words.
	 */
	private static int bitsUsedToStoreLength;
	private static int bitsPerChar;
	private static int lengthMask;
	private static int charDataBitOffset;
	private static boolean endGapsPresent;
	private static boolean trimsPresent;
	private static int endGapsLength;
	private static char[] characterStates;
	private static SequenceCharacterSets.CharacterSet characterSet;
	private static Object namePattern;
	private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy23IntegersAminoAcid() {
        super();
    }

    /**
     * Maps a word index to its field; any index outside 0 to 22, negatives included, throws
     * IllegalArgumentException, which is what a read past the packed data would hit.
     */
    @Override
    public int getInt(int index) {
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
			default:
				throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
		}
    }

    /**
     * Mirror of getInt for writes, with the same 0 to 22 range.
     */
    @Override
    public void setInt(int index, int value) {
        switch (index) {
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
			case 16:
				storageWord16 = value;
				return;
			case 17:
				storageWord17 = value;
				return;
			case 18:
				storageWord18 = value;
				return;
			case 19:
				storageWord19 = value;
				return;
			case 20:
				storageWord20 = value;
				return;
			case 21:
				storageWord21 = value;
				return;
			case 22:
				storageWord22 = value;
				return;
			default:
				throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
		}
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 23;
    }

    /**
     * The storage size is fixed at 23 words by the fields, so any attempt to resize throws.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

	/**
	 * Returning false here sends getData down its no-quality branch and makes
	 * getQualityIgnoringEndGaps throw.
	 */
	@Override
	public boolean hasSequenceQualities() {
		return false;
	}

	@Override
	public int getNumberOfBitsUsedToStoreLength() {
		return bitsUsedToStoreLength;
	}

	public int getLengthMask() {
		return lengthMask;
	}

	@Override
	public boolean hasEndGaps() {
		return endGapsPresent;
	}

	/**
	 * endGapsLength acts as a mode: 0 returns 0, -1 means each instance keeps its own total in
	 * word 1, and any other value is one total shared by all instances.
	 */
	@Override
	public int getLengthOfSequenceIncludingEndGaps() {
		if (endGapsLength == 0){
			return 0;
		}
		if (endGapsLength == -1) {
			return getInt(1);
		} else {
			return endGapsLength;
		}
	}

	@Override
	public int getLengthOfSequenceIncludingEndGapsStatic() {
		return endGapsLength;
	}

	@Override
	public int getBitsPerCharIncludingQuality() {
		return bitsPerChar;
	}

	@Override
	public char[] getStates() {
		return characterStates;
	}

	@Override
	public SequenceCharacterSets.CharacterSet getCharacterSet() {
		return characterSet;
	}

	@Override
	public Object getNamePatternObject() {
		return namePattern;
	}

	@Override
	protected void setCompactNamePatternStatic(Object namePattern) {
		this.namePattern = namePattern;
	}

	@Override
	public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
		this.characterSet = characterSet;
		// The states array is cached so that charAtIgnoringEndGaps and getData can index it
		// directly without going back to the character set.
		characterStates = characterSet.getCharacterSet();
		this.bitsPerChar = bitsPerChar;
	}

	@Override
	public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
		this.bitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
		// Builds a mask of the low n bits: for n = 10 the loop yields 1, 3, 7 and so on up to
		// 1023; for n = 32 the int wraps to -1, with all bits set.
		lengthMask = 0;
		for (int i = 0; i < this.bitsUsedToStoreLength; i++) {
			lengthMask = lengthMask * 2 + 1;
		}
		// Char data starts after the length field, plus one 32-bit word for leading gaps and
		// another for the per-instance total when endGapsLength is -1; for example, 16 length bits
		// with end gaps and endGapsLength -1 give 16 + 32 + 32 = 80.
		charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent ? 32 : 0) + ((endGapsPresent && endGapsLength == -1) ? 32 : 0);
	}

	@Override
	public void setHasEndGapsStatic(boolean hasEndGaps, int endGapsLength) {
		endGapsPresent = hasEndGaps;
		this.endGapsLength = endGapsLength;
		// Recomputed here as well, so the offset is right whichever of the two setters runs last.
		charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsPresent ? 32 : 0) + ((endGapsPresent && endGapsLength == -1) ? 32 : 0);
	}

	@Override
	protected void setHasTrimsStatic(boolean hasTrims) {
		this.trimsPresent = hasTrims;
	}

	@Override
	protected int getCharSequenceDataBitOffset() {
		return charDataBitOffset;
	}

	@Override
	public boolean hasTrims() {
		return trimsPresent;
	}

	/**
	 * Total bits of residue data; for example, 20 residues at 5 bits each take 100 bits.
	 */
	private int getCharSequenceBitLength() {
		return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
	}

	@Override
	public char charAt(int index) {
		if (!hasEndGaps()){
			return charAtIgnoringEndGaps(index);
		}
		// With end gaps, positions before the leading-gap count, or at or after leading plus
		// stored length, read as '-' without touching packed data; with 3 leading gaps and 10
		// stored residues, index 5 reads stored residue 2 and index 13 returns '-'.
		int leadingEndGapsLength = getLeadingGapsLength();
		if (index < leadingEndGapsLength){
			return '-';
		} else {
			int newIndex = index - leadingEndGapsLength;
			if (newIndex < getInternalSequenceLength()){
				return charAtIgnoringEndGaps(newIndex);
			} else {
				return '-';
			}
		}
	}

	@Override
	public char charAtIgnoringEndGaps(int index) {
		int value = getPackedCharValue(index);
		char[] characterStates1 = characterStates;
		// A value at or above the state count carries quality in its upper multiples, so the
		// modulo keeps just the state index; with 4 states, value 14 gives state 2.
		if (value < characterStates1.length){
			return characterStates1[value];
		} else {
			return characterStates1[value % characterStates1.length];
		}
	}

	/**
	 * Streams length residues, starting at stored index start, into output from offset; each is
	 * decoded from a running bit buffer instead of recomputing word and shift per residue as
	 * getPackedCharValue does. In the no-quality branch a given qualities array has its first
	 * length entries zeroed.
	 */
	@Override
	public void getData(int start, int length, byte[] output, byte[] qualities, int offset) {
		if (length == 0){
			return;
		}
		int bitsPerChar = getBitsPerCharIncludingQuality();
		int firstBitLocation = start * bitsPerChar + getCharSequenceDataBitOffset();
		int arrayInt = firstBitLocation >> 5;
		// bits holds the current word shifted so the next unread bit is bit 0, and bitsLeft counts
		// how many of its bits are still unread.
		int shiftOfIntegerArray = firstBitLocation & 31;
		int bits = getInt(arrayInt) >>> shiftOfIntegerArray;
		int bitsLeft = 32 - shiftOfIntegerArray;
		int mask = (1 << bitsPerChar) - 1;
		char[] states = getStates();
		final int numStates = states.length;
		if (!hasSequenceQualities()){
			if (qualities != null){
				Arrays.fill(qualities, 0, length, (byte)0);
			}
			for (int i = 0; i < length; i++){
				int newBitsLeft = bitsLeft - bitsPerChar;
				int bitValue;
				// When a residue ends exactly at a word boundary, bits drops to 0 and the next
				// residue takes the straddle path with remainder2 equal to bitsPerChar, so that
				// residue is read whole from the next word.
				if (newBitsLeft >= 0){
					bitValue = bits & mask;
					bits >>>= bitsPerChar;
					bitsLeft = newBitsLeft;
				} else {
					// The residue straddles two words: the bitsLeft bits still in bits form the
					// high part and the low remainder2 bits of the next word form the low part,
					// matching getPackedCharValue; with 5 bits per char and 2 bits left,
					// remainder2 is 3, the value is (bits << 3) plus the next word's low 3 bits,
					// and 29 bits then remain.
					int remainder2 = -newBitsLeft;
					bitValue = bits << remainder2;
					arrayInt++;
					int arrayVal = getInt(arrayInt);
					bitsLeft = 32 - remainder2;
					bits = arrayVal >>> remainder2;
					bitValue += (arrayVal & ((1 << remainder2) - 1));
				}
				output[offset++] = (byte) states[bitValue];
			}
		} else { // has quality
			// pull the optimization below into a separate flag for optimization
			int qualityShift;
			int characterMask;
			boolean powerOf2;
			// For 4, 8 or 16 states the value is quality times the state count plus the state, so
			// the state is the low log2 bits and the quality is reached by a shift; any other
			// count falls back to division and modulo.
			if (numStates == 4){
				powerOf2 = true;
				characterMask = 3;
				qualityShift = 2;
			} else if (numStates == 8) {
				powerOf2 = true;
				characterMask = 7;
				qualityShift = 3;
			} else if (numStates == 16) {
				powerOf2 = true;
				characterMask = 15;
				qualityShift = 4;
			} else {
				powerOf2 = false;
				characterMask = 0;
				qualityShift = 0;
			}
			for (int i = 0; i < length; i++){
				int newBitsLeft = bitsLeft - bitsPerChar;
				int bitValue;
				if (newBitsLeft >= 0){
					bitValue = bits & mask;
					bits >>>= bitsPerChar;
					bitsLeft = newBitsLeft;
				} else {
					int remainder2 = -newBitsLeft;
					bitValue = bits << remainder2;
					arrayInt++;
					int arrayVal = getInt(arrayInt);
					bitsLeft = 32 - remainder2;
					bits = arrayVal >>> remainder2;
					bitValue += (arrayVal & ((1 << remainder2) - 1));
				}
				if (powerOf2){
					output[offset] = (byte) states[bitValue & characterMask];
					if (qualities != null){
						qualities[offset] = (byte) (bitValue >>> qualityShift);
					}
				} else {
					int quality = 0;
					// Values below numStates have quality 0; larger quotients are clamped to 255
					// so they fit the byte written to qualities.
					if (bitValue >= numStates){
						quality = bitValue / numStates;
						if (quality > 255){
							quality = 255;
						}
						bitValue = bitValue % numStates;
					}
					output[offset] = (byte) states[bitValue];
					if (qualities != null){
						qualities[offset] = (byte)quality;
					}
				}
				offset++;
			}
		}
	}

	/**
	 * Returns one residue's raw value, quality included; when it spans two words, the earlier word
	 * supplies the high bits: with 5 bits per char and firstBit 30, bits 30 and 31 of word 0 are
	 * shifted left by 3 and the low 3 bits of word 1 are added.
	 */
	int getPackedCharValue(int index) {
		int bitsPerChar = getBitsPerCharIncludingQuality();
		int firstBit = index * bitsPerChar + getCharSequenceDataBitOffset();
		int lastBit = firstBit + bitsPerChar - 1;
		int firstInt = firstBit >>> 5;
		int lastInt = lastBit >>> 5;
		int bits = getInt(firstInt) >>> (firstBit & 31);
		if (firstInt == lastInt){
			return bits & ((1 << bitsPerChar) - 1);
		} else {
			assert firstInt == lastInt - 1;
			int bitsUsedOfLastInt  = (lastBit & 31) + 1;
			return (bits << bitsUsedOfLastInt) + ((getInt(lastInt)) & ((1 << bitsUsedOfLastInt) - 1));
		}
	}

	/**
	 * The same two-word read as getPackedCharValue, but for any offset and width; it is used here
	 * for the trim fields.
	 */
	private int readPackedBits(int bitOffset, int bitLength) {
		int lastBit = bitOffset + bitLength - 1;
		int firstInt = bitOffset >>> 5;
		int lastInt = lastBit >>> 5;
		int bits = getInt(firstInt) >>> (bitOffset & 31);
		if (firstInt == lastInt){
			return bits & ((1 << bitLength) - 1);
		} else {
			assert firstInt == lastInt - 1;
			int bitsUsedOfLastInt  = (lastBit & 31) + 1;
			return (bits << bitsUsedOfLastInt) + ((getInt(lastInt)) & ((1 << bitsUsedOfLastInt) - 1));
		}
	}

	/**
	 * Trim data follows the residue data directly, so its offset moves with the stored length.
	 */
	@Override
	public int getTrimDataBitOffset() {
		return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
	}

	/**
	 * Name data starts after two trim lengths of bitsUsedToStoreLength bits each when trims are
	 * present, otherwise right after the residues.
	 */
	@Override
	public int getNameDataBitOffset() {
		return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
	}

	public int length() {
		if (hasEndGaps()) {
			return getLengthOfSequenceIncludingEndGaps();
		} else {
			return getInternalSequenceLength();
		}
	}

	@Override
	public int getTrailingGapsStartIndex(){
		return getLeadingGapsLength() + getInternalSequenceLength();
	}

	@Override
	public boolean contains(char target) {
		// A '-' with end gaps present is found without scanning, and a character the set cannot
		// encode returns false before the linear scan of stored residues.
		if (target == '-' && hasEndGaps()){
			return true;
		}
		int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
		if (target >= indices.length || target < 0){
			return false;
		}
		if (indices[target] < 0){
			return false;
		}
		final int internalSequenceLength = getInternalSequenceLength();
		for (int i = 0; i < internalSequenceLength; i++){
			if (charAtIgnoringEndGaps(i) == target){
				return true;
			}
		}
		return false;
	}

	@Override
	public int count(char target) {
		int result = 0;
		if (target == '-' && hasEndGaps()){
			// Every end-gap position counts as '-', which is the total length minus the stored
			// length.
			result += length() - getInternalSequenceLength();
		}
		int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
		if (target >= indices.length || target < 0){
			return result;
		}
		if (indices[target] < 0){
			return result;
		}
		final int internalSequenceLength = getInternalSequenceLength();
		for (int i = 0; i < internalSequenceLength; i++){
			if (charAtIgnoringEndGaps(i) == target){
				result++;
			}
		}
		return result;
	}

	/**
	 * The length field sits in the low bits of word 0 without end gaps, of word 1 after the
	 * leading-gap word, or of word 2 when word 1 also holds a per-instance total.
	 */
	@Override
	public int getInternalSequenceLength() {
		return getInt(hasEndGaps() ? (endGapsLength == -1 ? 2 : 1) : 0) & getLengthMask();
	}

	@Override
	public int getLeadingGapsLength() {
		if (!hasEndGaps()) {
			return 0;
		}
		// With end gaps, word 0 holds the whole leading-gap count.
		return getInt(0);
	}

	@Override
	public int getTrailingGapsLength() {
		if(!hasEndGaps()) {
			return 0;
		}
		// Trailing gaps are what remains of the total after leading gaps and stored residues; a
		// total of 20 with 3 leading and 10 stored gives 7.
		return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
	}

	@Override
	public int getLeadingTrimLength() {
		if (!hasTrims()){
			return 0;
		}
		// The leading trim is the first length-width field after the residues; the trailing trim
		// follows it immediately.
		return readPackedBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
	}

	@Override
	public int getTrailingTrimLength() {
		if (!hasTrims()){
			return 0;
		}
		int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
		return readPackedBits(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
	}

	public int getSequenceLength() {
		return length();
	}

	/**
	 * End-gap positions have no quality and return Integer.MIN_VALUE; indices outside 0 to
	 * length() - 1 throw IndexOutOfBoundsException.
	 */
	public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
		if (index >= 0 && index < length()) {
			if (!hasEndGaps()) {
				return getQualityIgnoringEndGaps(index);
			} else {
				int leadingGaps = getLeadingGapsLength();
				if (index < leadingGaps) {
					return Integer.MIN_VALUE;
				} else {
					int newIndex = index - leadingGaps;
					if (newIndex < getInternalSequenceLength()) {
						return getQualityIgnoringEndGaps(newIndex);
					} else {
						return Integer.MIN_VALUE;
					}
				}
			}
		} else {
			throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
		}
	}

	int getQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
		if (!hasSequenceQualities()) {
			throw new UnsupportedOperationException();
		}
		int value = getPackedCharValue(index);
		// Quality is the number of whole state-count multiples in the raw value; with 4 states,
		// value 14 gives quality 3.
		return value / getStates().length;
	}

	@Override
	public int getCharAndQualityAtIgnoringEndGaps(int index) {
		int value = getPackedCharValue(index);
		int result;
		char[] states = getStates();
		int numStates = states.length;
		if (value < numStates){
			result = states[value];
		} else {
			result = states[value % numStates];
		}
		// The state character is in the low bits and quality is added from bit 8 upward; 'A' with
		// quality 3 gives 65 + 768 = 833.
		if (hasSequenceQualities()){
			int q = value / numStates;
			result += (q << 8);
		}
		return result;
	}

	@Override
	public int countGaps(int fromIndex, int toIndex) {
		int result = 0;
		// The range is half open; one lying wholly inside leading or trailing end gaps is all
		// gaps, so its width is returned.
		if (toIndex < getLeadingGapsLength() || fromIndex >= getTrailingGapsStartIndex()){
			return toIndex - fromIndex;
		}
		// Otherwise the parts overlapping end gaps are counted and clipped off; with 3 leading
		// gaps and 10 residues, range 1 to 15 counts 2 leading and 2 trailing gaps, then scans 3
		// to 12.
		if (fromIndex < getLeadingGapsLength()){
			result += getLeadingGapsLength() - fromIndex;
			fromIndex = getLeadingGapsLength();
		}
		if (toIndex > getTrailingGapsStartIndex()){
			result += toIndex - getTrailingGapsStartIndex();
			toIndex = getTrailingGapsStartIndex();
		}
		// If the character set has no '-', no stored residue can be a gap, so the scan is skipped.
		if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0){
			return result;
		}
		for (int i = fromIndex; i < toIndex; i++){
			if (charAt(i) == '-'){
				result++;
			}
		}
		return result;
	}

	@Override
	public boolean isEndGap(int index) {
		// Without end gaps this returns false for any index with no range check; with end gaps, a
		// negative index falls in the leading branch and one at or past length() in the trailing
		// branch, and both are passed to reportIndexOutOfRange.
		if (!hasEndGaps()) {
			return false;
		}
		if (index < getLeadingGapsLength()) {
			if (index < 0) {
				reportIndexOutOfRange(index);
			}
			// within the leading end gaps
			return true;
		}
		if (index >= getTrailingGapsStartIndex()) {
			if (index >= length()) {
				reportIndexOutOfRange(index);
			}
			// within the trailing end gaps
			return true;
		}
		return false;
	}

	@Override
	public boolean isGap(int index) {
		// End gaps short-circuit the check; other positions are checked by decoding the residue.
		return isEndGap(index) || charAt(index) == '-';
	}

	/**
	 * The accessor is static and shared like the layout fields; it is only stored and returned.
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

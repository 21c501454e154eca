/*
 * Holds an amino-acid sequence bit-packed into exactly 27 int fields and decodes characters,
 * lengths, end gaps and trims from those bits. Layout settings (bits per character, width of the
 * length field, end-gap mode, alphabet, name pattern) sit in static fields, so every instance of
 * this class shares them; they are set through the *Static methods. Reads go through getInt, then
 * bit extraction in getStateIndexAt, readBitsAt or getData, then a lookup in the states array.
 * With end gaps, int 0 holds the leading gap count and int 1 may hold the total length; next comes
 * the internal length, then character data, two trim lengths and name data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy27IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument
{
   /**
    * True when assertions are off for this class, so the two-int span checks in getStateIndexAt
    * and readBitsAt run only with assertions enabled.
    */
   static final boolean assertionsDisabled = !ImmutableSequenceBackedBy27IntegersAminoAcid.class.desiredAssertionStatus();
	/**
	 * storage0 to storage26 are the 27 packed words, addressed only through getInt and setInt by
	 * index 0 to 26.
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
	/**
	 * These statics are class-wide: a *Static setter called on any instance changes decoding for
	 * all instances.
	 */
	private static int lengthBitCount;
	private static int bitsPerChar;
	private static int lengthMaskValue;
	/**
	 * Bit position where character data starts, recomputed by both
	 * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic so it is correct whichever of
	 * the two runs last.
	 */
	private static int charSequenceDataBitOffset;
	private static boolean endGapsFlag;
	private static boolean trimsFlag;
	/**
	 * 0 means no total length, -1 means the total length is stored per instance in int 1, and any
	 * other value is the shared total length.
	 */
	private static int lengthIncludingEndGapsRaw;
	private static char states[];
	private static SequenceCharacterSets.CharacterSet characterSet;
	private static java.lang.Object namePattern;
	private static ConstructorAccessor constructorAccessor;

	/**
	 * Leaves every storage word at zero; callers fill them through setInt.
	 */
	public ImmutableSequenceBackedBy27IntegersAminoAcid() {
	}

	@Override
	public int getInt(int index) {
		// Any index outside 0 to 26 throws IllegalArgumentException rather than reading a
		// neighbouring field.
		switch(index) {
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
			case 22: return storage22;
			case 23: return storage23;
			case 24: return storage24;
			case 25: return storage25;
			case 26: return storage26;
			default:throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 27);
		}
	}

	@Override
	public void setInt(int index, int value) {
		switch(index) {
			case 0: storage0 = value; return;
			case 1: storage1 = value; return;
			case 2: storage2 = value; return;
			case 3: storage3 = value; return;
			case 4: storage4 = value; return;
			case 5: storage5 = value; return;
			case 6: storage6 = value; return;
			case 7: storage7 = value; return;
			case 8: storage8 = value; return;
			case 9: storage9 = value; return;
			case 10: storage10 = value; return;
			case 11: storage11 = value; return;
			case 12: storage12 = value; return;
			case 13: storage13 = value; return;
			case 14: storage14 = value; return;
			case 15: storage15 = value; return;
			case 16: storage16 = value; return;
			case 17: storage17 = value; return;
			case 18: storage18 = value; return;
			case 19: storage19 = value; return;
			case 20: storage20 = value; return;
			case 21: storage21 = value; return;
			case 22: storage22 = value; return;
			case 23: storage23 = value; return;
			case 24: storage24 = value; return;
			case 25: storage25 = value; return;
			case 26: storage26 = value; return;
			default:throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 27);
		}
	}

	@Override
	public int getNumberOfIntegersOfStorage() {
		return 27;
	}

	@Override
	public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
		// Storage is fixed at 27 named fields, so any resize request throws.
		throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
	}

	@Override
	public boolean hasSequenceQualities() {
		return (false);
	}

	@Override
	public int getNumberOfBitsUsedToStoreLength() {
		return (lengthBitCount);
	}

	public int getLengthMask() {
		return (lengthMaskValue);
	}

	@Override
	public boolean hasEndGaps() {
		return (endGapsFlag);
	}

	@Override
	public int getLengthOfSequenceIncludingEndGaps() {
		// Example: raw 0 gives 0, raw -1 reads the instance's own int 1, and raw 40 gives 40 for
		// every instance.
		if (lengthIncludingEndGapsRaw == 0) {
			return (0);
		}
		else if (lengthIncludingEndGapsRaw == -1) {
			return getInt(1);
		}
		else {
			return (lengthIncludingEndGapsRaw);
		}
	}

	@Override
	public int getLengthOfSequenceIncludingEndGapsStatic() {
		return (lengthIncludingEndGapsRaw);
	}

	@Override
	public int getBitsPerCharIncludingQuality() {
		return (bitsPerChar);
	}

	@Override
	public char[] getStates() {
		return (states);
	}

	@Override
	public SequenceCharacterSets.CharacterSet getCharacterSet() {
		return (characterSet);
	}

	@Override
	public Object getNamePatternObject() {
		return (namePattern); // Null if not set
	}

	@Override
	protected void setCompactNamePatternStatic(Object namePattern) {
		this.namePattern = namePattern;
	}

	@Override
	public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
		this.characterSet = characterSet;
		// Caches the alphabet's characters so decoding indexes a plain char array.
		this.states = characterSet.getCharacterSet();
		this.bitsPerChar = bitsPerChar;
	}

	@Override
	public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
		lengthBitCount = numberOfBitsUsedToStoreLength;
		lengthMaskValue = 0;
		// Builds a mask of lengthBitCount low one-bits, e.g. 10 bits gives 1023.
		for (int nn = 0; nn < lengthBitCount; nn++) {
			lengthMaskValue = lengthMaskValue * 2 + 1;
		}
		// Example: 10 length bits with end gaps and raw -1 gives 10 + 32 + 32 = 74, i.e. bit 10 of
		// int 2, right after the length stored in int 2.
		charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + ((endGapsFlag && lengthIncludingEndGapsRaw == -1) ? 32 : 0);
	}

	@Override
	public void setHasEndGapsStatic(boolean hasEndGaps, int lengthIncludingEndGaps) {
		endGapsFlag = hasEndGaps;
		lengthIncludingEndGapsRaw = lengthIncludingEndGaps;
		charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGapsFlag ? 32 : 0) + ((endGapsFlag && lengthIncludingEndGapsRaw == -1) ? 32 : 0);
	}

	@Override
	protected void setHasTrimsStatic(boolean hasTrims) {
		this.trimsFlag = hasTrims;
	}

	@Override
	protected int getCharSequenceDataBitOffset() {
		return charSequenceDataBitOffset;
	}

	@Override
	public boolean hasTrims() {
		return trimsFlag;
	}

	private int getCharSequenceBitLength() {
		return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
	}

	@Override
	public char charAt(int index) {
		// Example with 2 leading gaps and internal length 5: indexes 0 and 1 give '-', index 4
		// reads internal index 2, and any index from 7 up gives '-'.
		if (!hasEndGaps()) {
			return charAtIgnoringEndGaps(index);
		}

		final int leadingGaps = getLeadingGapsLength();
		if (index < leadingGaps) {
			return '-';
		}
		index -= leadingGaps;
		if (index < getInternalSequenceLength()) {
			return charAtIgnoringEndGaps(index);
		}

		return '-';
	}

	@Override
	public char charAtIgnoringEndGaps(int index) {
		final int state = getStateIndexAt(index);
		// A stored value at or past the alphabet size is folded back into it by modulo, dropping
		// any quality part.
		return (state < states.length) ? states[state] : states[state % states.length]; // Add support for quality??
	}

	@Override
	public void getData(int start, int length, byte[] outputBytes, byte[] outputQualities, int offset) {
		if (length == 0) {
			return;
		}

		int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();

		// Absolute bit of the first requested character; >> 5 picks the int and & 31 the bit
		// inside it.
		int bitOffset = (start * bitsPerCharIncludingQuality) + getCharSequenceDataBitOffset();

		int arrayOffset = bitOffset >> 5;
		int offsetInInt = bitOffset & 31;

		// thisInteger keeps only the unread bits of the current word, shifted down to bit 0;
		// bitShiftedSoFar counts how many remain.
		int thisInteger = getInt(arrayOffset) >>> offsetInInt;
		int bitShiftedSoFar = 32 - offsetInInt;

		// For widths below 32, (1 << n) - 1 keeps the low n bits of one character.
		int mask = (1 << bitsPerCharIncludingQuality) - 1;

		final char[] states = getStates();
		final int numStates = states.length;

		if (!hasSequenceQualities()) {
			int statePosition;

			if(outputQualities != null) {
				// Without qualities, every output quality in the range is zero.
				Arrays.fill(outputQualities, 0, length, (byte) 0);
			}

			for (int i = 0; i < length; i++) {
				final int afterShift = bitShiftedSoFar - bitsPerCharIncludingQuality;
				if (afterShift >= 0) {
					statePosition = thisInteger & mask;
					bitShiftedSoFar = afterShift;
					thisInteger >>>= bitsPerCharIncludingQuality;
				}
				else {
					// A character split across two words takes its leftover bits from the current
					// word as the high part and the low bits of the next word as the low part.
					// Example with 5 bits per character: 2 bits left gives shiftBy 3, value (rest
					// << 3) + (next & 7), leaving 29 bits of next.
					int shiftBy = -afterShift;
					int nextInteger = getInt(++arrayOffset);
					statePosition = (thisInteger << shiftBy) + (nextInteger & ((1 << shiftBy) - 1));
					bitShiftedSoFar = 32 - shiftBy;
					thisInteger = nextInteger >>> shiftBy;
				}

				outputBytes[offset++] = (byte) states[statePosition];
			}
		}
		else {
			final boolean isPowerOfTwo;
			final int stateMask;
			final int shiftQualityBy;
			// For 4, 8 or 16 states, the low 2, 3 or 4 bits of each value select the character and
			// the higher bits are its quality.
			if(numStates == 4) {
				isPowerOfTwo = true;
				stateMask = 0x03;
				shiftQualityBy = 2;
			}
			else if(numStates == 8) {
				isPowerOfTwo = true;
				stateMask = 0x07;
				shiftQualityBy = 3;
			}
			else if(numStates == 16) {
				isPowerOfTwo = true;
				stateMask = 0x0F;
				shiftQualityBy = 4;
			}
			else {
				isPowerOfTwo = false;
				stateMask = 0;
				shiftQualityBy = 0;
			}

			for (int i = 0; i < length; i++) {
				final int statePosition;
				final int afterShift = bitShiftedSoFar - bitsPerCharIncludingQuality;
				if (afterShift >= 0) {
					statePosition = thisInteger & mask;
					bitShiftedSoFar = afterShift;
					thisInteger >>>= bitsPerCharIncludingQuality;
				}
				else {
					int shiftBy = -afterShift;
					int nextInteger = getInt(++arrayOffset);
					statePosition = (thisInteger << shiftBy) + (nextInteger & ((1 << shiftBy) - 1));
					bitShiftedSoFar = 32 - shiftBy;
					thisInteger = nextInteger >>> shiftBy;
				}

				// Example with 4 states: value 45 gives character index 45 & 3 = 1 and quality 45
				// >>> 2 = 11.
				if(isPowerOfTwo) {
					outputBytes[offset] = (byte) states[statePosition & stateMask];
					if(outputQualities != null) {
						outputQualities[offset] = (byte) (statePosition >>> shiftQualityBy);
					}
				}
				else {
					int intQuality = 0;
					int state = statePosition;

					// Other alphabet sizes split by division, capping quality at 255. Example with
					// 25 states: value 80 gives quality 3 and character index 5.
					if (state >= numStates) {
						intQuality = state / numStates;
						if (intQuality > 255) {
							intQuality = 255;
						}
						state %= numStates;
					}

					outputBytes[offset] = (byte) (states[state]);
					if (outputQualities != null) {
						outputQualities[offset] = (byte) intQuality;
					}
				}
				offset++;
			}
		}
	}

	int getStateIndexAt(int index) {
		int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
		// Example: 5 bits per character, offset 16, index 3 gives start 31 and end 35, so the
		// character spans ints 0 and 1.
		int start = (index * bitsPerCharIncludingQuality) + getCharSequenceDataBitOffset();
		int end = start + bitsPerCharIncludingQuality - 1;

		int arrayIndex = start >>> 5;
		int arrayIndexForEnd = end >>> 5;
		int result = getInt(arrayIndex) >>> (start & 31) ;

		// The field lies in one word, so a mask of its width ends the read.
		if (arrayIndex == arrayIndexForEnd) {
			// Simple case, can return first part
			result &= (1 << bitsPerCharIncludingQuality) - 1;
		}
		else {
			if (!assertionsDisabled) {
				if (arrayIndex != (arrayIndexForEnd - 1)) {
					throw new AssertionError();
				}
			}

			// Bits taken from the second word; in the example (35 & 31) + 1 = 4, so the one bit
			// from int 0 is shifted up by 4 and joined with int1 & 15.
			int numberOfPartTwoBits = (end & 31) + 1;
			result = (result << numberOfPartTwoBits) + ((getInt(arrayIndexForEnd)) & ((1 << numberOfPartTwoBits) - 1));
		}

		return result;
	}

	/**
	 * Reads an arbitrary field of length bits starting at bit start, using the same two-word
	 * joining as getStateIndexAt; width must stay below 32 for the mask to work.
	 */
	private int readBitsAt(int start, int length) {
		int end = start + length - 1;

		int arrayIndex = start >>> 5;
		int arrayIndexForEnd = end >>> 5;
		int result = getInt(arrayIndex) >>> (start & 31) ;

		if (arrayIndex == arrayIndexForEnd) {
			// Simple case, can return first part
			result &= (1 << length) - 1;
		}
		else {
			if (!assertionsDisabled) {
				if (arrayIndex != (arrayIndexForEnd - 1)) {
					throw new AssertionError();
				}
			}

			int numberOfPartTwoBits = (end & 31) + 1;
			result = (result << numberOfPartTwoBits) + ((getInt(arrayIndexForEnd)) & ((1 << numberOfPartTwoBits) - 1));
		}

		return result;
	}

	@Override
	public int getTrimDataBitOffset() {
		// Trim lengths start right after the last character bit.
		return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
	}

	@Override
	public int getNameDataBitOffset() {
		// Name data follows the two trim fields, each getNumberOfBitsUsedToStoreLength bits wide,
		// hence the doubling.
		return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
	}

	public int length() {
		if (hasEndGaps()) {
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
	public boolean contains(char c) {
		// End gaps always count as '-', even if the alphabet has no gap character.
		if(c == '-' && hasEndGaps()) {
			return true;
		}
		int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
		// Characters absent from the alphabet's case-sensitive index cannot be stored, so the scan
		// is skipped.
		if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
			return false;
		}
		if(indexByCharacterCaseSensitive[c] < 0) {
			return false;
		}
		int sequenceLength = getInternalSequenceLength();
		for(int i=0; i<sequenceLength; i++) {
			if(charAtIgnoringEndGaps(i) == c) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int count(char c) {
		int count = 0;
		if(c == '-' && hasEndGaps()) {
			// length() minus the internal length equals the leading plus trailing end gaps.
			count += length() - getInternalSequenceLength();
		}
		int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
		if(c < 0 || c >= indexByCharacterCaseSensitive.length) {
			return count;
		}
		if(indexByCharacterCaseSensitive[c] < 0) {
			return count;
		}
		int sequenceLength = getInternalSequenceLength();
		for(int i=0; i<sequenceLength; i++) {
			if(charAtIgnoringEndGaps(i) == c) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int getInternalSequenceLength() {
		// The length follows the leading gap count and, if stored per instance, the total length
		int arrayIndex = 0;
		// Example: with end gaps and raw -1, the length sits in int 2; with end gaps only, in int
		// 1; otherwise in int 0.
		if (hasEndGaps()) {
			arrayIndex++;
			if (lengthIncludingEndGapsRaw == -1) {
				arrayIndex++;
			}
		}

		int lengthMask = getLengthMask();
		int result = getInt(arrayIndex) & lengthMask ;

		return result;
	}

	@Override
	public int getLeadingGapsLength() {
		if (!hasEndGaps()) {
			return (0);
		}

		return getInt(0);
	}

	@Override
	public int getTrailingGapsLength() {
		if (!hasEndGaps()) {
			return (0);
		}

		// Example: total 20, leading 3, internal 10 gives 7 trailing gaps.
		return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
	}

	@Override
	public int getLeadingTrimLength() {
		if (!hasTrims()) {
			return (0);
		}

		// The leading trim is the first length-wide field after character data; the trailing trim
		// follows it immediately.
		return readBitsAt(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
	}

	@Override
	public int getTrailingTrimLength() {
		if (!hasTrims()) {
			return (0);
		}
		int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
		return readBitsAt(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
	}

	public int getSequenceLength() {
		return length();
	}

	public int getSequenceQuality(int index) throws IndexOutOfBoundsException,
	UnsupportedOperationException {
		// Bounds use the full length including end gaps; end-gap positions return
		// Integer.MIN_VALUE, and interior positions reach getQualityAt, which throws when
		// hasSequenceQualities is false.
		if (index < 0 || index >= length()) {
			throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
		}

		if (!hasEndGaps()) {
			return getQualityAt(index);
		}

		final int leadingGaps = getLeadingGapsLength();
		if (index < leadingGaps) {
			return Integer.MIN_VALUE;
		}
		index -= leadingGaps;
		if (index < getInternalSequenceLength()) {
			return getQualityAt(index);
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * Returns the quality of the character at index.
	 * @param index position in Sequence
	 * @return Character Quality
	 * @throws IndexOutOfBoundsException as usual
	 * @throws UnsupportedOperationException if this SequenceDocument does not support quality scores.
	 */
	int getQualityAt(final int index) throws IndexOutOfBoundsException,
	UnsupportedOperationException {
		if (!hasSequenceQualities()) {
			throw new UnsupportedOperationException();
		}
		// Quality is the stored value divided by alphabet size, matching the non-power-of-two
		// split in getData.
		return getStateIndexAt(index) / getStates().length;
	}

	@Override
	public int getCharAndQualityAtIgnoringEndGaps(int index) {
		int stateIndex = getStateIndexAt(index);
		int numStates = states.length;

		int result;

		char finalCharacter = (stateIndex < numStates) ? states[stateIndex] : states[stateIndex % numStates]; // Add support for quality??
		result = finalCharacter;
		if (hasSequenceQualities()) {
			int quality = (stateIndex/numStates);
			// Packs the character into the low bits and the quality above bit 8.
			result += ((int) quality) << 8;
		}

		return result;
	}

	@Override
	public int countGaps(int start, int end) {
		// A range lying wholly inside an end-gap region is counted entirely as gaps without
		// scanning.
		if(start >= getTrailingGapsStartIndex() || end < getLeadingGapsLength()) {
			return end-start;
		}
		int count = 0;
		// Example with 3 leading gaps and trailing gaps from 13: countGaps(1, 15) adds 2 for
		// positions 1 to 2 and 2 for 13 to 14, then scans 3 to 12.
		if(start < getLeadingGapsLength()) {
			count += getLeadingGapsLength() - start;
			start = getLeadingGapsLength();
		}
		if(end > getTrailingGapsStartIndex()) {
			count += end - getTrailingGapsStartIndex();
			end = getTrailingGapsStartIndex();
		}
		// The interior scan happens only when '-' belongs to the alphabet, since otherwise no
		// stored character can be a gap.
		if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
			for(int i=start; i<end; i++) {
				if(charAt(i) == '-') {
					count++;
				}
			}
		}
		return count;
	}

	@Override
	public boolean isEndGap(int index) {
		if(!hasEndGaps()) {
			return false;
		}
		else if(index < getLeadingGapsLength()) {
			// An index below zero also falls under the leading-gap test, so it is reported as out
			// of range before returning true.
			if(index < 0) {
				reportIndexOutOfRange(index);
			}
			return true;
		}
		else if(index >= getTrailingGapsStartIndex()) {
			// Positions past the full length are reported the same way.
			if(index >= length()) {
				reportIndexOutOfRange(index);
			}
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean isGap(int index) {
		// End gaps are answered first; other positions are decoded and compared with '-'.
		return isEndGap(index) || charAt(index) == '-';
	}

	@Override
	public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
		// Stored once for the whole class, like the other static settings.
		ImmutableSequenceBackedBy27IntegersAminoAcid.constructorAccessor = constructorAccessor;
	}

	@Override
	public ConstructorAccessor getConstructorAccessorStatic() {
		return constructorAccessor;
	}
}

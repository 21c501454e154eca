/*
 * Holds one immutable amino acid sequence packed into 24 int fields, which the rest of the class
 * reads as one bit stream through getInt. The layout settings (length field width, bits per
 * character, end gaps, total length, trims, character set, name pattern, constructor accessor) are
 * static, so every instance of this class shares one layout. The stream starts with the leading
 * gap count and, when totalLength is -1, a per-instance total length, each taking a whole int.
 * Then come the internal length in the low lengthBits bits, the packed characters, two optional
 * trim fields and the name data. Both layout setters recompute dataBitOffset from the current
 * statics, so they can be called in either order.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Immutable implementation using Amino acids
 */
class ImmutableSequenceBackedBy24IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {


	/**
	 * Together these give 24 * 32 = 768 bits of storage, addressed by index 0 to 23 through getInt
	 * and setInt.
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


	/**
	 * Layout values shared by every instance; dataBitOffset is derived and must be recomputed
	 * whenever lengthBits, endGapsEnabled or totalLength change.
	 */
	private static int lengthBits;
	private static int bitsPerChar;
	private static int lengthMask;
	private static int dataBitOffset;
	private static boolean endGapsEnabled;
	private static boolean trimsEnabled;
	private static int totalLength;
	private static char[] states;
	private static SequenceCharacterSets.CharacterSet characterSet;
	private static Object namePattern;
	private static ConstructorAccessor constructorAccessor;

	public ImmutableSequenceBackedBy24IntegersAminoAcid() {
	}

	

    /**
     * Maps a word index onto a field, so bit position p lives in getInt(p >> 5). Any read that
     * runs past bit 767 reaches the default case and throws.
     */
    @Override
    public int getInt(int index) {
        switch(index) {
            case 0 : return storage0;
            case 1 : return storage1;
            case 2 : return storage2;
            case 3 : return storage3;
            case 4 : return storage4;
            case 5 : return storage5;
            case 6 : return storage6;
            case 7 : return storage7;
            case 8 : return storage8;
            case 9 : return storage9;
            case 10 : return storage10;
            case 11 : return storage11;
            case 12 : return storage12;
            case 13 : return storage13;
            case 14 : return storage14;
            case 15 : return storage15;
            case 16 : return storage16;
            case 17 : return storage17;
            case 18 : return storage18;
            case 19 : return storage19;
            case 20 : return storage20;
            case 21 : return storage21;
            case 22 : return storage22;
            case 23 : return storage23;
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than 24");
        }
    }

    @Override
    public void setInt(int index, int i) {
        switch(index) {
            case 0 : storage0 = i; break;
            case 1 : storage1 = i; break;
            case 2 : storage2 = i; break;
            case 3 : storage3 = i; break;
            case 4 : storage4 = i; break;
            case 5 : storage5 = i; break;
            case 6 : storage6 = i; break;
            case 7 : storage7 = i; break;
            case 8 : storage8 = i; break;
            case 9 : storage9 = i; break;
            case 10 : storage10 = i; break;
            case 11 : storage11 = i; break;
            case 12 : storage12 = i; break;
            case 13 : storage13 = i; break;
            case 14 : storage14 = i; break;
            case 15 : storage15 = i; break;
            case 16 : storage16 = i; break;
            case 17 : storage17 = i; break;
            case 18 : storage18 = i; break;
            case 19 : storage19 = i; break;
            case 20 : storage20 = i; break;
            case 21 : storage21 = i; break;
            case 22 : storage22 = i; break;
            case 23 : storage23 = i; break;
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than 24");
        }
    }

    /**
     * Fixed at 24 because the storage is in fields, not an array; setNumberOfIntegersOfStorage
     * therefore always throws.
     */
    @Override
    public int getNumberOfIntegersOfStorage() {
        return 24;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }



    /**
     * Always false here, so every quality branch below that tests this method takes its no-quality
     * path.
     */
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
		return endGapsEnabled;
	}
	/**
	 * A totalLength of -1 means each instance stores its own total length in int 1; any other
	 * non-zero value is the shared static total.
	 */
	@Override
	public int getLengthOfSequenceIncludingEndGaps() {
		if(totalLength == 0) {
			return 0;
		}
		if(totalLength == -1) {
			return getInt(1);
		}
		else {
			return totalLength;
		}
	}

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return totalLength;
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
		return namePattern;
	}


	@Override
	protected void setCompactNamePatternStatic(Object namePattern) {
		ImmutableSequenceBackedBy24IntegersAminoAcid.namePattern = namePattern;
	}

	/**
	 * Caches the character array of the set as states; a packed value is an index into this array.
	 */
	@Override
	public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
		ImmutableSequenceBackedBy24IntegersAminoAcid.characterSet = characterSet;
		states = characterSet.getCharacterSet();
		ImmutableSequenceBackedBy24IntegersAminoAcid.bitsPerChar = bitsPerChar;
	}
	@Override
	public void setNumberOfBitsUsedToStoreLengthStatic(int lengthBits) {
		ImmutableSequenceBackedBy24IntegersAminoAcid.lengthBits = lengthBits;
		lengthMask = 0;
		for (int i = 0; i < ImmutableSequenceBackedBy24IntegersAminoAcid.lengthBits; i++) {
			// Builds a mask of lengthBits low one-bits: for lengthBits 3 the loop gives 1, 3, 7.
			// At 32 it wraps to -1, which keeps all bits.
			lengthMask = lengthMask * 2 + 1;
		}
		// The data starts right after the length field, plus one int for the leading gap count and
		// one more for a per-instance total. For example, lengthBits 20 with end gaps and
		// totalLength -1 gives 20 + 32 + 32 = 84.
		dataBitOffset = getNumberOfBitsUsedToStoreLength() +  (endGapsEnabled ? 32 : 0) + (endGapsEnabled && totalLength == -1 ? 32 : 0);
	}

	
	/**
	 * Recomputes the same offset as the length setter, so the result is right regardless of which
	 * setter ran last.
	 */
	@Override
	public void setHasEndGapsStatic(boolean hasEndGaps, int totalLength) {
		ImmutableSequenceBackedBy24IntegersAminoAcid.endGapsEnabled = hasEndGaps;
		ImmutableSequenceBackedBy24IntegersAminoAcid.totalLength = totalLength;
		dataBitOffset = getNumberOfBitsUsedToStoreLength() +  (endGapsEnabled ? 32 : 0)  + (endGapsEnabled && totalLength == -1 ? 32 : 0);
	}
	@Override
	protected void setHasTrimsStatic(boolean hasTrims) {
		ImmutableSequenceBackedBy24IntegersAminoAcid.trimsEnabled = hasTrims;
	}
	@Override
	protected int getCharSequenceDataBitOffset() {
		return dataBitOffset;
	}
	@Override
	public boolean hasTrims() {
		return trimsEnabled;
	}

	/**
	 * Width of the packed character block, which the trim and name offsets below are built on.
	 */
	private int getCharSequenceDataBitLength() {
		return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
	}

	/**
	 * With end gaps, index i is in sequence coordinates. Leading gaps end at
	 * getLeadingGapsLength(), and the internal residues follow. Example: 3 leading gaps and 5
	 * residues give '-' for 0 to 2, residues for 3 to 7, and '-' from 8 on.
	 */
	@Override
	public char charAt(int i) {
		if(!hasEndGaps()) {
			return charAtIgnoringEndGaps(i);
		}
		int leadingGapsLength = getLeadingGapsLength();
		if(i < leadingGapsLength) {
			return '-';
		}
		int j = i - leadingGapsLength;
		if(j < getInternalSequenceLength()) {
			return charAtIgnoringEndGaps(j);
		}
		else {
			return '-';
		}
	}

	@Override
	public char charAtIgnoringEndGaps(int i) {
		int data = getPackedValue(i);
		// A value at or above the state count carries a quality in its upper part; the modulo
		// keeps only the state index.
		if(data < states.length) {
			return states[data];
		}
		else {
			return states[data % states.length];
		}
	}


	/**
	 * Decodes length characters starting at internal index offset into characterData from
	 * internalOffset on. It streams bits from the current int rather than calling getPackedValue
	 * per character.
	 */
	@Override
	public void getData(int offset, int length, byte[] characterData, byte[] qualityData, int internalOffset) {
		if(length == 0) {
			return;
		}
		int bits = getBitsPerCharIncludingQuality();


		// Converts the character index into an absolute bit position past the header.
		int bitPos = offset * bits + getCharSequenceDataBitOffset();

		int intPos = (bitPos >> 5);//divide bitPos by 32
		int bitPosInCurrentInt = bitPos & 0x1f;

		// Shifts so the next unread bit is bit 0; bitsLeft counts how many valid bits remain in
		// current.
		int current = getInt(intPos) >>> bitPosInCurrentInt;
		int bitsLeft = 32 - bitPosInCurrentInt;

		// Selects one character's bits, e.g. bits 5 gives 0x1f.
		int charMask = (1 << bits) - 1;
		char[] statesLocal = getStates();
		int stateCount = statesLocal.length;
		// Without qualities, any quality output is zeroed for the whole requested range before
		// decoding.
		if(!hasSequenceQualities()) {
			if(qualityData != null) {
				Arrays.fill(qualityData, 0, length, (byte)0);
			}
			for (int i = 0; i < length; i++) {
				int newBitsLeft = bitsLeft - bits;
				int charPos;
				if (newBitsLeft >= 0) {
					charPos = current & charMask;
					current = current >>> bits;
					bitsLeft = newBitsLeft;
				} else {
					// The character straddles two ints. The remaining bits of the old int become
					// the high part and the low bits of the next int the low part, matching
					// getPackedValue. Example: bits 5 with 2 bits left needs 3 more, giving (old
					// << 3) + (next & 7).
					int neededMoreBits = -newBitsLeft;
					int highestBits = current << (neededMoreBits);
					current = getInt(++intPos);
					bitsLeft = 32 - neededMoreBits;
					charPos = highestBits + (current & ((1 << (neededMoreBits)) - 1));
					current = current >>> neededMoreBits;
				}
				characterData[internalOffset++] = (byte)statesLocal[charPos];
			}
		}
		else {
			// For 4, 8 or 16 states the value holds the state in the low qualShift bits and the
			// quality above them. Any other state count splits it by division instead.
			int stateMask = 0;
			int qualMask = 0;
			int qualShift = 0;
			boolean numericData;
			if(stateCount == 4) {
				numericData = true;
				qualMask = 0x03;
				qualShift = 2;
				stateMask = qualMask;
			}
			else if(stateCount == 8) {
				numericData = true;
				qualShift = 3;
				qualMask = 0x07;
				stateMask = qualMask;
			}
			else if(stateCount == 16) {
				numericData = true;
				qualShift = 4;
				qualMask = 0x0f;
				stateMask = qualMask;
			}
			else {
				numericData = false;
			}

			for (int i = 0; i < length; i++) {
				int newBitsLeft = bitsLeft - bits;
				int charPos;
				if (newBitsLeft >= 0) {
					charPos = current & charMask;
					current = current >>> bits;
					bitsLeft = newBitsLeft;
				} else {
					int neededMoreBits = -newBitsLeft;
					int highestBits = current << neededMoreBits;
					current = getInt(++intPos);
					bitsLeft = 32 - neededMoreBits;
					charPos = highestBits + (current & ((1 << neededMoreBits) - 1));
					current = current >>> neededMoreBits;
				}
				if(numericData) {
					characterData[internalOffset] = (byte)statesLocal[charPos & stateMask];
					if(qualityData != null) {
						qualityData[internalOffset] = (byte)(charPos >>> qualShift);
					}
				}
				else {
					// Quality is the quotient by the state count, clamped to 255 so it fits the
					// byte output. Example: 20 states and value 47 give quality 2 and state 7.
					int quality = 0;
					if(charPos >= stateCount) {
						quality = charPos / stateCount;
						if(quality > 255) {
							quality = 255;
						}
						charPos = charPos % stateCount;
					}
					characterData[internalOffset] = (byte)statesLocal[charPos];
					if(qualityData != null) {
						qualityData[internalOffset] = (byte)quality;
					}
				}
				internalOffset++;
			}
		}
	}

	/**
	 * Reads one character's value by bit arithmetic, reading at most two ints. Example: bits 5 and
	 * data offset 10. Index 6 starts at bit 40 and is read from int 1 alone. Index 4 starts at bit
	 * 30, ends at 34 and combines 2 bits of int 0 with 3 bits of int 1.
	 */
	int getPackedValue(int i) {
		int bits = getBitsPerCharIncludingQuality();
		int bitPos = i*bits + getCharSequenceDataBitOffset();
		int lastBit = bitPos + bits - 1;
		int startInt = bitPos >>> 5;
		int endInt = lastBit >>> 5;
		// After the unsigned shift only the bits from bitPos upward remain, so the unmasked
		// current needs no mask when shifted left below.
		int current = getInt(startInt) >>> (bitPos & 0x1f);
		if (startInt == endInt) {
			return current & ((1 << bits) - 1);
		}
		assert startInt == endInt - 1;
		int usedBitsInEndInt = (lastBit & 0x1f) + 1;
		return (current << usedBitsInEndInt) + (getInt(endInt) & ((1 << (usedBitsInEndInt)) - 1));
	}

	/**
	 * Same two-int extraction as getPackedValue, but for an arbitrary bit offset and width; it is
	 * used for the trim fields.
	 */
	private int readBits(int offset, int length) {
		int lastBit = offset + length - 1;
		int startInt = offset >>> 5;
		int endInt = lastBit >>> 5;
		int current = getInt(startInt) >>> (offset & 0x1f);
		if (startInt == endInt) {
			return current & ((1 << length) - 1);
		}
		assert startInt == endInt - 1;
		int usedBitsInEndInt = (lastBit & 0x1f) + 1;
		return (current << usedBitsInEndInt) + (getInt(endInt) & ((1 << (usedBitsInEndInt)) - 1));
	}


	/**
	 * The trim fields follow the last packed character.
	 */
	@Override
	public int getTrimDataBitOffset() {
		return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
	}

	/**
	 * Name data follows the two trim fields, each lengthBits wide, when trims are present.
	 */
	@Override
	public int getNameDataBitOffset() {
		return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
	}
	public int length() {
		if(hasEndGaps()) {
			return getLengthOfSequenceIncludingEndGaps();
		}
		else {
			return getInternalSequenceLength();
		}
	}

	/**
	 * First index of the trailing gaps, in sequence coordinates.
	 */
	@Override
	public int getTrailingGapsStartIndex() {
		return getLeadingGapsLength() + getInternalSequenceLength();
	}

	/**
	 * A '-' is found at once when end gaps exist. A character outside the case-sensitive index of
	 * the set returns false without scanning.
	 */
	@Override
	public boolean contains(char c) {
		if(c == '-' && hasEndGaps()) {
			return true;
		}
		int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
		if (c < 0 || c >= indexByCharacterCaseSensitive.length || indexByCharacterCaseSensitive[c] < 0) {
			return false;
		}
		int length = getInternalSequenceLength();
		for (int i = 0; i < length; i++) {
			if(charAtIgnoringEndGaps(i) == c) {
				return true;
			}
		}
		return false;
	}



	@Override
	public int count(char c) {
		int count = 0;
		// Every end gap position counts as one '-'; interior residues are then scanned only if c
		// belongs to the set.
		if(c == '-' && hasEndGaps()) {
			count += length() - getInternalSequenceLength();
		}
		int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
		if (c < 0 || c >= indexByCharacterCaseSensitive.length || indexByCharacterCaseSensitive[c] < 0) {
			return count;
		}
		int internalLength = getInternalSequenceLength();
		for (int i=0; i < internalLength; i++) {
			if(charAtIgnoringEndGaps(i) == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The length field sits in int 0, after the leading gap int, or after both the leading gap and
	 * total length ints, and is masked to lengthBits bits.
	 */
	@Override
	public int getInternalSequenceLength() {
		return getInt(hasEndGaps() ? (totalLength == -1 ? 2 : 1) : 0) & getLengthMask();
	}

	@Override
	public int getLeadingGapsLength() {
		if(!hasEndGaps()) {
			return 0;
		}
		return getInt(0);
	}

	/**
	 * Total length minus the leading gaps stored in int 0 and the internal residues.
	 */
	@Override
	public int getTrailingGapsLength() {
		if(!hasEndGaps()) {
			return 0;
		}
		return getLengthOfSequenceIncludingEndGaps() - getInt(0) -  getInternalSequenceLength();
	}

	/**
	 * The leading trim is the first lengthBits-wide field at the trim offset, and the trailing
	 * trim is the second.
	 */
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
		int bits = getNumberOfBitsUsedToStoreLength();
		return readBits(getTrimDataBitOffset() + bits, bits);
	}
	public int getSequenceLength() {
		return length();
	}

	/**
	 * End gap positions return Integer.MIN_VALUE. Other in-range indexes go to getQualityAt, which
	 * throws UnsupportedOperationException here because hasSequenceQualities is false.
	 */
	public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
		if(index < 0 || index >= length()) {
			throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->"+length());
		}
		if(!hasEndGaps()) {
			return getQualityAt(index);
		}
		else {
			int leadingGapsLength = getLeadingGapsLength();
			if(index >= leadingGapsLength) {
				int i = index - leadingGapsLength;
				if(i < getInternalSequenceLength()) {
					return getQualityAt(i);
				}
				else {
					return Integer.MIN_VALUE;
				}
			}
			else {
				return Integer.MIN_VALUE;
			}
		}
	}

	/**
	 * Quality is the packed value divided by the state count, the same split charAtIgnoringEndGaps
	 * undoes with modulo.
	 */
	int getQualityAt(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
		if(!hasSequenceQualities()) {
			throw new UnsupportedOperationException();
		}
		int data = getPackedValue(i);
		return data/getStates().length;
	}

    /**
     * Combines the character and its quality in one int.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        int data = getPackedValue(i);
		char[] states = getStates();
		int stateCount = states.length;
		int c;
		if(data < stateCount) {
			c = states[data];
		}
		else {
			c = states[data % stateCount];
		}
		if(hasSequenceQualities()) {
			int quality = (data / stateCount);
			// The quality is added shifted left by 8 bits above the character code.
			c+= quality << 8;
		}
		return c;
    }

    /**
     * Counts gaps in the half-open range [leftIndex, rightIndex). A range lying wholly in the
     * leading or trailing gaps returns its width. Otherwise the end gap parts are counted and the
     * range is clipped to the internal residues.
     */
    @Override
	public int countGaps(int leftIndex, int rightIndex) {
        int count = 0;
        if (rightIndex < getLeadingGapsLength() || leftIndex >= getTrailingGapsStartIndex()) {
            return rightIndex - leftIndex;
        }
        if (leftIndex < getLeadingGapsLength()) {
            count += (getLeadingGapsLength() - leftIndex);
            leftIndex = getLeadingGapsLength();
        }
        if (rightIndex > getTrailingGapsStartIndex()) {
            count += (rightIndex - getTrailingGapsStartIndex());
            rightIndex = getTrailingGapsStartIndex();
        }
        // Interior positions are scanned for '-' only if the character set maps '-' to a state.
        boolean containsGap = getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0;
        if (containsGap) {
            for(int i = leftIndex; i < rightIndex; i++) {
                if (charAt(i) == '-') {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Only positions in the leading or trailing gaps count. An index below 0 or at or past
     * length() is passed to reportIndexOutOfRange before true is returned.
     */
    @Override
	public boolean isEndGap(int index) {
		if(!hasEndGaps()) {
			return false;
		}
		if(index < getLeadingGapsLength()) {
			if(index < 0){
				reportIndexOutOfRange(index);
			}
			return true;
		} else if(index >= getTrailingGapsStartIndex()) {
			if(index >= length()) {
				reportIndexOutOfRange(index);
			}
			return true;
		}
		return false;
	}

    /**
     * Covers both end gaps and '-' residues inside the sequence.
     */
    @Override
	public boolean isGap(int index) {
		return isEndGap(index) || charAt(index) == '-';
	}

    /**
     * Shared by all instances like the other layout statics.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructor) {
        constructorAccessor = constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

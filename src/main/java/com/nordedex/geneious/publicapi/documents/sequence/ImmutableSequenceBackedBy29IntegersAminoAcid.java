/*
 * Holds an immutable amino-acid sequence packed into 29 int fields, while every layout parameter
 * (character set, bits per character, width of the length field, end-gap and trim flags) lives in
 * static fields shared by all instances of the class. All instance data is reached through
 * getInt/setInt by word index, and bit positions are computed from the statics, so the static
 * setters must run before any instance is decoded. The layout is: an optional leading-gap word, an
 * optional total-length word, the internal length in the low bits of the next word, then the
 * packed characters, then optional trim fields, then name data. Single reads, bulk reads, searches
 * and gap queries all decode packed values into indices of the shared states array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy29IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
	/* The 29 integers used for storage */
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
	private int storageWord26;
	private int storageWord27;
	private int storageWord28;

	/* Static values shared by all instances of this specialized class */
	private static int lengthBitCount;
	private static int bitsPerChar;
	private static int lengthMaskValue;
	/**
	 * Bit position where character data starts. Both static setters recompute it, so the order
	 * they are called in does not matter. Example: 10 length bits with per-instance total length
	 * gives 10+32+32 = 74.
	 */
	private static int charSequenceBitOffset;
	private static boolean hasEndGapsFlag;
	private static boolean hasTrimsFlag;
	/**
	 * A value of 0 yields a total length of 0, and -1 means each instance keeps its total length
	 * in word 1. Any other value is the fixed total length for every instance.
	 */
	private static int lengthIncludingEndGaps;
	private static char[] states;
	private static SequenceCharacterSets.CharacterSet characterSet;
	private static Object namePattern;
	private static ConstructorAccessor constructorAccessor;

	public ImmutableSequenceBackedBy29IntegersAminoAcid() {
	}

	/**
	 * Maps a word index to its field. Any index outside 0..28 throws IllegalArgumentException, so
	 * bit offsets that run past the storage fail here.
	 */
	public int getInt(int index) {
		switch(index) {
			case 0:return storageWord0;
			case 1:return storageWord1;
			case 2:return storageWord2;
			case 3:return storageWord3;
			case 4:return storageWord4;
			case 5:return storageWord5;
			case 6:return storageWord6;
			case 7:return storageWord7;
			case 8:return storageWord8;
			case 9:return storageWord9;
			case 10:return storageWord10;
			case 11:return storageWord11;
			case 12:return storageWord12;
			case 13:return storageWord13;
			case 14:return storageWord14;
			case 15:return storageWord15;
			case 16:return storageWord16;
			case 17:return storageWord17;
			case 18:return storageWord18;
			case 19:return storageWord19;
			case 20:return storageWord20;
			case 21:return storageWord21;
			case 22:return storageWord22;
			case 23:return storageWord23;
			case 24:return storageWord24;
			case 25:return storageWord25;
			case 26:return storageWord26;
			case 27:return storageWord27;
			case 28:return storageWord28;
			default:
				throw new IllegalArgumentException("invalid index "+index+". Expected less than 29");
		}
	}

	public void setInt(int index,int value) {
		switch(index) {
			case 0:storageWord0 = value;break;
			case 1:storageWord1 = value;break;
			case 2:storageWord2 = value;break;
			case 3:storageWord3 = value;break;
			case 4:storageWord4 = value;break;
			case 5:storageWord5 = value;break;
			case 6:storageWord6 = value;break;
			case 7:storageWord7 = value;break;
			case 8:storageWord8 = value;break;
			case 9:storageWord9 = value;break;
			case 10:storageWord10 = value;break;
			case 11:storageWord11 = value;break;
			case 12:storageWord12 = value;break;
			case 13:storageWord13 = value;break;
			case 14:storageWord14 = value;break;
			case 15:storageWord15 = value;break;
			case 16:storageWord16 = value;break;
			case 17:storageWord17 = value;break;
			case 18:storageWord18 = value;break;
			case 19:storageWord19 = value;break;
			case 20:storageWord20 = value;break;
			case 21:storageWord21 = value;break;
			case 22:storageWord22 = value;break;
			case 23:storageWord23 = value;break;
			case 24:storageWord24 = value;break;
			case 25:storageWord25 = value;break;
			case 26:storageWord26 = value;break;
			case 27:storageWord27 = value;break;
			case 28:storageWord28 = value;break;
			default:
				throw new IllegalArgumentException("invalid index "+index+". Expected less than 29");
		}
	}

	public int getNumberOfIntegersOfStorage() {
		return 29;
	}

	/**
	 * Storage is fixed at 29 named fields, so resizing is always rejected.
	 */
	public void setNumberOfIntegersOfStorage(int value) {
		throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
	}

	@Override
	public boolean hasSequenceQualities() {
		return false;
	}

	public int getNumberOfBitsUsedToStoreLength() {
		return lengthBitCount;
	}

	public int getLengthMask() {
		return lengthMaskValue;
	}

	public boolean hasEndGaps() {
		return hasEndGapsFlag;
	}

	public int getLengthOfSequenceIncludingEndGaps() {
		// Resolves the static setting: 0 stays 0, -1 reads the per-instance word 1, and any other
		// value is returned as is.
		return (lengthIncludingEndGaps==0) ? 0 : (lengthIncludingEndGaps==-1) ? getInt(1) : lengthIncludingEndGaps;
	}

	@Override
	public int getLengthOfSequenceIncludingEndGapsStatic() {
		return lengthIncludingEndGaps;
	}

	@Override
	public int getBitsPerCharIncludingQuality() {
		return bitsPerChar;
	}

	public char[] getStates() {
		return states;
	}

	public SequenceCharacterSets.CharacterSet getCharacterSet() {
		return characterSet;
	}

	public Object getNamePatternObject() {
		return namePattern;
	}

	protected void setCompactNamePatternStatic(Object pattern) {
		namePattern = pattern;
	}

	/**
	 * The states array is copied out of the character set reference at this call, so later calls
	 * replace both for every instance.
	 */
	public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
		ImmutableSequenceBackedBy29IntegersAminoAcid.characterSet = characterSet;
		ImmutableSequenceBackedBy29IntegersAminoAcid.states = characterSet.getCharacterSet();
		ImmutableSequenceBackedBy29IntegersAminoAcid.bitsPerChar = bitsPerChar;
	}

	/**
	 * The loop shifts in one set bit per length bit, so 10 yields 1023. A value of 32 wraps to -1,
	 * which is all bits set.
	 */
	public void setNumberOfBitsUsedToStoreLengthStatic(int value) {
		lengthBitCount = value;
		lengthMaskValue = 0;
		for (int i=0; i<lengthBitCount; i++) {
			lengthMaskValue = lengthMaskValue*2 + 1;
		}
		charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthIncludingEndGaps==-1 ? 32 : 0);
	}

	public void setHasEndGapsStatic(boolean hasEndGapsFlag,int lengthIncludingEndGaps) {
		ImmutableSequenceBackedBy29IntegersAminoAcid.hasEndGapsFlag = hasEndGapsFlag;
		ImmutableSequenceBackedBy29IntegersAminoAcid.lengthIncludingEndGaps = lengthIncludingEndGaps;
		charSequenceBitOffset = getNumberOfBitsUsedToStoreLength() + (ImmutableSequenceBackedBy29IntegersAminoAcid.hasEndGapsFlag ? 32 : 0) + (ImmutableSequenceBackedBy29IntegersAminoAcid.hasEndGapsFlag && lengthIncludingEndGaps==-1 ? 32 : 0);
	}

	protected void setHasTrimsStatic(boolean hasTrimsFlag) {
		ImmutableSequenceBackedBy29IntegersAminoAcid.hasTrimsFlag = hasTrimsFlag;
	}

	protected int getCharSequenceDataBitOffset() {
		return charSequenceBitOffset;
	}

	public boolean hasTrims() {
		return hasTrimsFlag;
	}

	private int getCharSequenceBitLength() {
		return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
	}

	/**
	 * With end gaps, positions before the leading count and positions past the internal characters
	 * read as '-'. Example: with 3 leading and 5 internal, index 2 gives '-', index 4 gives
	 * internal character 1, and index 8 gives '-'.
	 */
	public char charAt(int index) {
		if (!hasEndGaps())
			return charAtIgnoringEndGaps(index);

		int leadingGapsLength = getLeadingGapsLength();
		if(index < leadingGapsLength) {
			return '-';
		}
		int internalIndex = index;
		internalIndex-=leadingGapsLength;
		if(internalIndex < getInternalSequenceLength()) {
			return charAtIgnoringEndGaps(internalIndex);
		}
		return '-';
	}

	public char charAtIgnoringEndGaps(int index) {
		int charValue = readPackedValue(index);

		// A packed value at or beyond the state count wraps by modulo. For example, with 25 states
		// a value of 27 selects state 2.
		if(charValue < states.length)
			return states[charValue];

		return states[charValue % states.length];
	}

	public void getData(final int offset, final int length,final byte[] charsDest, final byte[] qualsDest, int destOffset) {
		if(length == 0) {
			return;
		}
		final int bitsPerChar = getBitsPerCharIncludingQuality();
		int bitOffset = offset*bitsPerChar+ getCharSequenceDataBitOffset();


		int intIdx = bitOffset>>5;
		int I = getInt(intIdx);
		int mask;
		// Drops the bits below the start position and records how many bits of this word remain.
		I = I>>>(bitOffset&31);
		bitOffset = 32-(bitOffset&31);

		final int mask2 = (1<<bitsPerChar)-1;
		final char[] states = getStates();
		final int stateSize = states.length;


		if(!hasSequenceQualities()) {
			if(qualsDest != null) {
				Arrays.fill(qualsDest, 0,length,(byte)0);
			}
			for(int i=0;i<length;i++) {
				int bitsLeft = bitOffset-bitsPerChar;
				int charValue;
				if(bitsLeft>=0) {
					bitOffset = bitsLeft;
					charValue = I & mask2;
					I=I>>>bitsPerChar;
				}else {
					bitsLeft = (-bitsLeft);
					charValue = ((I<<bitsLeft))+(getInt(++intIdx)&(1<<bitsLeft)-1);
					I=getInt(intIdx);
					I=I>>>bitsLeft;
					bitOffset = 32-bitsLeft;
				}
				charsDest[destOffset++]=(byte)states[charValue];
			}
			return;
		}

		final int qualBitOffset;
		boolean qualitiesHack = true;
		// For 4, 8 or 16 states the state index is the low bits and the quality is the remaining
		// high bits. Example with 16 states: 0x53 gives state 3 and quality 5. Other state counts
		// use division instead.
		switch(stateSize){
			case 4:qualBitOffset = 2;mask = 3;break;
			case 8:qualBitOffset = 3;mask = 7;break;
			case 16:qualBitOffset = 4;mask = 15;break;
			default:qualBitOffset = 0;mask = 0;qualitiesHack = false;
		}

		for(int i=0;i<length;i++) {
			int bitsLeft = bitOffset-bitsPerChar;
			int charValue;
			if(bitsLeft>=0) {
				bitOffset = bitsLeft;
				charValue = I & mask2;
				I=I>>>bitsPerChar;
			}else {
				bitsLeft = (-bitsLeft);
				charValue = ((I<<bitsLeft))+(getInt(++intIdx)&(1<<bitsLeft)-1);
				I=getInt(intIdx);
				I=I>>>bitsLeft;
				bitOffset = 32-bitsLeft;
			}

			if(qualitiesHack) {

				charsDest[destOffset] = (byte) states[(charValue)&mask];
				if (qualsDest != null) qualsDest[destOffset] = (byte) (charValue >>> qualBitOffset);
			}else {

				int qual = 0;
				// The quotient by the state count is the quality, capped at 255 to fit a byte.
				// Example with 25 states: 60 gives quality 2 and state 10.
				if(charValue>=stateSize) {
					qual = charValue/stateSize;
					if(qual>255)qual=255;
					charValue%=stateSize;
				}
				charsDest[destOffset]=(byte)states[charValue];
				if (qualsDest != null) qualsDest[destOffset] = (byte) qual;
			}
			destOffset++;
		}
	}

	/**
	 * Finds the value's bit span from the index and the data offset. A span inside one word is
	 * masked directly; otherwise the first word's top bits become the high part. Example: 5 bits,
	 * offset 74, index 10 gives start 124 and end 128, so 4 bits come from word 3 and 1 bit from
	 * word 4. Values must span at most two words.
	 */
	int readPackedValue(int index) {
		final int bits = getBitsPerCharIncludingQuality();
		final int start = index*bits+ getCharSequenceDataBitOffset();
		final int end = start+bits-1;
		int startInt = start>>>5;
		int endInt = end>>>5;
		int val = getInt(startInt)>>>(start&31);

		if(startInt == endInt) {
			return val&(1<<bits)-1;
		}

		assert startInt == endInt-1;

		int sub = (end&31)+1;
		return (val<<sub)+(getInt(endInt)&(1<<sub)-1);
	}

	/**
	 * Same two-word extraction as readPackedValue, but at an explicit bit position; the trim
	 * fields are read this way.
	 */
	private int readBits(int start, int bits) {
		final int end = start+bits-1;
		int startInt = start>>>5;
		int endInt = end>>>5;
		int val = getInt(startInt)>>>(start&31);

		if(startInt == endInt) {
			return val&(1<<bits)-1;
		}

		assert startInt == endInt-1;

		int sub = (end&31)+1;
		return (val<<sub)+(getInt(endInt)&(1<<sub)-1);
	}

	/**
	 * Trim fields follow the last character. Example: offset 74, 5 bits each and 100 characters
	 * give 574.
	 */
	public int getTrimDataBitOffset() {
		return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
	}

	/**
	 * When present, the two trim fields of length-field width sit before the name data.
	 */
	public int getNameDataBitOffset() {
		return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
	}

	public int length() {
		if(hasEndGaps()) {
			return getLengthOfSequenceIncludingEndGaps();
		}
		return getInternalSequenceLength();
	}

	public int getTrailingGapsStartIndex() {
		return getLeadingGapsLength()+getInternalSequenceLength();
	}

	/**
	 * A '-' with end gaps matches at once. Characters absent from the case-sensitive index table
	 * are rejected without a scan; otherwise only the internal characters are scanned.
	 */
	public boolean contains(char c) {
		if(c == '-' && hasEndGaps()) {
			return true;
		}
		int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
		if(c<0 || c>=indices.length || indices[c]<0) {
			return false;
		}
		int intLength=getInternalSequenceLength();
		for(int i=0;i<intLength;i++) {
			if(charAtIgnoringEndGaps(i) == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every end-gap column counts as a '-' before the internal characters are scanned.
	 */
	public int count(char c) {
		int count = 0;
		if(c == '-' && hasEndGaps()) {
			count+=length()-getInternalSequenceLength();
		}
		int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
		if(c<0 || c>=indices.length || indices[c]<0) {
			return count;
		}
		int intLength=getInternalSequenceLength();
		for(int i=0;i<intLength;i++) {
			if(charAtIgnoringEndGaps(i) == c) {
				count++;
			}
		}
		return count;

	}

	public int getInternalSequenceLength() {
		// The length sits in word 0, or word 1 with end gaps, or word 2 when the total length is
		// per instance. The mask keeps only its low bits because character data begins right above
		// them in the same word.
		return getInt(hasEndGaps() ? (lengthIncludingEndGaps==-1) ? 2 : 1 : 0) & getLengthMask();
	}

	public int getLeadingGapsLength() {
		if(!hasEndGaps()) {
			return 0;
		}

		// With end gaps, all of word 0 is the leading gap count.
		return getInt(0);

	}

	public int getTrailingGapsLength() {
		if(!hasEndGaps()) {
			return 0;
		}
		// The trailing count is the total minus the leading and internal lengths.
		return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
	}

	public int getLeadingTrimLength() {
		if(!hasTrims()) {
			return 0;
		}

		int start = getTrimDataBitOffset();
		int length = getNumberOfBitsUsedToStoreLength();
		return readBits(start, length);
	}

	public int getTrailingTrimLength() {
		if(!hasTrims()) {
			return 0;
		}
		int length = getNumberOfBitsUsedToStoreLength();
		// The trailing trim field directly follows the leading one.
		int start = getTrimDataBitOffset()+length;
		return readBits(start, length);
	}

	public int getSequenceLength() {
		return length();
	}

	/**
	 * End-gap positions return Integer.MIN_VALUE. Other positions go to getQualityAt, which throws
	 * UnsupportedOperationException here because this class stores no qualities.
	 */
	public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
		if(index < 0 || index >= length()) {
			throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
		}
		if(!hasEndGaps()) {
			return getQualityAt(index);
		}
		int leadingGapsLength = getLeadingGapsLength();
		if(index < leadingGapsLength) {
			return Integer.MIN_VALUE;
		}
		int internalIndex = index;
		internalIndex-=leadingGapsLength;
		if(internalIndex < getInternalSequenceLength()) {
			return getQualityAt(internalIndex);
		}
		return Integer.MIN_VALUE;
	}

	int getQualityAt(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
		if(!hasSequenceQualities()) throw new UnsupportedOperationException();

		int charValue = readPackedValue(index);
		return charValue/getStates().length;

	}

	/**
	 * Packs the character into the low bits and, only when qualities are enabled, the quality
	 * shifted left by 8.
	 */
	public int getCharAndQualityAtIgnoringEndGaps(int index) {
		boolean qualsEnabled = hasSequenceQualities();
		int charValue = readPackedValue(index);
		char[] states = getStates();
		int stateSize = states.length;
		int c;
		if(charValue < stateSize){
			c = states[charValue];
		}else{
			c = states[charValue % stateSize];
		}
		if(qualsEnabled)c+=(charValue/stateSize)<<8;
		return c;
	}

	/**
	 * Counts gaps in the range start to end, excluding end. A range lying entirely in the leading
	 * or trailing region is all gaps. Otherwise the end-gap parts are added and clipped off before
	 * the internal part is scanned. Example: 3 leading and 5 internal over 1 to 10 adds 2 and 2,
	 * then scans 3..7.
	 */
	public int countGaps(int start, int end) {
		int gapCount = 0;
		if(end < getLeadingGapsLength() || start >=getTrailingGapsStartIndex()) {
			return end-start;
		}
		if(start<getLeadingGapsLength()) {
			gapCount+=getLeadingGapsLength()-start;
			start=getLeadingGapsLength();
		}
		if(end>getTrailingGapsStartIndex()) {
			gapCount+=end-getTrailingGapsStartIndex();
			end=getTrailingGapsStartIndex();
		}
		int[] indices = getCharacterSet().getIndexByCharacterCaseSensitive();
		// If '-' is not in the character set, the internal characters cannot contain gaps.
		if(indices['-']<0) {
			return gapCount;
		}
		for(int i=start;i<end;i++) {
			if(charAt(i)=='-')gapCount++;
		}
		return gapCount;
	}

	public boolean isEndGap(int index) {
		if(!hasEndGaps()) {
			return false;
		}else if (index < getLeadingGapsLength()) {
			// Range checks are made only inside the end-gap regions.
			if (index < 0) {
				reportIndexOutOfRange(index);
			}
			return true;
		}else if (index >= getTrailingGapsStartIndex()) {
			if (index >= length()) {
				reportIndexOutOfRange(index);
			}
			return true;
		}
		return false;
	}
	public boolean isGap(int index) {
		return isEndGap(index) || charAt(index) == '-';
	}

	public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
		ImmutableSequenceBackedBy29IntegersAminoAcid.constructorAccessor = constructorAccessor;
	}

	public ConstructorAccessor getConstructorAccessorStatic() {
		return constructorAccessor;
	}
}

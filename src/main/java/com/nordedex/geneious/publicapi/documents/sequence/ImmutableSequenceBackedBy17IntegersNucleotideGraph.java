/*
 * Stores one short nucleotide sequence, with per-residue quality, as a bit-packed record in
 * seventeen int fields, and decodes residues, qualities, end gaps and trims from those bits. The
 * bit layout (length width, bits per residue, end-gap mode, trims, character set, name pattern) is
 * held in static fields, so every instance shares one layout. The static setters must run before
 * any instance is read. Decoding flows from getInt through getPackedValueAt, readBits or the
 * streaming loop in getData, and the packed value is split into a state index and a quality.
 * End-gap positions are mapped onto the stored residues before decoding.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy17IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
	/**
	 * Seventeen ints give 544 bits for the length header, the optional end-gap ints, the packed
	 * residues, the trims and the name data; getInt and setInt map indices 0 to 16 onto these
	 * fields.
	 */
	private int storageInt0;
   private int storageInt1;
   private int storageInt2;
   private int storageInt3;
   private int storageInt4;
   private int storageInt5;
   private int storageInt6;
   private int storageInt7;
   private int storageInt8;
   private int storageInt9;
   private int storageInt10;
   private int storageInt11;
   private int storageInt12;
   private int storageInt13;
   private int storageInt14;
   private int storageInt15;
   private int storageInt16;

	/**
	 * Static layout state: setting any of these through an instance changes how every instance of
	 * this class decodes its bits, even where the setter writes through this.
	 */
	private static int lengthBits;
	private static int bitsPerChar;
	private static int lengthMask;
	private static int charSequenceDataBitOffset;
	private static boolean endGapsEnabled;
	private static boolean trimsEnabled;
	private static int endGapsLength;
	private static char[] states;
	private static SequenceCharacterSets.CharacterSet characterSet;
	private static Object namePatternObject;
	private static ConstructorAccessor constructorAccessor;

	public ImmutableSequenceBackedBy17IntegersNucleotideGraph() {}

	/**
	 * Valid indices are 0 to 16; anything else, including negatives, throws
	 * IllegalArgumentException rather than reading past the storage.
	 */
	public int getInt(int i) {
		switch(i) {
			case 0:
				return storageInt0;
			case 1:
				return storageInt1;
         case 2:
            return storageInt2;
         case 3:
            return storageInt3;
         case 4:
            return storageInt4;
         case 5:
            return storageInt5;
         case 6:
            return storageInt6;
         case 7:
            return storageInt7;
         case 8:
            return storageInt8;
         case 9:
            return storageInt9;
         case 10:
            return storageInt10;
         case 11:
            return storageInt11;
         case 12:
            return storageInt12;
         case 13:
            return storageInt13;
         case 14:
            return storageInt14;
         case 15:
            return storageInt15;
         case 16:
            return storageInt16;
			default:
				throw new IllegalArgumentException("invalid index "+i+". Expected less than 17");
		}
	}

	public void setInt(int i, int value) {
		switch(i) {
			case 0:
				storageInt0 = value;
				break;
			case 1:
				storageInt1 = value;
				break;
         case 2:
            storageInt2 = value;
            break;
         case 3:
            storageInt3 = value;
            break;
         case 4:
            storageInt4 = value;
            break;
         case 5:
            storageInt5 = value;
            break;
         case 6:
            storageInt6 = value;
            break;
         case 7:
            storageInt7 = value;
            break;
         case 8:
            storageInt8 = value;
            break;
         case 9:
            storageInt9 = value;
            break;
         case 10:
            storageInt10 = value;
            break;
         case 11:
            storageInt11 = value;
            break;
         case 12:
            storageInt12 = value;
            break;
         case 13:
            storageInt13 = value;
            break;
         case 14:
            storageInt14 = value;
            break;
         case 15:
            storageInt15 = value;
            break;
         case 16:
            storageInt16 = value;
            break;
			default:
				throw new IllegalArgumentException ("invalid index "+i+". Expected less than 17");
		}
	}

	public int getNumberOfIntegersOfStorage() {
		return 17;
	}

	/**
	 * Storage is fixed at seventeen fields, so resizing always throws.
	 */
	public void setNumberOfIntegersOfStorage(int length) {
		throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
	}

	/**
	 * Always true, so every packed value is read as quality times states.length plus a state
	 * index.
	 */
	public boolean hasSequenceQualities() {
		return true;
	}

	/**
	 * No chromatogram data is stored: values and positions throw UnsupportedOperationException,
	 * and the reported chromatogram length is 0.
	 */
	public int getChromatogramValue(int peakIndex, int channelIndex) throws IndexOutOfBoundsException {
		throw new UnsupportedOperationException();
	}

	public boolean hasChromatogramValues(int channelIndex) {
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
		return lengthBits;
	}

	public int getLengthMask() {
		return lengthMask;
	}

	public boolean hasEndGaps() {
		return endGapsEnabled;
	}

	/**
	 * endGapsLength selects the mode: 0 returns 0, -1 means each instance stores its own total
	 * length in int 1, and any other value is a fixed total length shared by all instances.
	 */
	public int getLengthOfSequenceIncludingEndGaps(){
		if(endGapsLength == 0) {
			return 0;
		} else if(endGapsLength == -1) {
			return getInt(1);
		} else {
			return endGapsLength;
		}
	}

	public int getLengthOfSequenceIncludingEndGapsStatic() {
		return endGapsLength;
	}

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
		return namePatternObject;
	}

	protected void setCompactNamePatternStatic(Object namePattern) {
		namePatternObject = namePattern;
	}

	/**
	 * states is taken from the character set here, so the state array and the bits-per-residue
	 * width always change together.
	 */
	public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characters, int bitsPerChar) {
		characterSet = characters;
		states = characters.getCharacterSet();
		this.bitsPerChar = bitsPerChar;
	}

	/**
	 * The loop builds a mask of lengthBits low ones, e.g. 5 gives 31; at 32 it wraps to -1 (all
	 * bits set), where (1 << 32) - 1 would give 0. The data offset is recomputed here and in
	 * setHasEndGapsStatic, so either setter order leaves it correct.
	 */
	public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
		this.lengthBits = numberOfBitsUsedToStoreLength;
		lengthMask = 0;
		for(int i=0; i<lengthBits; i++) {
			lengthMask = lengthMask * 2 + 1;
		}
		// Offset example: lengthBits 12 with end gaps and endGapsLength -1 gives 12 + 32 + 32 =
		// 76, skipping int 0 (leading gaps), int 1 (total length) and the length bits in int 2.
		charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps() ? 32 : 0) + (hasEndGaps() && endGapsLength == -1 ? 32 : 0);
	}

	public void setHasEndGapsStatic(boolean hasEndGaps, int endGapsLength) {
		this.endGapsEnabled = hasEndGaps;
		this.endGapsLength = endGapsLength;
		charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps() ? 32 : 0) + (hasEndGaps() && endGapsLength == -1 ? 32 : 0);
	}

	protected void setHasTrimsStatic(boolean hasTrims) {
		this.trimsEnabled = hasTrims;
	}

	protected int getCharSequenceDataBitOffset() {
		return charSequenceDataBitOffset;
	}

	public boolean hasTrims() {
		return trimsEnabled;
	}

	private int getDataBitLength() {
		return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
	}

	public char charAt(int index) {
		if(!hasEndGaps()) {
			return charAtIgnoringEndGaps(index);
		} else {
			int leadingGapsLength = getLeadingGapsLength();
			if(index < leadingGapsLength) {
				return '-';
			}

			index -= leadingGapsLength;
			if(index < getInternalSequenceLength()) {
				return charAtIgnoringEndGaps(index);
			}

			return '-';
		}
	}

	/**
	 * The modulo strips the quality from the packed value, e.g. with 16 states a packed 37 gives
	 * state 37 % 16 = 5 (quality 2).
	 */
	public char charAtIgnoringEndGaps(int index) {
		int charIndex = getPackedValueAt(index);
		char[] states = ImmutableSequenceBackedBy17IntegersNucleotideGraph.states;
		if(charIndex < states.length) {
			return states[charIndex];
		} else {
			return states[charIndex % states.length];
		}
	}

	/**
	 * Decodes requestedLength residues starting at internal index startIndex into output from
	 * outputStartIndex, and optionally their qualities. Instead of calling getPackedValueAt per
	 * residue, it keeps the current int shifted right in readInt and counts how many of its bits
	 * are still unread.
	 */
	public void getData(int startIndex, int requestedLength, byte[] output, byte[] qualityOutput, int outputStartIndex) {
		if(requestedLength == 0) return;

		final int bitsRepresentingCharAndQuality = getBitsPerCharIncludingQuality();
		// Example: 6 bits per residue and a data offset of 12 make startIndex 5 begin at bit 42,
		// which is int 1, bit offset 10.
		int bitIndex = startIndex * bitsRepresentingCharAndQuality + getCharSequenceDataBitOffset();
		int integerIndex = bitIndex >> 5;
		int bitOffset = bitIndex & 31;

		int readInt = getInt(integerIndex);
		readInt = readInt >>> bitOffset;
		// The unsigned shift fills with zeros, so once all 32 bits have been consumed readInt is 0
		// and the cross-int branch below adds nothing stale.
		int bitsAvailableFromReadInt = 32 - bitOffset;

		final int characterMask = (1 << bitsRepresentingCharAndQuality) - 1;
		final char[] states = getStates();
		final int qualityScale = states.length;
		final boolean hasQualities = hasSequenceQualities();
		// For 4, 8 or 16 states the split into state and quality can use a mask and a shift
		// instead of % and /.
		final boolean useOptimisedQualityPath = qualityScale == 4 || qualityScale == 8 || qualityScale == 16;
		final int start = outputStartIndex;
		final int end = start + requestedLength;
		if (!hasQualities) {
			if (qualityOutput != null) {
				Arrays.fill(qualityOutput, 0, requestedLength, (byte) 0);
			}
			for(; outputStartIndex < end; outputStartIndex++) {
				int charValue;
				{
					int bitsLeft = bitsAvailableFromReadInt - bitsRepresentingCharAndQuality;
					if(bitsLeft >= 0) {
						charValue = readInt & characterMask;
						readInt = readInt >>> bitsRepresentingCharAndQuality;
						bitsAvailableFromReadInt = bitsLeft;
					} else {
						// A residue spans two ints: the bits still left in readInt become the high
						// part, and the first overflowBitsWanted bits of the next int fill the low
						// part. Example: 6-bit residues with 2 bits left give overflow 4, so value
						// = (left << 4) + (next & 15). This ordering matches getPackedValueAt.
						final int overflowBitsWanted = -bitsLeft;
						int valueSoFar = readInt << overflowBitsWanted;
						readInt = getInt(++integerIndex);
						bitsAvailableFromReadInt = 32 - overflowBitsWanted;
						final int newBitsMask = (1 << overflowBitsWanted) - 1;
						valueSoFar += readInt & newBitsMask;
						readInt = readInt >>> overflowBitsWanted;
						charValue = valueSoFar;
					}
				}
				output[outputStartIndex] = (byte) states[charValue];
			}
		} else if (useOptimisedQualityPath) {
			int mask;
			int shift;
			if (qualityScale == 4) {
				shift = 2;
				mask = 3;
			} else if (qualityScale == 8) {
				shift = 3;
				mask = 7;
			} else { // qualityScale == 16
				shift = 4;
				mask = 15;
			}
			for(; outputStartIndex < end; outputStartIndex++) {
				int charValue;
				{
					int bitsLeft = bitsAvailableFromReadInt - bitsRepresentingCharAndQuality;
					if(bitsLeft >= 0) {
						charValue = readInt & characterMask;
						readInt = readInt >>> bitsRepresentingCharAndQuality;
						bitsAvailableFromReadInt = bitsLeft;
					} else {
						final int overflowBitsWanted = -bitsLeft;
						int valueSoFar = readInt << overflowBitsWanted;
						readInt = getInt(++integerIndex);
						bitsAvailableFromReadInt = 32 - overflowBitsWanted;
						final int newBitsMask = (1 << overflowBitsWanted) - 1;
						valueSoFar += readInt & newBitsMask;
						readInt = readInt >>> overflowBitsWanted;
						charValue = valueSoFar;
					}
				}
				// Example with 16 states: packed 37 gives state 37 & 15 = 5 and quality 37 >>> 4 =
				// 2.
				output[outputStartIndex] = (byte) states[charValue & mask];
				if(qualityOutput != null) {
					qualityOutput[outputStartIndex] = (byte) (charValue >>> shift);
				}
			}
		} else {
			for(; outputStartIndex < end; outputStartIndex++) {
				int charValue;
				{
					int bitsLeft = bitsAvailableFromReadInt - bitsRepresentingCharAndQuality;
					if(bitsLeft >= 0) {
						charValue = readInt & characterMask;
						readInt = readInt >>> bitsRepresentingCharAndQuality;
						bitsAvailableFromReadInt = bitsLeft;
					} else {
						final int overflowBitsWanted = -bitsLeft;
						int valueSoFar = readInt << overflowBitsWanted;
						readInt = getInt(++integerIndex);
						bitsAvailableFromReadInt = 32 - overflowBitsWanted;
						final int newBitsMask = (1 << overflowBitsWanted) - 1;
						valueSoFar += readInt & newBitsMask;
						readInt = readInt >>> overflowBitsWanted;
						charValue = valueSoFar;
					}
				}

                // Values below qualityScale carry quality 0; larger ones are split by division.
                // The quality is capped at 255 because it is written as a byte.
                int quality = 0;
				if (charValue >= qualityScale) {
                    quality = charValue / qualityScale;
                    if (quality > 255) {
                        quality = 255;
                    }
                    charValue = charValue % qualityScale;
                }
				output[outputStartIndex] = (byte) states[charValue];
				if(qualityOutput != null) {
					qualityOutput[outputStartIndex] = (byte) quality;
				}
			}
		}
	}

	/**
	 * Reads the bitsPerChar-wide value of internal residue i, which may span two adjacent ints.
	 * Example: 6 bits and offset 10, i = 3 starts at bit 28 and ends at bit 33, so the 4 bits from
	 * int 0 are shifted left by 2 and the low 2 bits of int 1 are added.
	 */
	int getPackedValueAt(int i) {
		int bitsRepresentingCharAndQuality = getBitsPerCharIncludingQuality();
		int bitIndex = i * bitsRepresentingCharAndQuality + getCharSequenceDataBitOffset();
		int lastBitIndex = bitIndex + bitsRepresentingCharAndQuality -1;
		int firstIntegerIndex = bitIndex >>> 5;
		int lastIntegerIndex = lastBitIndex >>> 5;
		int result = getInt(firstIntegerIndex) >>> (bitIndex & 31);

		if(firstIntegerIndex == lastIntegerIndex) {
			final int bitmask = (1 << bitsRepresentingCharAndQuality) - 1;

			return result & bitmask;
		} else {
			assert(firstIntegerIndex == lastIntegerIndex - 1);

			final int numUpperBits = (lastBitIndex & 31) + 1;
			result = result << numUpperBits;
			final int upperBitsMask = (1 << numUpperBits) - 1;
			result = result + (getInt(lastIntegerIndex) & upperBitsMask);

			return result;
		}
	}

	/**
	 * Same decoding as getPackedValueAt but for an arbitrary bit position and width; used for the
	 * trim fields.
	 */
	private int readBits(int bitIndex, int numBits) {
		int lastBitIndex = bitIndex + numBits - 1;
		int firstIntegerIndex = bitIndex >>> 5;
		int lastIntegerIndex = lastBitIndex >>> 5;
		int result = getInt(firstIntegerIndex) >>> (bitIndex & 31);

		if(firstIntegerIndex == lastIntegerIndex) {
			final int bitsMask = (1 << numBits) - 1;

			return result & bitsMask;
		} else {
			assert(firstIntegerIndex == lastIntegerIndex - 1);

			final int numUpperBits = (lastBitIndex & 31) + 1;
			result = result << numUpperBits;

			final int upperBitsMask = (1 << numUpperBits) - 1;
			result = result + (getInt(lastIntegerIndex) & upperBitsMask);

			return result;
		}
	}

	/**
	 * Trims follow directly after the packed residues, and the name data follows after the two
	 * lengthBits-wide trim fields when trims are enabled.
	 */
	public int getTrimDataBitOffset() {
		return getCharSequenceDataBitOffset() + getDataBitLength();
	}

	public int getNameDataBitOffset() {
		return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
	}

	/**
	 * With end gaps the length includes the leading and trailing gap columns; otherwise it is only
	 * the stored residue count.
	 */
	public int length() {
		if(hasEndGaps()) {
			return getLengthOfSequenceIncludingEndGaps();
		} else {
			return getInternalSequenceLength();
		}
	}

	public int getTrailingGapsStartIndex() {
		return getLeadingGapsLength() + getInternalSequenceLength();
	}

	/**
	 * A '-' always matches when end gaps exist. Characters outside the character set return false
	 * before any residue is decoded.
	 */
	public boolean contains(char c) {
		if(c == '-' && hasEndGaps()) {
			return true;
		}

		int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
		if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
			return false;
		}

		int length = getInternalSequenceLength();
		for(int i=0; i<length; i++) {
			char current = charAtIgnoringEndGaps(i);
			if(current == c) {
				return true;
			}
		}
		return false;
	}

	public int count(char c) {
		int count = 0;
		if(c == '-' && hasEndGaps()) {
			// End-gap columns are counted as '-' before the internal residues are scanned.
			count += length() - getInternalSequenceLength();
		}
		int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
		if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
			return count;
		}

		int length = getInternalSequenceLength();
		for(int i=0; i<length; i++) {
			char current = charAtIgnoringEndGaps(i);
			if(current == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The stored length sits in the low lengthBits of int 0, 1 or 2, after whichever end-gap ints
	 * precede it.
	 */
	public int getInternalSequenceLength() {
		int offset = hasEndGaps() ? (endGapsLength == -1 ? 2 : 1) : 0;
		return getInt(offset) & getLengthMask();
	}

	public int getLeadingGapsLength() {
		if(!hasEndGaps()) {
			return 0;
		}
		return getInt(0);
	}

	public int getTrailingGapsLength() {
		if(!hasEndGaps()) {
			return 0;
		}
		// Trailing gaps are whatever remains of the total length after the leading gaps (int 0)
		// and the stored residues.
		return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
	}

	public int getLeadingTrimLength() {
		if(!hasTrims()) {
			return 0;
		}
		return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
	}

	public int getTrailingTrimLength() {
		if(!hasTrims()) {
			return 0;
		}
		int lengthBitLength = getNumberOfBitsUsedToStoreLength();
		return readBits(getTrimDataBitOffset() + lengthBitLength, lengthBitLength);
	}

	public int getSequenceLength() {
		return length();
	}

	/**
	 * Checks the index against the full gapped length; positions inside end gaps return
	 * Integer.MIN_VALUE instead of a quality.
	 */
	public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
		if(index < 0 || index >= length()) {
			throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->"+length());
		}
		if(!hasEndGaps()) {
			return getQualityAtInternal(index);
		} else {
			int leadingGapsLength = getLeadingGapsLength();
			if(index < leadingGapsLength) {
				return Integer.MIN_VALUE;
			}

			index -= leadingGapsLength;
			if(index < getInternalSequenceLength()) {
				return getQualityAtInternal(index);
			}

			return Integer.MIN_VALUE;
		}
	}

	int getQualityAtInternal(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
		if(!hasSequenceQualities()) {
			throw new UnsupportedOperationException();
		}

		// The quality is the packed value divided by the state count, e.g. packed 37 with 16
		// states gives quality 2.
		return getPackedValueAt(index) / getStates().length;
	}

	/**
	 * Returns the residue character in the low bits with the quality shifted up by 8, e.g. 'A'
	 * (65) with quality 2 gives 65 + 512 = 577.
	 */
	public int getCharAndQualityAtIgnoringEndGaps(int internalIndex) {
		int charIndex = getPackedValueAt(internalIndex);
		char[] states = getStates();
		final int qualityScale = states.length;
		int result;
		if(charIndex < qualityScale) {
			result = states[charIndex];
		} else {
			result = states[charIndex % qualityScale];
		}
		if(hasSequenceQualities()) {
			int quality = charIndex / qualityScale;
			result = result + (quality << 8);
		}
		return result;
	}

	/**
	 * Counts gaps in the half-open range [startIndex, endIndex). A range lying entirely in the
	 * leading or trailing end gaps counts every position.
	 */
	public int countGaps(int startIndex, int endIndex) {
		int count = 0;

		if(endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
			return endIndex - startIndex;
		}

		// The overlap with each end-gap region is counted directly, and the range is clipped to
		// the stored residues.
		if(startIndex < getLeadingGapsLength()) {
			count += getLeadingGapsLength() - startIndex;
			startIndex = getLeadingGapsLength();
		}

		if(endIndex > getTrailingGapsStartIndex()) {
			count += endIndex - getTrailingGapsStartIndex();
			endIndex = getTrailingGapsStartIndex();
		}

		int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
		char gapCharacter = '-';

		// Stored residues are scanned only when '-' belongs to the character set; otherwise none
		// of them can be a gap.
		boolean hasGapCharInCharacterSet = indexByCharacter[gapCharacter] >= 0;
		if(hasGapCharInCharacterSet) {
			for(int i = startIndex; i < endIndex; i++) {
				if(charAt(i) == gapCharacter) {
					count++;
				}
			}
		}

		return count;
	}

	public boolean isEndGap(int index) {
		if(!hasEndGaps()) {
			return false;
		}

		// Indices below 0 or at or beyond length() are passed to reportIndexOutOfRange; positions
		// inside either end-gap region return true.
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

	/**
	 * isEndGap runs first, so end-gap positions and out-of-range indices are handled there before
	 * charAt decodes anything.
	 */
	public boolean isGap(int position) {
		return isEndGap(position) || charAt(position) == '-';
	}

	/**
	 * The constructor accessor is held in a static field, so one accessor serves every instance.
	 */
	public void setConstructorAccessorStatic(ConstructorAccessor ca) {
		constructorAccessor = ca;
	}

	public ConstructorAccessor getConstructorAccessorStatic() {
		return constructorAccessor;
	}
}

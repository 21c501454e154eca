/*
 * Stores one nucleotide sequence as a bit array spread over 24 int fields, where word k holds bits
 * 32k to 32k+31, while layout settings live in static fields shared by every instance of this
 * class. The bit layout runs in this order: an optional 32-bit leading-gap count, an optional
 * per-instance total length, the internal length, the packed character codes at
 * charSequenceDataBitOffset, two optional trim lengths, and finally the name data offset. Every
 * reader (charAt, getData, the trim and gap getters) finds its field by adding offsets built from
 * the statics and reads through getInt. The static setters must therefore run before any instance
 * is read. Each character code, taken modulo the state count, indexes into states.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Capacity is fixed at 24 words, 768 bits, covering the header, the packed characters and the trim
 * fields together.
 */
class ImmutableSequenceBackedBy24IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument
{
	/**
	 * Word 0 of the bit array; the remaining fields are words 1 to 23 in order, reached only
	 * through getInt and setInt.
	 */
	private int zero;
	private int one;
	private int two;
	private int three;
	private int four;
	private int five;
	private int six;
	private int seven;
	private int eight;
	private int nine;
	private int ten;
	private int eleven;
	private int twelve;
	private int thirteen;
	private int fourteen;
	private int fifteen;
	private int sixteen;
	private int seventeen;
	private int eighteen;
	private int nineteen;
	private int twenty;
	private int twentyOne;
	private int twentyTwo;
	private int twentyThree;

	/**
	 * Width of the internal length field, and also of each trim length field.
	 */
	private static int numberOfBitsUsedToStoreLength;
	private static int bitsPerCharIncludingQuality;
	/**
	 * Holds numberOfBitsUsedToStoreLength low one-bits, so masking a header word yields only the
	 * internal length.
	 */
	private static int lengthMask;
	/**
	 * Bit where character data starts; it is cached because both
	 * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic change it.
	 */
	private static int charSequenceDataBitOffset;
	private static boolean hasEndGaps;
	private static boolean hasTrims;
	/**
	 * 0 means no shared total, -1 means each instance stores its own total in word 1, and any
	 * other value is the total shared by all instances.
	 */
	private static int lengthOfSequenceIncludingEndGaps;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePatternObject;

    /**
     * Held in a static field so every instance of this class shares it; this class only stores it
     * and hands it back.
     */
    private static ConstructorAccessor constructorAccessor;

	public ImmutableSequenceBackedBy24IntegersNucleotide() {
	}

    @Override
    public int getInt(int wordIndex) {
        // Maps a word index onto the matching field; any index outside 0..23 falls out of the
        // switch to the exception below.
        switch (wordIndex) {
            case 0:
                return zero;
            case 1:
                return one;
            case 2:
                return two;
            case 3:
                return three;
            case 4:
                return four;
            case 5:
                return five;
            case 6:
                return six;
            case 7:
                return seven;
            case 8:
                return eight;
            case 9:
                return nine;
            case 10:
                return ten;
            case 11:
                return eleven;
            case 12:
                return twelve;
            case 13:
                return thirteen;
            case 14:
                return fourteen;
            case 15:
                return fifteen;
            case 16:
                return sixteen;
            case 17:
                return seventeen;
            case 18:
                return eighteen;
            case 19:
                return nineteen;
            case 20:
                return twenty;
            case 21:
                return twentyOne;
            case 22:
                return twentyTwo;
            case 23:
                return twentyThree;

        }
        throw new IllegalArgumentException("invalid index " + wordIndex + ". Expected less than 24");
    }
    
    @Override
    public void setInt(int wordIndex, int i) {
        switch (wordIndex) {
            case 0:
                zero = i;
                break;
            case 1:
                one = i;
                break;
            case 2:
                two = i;
                break;
            case 3:
                three = i;
                break;
            case 4:
                four = i;
                break;
            case 5:
                five = i;
                break;
            case 6:
                six = i;
                break;
            case 7:
                seven = i;
                break;
            case 8:
                eight = i;
                break;
            case 9:
                nine = i;
                break;
            case 10:
                ten = i;
                break;
            case 11:
                eleven = i;
                break;
            case 12:
                twelve = i;
                break;
            case 13:
                thirteen = i;
                break;
            case 14:
                fourteen = i;
                break;
            case 15:
                fifteen = i;
                break;
            case 16:
                sixteen = i;
                break;
            case 17:
                seventeen = i;
                break;
            case 18:
                eighteen = i;
                break;
            case 19:
                nineteen = i;
                break;
            case 20:
                twenty = i;
                break;
            case 21:
                twentyOne = i;
                break;
            case 22:
                twentyTwo = i;
                break;
            case 23:
                twentyThree = i;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + wordIndex + ". Expected less than 24");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // Matches the 24 word fields; the count cannot change, which is why the setter below
        // rejects every call.
        return 24;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
		// With this false, getData takes its first branch, getQualityAt throws, and
		// getCharAndQualityAtIgnoringEndGaps adds no quality byte.
		return false;
	}

	@Override public int getNumberOfBitsUsedToStoreLength() {
		return numberOfBitsUsedToStoreLength;
	}
	
	public int getLengthMask() {
		return lengthMask;
	}	
	
	@Override public boolean hasEndGaps() {
		return hasEndGaps;
	}
	
	@Override public int getLengthOfSequenceIncludingEndGaps() {
		// Returns 0 when no total length has been set.
		if (lengthOfSequenceIncludingEndGaps == 0) {
			return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
		return lengthOfSequenceIncludingEndGaps;
	}
	
	@Override public int getLengthOfSequenceIncludingEndGapsStatic() {
		return lengthOfSequenceIncludingEndGaps;
	}		
	
	@Override public int getBitsPerCharIncludingQuality() {
		return bitsPerCharIncludingQuality;
	}

    @Override public char[] getStates() {
        return states;
    }

    @Override public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    @Override public Object getNamePatternObject() {
        return namePatternObject;
    }

    @Override protected void setCompactNamePatternStatic(Object namePattern) {
        namePatternObject = namePattern;
    }

	@Override public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet charSet, int _bitsPerChar) {
        characterSet = charSet;
        // The states array is cached from the character set so that decoding a character needs
        // only one array index.
        states = charSet.getCharacterSet();
		bitsPerCharIncludingQuality = _bitsPerChar;

	}
	
	@Override public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreSequenceLength) {
		numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreSequenceLength;
		// The loop shifts in one set bit per pass; for 10 bits the mask becomes 1023. At 32 bits
		// or more it settles at -1, because -1*2+1 is -1.
		lengthMask = 0;

		for (int i=0; i<numberOfBitsUsedToStoreLength; i++) {
			lengthMask *= 2;
			lengthMask++;
		}
		// Worked example: a 10-bit length field with end gaps and a per-instance total gives
		// 10+32+32 = 74. Both setters redo this sum, so calling them in either order gives the
		// same final offset.
		charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
	}
	
	@Override public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
		hasEndGaps = _hasEndGaps;
		lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;	
		// Same sum as in setNumberOfBitsUsedToStoreLengthStatic, recomputed so the offset reflects
		// the new end-gap settings.
		charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
	}
	
	@Override protected void setHasTrimsStatic(boolean _hasTrims) {
		hasTrims = _hasTrims;
	}	
	
	@Override protected int getCharSequenceDataBitOffset() {
		return charSequenceDataBitOffset;
	}
	
	@Override public boolean hasTrims() {
		return hasTrims;
	}
	
	private int getCharSequenceDataBitLength() {
		// Number of bits taken by the packed characters; trims start right after them.
		return getBitsPerCharIncludingQuality() * (getInternalSequenceLength());
	}
	
	@Override public char charAt(int i) {
		if (!hasEndGaps()) {
			return charAtIgnoringEndGaps(i);
        }

		// Positions below the leading-gap count, and at or past the internal region, read as '-'.
		// Only indexes in between are decoded from the packed data.
		int leadingGapsLength = getLeadingGapsLength();
		if (i < leadingGapsLength) {
			return '-';
        }
        i -= leadingGapsLength;
		if (i < getInternalSequenceLength()) {
			return charAtIgnoringEndGaps(i);
		}

		return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int i) {
        int charIndex = readCharValue(i);

        // Codes at or above the state count carry extra bits above the base, so the modulo below
        // recovers the base alone.
        if (charIndex < states.length) {
            return states[charIndex];
        }

        return states[charIndex % states.length];
    }

    @Override
    public void getData(int start, int length, byte[] baseOutput, byte[] qualityOutput, int outputOffset) {
        // A zero length returns before any word is read; without this, a start at the very end of
        // capacity would call getInt on a word past 23.
        if (length == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // The stream is read from the first character's bit onward. offsetInInt is the word that
        // holds that bit and startingBitWidthForInt is the bit's position within the word.
        int globalBitOffset = start * bitsPerChar + getCharSequenceDataBitOffset();

        int offsetInInt = globalBitOffset >> 5;

        int startingBitWidthForInt = globalBitOffset & 31;
        int currentInt = getInt(offsetInInt) >>> startingBitWidthForInt;
        int bitsLeftInCurrentInt = 32 - startingBitWidthForInt;

        // A char width of 4 gives mask 15, which keeps only the low bits of one character code.
        int mask = (1 << bitsPerChar) - 1;
        int index;

        char[] states = getStates();
        int statesLength = states.length;
        if (!hasSequenceQualities()) {
            if(qualityOutput != null)  {
                // Quality output is zero-filled only for the first length entries from index 0,
                // not from outputOffset.
                Arrays.fill(qualityOutput, 0, length, (byte)0);
            }
            for (int i = 0; i < length; i++) {
                bitsLeftInCurrentInt -= bitsPerChar;
                // When the character fits in the current word, take its low bits and shift them
                // out.
                if (bitsLeftInCurrentInt >= 0) {
                    index = (currentInt & mask);
                    currentInt >>>= bitsPerChar;
                } else {
                    // Worked example: with 3-bit chars and 2 bits left, the count becomes -1, so 1
                    // bit is needed from the next word. The 2 bits held are shifted up by 1 and
                    // the next word's lowest bit is added, giving the straddling code.
                    bitsLeftInCurrentInt = -bitsLeftInCurrentInt;
                    currentInt <<= bitsLeftInCurrentInt;
                    currentInt += (getInt(++offsetInInt) & (1 << bitsLeftInCurrentInt) - 1);
                    bitsLeftInCurrentInt = 32 - bitsLeftInCurrentInt;
                    // No mask is needed because currentInt held only the leftover high bits before
                    // being shifted and combined. bitsLeft is then 31, and currentInt becomes the
                    // next word shifted right past the 1 bit already used.
                    index = currentInt;
                    currentInt = getInt(offsetInInt) >>> (32 - bitsLeftInCurrentInt);
                }

                baseOutput[outputOffset++] = (byte) states[index];
            }
        } else {
            boolean useFastLookup = false;
            int mask2 = 0, fastLookupRightShift = 0;
            // When the state count is 4, 8 or 16, the base is the low 2, 3 or 4 bits and the
            // quality is the rest. This replaces the division and modulo used below.
            if(statesLength == 4) {
                useFastLookup = true;
                mask2 = 0x03;
                fastLookupRightShift = 2;
            } else if(statesLength == 8) {
                useFastLookup = true;
                mask2 = 0x07;
                fastLookupRightShift = 3;
            } else if(statesLength == 16) {
                useFastLookup = true;
                mask2 = 0x0F;
                fastLookupRightShift = 4;
            }
            for (int i = 0; i < length; i++) {
                bitsLeftInCurrentInt -= bitsPerChar;
                if (bitsLeftInCurrentInt >= 0) {
                    index = (currentInt & mask);
                    currentInt >>>= bitsPerChar;
                } else {
                    bitsLeftInCurrentInt = -bitsLeftInCurrentInt;
                    currentInt <<= bitsLeftInCurrentInt;
                    currentInt += (getInt(++offsetInInt) & (1 << bitsLeftInCurrentInt) - 1);
                    bitsLeftInCurrentInt = 32 - bitsLeftInCurrentInt;
                    index = currentInt;
                    currentInt = getInt(offsetInInt) >>> (32 - bitsLeftInCurrentInt);
                }

                if(useFastLookup) {
                    baseOutput[outputOffset] = (byte)states[index & mask2];
                    if(qualityOutput != null)  {
                        qualityOutput[outputOffset] = (byte)(index >>> fastLookupRightShift);
                    }
                } else {
                    // Otherwise the code is read as quality times state count plus base. For
                    // example, 4 states and code 13 give quality 3 and base 1, with quality capped
                    // at 255 so it fits a byte.
                    int quality = 0;
                    if(index >= statesLength) {
                        quality = index/statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        index = index % statesLength;
                    }
                    baseOutput[outputOffset] = (byte)states[index];

                    if(qualityOutput != null)  {
                        qualityOutput[outputOffset] = (byte)quality;
                    }
                }

                outputOffset++;
            }
        }
    }

    /**
     * Reads one packed character code by its position in the internal sequence, reading from one
     * word or two.
     */
    int readCharValue(int position) {
		int bitWidth = getBitsPerCharIncludingQuality();

        int globalBitOffset = position * bitWidth + getCharSequenceDataBitOffset();

		int endOffset = globalBitOffset + bitWidth - 1;

		int intStartIndex = globalBitOffset>>>5;
		int intEndIndex = endOffset>>>5;
        // The shift drops the bits of earlier characters, leaving this code in the low bits.
        int value = getInt(intStartIndex) >>> (globalBitOffset & 31);

        // If the code lies in a single word, it is masked to bitWidth bits. Otherwise it straddles
        // exactly two adjacent words.
        if (intStartIndex == intEndIndex) {
            return (value & (1 << bitWidth) - 1);
        }
        assert intStartIndex == intEndIndex - 1;

        // Worked example: with bitWidth 4 at bit 30, endOffset is 33 and shift is 2. The 2 bits
        // from word 0 become the high bits and word 1's low 2 bits the low bits, so a straddling
        // code puts its first-word part on top.
        int shift = (endOffset & 31) + 1;
        return (value << shift) + (getInt(intEndIndex) & (1 << shift) - 1);
	}

	/**
	 * Same two-word read as readCharValue but at an absolute bit offset. The trim getters use it
	 * to read their fields.
	 */
	private int readBits(int globalOffset, int bitWidth) {
		int endOffset = globalOffset + bitWidth - 1;
		int intStartIndex = globalOffset>>>5;
		int intEndIndex = endOffset>>>5;
		int value = getInt(intStartIndex) >>> (globalOffset & 31);

		if (intStartIndex == intEndIndex) {
			return (value & (1 << bitWidth) - 1);
        }
		assert intStartIndex == intEndIndex - 1;

		int shift = (endOffset & 31) + 1;
		return (value << shift) + (getInt(intEndIndex) & (1 << shift) - 1);
	}	
	
	@Override public int getTrimDataBitOffset() {
		// Worked example: a 10-bit length field with no end gaps, 4-bit chars and 20 characters
		// put the trims at 10+80 = 90.
		return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
	}
	
	@Override public int getNameDataBitOffset() {
		// The two trim lengths each take numberOfBitsUsedToStoreLength bits. In the example above,
		// names would start at 90+20 = 110.
		return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
	}

	public int length() {
		// With end gaps the length includes them; without, it is the stored internal length.
		if (hasEndGaps()) {
			return getLengthOfSequenceIncludingEndGaps();
        }
		return getInternalSequenceLength();
	}
	
	@Override public int getTrailingGapsStartIndex() {
		return getLeadingGapsLength() + getInternalSequenceLength();
	}

	@Override public boolean contains(char c) {
        if (c == '-' && hasEndGaps())
            return true;

        // Characters outside the set's index map, or mapped to a negative index, cannot occur in
        // the packed data. This lets the scan below be skipped for them.
        int[] indexCharMap = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexCharMap.length)
            return false;

        if (indexCharMap[c] < 0)
            return false;

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Returns a count of the given character.
	 *
	 * @param c base to count
	 * @return the count of this base.
	 */
	@Override public int count(char c) {
        int result = 0;

        // The end gaps count as '-' occurrences: total length minus internal length.
        if (c == '-' && hasEndGaps())
            result += length() - getInternalSequenceLength();

        int[] indexCharMap = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexCharMap.length)
            return result;

        if (indexCharMap[c] < 0)
            return result;

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                result++;
            }
        }

        return result;
	}

	@Override public int getInternalSequenceLength() {
		// The internal length is read from word 0 with no end gaps, word 1 with end gaps, or word
		// 2 when word 1 holds the per-instance total.
		return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
	}
	
	@Override public int getLeadingGapsLength() {
		if (!hasEndGaps()) {
			return 0;
		} else {
			// With end gaps, word 0 holds the leading-gap count.
			return getInt(0);
		}
	}
	
	@Override public int getTrailingGapsLength() {
		if (!hasEndGaps()) {
			return 0;
		} else {
			// Trailing gaps are whatever is left of the total after the leading gaps and the
			// internal characters.
			return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
		}
	}	

	@Override public int getLeadingTrimLength() {
		if (!hasTrims()) {
			return 0;
        }
		// The leading trim is the first length-width field after the character data.
		return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
	}
	
	@Override public int getTrailingTrimLength() {
		if (!hasTrims()) {
			return 0;
        }
		int bitWidth = getNumberOfBitsUsedToStoreLength();
		// The trailing trim follows immediately after the leading trim field.
		return readBits(getTrimDataBitOffset() + bitWidth, bitWidth);
	}
	
	

	
	public int getSequenceLength() {
		return length();
	}

	/**
	 * Get the quality prediction of the base contained in this sequence
	 *
	 * @param position the index of a base in the sequence.
	 * @return a value describing the probability that the given base was called correctly.
	 * @throws IndexOutOfBoundsException   if <code>position</code> is less than zero or not less than the sequence length.
	 * @throws UnsupportedOperationException when quality values do not make sense.
	 */
	public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
		// The check is against the full length, so end-gap positions are accepted and then return
		// Integer.MIN_VALUE below.
		if (position < 0 || position >= length()) {
			throw new IndexOutOfBoundsException("Index " + position + " is not in the range 0->" + length());
        }

		//return no quality information for end gaps
		if (!hasEndGaps()) {
			return getQualityAt(position);
        }

        int leadingGapsLength = getLeadingGapsLength();
		if (position < leadingGapsLength) {
			return Integer.MIN_VALUE;
        }

        position -= leadingGapsLength;
		if (position < getInternalSequenceLength()) {
			return getQualityAt(position);
		}

		return Integer.MIN_VALUE;
	}

	int getQualityAt(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The quality is the code divided by the state count, matching the layout getData decodes.
        // Because this class's hasSequenceQualities returns false, the guard above throws first.
        return readCharValue(i) / getStates().length;
	}

	@Override public int getCharAndQualityAtIgnoringEndGaps(int i) {
		int value = readCharValue(i);
        char[] states = getStates();
        int statesLength = states.length;

        int result;
		if (value < statesLength) {
            result = states[value];
        } else {
            result = states[value % statesLength];
        }

		if (hasSequenceQualities()) {
            // When qualities exist, the quality is placed above the low 8 bits, which hold the
            // character.
            result += (value / statesLength) << 8;
        }

		return result;
	}	

	@Override public int countGaps(int start, int end) {
		int gapCount = 0;
		// This branch runs when the range reaches the internal region. Worked example: 3 leading
		// gaps and 5 internal characters (trailing start 8) with range 1..10 count 2 leading and 2
		// trailing gaps, then scan 3..8 for '-'.
		if (end >= getLeadingGapsLength() && start < getTrailingGapsStartIndex()) {
			if (start < getLeadingGapsLength()) {
				gapCount += getLeadingGapsLength() - start;
				start = getLeadingGapsLength();
			}
			if (end > getTrailingGapsStartIndex()) {
				gapCount += end - getTrailingGapsStartIndex();
				end = getTrailingGapsStartIndex();
			}
			// internal gaps can only occur if the character set contains the gap character
			if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
				for (int i = start; i < end; i++) {
					if (charAt(i) == '-') {
						gapCount++;
					}
				}
			}
			return gapCount;
		}
		// A range lying wholly in the leading or trailing end gaps is all gaps.
		return end - start;
	}

	@Override public boolean isEndGap(int i) {
		if (!hasEndGaps()) {
			return false;
        }

        // Out-of-range indexes are passed to reportIndexOutOfRange. If that call returns, the
        // index is still reported as an end gap.
        if (i < getLeadingGapsLength()) {
            if (i < 0) {
                reportIndexOutOfRange(i);
            }
            return true;
        }

        if (i >= getTrailingGapsStartIndex())
        {
            if (i >= length()) {
                reportIndexOutOfRange(i);
            }
            return true;
        }

        return false;
    }

	@Override public boolean isGap(int i) {
		// End gaps are checked first, so positions outside the internal region need no decoding.
		return isEndGap(i) || charAt(i) == '-';
	}
	
	/**
	 * The accessor is written to the static field, so the value is shared by every instance of
	 * this class.
	 */
	@Override public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
		ImmutableSequenceBackedBy24IntegersNucleotide.constructorAccessor = constructorAccessor;
	}
	
	@Override public ConstructorAccessor getConstructorAccessorStatic() {
		return constructorAccessor;
	}	
}

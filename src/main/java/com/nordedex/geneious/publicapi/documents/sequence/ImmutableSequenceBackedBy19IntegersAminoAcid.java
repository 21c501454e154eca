/*
 * Holds a sequence bit-packed into nineteen int fields, which getInt and setInt expose as one
 * 608-bit store indexed 0 to 18. Layout settings such as bits per character, length-field width,
 * end-gap mode, trim flag, character set and name pattern live in static fields, so every instance
 * of this class shares them. The static setters must run before any read. The store holds, in
 * order, a header of lengths, the packed characters starting at dataBitOffset, two optional trim
 * lengths, and name data. Readers such as charAt, getData, count and countGaps decode packed
 * values through the states table and report end gaps as '-' outside the stored internal region.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

class ImmutableSequenceBackedBy19IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Word 0 holds the internal length in its low lengthBits bits without end gaps, or the
     * leading-gap count with them; characters follow after the header.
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



    /**
     * Width of each stored length field; getInternalSequenceLength masks with lengthMask and the
     * trim lengths use the same width.
     */
    private static int lengthBits;
    private static int bitsPerChar;
    private static int lengthMask;
    /**
     * First bit of character data: lengthBits, plus 32 for the leading-gap word when end gaps are
     * on, plus another 32 when endGapsLength is -1.
     */
    private static int dataBitOffset;

    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * 0 means the total length is 0, -1 means each instance stores its total length in word 1, and
     * any other value is the total length shared by all instances.
     */
    private static int endGapsLength;
    /**
     * Copied from characterSet.getCharacterSet() in setCharactersAndBitsPerCharStatic; packed
     * values index it, modulo its length when they carry a quality part.
     */
    private static char[] states;

    private static SequenceCharacterSets.CharacterSet characterSet;

    private static Object namePattern;

    private static jdk.internal.reflect.ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy19IntegersAminoAcid() {
    }

    /**
     * Maps a word index to its field; any index outside 0..18 throws IllegalArgumentException.
     */
    public int getInt(int index) {
        switch (index) {
            case 0: return storageWord0;
            case 1: return storageWord1;
            case 2: return storageWord2;
            case 3: return storageWord3;
            case 4: return storageWord4;
            case 5: return storageWord5;
            case 6: return storageWord6;
            case 7: return storageWord7;
            case 8: return storageWord8;
            case 9: return storageWord9;
            case 10: return storageWord10;
            case 11: return storageWord11;
            case 12: return storageWord12;
            case 13: return storageWord13;
            case 14: return storageWord14;
            case 15: return storageWord15;
            case 16: return storageWord16;
            case 17: return storageWord17;
            case 18: return storageWord18;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 19");
        }
    }

    /**
     * Writes the field for a word index; setInt(2, x) changes what getInt(2) returns, and indexes
     * outside 0..18 throw.
     */
    public void setInt(int index, int i) {
        switch (index) {
            case 0: storageWord0 = i; break;
            case 1: storageWord1 = i; break;
            case 2: storageWord2 = i; break;
            case 3: storageWord3 = i; break;
            case 4: storageWord4 = i; break;
            case 5: storageWord5 = i; break;
            case 6: storageWord6 = i; break;
            case 7: storageWord7 = i; break;
            case 8: storageWord8 = i; break;
            case 9: storageWord9 = i; break;
            case 10: storageWord10 = i; break;
            case 11: storageWord11 = i; break;
            case 12: storageWord12 = i; break;
            case 13: storageWord13 = i; break;
            case 14: storageWord14 = i; break;
            case 15: storageWord15 = i; break;
            case 16: storageWord16 = i; break;
            case 17: storageWord17 = i; break;
            case 18: storageWord18 = i; break;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 19");
        }
    }

    public int getNumberOfIntegersOfStorage() {
    return 19;
}

    /**
     * Always throws, since the storage width is fixed at the nineteen fields.
     */
    public void setNumberOfIntegersOfStorage(int length) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
    return false;
}

    public int getNumberOfBitsUsedToStoreLength() {
        return lengthBits;
    }

    public int getLengthMask() {
    return lengthMask;
}

    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }

    /*
     * This method does not use getLeadingGapsLength() or getInternalSequenceLength().
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if (endGapsLength == 0) {
            return 0;
        }
        // With -1 the total length varies per instance and is read from word 1.
        if (endGapsLength == -1) {
            return getInt(1);    
        }
        // A fixed total length shared by every instance through the static field.
        return endGapsLength;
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
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object namePattern) {
        this.namePattern = namePattern;
    }

    /**
     * The three values are static, so a call on any instance changes decoding for all instances.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        states = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsOfLengthsUsedForEachTrimOrGap) {
        lengthBits = numberOfBitsOfLengthsUsedForEachTrimOrGap;
        lengthMask = 0;
        // Builds a mask of lengthBits one-bits, e.g. lengthBits 10 gives 1, 3, 7, ... 1023.
        for (int i = 0; i < lengthBits; i++){
            lengthMask = 2*lengthMask+1;    
        }

        // Both this setter and setHasEndGapsStatic recompute the offset from the current values of
        // both settings, so once both have run the offset is right in either order. E.g.
        // lengthBits 10 with end gaps and endGapsLength -1 gives 10+32+32 = 74.
        dataBitOffset = (getNumberOfBitsUsedToStoreLength()
                        + (hasEndGapsFlag ? 32 : 0)
                        + (hasEndGapsFlag && endGapsLength == -1 ? 32 : 0)
                        );
    }

    /**
     * Changes the static end-gap settings for all instances and recomputes dataBitOffset from the
     * current lengthBits.
     */
    public void setHasEndGapsStatic(boolean hasEndGaps, int endGapsLength) {
        this.hasEndGapsFlag = hasEndGaps;
        this.endGapsLength = endGapsLength;
        dataBitOffset = (getNumberOfBitsUsedToStoreLength()
                        + (this.hasEndGapsFlag ? 32 : 0)
                        + (this.hasEndGapsFlag && this.endGapsLength == -1 ? 32 : 0)
                        );
    }

    protected void setHasTrimsStatic(boolean b) {
        hasTrimsFlag = b;
    }

     protected int getCharSequenceDataBitOffset() {
    return dataBitOffset;
}

     public boolean hasTrims() {
        return hasTrimsFlag;    
    }

    private int getSequenceBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading-gap count or past the stored characters read as '-'. E.g. with
     * 3 leading gaps and 5 stored characters, index 4 reads stored character 1 and index 8 reads
     * '-'.
     */
    public char charAt(int index) {
          if (!hasEndGaps()) {
              return charAtIgnoringEndGaps(index);
          }
          int numberOfLeadingGaps = getLeadingGapsLength();
          if (index < numberOfLeadingGaps) {
              return '-';
          } else {
              index = index-numberOfLeadingGaps;
              if (index < getInternalSequenceLength()) {
                  return charAtIgnoringEndGaps(index);
              } else {
                  return '-';
              }
          }
    }

    /**
     * Packed values at or above states.length include a quality part, so only the remainder
     * selects the state. With 25 states, a packed value of 53 gives index 3.
     */
    public char charAtIgnoringEndGaps(int index) {
        int packedIndex = readPackedValue(index);
        if (packedIndex < states.length) {
            return states[packedIndex];    
        }
        return states[packedIndex % states.length];
    }

    /**
     * Decodes length characters starting at charOffset into final_data from offset on, streaming
     * bits word by word instead of re-reading each character. When qualities are stored, quality
     * gets the matching bytes; otherwise quality, if given, is zero-filled.
     */
    public void getData(int charOffset, int length, byte[] final_data, byte[] quality, int offset) {
        if (length == 0) {
            return;
        }

        int chars_per_word;
        int mask;
        int bitsPerChar_with_quality = getBitsPerCharIncludingQuality();
        // Absolute bit of the first character; word is bit/32 and offset_bit is bit%32.
        int bit = (charOffset * bitsPerChar_with_quality) + getCharSequenceDataBitOffset();
        int word = bit >> 5;
        int offset_bit = bit & 31;

        int value = getInt(word) >>> offset_bit; // bits left in value is 32 - offset_bit

        int bits_left_in_value = 32 - offset_bit;

        // Despite its name this is the bit width of one packed character, and mask keeps that many
        // low bits.
        chars_per_word = bitsPerChar_with_quality;
        mask = (1 << chars_per_word) - 1;

        char[] possible_states = getStates();
        int num_states = possible_states.length;

        if (!hasSequenceQualities()) {
            if (quality != null) {
                Arrays.fill(quality, 0, length, (byte)0);
            }

            for (int x = 0; x < length; x++) {
                int new_bits_left = bits_left_in_value-chars_per_word;
                int v;
                if (new_bits_left >= 0) {
                    v = value & mask;
                    value >>>= chars_per_word;
                    bits_left_in_value = new_bits_left;
                } else {
                    // The character straddles two words. The bits left from the current word
                    // become the high part and the low bits of the next word fill in the rest, as
                    // readPackedValue does.
                    int low_part_bits = (-new_bits_left);
                    int low_part = value << low_part_bits;

                    word++;
                    value = getInt(word);
                    bits_left_in_value = 32 - low_part_bits;
                    v = low_part + (value & ((1 << low_part_bits) - 1));
                    value >>>= low_part_bits;
                }

                final_data[offset] = (byte)possible_states[v];
                offset++;
            }
        } else {
            int v_mask;
            int v_shift;
            boolean is_dna;
            // With 4, 8 or 16 states the state is in the low 2, 3 or 4 bits and the quality sits
            // above them. Other sizes encode quality*num_states + state.
            if (num_states == 4) {
                is_dna = true;
                v_mask = 3;
                v_shift = 2;
            } else if (num_states == 8) {
                is_dna = true;
                v_mask = 7;
                v_shift = 3;
            } else if (num_states == 16) {
                is_dna = true;
                v_mask = 15;
                v_shift = 4;
            } else {
                is_dna = false;
                v_mask = -1;
                v_shift = -1;
            }
            for (int x = 0; x < length; x++) {
                int new_bits_left = bits_left_in_value-chars_per_word;
                int v;
                if (new_bits_left >= 0) {
                    v = value & mask;
                    value >>>= chars_per_word;
                    bits_left_in_value = new_bits_left;
                } else {
                    int low_part_bits = (-new_bits_left);
                    int low_part = value << low_part_bits;

                    word++;
                    value = getInt(word);
                    bits_left_in_value = 32 - low_part_bits;
                    v = low_part + (value & ((1 << low_part_bits) - 1));
                    value >>>= low_part_bits;
                }

                byte b;
                if (is_dna) {
                    b = (byte)possible_states[v & v_mask];

                    if (quality != null) {
                        quality[offset] = (byte)(v >>> v_shift);
                    }
                } else {
                    int q = 0;
                    // E.g. with 25 states, v 53 gives quality 2 and state 3. Quality is capped at
                    // 255 so it fits the byte.
                    if (v >= num_states) {
                        q = v / num_states;
                        if (q > 0xFF)
                            q = 0xFF;
                        v = v % num_states;
                    }
                    b = (byte)possible_states[v];
                    if (quality != null) {
                        quality[offset] = (byte)q;
                    }
                }

                final_data[offset] = b;
                offset++;
            }
        }
    }

    /**
     * Returns the raw bitsPerChar-wide value for an internal character index. E.g. 5 bits at bit
     * 30: 2 high bits come from word 0 and 3 low bits from word 1, combined as (top2 << 3) + low3.
     */
    int readPackedValue(int index) {
        int bitsPerCharIncludingQuality = getBitsPerCharIncludingQuality();
        int bit = index*bitsPerCharIncludingQuality+getCharSequenceDataBitOffset();
        int end_bit = bit+bitsPerCharIncludingQuality-1; //inclusive
        int offset_word = bit >>> 5;
        int end_word = end_bit >>> 5;
        int offset_value = getInt(offset_word) >>> (bit&31);

        if (offset_word == end_word) { // index doesn't straddle word boundary
            int mask = (1 << bitsPerCharIncludingQuality) - 1;
            int v = offset_value & mask;
            return v;
        } else {
            // A value never spans more than two words, because its width is at most 32 bits.
            assert offset_word == end_word - 1;

            int num_offset_bits = (end_bit&31) + 1;
            int v = (getInt(end_word) & ((1 << num_offset_bits) - 1));
            int final_value = (offset_value << num_offset_bits) + v;
            return final_value;
        }
    }

    /**
     * Same word-straddling decoding as readPackedValue, but for any bit position and width; the
     * trim lengths are read with it.
     */
    private int readBits(int bit, int bit_length) {
        int end_bit = bit+bit_length-1; //inclusive
        int offset_word = bit >>> 5;
        int end_word = end_bit >>> 5;
        int offset_value = getInt(offset_word) >>> (bit&31);
        if (offset_word == end_word) { // index doesn't straddle word boundary
            int mask = (1 << bit_length) - 1;
            int v = offset_value & mask ;
            return v;
        } else {
            assert offset_word == end_word - 1;
            int num_offset_bits = (end_bit&31) + 1;
            int v = (getInt(end_word) & ((1 << num_offset_bits) - 1));
            int final_value = (offset_value << num_offset_bits) + v;
            return final_value;
        }
    }

    /**
     * Trim lengths come right after the last packed character.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getSequenceBitLength();
    }

    public int getNameDataBitOffset() {
        // Name data follows the two trim length fields, which take 2*lengthBits bits when trims
        // are present and none otherwise.
        return getTrimDataBitOffset()+(hasTrims() ? (getNumberOfBitsUsedToStoreLength()<<1) : 0);
    }

    /**
     * With end gaps this is the full length including gaps; otherwise only the stored characters
     * count.
     */
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    /**
     * '-' counts as present whenever end gaps exist. Other characters not in the case-sensitive
     * index table, or mapped to a negative index, return false without scanning the stored
     * characters.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }

        int[] array = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < array.length) {
            if (array[c] < 0) {
                return false;
            }

            int length = getInternalSequenceLength();

            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;

        if (c == '-' && hasEndGaps()) {
            // Every end-gap position counts as a '-', added before any internal '-' characters are
            // scanned.
            count += length() - getInternalSequenceLength();
        }

        int[] array = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < array.length) {
            if (array[c] < 0) {
                return count;
            }

            int length = getInternalSequenceLength();

            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
        }

       return count;
    }

    /**
     * The internal length sits in word 0 without end gaps, word 1 with a fixed total, or word 2
     * when word 1 holds the total. Only its low lengthBits bits are kept.
     */
    public int getInternalSequenceLength() {
    return getInt( hasEndGaps() ? (endGapsLength == -1 ? 2 : 1 ) : 0 )
                                      &  getLengthMask();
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
            // Trailing gaps are what remains of the total after leading gaps (word 0) and stored
            // characters.
            return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
        }
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The second trim length follows the first, lengthBits further on.
     */
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int num_bits_used_for_length = getNumberOfBitsUsedToStoreLength();
        int bit = getTrimDataBitOffset()+num_bits_used_for_length;
        return readBits(bit,num_bits_used_for_length);
    }


    
    public int getSequenceLength() {
        return length(); 
    }
    
    /**
     * Valid indexes are 0 to length()-1. End-gap positions return Integer.MIN_VALUE and stored
     * positions go to getQualityAt, which throws UnsupportedOperationException here because
     * hasSequenceQualities returns false.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }

        if (!hasEndGaps()) {
            return getQualityAt(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int indexMinusGaps = index - leadingGapsLength;
        if (indexMinusGaps < getInternalSequenceLength()) {
            return getQualityAt(indexMinusGaps);
        }
        return Integer.MIN_VALUE; //trailing gaps and no quality
    }

    int getQualityAt(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Packed value divided by the state count gives the quality part, e.g. 53 with 25 states
        // gives 2.
        return readPackedValue(i)/getStates().length;
    }

    /**
     * Returns the state character in the low bits, and when qualities exist adds the quality
     * shifted left by 8; e.g. quality 2 on 'A' gives 'A' + 512.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int packedIndex = readPackedValue(index);
        int value;
        char[] states = getStates();
        int num_states = states.length;
        if (packedIndex < states.length) {
            value = states[packedIndex];
        } else {
            int v = packedIndex % num_states;
            value = states[v];
        }
        if (hasSequenceQualities()) {
            value += ((packedIndex / num_states) << 8);
        }
        return value;
    }

    /**
     * Counts gap positions in [start, end). E.g. with 3 leading gaps and trailing gaps from 8, the
     * range [1,10) adds 2 leading and 2 trailing, then scans indexes 3 to 7 for '-'.
     */
    public int countGaps(int start, int end) {
        if (end < getLeadingGapsLength()) {
            return end - start;
        }
        if (start >= getTrailingGapsStartIndex()) {
            return end - start;
        }

        int result = 0;
        if (start < getLeadingGapsLength()) {
            result +=  getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            result +=  end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }

        // When the character set has no '-', stored characters cannot be gaps, so the scan is
        // skipped.
        boolean noDashes = getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0;
        if (!noDashes) {
            for (int i = start; i < end; i++) {
                if (charAt(i) == '-') {
                    result++;
                }
            }
        }

        return result;

    }

    /**
     * Negative indexes and indexes at or past length() are passed to reportIndexOutOfRange before
     * true is returned. Without end gaps it returns false with no range check.
     */
    public boolean isEndGap(int i) {
        if (!hasEndGaps()) {
            return false;
        }

        if (i < getLeadingGapsLength()) {
            if(i < 0) {
                reportIndexOutOfRange(i);
            }
            return true;
        } else {
            if (i >= getTrailingGapsStartIndex()) {
                if(i >= length()) {
                    reportIndexOutOfRange(i);
                }
                return true;
            }  else {
                return false;
            }
        }
    }

    public boolean isGap(int index) {
        // The end-gap test comes first, so charAt is only reached for positions that are not end
        // gaps.
        return isEndGap(index) || charAt(index) == '-';
    }


    /**
     * Stores the accessor in a static field shared by every instance.
     */
    public void setConstructorAccessorStatic(jdk.internal.reflect.ConstructorAccessor accessor) {
        this.constructorAccessor = accessor;
    }

    public jdk.internal.reflect.ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }


}

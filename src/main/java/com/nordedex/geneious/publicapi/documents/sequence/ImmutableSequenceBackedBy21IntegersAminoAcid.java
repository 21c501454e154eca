/*
 * Stores an immutable amino-acid sequence as a bit stream packed into exactly 21 int fields, and
 * decodes each residue through a character set held in static fields. Static setters fix the
 * layout shared by every instance: bits used for lengths, bits per residue, whether end gaps and
 * trims are present, and the total gapped length. Each instance's ints then hold, in bit order,
 * the lengths, the packed residues, the trim lengths and the name data. Read methods turn a
 * residue index into a bit position using getCharSequenceDataBitOffset, fetch the bits through
 * getInt and map the value to a character from getStates. End gaps are never stored as residues;
 * charAt, length, count and the gap queries add them from the stored leading gap count and the
 * total length.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * The 21 fields give 672 bits, and any bit position that maps to an int beyond index 20 makes
 * getInt throw, so the layout set by the static setters has to fit within that.
 */
class ImmutableSequenceBackedBy21IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument{
    private int integerStorage0;//(0 0)
    private int integerStorage1;//(1 32)
    private int integerStorage2;//(2 64)
    private int integerStorage3;//(3 96)
    private int integerStorage4;//(4 128)
    private int integerStorage5;//(5 160)
    private int integerStorage6;//(6 192)
    private int integerStorage7;//(7 224)
    private int integerStorage8;//(8 256)
    private int integerStorage9;//(9 288)
    private int integerStorage10;//(10 320)
    private int integerStorage11;//(11 352)
    private int integerStorage12;//(12 384)
    private int integerStorage13;//(13 416)
    private int integerStorage14;//(14 448)
    private int integerStorage15;//(15 480)
    private int integerStorage16;//(16 512)
    private int integerStorage17;//(17 544)
    private int integerStorage18;//(18 576)
    private int integerStorage19;//(19 608)
    private int integerStorage20;//(20 640)

    /**
     * Every storage int starts at 0 and is filled in only through setInt.
     */
    public ImmutableSequenceBackedBy21IntegersAminoAcid() {}



    /**
     * Maps an int index to its field, standing in for storage[offset]; for example offset 3
     * returns integerStorage3. Negative offsets and offsets of 21 or more throw
     * IllegalArgumentException.
     */
    public int getInt(int offset) {
        switch(offset) {
        case 0 : return integerStorage0;
 case 1 : return integerStorage1;
 case 2 : return integerStorage2;
 case 3 : return integerStorage3;
 case 4 : return integerStorage4;
 case 5 : return integerStorage5;
 case 6 : return integerStorage6;
 case 7 : return integerStorage7;
 case 8 : return integerStorage8;
 case 9 : return integerStorage9;
 case 10 : return integerStorage10;
 case 11 : return integerStorage11;
 case 12 : return integerStorage12;
 case 13 : return integerStorage13;
 case 14 : return integerStorage14;
 case 15 : return integerStorage15;
 case 16 : return integerStorage16;
 case 17 : return integerStorage17;
 case 18 : return integerStorage18;
 case 19 : return integerStorage19;
 case 20 : return integerStorage20;

        default:
            throw new IllegalArgumentException("invalid index " + offset + ". Expected less than 21");
        }
    }

    /**
     * Writing counterpart of getInt, with the same 0 to 20 range and the same exception for any
     * other offset.
     */
    public void setInt(int offset, int value) {
        switch(offset) {
        case 0 :  integerStorage0  = value;break;
 case 1 :  integerStorage1  = value;break;
 case 2 :  integerStorage2  = value;break;
 case 3 :  integerStorage3  = value;break;
 case 4 :  integerStorage4  = value;break;
 case 5 :  integerStorage5  = value;break;
 case 6 :  integerStorage6  = value;break;
 case 7 :  integerStorage7  = value;break;
 case 8 :  integerStorage8  = value;break;
 case 9 :  integerStorage9  = value;break;
 case 10 :  integerStorage10  = value;break;
 case 11 :  integerStorage11  = value;break;
 case 12 :  integerStorage12  = value;break;
 case 13 :  integerStorage13  = value;break;
 case 14 :  integerStorage14  = value;break;
 case 15 :  integerStorage15  = value;break;
 case 16 :  integerStorage16  = value;break;
 case 17 :  integerStorage17  = value;break;
 case 18 :  integerStorage18  = value;break;
 case 19 :  integerStorage19  = value;break;
 case 20 :  integerStorage20  = value;break;

        default:
            throw new IllegalArgumentException("invalid index " + offset + ". Expected less than 21");
        }
    }

    /**
     * Fixed because the storage is a set of fields rather than an array, which is also why
     * setNumberOfIntegersOfStorage always throws.
     */
    public int getNumberOfIntegersOfStorage() {
        return 21;
    }

    public void setNumberOfIntegersOfStorage(int newNumberOfInts) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * These statics are shared by every instance of this class, so one call to any of the *Static
     * setters changes how all existing instances decode their bits.
     */
    private static int numberOfBitsUsedToStoreLength;

    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charSequenceDataBitOffset;
    private static boolean hasEndGapsFlag;
    private static boolean hasTrimsFlag;
    /**
     * Zero means no total length, -1 means each instance keeps its own total in int 1, and any
     * other value is a total length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGapsStatic;
    private static char[] states;
    private static SequenceCharacterSets.CharacterSet characterSet;
    
    private static Object namePatternObject;

    public boolean hasSequenceQualities() {
        return false;
    }
    
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }
    
    public int getLengthMask() {
        return lengthMask;
    }
    
    public boolean hasEndGaps() {
        return hasEndGapsFlag;
    }
    public int getLengthOfSequenceIncludingEndGaps() {
        // Three cases come from the static value: 0 returns 0, -1 reads the per-instance total
        // from int 1 (int 0 holds the leading gap count), and anything else is returned as it is.
        if(lengthOfSequenceIncludingEndGapsStatic == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGapsStatic == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGapsStatic;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGapsStatic;
    }


    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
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

    protected void setCompactNamePatternStatic(Object compactNamePattern) {
        namePatternObject = compactNamePattern;
    }

    /**
     * The bit width passed here covers both the residue index and the quality, so it has to be
     * large enough for the largest packed value. The states array is cached so that decoding does
     * not go back to the character set.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterset, int bitsPerChar) {
        characterSet = characterset;
        states = characterset.getCharacterSet();
        bitsPerCharIncludingQuality = bitsPerChar;
    }

    /**
     * The loop builds a mask of the low n bits; for n = 10 it goes 1, 3, 7 and so on up to 1023.
     * The data offset is then rebuilt from the current end gap settings, so calling this and
     * setHasEndGapsStatic in either order gives the same offset. For n = 10 with end gaps and a
     * per-instance total, the offset is 10 + 32 + 32 = 74.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength) {
        this.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        this.lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }


    /**
     * Recomputes the offset with the stored length width, using the same formula as
     * setNumberOfBitsUsedToStoreLengthStatic, so whichever setter runs last leaves a consistent
     * layout.
     */
    public void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps) {
        this.hasEndGapsFlag = hasEndGaps;
        lengthOfSequenceIncludingEndGapsStatic = lengthOfSequenceIncludingEndGaps;
        //update charSequenceDataBitOffset
        this.charSequenceDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGapsFlag ? 32 : 0) + (hasEndGapsFlag && lengthOfSequenceIncludingEndGapsStatic == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean hasTrims) {
        this.hasTrimsFlag = hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charSequenceDataBitOffset;
    }
    
    public boolean hasTrims() {
        return hasTrimsFlag;
    }

    /**
     * Number of bits taken by all stored residues, used to find where the trim data begins.
     */
    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    
    /**
     * Positions before the leading gap count read as '-', and so do positions past the stored
     * residues once shifted by that count. For example, with 3 leading gaps and 5 residues,
     * indexes 0 to 2 and 8 onward give '-', while index 4 reads stored residue 1.
     */
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        
        int lengthOfLeadingGaps = getLeadingGapsLength();
        if (index < lengthOfLeadingGaps) {
            return '-';
        }
        
        index = index - lengthOfLeadingGaps;
        return index >= getInternalSequenceLength() ? '-' : charAtIgnoringEndGaps(index);
    }

    
    /**
     * A packed value holds the residue index plus the quality times the number of states, so the
     * modulo strips the quality; with 25 states, a value of 53 gives states[3]. The first check
     * skips the division when there is no quality part.
     */
    public char charAtIgnoringEndGaps(int index) {
        int value = getPackedCharValue(index);
        char[] states = this.states;
        return (value < states.length) ? states[value] : states[value % states.length];
    }

    /**
     * Decodes length residues, starting at stored residue start, into residues from toPos onward,
     * streaming through the ints instead of calling getPackedCharValue for each residue.
     * currentInt holds the not yet consumed bits of the current int shifted down to bit 0, and
     * supportedBitsInCurrentInt counts them. A length of 0 returns before any getInt call.
     */
    public void getData(int start, int length, byte[] residues, byte[] qualities, int toPos) {
        if (length == 0)
            return;

        int numberOfBitsPerCharacter = getBitsPerCharIncludingQuality();
        int dataPos = getCharSequenceDataBitOffset() + start * numberOfBitsPerCharacter;
        // dataPos >> 5 is the int index and the low five bits are the bit within it; for example,
        // bit 74 is int 2, bit 10, which leaves 22 usable bits.
        int dataInt = dataPos >> 5;
        int dataIntOffset = dataPos & 31; // mod32
        int supportedBitsInCurrentInt = 32 - dataIntOffset;
        
        
        int bitMask = (1 << numberOfBitsPerCharacter) - 1;
        
        int currentInt = getInt(dataInt) >>> dataIntOffset;//skip the bits before the start

        char[] states = getStates();
        int numberOfStates = states.length;
        
        
        // In this class hasSequenceQualities returns false, so this branch runs. The first length
        // entries of qualities, if given, are zeroed, and each decoded value is used directly as a
        // state index.
        if (!hasSequenceQualities()) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, length, (byte)0);
            }

            for (int i = 0; i < length; i++) {

                int bitsRemainingInCurrentInt = supportedBitsInCurrentInt - numberOfBitsPerCharacter;
                int index;
                if (bitsRemainingInCurrentInt >= 0) {
                    index = currentInt & bitMask;
                    currentInt = currentInt >>> numberOfBitsPerCharacter;//shift the consumed bits out
                    supportedBitsInCurrentInt = bitsRemainingInCurrentInt;//for next loop
                } else {
                    int lowerSetBits = -bitsRemainingInCurrentInt;//number of bits still needed from the next int
                    int lowerTopBits = currentInt << lowerSetBits;
                    currentInt = getInt(++dataInt);
                    int remainingBits = currentInt & ((1 << (-bitsRemainingInCurrentInt)) - 1);
                    index = lowerTopBits + remainingBits;
                    supportedBitsInCurrentInt = 32+(bitsRemainingInCurrentInt);//for next loop
                    currentInt = (currentInt >>> (-bitsRemainingInCurrentInt));//shift the consumed bits out

                }
                residues[toPos++] = (byte)states[index];
            }
        } else if (numberOfStates == 4) {
            int bitMaskForResidue = (1 << 2) - 1;
            int qualityGroupSize = 2;
            for (int i = 0; i < length; i++) {

                int bitsRemainingInCurrentInt = supportedBitsInCurrentInt - numberOfBitsPerCharacter;
                int value;
                if (bitsRemainingInCurrentInt >= 0) {
                    value = currentInt & bitMask;
                    currentInt = currentInt >>> numberOfBitsPerCharacter;//shift the consumed bits out
                    supportedBitsInCurrentInt = bitsRemainingInCurrentInt;//for next loop
                } else {
                    int lowerSetBits = -bitsRemainingInCurrentInt;//number of bits still needed from the next int
                    int lowerTopBits = currentInt << lowerSetBits;
                    currentInt = getInt(++dataInt);
                    int remainingBits = currentInt & ((1 << (-bitsRemainingInCurrentInt)) - 1);
                    value = lowerTopBits + remainingBits;
                    supportedBitsInCurrentInt = 32+(bitsRemainingInCurrentInt);//for next loop
                    currentInt = (currentInt >>> (-bitsRemainingInCurrentInt));//shift the consumed bits out
                }
                residues[toPos] = (byte)states[value & bitMaskForResidue];
                if (qualities != null) {
                    qualities[toPos] = (byte)(value >>> qualityGroupSize);
                }
                toPos++;
            }
        } else   if (numberOfStates == 8) {
            int bitMaskForResidue = (1 << 3) - 1;
            int qualityGroupSize = 3;
            for (int i = 0; i < length; i++) {

                int bitsRemainingInCurrentInt = supportedBitsInCurrentInt - numberOfBitsPerCharacter;
                int value;
                if (bitsRemainingInCurrentInt >= 0) {
                    value = currentInt & bitMask;
                    currentInt = currentInt >>> numberOfBitsPerCharacter;//shift the consumed bits out
                    supportedBitsInCurrentInt = bitsRemainingInCurrentInt;//for next loop
                } else {
                    int lowerSetBits = -bitsRemainingInCurrentInt;//number of bits still needed from the next int
                    int lowerTopBits = currentInt << lowerSetBits;
                    currentInt = getInt(++dataInt);
                    int remainingBits = currentInt & ((1 << (-bitsRemainingInCurrentInt)) - 1);
                    value = lowerTopBits + remainingBits;
                    supportedBitsInCurrentInt = 32+(bitsRemainingInCurrentInt);//for next loop
                    currentInt = (currentInt >>> (-bitsRemainingInCurrentInt));//shift the consumed bits out
                }
                residues[toPos] = (byte)states[value & bitMaskForResidue];
                if (qualities != null) {
                    qualities[toPos] = (byte)(value >>> qualityGroupSize);
                }
                toPos++;
            }
        } else   if (numberOfStates == 16) {
            int bitMaskForResidue = (1 << 4) - 1;
            int qualityGroupSize = 4;
            for (int i = 0; i < length; i++) {

                int bitsRemainingInCurrentInt = supportedBitsInCurrentInt - numberOfBitsPerCharacter;
                int value;
                if (bitsRemainingInCurrentInt >= 0) {
                    value = currentInt & bitMask;
                    currentInt = currentInt >>> numberOfBitsPerCharacter;//shift the consumed bits out
                    supportedBitsInCurrentInt = bitsRemainingInCurrentInt;//for next loop
                } else {
                    int lowerSetBits = -bitsRemainingInCurrentInt;//number of bits still needed from the next int
                    int lowerTopBits = currentInt << lowerSetBits;
                    currentInt = getInt(++dataInt);
                    int remainingBits = currentInt & ((1 << (-bitsRemainingInCurrentInt)) - 1);
                    value = lowerTopBits + remainingBits;
                    supportedBitsInCurrentInt = 32+(bitsRemainingInCurrentInt);//for next loop
                    currentInt = (currentInt >>> (-bitsRemainingInCurrentInt));//shift the consumed bits out
                }
                residues[toPos] = (byte)states[value & bitMaskForResidue];
                if (qualities != null) {
                    qualities[toPos] = (byte)(value >>> qualityGroupSize);
                }
                toPos++;
            }
        } else {
            int quality;
            for (int i = 0; i < length; i++) {
                int bitsRemainingInCurrentInt = supportedBitsInCurrentInt - numberOfBitsPerCharacter;
                int value;
                if (bitsRemainingInCurrentInt >= 0) {
                    value = currentInt & bitMask;
                    currentInt = currentInt >>> numberOfBitsPerCharacter;//shift the consumed bits out
                    supportedBitsInCurrentInt = bitsRemainingInCurrentInt;//for next loop
                } else {
                    int lowerSetBits = -bitsRemainingInCurrentInt;//number of bits still needed from the next int
                    int lowerTopBits = currentInt << lowerSetBits;
                    currentInt = getInt(++dataInt);
                    int remainingBits = currentInt & ((1 << (-bitsRemainingInCurrentInt)) - 1);
                    value = lowerTopBits + remainingBits;
                    supportedBitsInCurrentInt = 32+(bitsRemainingInCurrentInt);//for next loop
                    currentInt = (currentInt >>> (-bitsRemainingInCurrentInt));//shift the consumed bits out
                }
                if (value < numberOfStates) {
                    residues[toPos] = (byte)states[value];
                    quality = 0;
                }else {
                    quality = (value / numberOfStates);
                    if (quality > 255) {
                        quality = 255;
                    }
                    value = value % numberOfStates;
                    residues[toPos] = (byte)states[value];
                }
                if (qualities != null) {
                    qualities[toPos] = (byte)quality;
                }
                toPos++;
            }
        }

    }

    
    // reads the packed value (character index plus quality) stored for the given residue
    int getPackedCharValue(int index) {
        // The bit position is the data offset plus index times bits per residue. When the value
        // fits in one int, it is that int shifted down and masked to the width. Otherwise the bits
        // left in the first int form its high part and the low (e & 31) + 1 bits of the next int
        // form its low part. For 5 bits starting at bit 30, e is 34, so the two high bits are
        // shifted left by 3 and added to the next int's low 3 bits.
        int numberOfBitsPerCharacter = getBitsPerCharIncludingQuality();
        index = getCharSequenceDataBitOffset() + index * numberOfBitsPerCharacter;

        int s = getInt(index >>> 5) >>> (index&31);
        int e = index + numberOfBitsPerCharacter - 1;
        boolean wholeRangeInOneInt = (index >>> 5) == (e >>> 5);
        if (wholeRangeInOneInt) {
            return s & ((1 << numberOfBitsPerCharacter) - 1);
        }
        assert ((index >>> 5) == ((e >>> 5) - 1));

        int remaining = (e & 31) + 1;
        return (s << (remaining)) + (getInt(e >>> 5) & ((1 << remaining) - 1));

    }
    
    // reads length bits starting at the given bit index
    private int readBitsAt(int index, int length) {
        // Uses the same splitting rule as getPackedCharValue, but for any bit position and width;
        // it serves to read the two trim lengths.
        int e = index + length - 1;

        int s = getInt(index >>> 5) >>> (index&31);
        boolean wholeRangeInOneInt = (index >>> 5) == (e >>> 5);
        if (wholeRangeInOneInt) {
            return s & ((1 << length) - 1);
        }
        assert ((index >>> 5) == ((e >>> 5) - 1));

        int remaining = (e & 31) + 1;
        return (s << (remaining)) + (getInt(e >>> 5) & ((1 << remaining) - 1));
    }
    
    /**
     * The trim lengths follow straight after the last stored residue.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getCharSequenceDataBitLength();
    }
    
    /**
     * Name data follows the two trim length fields, each numberOfBitsUsedToStoreLength bits wide,
     * or directly follows the residues when there are no trims.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }
    
    /**
     * With end gaps this is the full gapped length from getLengthOfSequenceIncludingEndGaps;
     * without them it is just the stored residue count.
     */
    public int length() {
        return hasEndGaps() ? getLengthOfSequenceIncludingEndGaps() : getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' is reported whenever end gaps exist, without scanning. A character outside the character
     * set's lookup table, or one mapped to a negative index, cannot be stored, so false is
     * returned before the linear scan of the stored residues.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] values = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= values.length) {
            return false;
        }
        if (values[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * For '-' with end gaps, the leading and trailing gaps are counted first, as length() minus
     * the stored residues. Stored matches are then added by the same scan that contains uses.
     */
    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int[] values = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= values.length) {
            return count;
        }
        if (values[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The stored residue count sits in int 0 without end gaps, in int 1 when the total length is
     * shared, and in int 2 when int 1 holds a per-instance total. The mask keeps only the low
     * length bits, because the residue data starts right after them.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGapsStatic == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * Whenever end gaps exist, int 0 holds the leading gap count.
     */
    public int getLeadingGapsLength() {
        return !hasEndGaps() ? 0 : getInt(0);
    }

    /**
     * Derived rather than stored: a total of 20 with 3 leading gaps and 12 residues gives 5
     * trailing gaps.
     */
    public int getTrailingGapsLength() {
        return !hasEndGaps() ? 0 : getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * The leading trim is the first length-width field after the residue data and the trailing
     * trim is the second; both read 0 when there are no trims.
     */
    public int getLeadingTrimLength() {
        return !hasTrims() ? 0 : readBitsAt(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims() ) {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return readBitsAt(getTrimDataBitOffset()+numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Valid indexes run from 0 to length() - 1, and anything else throws
     * IndexOutOfBoundsException. End gap positions return Integer.MIN_VALUE. Stored positions go
     * through getQualityAt, which throws UnsupportedOperationException here because
     * hasSequenceQualities is false.
     */
    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (i >= 0 && i < length()) {
            if (!hasEndGaps()) {
                return getQualityAt(i);
            }
            int lengthOfLeadingGaps = getLeadingGapsLength();
            if (i < lengthOfLeadingGaps) {
                return Integer.MIN_VALUE;
            }
            i = i - lengthOfLeadingGaps;
            return i >= getInternalSequenceLength() ? Integer.MIN_VALUE : getQualityAt(i);
        } else {
            throw new IndexOutOfBoundsException("Index " + i + " is not in the range 0->" + length());
        }
    }

    int getQualityAt(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (hasSequenceQualities()) {
            int value = getPackedCharValue(i);
            return value / (getStates().length);
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Returns the character code, with the quality, when present, added after a left shift of 8.
     * Here no quality is added, so only the character code is returned.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int value = getPackedCharValue(index);
        char[] states = getStates();
        int numberOfStates = states.length;
        int ret = (value < numberOfStates) ? states[value] : states[value % numberOfStates];
        if (hasSequenceQualities()) {
            ret += (value / numberOfStates) << 8;
        }
        return ret;
    }

    // start is inclusive, end is exclusive
    public int countGaps(int start, int end) {
        // Counts '-' positions in [start, end). A range lying wholly inside the leading or
        // trailing end gaps returns its width directly. Otherwise the end gap parts are added and
        // clipped off, and the middle is scanned only when '-' belongs to the character set. With
        // 3 leading gaps, trailing gaps from 10 and a range of 0 to 12, 3 + 2 are counted and
        // positions 3 to 9 are scanned.
        int ret = 0;
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }
        if (start < getLeadingGapsLength()) {
            ret += getLeadingGapsLength() - start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            ret += end - getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
            //can't break early as we need to increment ret for intermediate gaps...
        }
        int[] values = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (values['-'] < 0) {
            return ret;
        }
        for (int i = start; i < end; i++) {
            if (charAt(i) == '-') ret++;
        }
        return ret;
    }
    
    /**
     * Returns false when there are no end gaps, without checking pos. Out-of-range positions in
     * the gap regions are passed to reportIndexOutOfRange before true is returned.
     */
    public boolean isEndGap(int pos) {
        if(!hasEndGaps()) {
            return false;
        }
        if(pos < getLeadingGapsLength()) {
            if (pos < 0) {
                reportIndexOutOfRange(pos);
            }
            return true;
        }
        if(pos >= getTrailingGapsStartIndex()) {
            if (pos >= length()) reportIndexOutOfRange(pos);
            return true;
        }
        return false;
    }

    public boolean isGap(int pos) {
        return isEndGap(pos) || charAt(pos) == '-';
    }
    
    /**
     * Static, so one accessor is shared by all instances; this class only stores it and returns
     * it.
     */
    private static ConstructorAccessor constructorAccessor;
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy21IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}

/*
 * Stores a nucleotide sequence, optionally with end-gap lengths and trim lengths, bit-packed into
 * 25 int fields that are reached only through getInt and setInt. The layout is held in static
 * fields and shared by every instance of this class: bits per residue, width of the length field,
 * whether end gaps and trims are present, the character set and the total length. Those static
 * setters have to run before any residue is read. The packed bits hold, in order: an optional
 * leading-gap int, an optional total-length int, the internal length in the low lengthBits bits,
 * the residues, two trim lengths, then the name data. Each residue value is quality * number of
 * states + state index, and charAt, getData and the quality getters split it back apart.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Instances differ only in their 25 ints, while the layout and character set come from the shared
 * statics, so changing one static setter changes how every existing instance decodes.
 */
class ImmutableSequenceBackedBy25IntegersNucleotideGraph extends ImmutableSequenceImplementation implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {


  /**
   * Packed bit n lives in storageInt(n / 32) at bit position n % 32, counting from the lowest bit,
   * so 25 ints give at most 800 bits for lengths, residues, trims and name data.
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

  private int storageInt17;

  private int storageInt18;

  private int storageInt19;

  private int storageInt20;

  private int storageInt21;

  private int storageInt22;

  private int storageInt23;

  private int storageInt24;

  /**
   * The internal length is stored in this many low bits, and lengthMask has exactly that many low
   * bits set.
   */
  private static int lengthBits;
  private static int bitsPerCharIncludingQuality;
  private static int lengthMask;

  /**
   * Derived value, recomputed by both setNumberOfBitsUsedToStoreLengthStatic and
   * setHasEndGapsStatic, so it reflects whichever of them ran last together with the other's
   * current value.
   */
  private static int charDataBitOffset;

  private static boolean endGaps;

  private static boolean trims;

  /**
   * 0 means a total of zero, -1 means each instance keeps its own total in int 1, and any other
   * value is the total shared by all instances.
   */
  private static int sequenceLengthWithEndGaps;

  private static char[] states;
  private static SequenceCharacterSets.CharacterSet characterSet;
  private static Object namePatternObject;
  private static ConstructorAccessor constructorAccessor;

  public ImmutableSequenceBackedBy25IntegersNucleotideGraph() {
  }

  /**
   * Negative indexes and indexes of 25 or more fall to the default branch and throw
   * IllegalArgumentException.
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
        return this.storageInt8;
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
      case 17:
        return storageInt17;
      case 18:
        return storageInt18;
      case 19:
        return storageInt19;
      case 20:
        return storageInt20;
      case 21:
        return storageInt21;
      case 22:
        return storageInt22;
      case 23:
        return storageInt23;
      case 24:
        return storageInt24;
      default:
        throw new IllegalArgumentException("invalid index " + i + ". Expected less than 25");
    }
  }

  public void setInt(int i, int value) {
    switch(i) {
      case 0:
        this.storageInt0 = value;
        break;
      case 1:
        this.storageInt1 = value;
        break;
      case 2:
        this.storageInt2 = value;
        break;
      case 3:
        this.storageInt3 = value;
        break;
      case 4:
        this.storageInt4 = value;
        break;
      case 5:
        this.storageInt5 = value;
        break;
      case 6:
        this.storageInt6 = value;
        break;
      case 7:
        this.storageInt7 = value;
        break;
      case 8:
        this.storageInt8 = value;
        break;
      case 9:
        this.storageInt9 = value;
        break;
      case 10:
        this.storageInt10 = value;
        break;
      case 11:
        this.storageInt11 = value;
        break;
      case 12:
        this.storageInt12 = value;
        break;
      case 13:
        this.storageInt13 = value;
        break;
      case 14:
        this.storageInt14 = value;
        break;
      case 15:
        this.storageInt15 = value;
        break;
      case 16:
        this.storageInt16 = value;
        break;
      case 17:
        this.storageInt17 = value;
        break;
      case 18:
        this.storageInt18 = value;
        break;
      case 19:
        this.storageInt19 = value;
        break;
      case 20:
        this.storageInt20 = value;
        break;
      case 21:
        this.storageInt21 = value;
        break;
      case 22:
        this.storageInt22 = value;
        break;
      case 23:
        this.storageInt23 = value;
        break;
      case 24:
        this.storageInt24 = value;
        break;
      default:
        throw new IllegalArgumentException("invalid index " + i + ". Expected less than 25");
    }
  }

  /**
   * Fixed at 25 because the storage is 25 named fields rather than an array.
   */
  public int getNumberOfIntegersOfStorage() {
    return 25;
  }

  /**
   * Storage here is 25 fixed fields, so a new count cannot be applied and the setter always
   * throws.
   */
  public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
    throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
  }

  public boolean hasSequenceQualities() {
    return true;
  }

  /**
   * None of the chromatogram methods have data behind them: they throw, or report false or a
   * length of 0.
   */
  public int getChromatogramValue(int sequenceIndex, int componentNumber) throws IndexOutOfBoundsException {
    throw new UnsupportedOperationException();
  }

  public boolean hasChromatogramValues(int sequenceIndex) {
    return false;
  }

  public int getChromatogramPositionForResidue(int residueNumber) throws IndexOutOfBoundsException, UnsupportedOperationException {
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
    return endGaps;
  }

  /**
   * Resolves the -1 sentinel by reading the per-instance total from int 1, whereas the Static
   * variant below returns the raw sentinel.
   */
  public int getLengthOfSequenceIncludingEndGaps() {
    if (sequenceLengthWithEndGaps == 0) {
      return 0;
    } else if(sequenceLengthWithEndGaps == -1) {
      return getInt(1);
    } else {
      return sequenceLengthWithEndGaps;
    }
  }

  public int getLengthOfSequenceIncludingEndGapsStatic() {
    return sequenceLengthWithEndGaps;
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

  protected void setCompactNamePatternStatic(Object compactNamePatternObject) {
    namePatternObject = compactNamePatternObject;
  }

  /**
   * The states array is taken from the character set, and its length is the divisor used to
   * separate state index from quality in every packed value.
   */
  public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet charSetToUse, int bitsPerCharIncludingQuality) {
    characterSet = charSetToUse;
    states = charSetToUse.getCharacterSet();
    ImmutableSequenceBackedBy25IntegersNucleotideGraph.bitsPerCharIncludingQuality = bitsPerCharIncludingQuality;
  }

  public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
    lengthBits = numberOfBits;
    lengthMask = 0;
    // Builds a mask of numberOfBits low one-bits, so 3 bits gives 1, then 3, then 7.
    for (int i = 0; i < lengthBits; i++) {
      lengthMask = (lengthMask * 2) + 1;
    }
    // Residue data starts after the length bits plus one 32-bit int for leading gaps and one more
    // for a per-instance total; for 12 length bits with end gaps and sentinel -1 that is 12 + 32 +
    // 32 = 76.
    charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + ((endGaps && sequenceLengthWithEndGaps == -1) ? 32 : 0);
  }

  public void setHasEndGapsStatic(boolean storedEndGaps, int lengthIncludingEndGaps) {
    endGaps = storedEndGaps;
    sequenceLengthWithEndGaps = lengthIncludingEndGaps;
    charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? 32 : 0) + ((endGaps && sequenceLengthWithEndGaps == -1) ? 32 : 0);
  }

  protected void setHasTrimsStatic(boolean hasTrims) {
    trims = hasTrims;
  }

  protected int getCharSequenceDataBitOffset() {
    return charDataBitOffset;
  }

  public boolean hasTrims() {
    return trims;
  }

  private int getCharSequenceBitLength() {
    return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
  }

  /**
   * With 3 leading gaps and 10 internal residues, indexes 0 to 2 and 13 onward give '-', while
   * index 5 reads internal residue 2.
   */
  public char charAt(int charIndex) {
    if (!hasEndGaps()) {
      return charAtIgnoringEndGaps(charIndex);
    } else {
      int lengthOfLeadingGaps = getLeadingGapsLength();
      if (charIndex < lengthOfLeadingGaps) {
        return '-';
      }
      charIndex -= lengthOfLeadingGaps;
      if (charIndex < getInternalSequenceLength()) {
        return charAtIgnoringEndGaps(charIndex);
      }
      return '-';
    }
  }

  public char charAtIgnoringEndGaps(int charIndex) {
    int val = getPackedValue(charIndex);

    char[] statesIgnoringQuality = ImmutableSequenceBackedBy25IntegersNucleotideGraph.states;
    // A value below the state count has quality 0, while larger values carry quality, and the
    // modulo strips it to the state index.
    if(val < statesIgnoringQuality.length) {
      return statesIgnoringQuality[val];
    }
    return statesIgnoringQuality[val % statesIgnoringQuality.length];
  }

  /**
   * Decodes length residues starting at internal index offset into bytes at destinationOffset, and
   * writes qualities into the same positions when qualDataDestination is not null.
   */
  public void getData(final int offset, final int length, final byte[] charDataDestination,
                             final byte[] qualDataDestination, int destinationOffset)
  {
    if(length == 0){
      return;
    }
    final int bitPerChar = getBitsPerCharIncludingQuality();
    int sourceBitOffset = offset * bitPerChar;

    sourceBitOffset += getCharSequenceDataBitOffset();

    // read word
    int sourceIntIndex = sourceBitOffset >> 5;
    int rightShift = sourceBitOffset & 31;

    // firstInt holds the not-yet-consumed bits of the current int moved down to bit 0, and
    // bitsAvailableInChunk counts them.
    int firstInt = getInt(sourceIntIndex) >>> rightShift;
    int bitsAvailableInChunk = 32 - rightShift;

    // Low-bit mask one residue wide, so 5 bits per residue gives 31.
    final int bitMask  = (1 << bitPerChar) - 1;


    final char[] states = getStates();
    final int numCharStates = states.length;
    final boolean hasQuality = hasSequenceQualities();
    if(!hasQuality) {
      if(qualDataDestination != null) {
        Arrays.fill(qualDataDestination, 0, length, (byte) 0);
      }
      int spareBits;
      for(int i = 0; i < length; i++) {
        int charVal;
        // A negative spare count means the residue straddles two ints, so the remaining bits are
        // taken from this int and the rest from the next one.
        spareBits = bitsAvailableInChunk - bitPerChar;

        if (spareBits >= 0) {
          charVal = firstInt & bitMask;
          firstInt = firstInt >>> bitPerChar;
          bitsAvailableInChunk = spareBits;
        } else {
          int thisBitsRequired = -spareBits;
          // The bits left in the earlier int become the high part and the first bits of the next
          // int the low part, matching how getPackedValue assembles a straddling value.
          charVal = firstInt << thisBitsRequired;

          firstInt = getInt(++sourceIntIndex);
          bitsAvailableInChunk = 32 - thisBitsRequired;
          charVal += firstInt & ( (1 << thisBitsRequired) - 1);
          firstInt = firstInt >>> thisBitsRequired;
        }

        charDataDestination[destinationOffset++] = (byte) states[charVal];
      }
    } else {
      // with 4, 8 or 16 states the quality sits above a fixed number of character bits
      int type_type = -1;
      int charStatesMask = 0;
      int qualityShift = 0;
      if(numCharStates == 4) {
        type_type = 0;
        charStatesMask = 3;
        qualityShift = 2;
      } else if (numCharStates == 8) {
        type_type = 1;
        charStatesMask = 7;
        qualityShift =  3;
      } else if(numCharStates == 16) {
        type_type = 2;
        charStatesMask = 15;
        qualityShift = 4;
      }

      for(int i = 0; i < length; i++) {
        int spareBits;
        int charAtQuality;
        spareBits = bitsAvailableInChunk - bitPerChar;

        if (spareBits >= 0) {
          charAtQuality = firstInt & bitMask;
          firstInt = firstInt >>> bitPerChar;
          bitsAvailableInChunk = spareBits;
        } else {
          int thisBitsRequired = -spareBits;
          charAtQuality = firstInt << thisBitsRequired;

          firstInt = getInt(++sourceIntIndex);
          bitsAvailableInChunk = 32 - thisBitsRequired;
          charAtQuality += firstInt & ( (1 << thisBitsRequired) - 1);
          firstInt = firstInt >>> thisBitsRequired;
        }

        // For 4 states a packed value of 45 gives state index 45 & 3 = 1 and quality 45 >>> 2 =
        // 11, the same as 45 % 4 and 45 / 4.
        if(type_type != -1) {
          charDataDestination[destinationOffset] = (byte) states[charAtQuality & charStatesMask];
          if(qualDataDestination != null) {
            qualDataDestination[destinationOffset] = (byte) (charAtQuality >>> qualityShift);
          }
        } else {
          // For other state counts the split uses division, and the quality is capped at 255 so
          // that it fits the byte cast; with 5 states 45 gives quality 9 and state index 0.
          int quality = 0;
          if(charAtQuality >= numCharStates) {
            quality = charAtQuality / numCharStates;
            if(quality > 255) {
              quality = 255;
            }
            charAtQuality = charAtQuality % numCharStates;
          }
          charDataDestination[destinationOffset] = (byte) states[charAtQuality];
          if(qualDataDestination != null) {
            qualDataDestination[destinationOffset] = (byte) quality;
          }
        }
        destinationOffset++;
      }
    }
  }

  /**
   * Returns the combined state-and-quality value of internal residue charIndex by locating its
   * bits after the length header; the value must be narrower than 32 bits.
   */
  int getPackedValue(int charIndex) {
    final int bitPerChar = getBitsPerCharIncludingQuality();
    int offset = charIndex * bitPerChar;

    offset += getCharSequenceDataBitOffset();

    int lastBitOffset = offset + bitPerChar - 1;

    // We are using 32 bit ints. Assuming that all our nucleotide references are less than 32 bits.
    int offsetNAIndex = offset >>> 5;
    int offsetNAIndexLast = lastBitOffset >>> 5;
    int value =  getInt(offsetNAIndex) >>> (offset & 31);
    if(offsetNAIndex == offsetNAIndexLast) {
      return value & ((1 << bitPerChar) - 1);
    }

    assert offsetNAIndex == offsetNAIndexLast - 1;

    // Example with 5 bits per residue at bit 30: 2 bits come from the first int and 3 from the
    // next, giving (first >>> 30) << 3 plus (next & 7).
    value = value << ((lastBitOffset & 31) + 1);
    value = value + (getInt(offsetNAIndexLast) & ((1 << ((lastBitOffset & 31) + 1)) - 1));
    return value;
  }

  /**
   * Same bit extraction as getPackedValue for an arbitrary offset and width, used for the trim
   * lengths.
   */
  private int readBits(int offset, int bitsToRead) {
    int lastBitOffset = offset + bitsToRead - 1;

    // We are using 32 bit ints. Assuming that all our nucleotide references are less than 32 bits.
    int offsetNAIndex = offset >>> 5;
    int offsetNAIndexLast = lastBitOffset >>> 5;
    int value =  getInt(offsetNAIndex) >>> (offset & 31);
    if(offsetNAIndex == offsetNAIndexLast) {
      return value & ((1 << bitsToRead) - 1);
    }

    assert offsetNAIndex == offsetNAIndexLast - 1;

    value = value << ((lastBitOffset & 31) + 1);
    return value + (getInt(offsetNAIndexLast) & ((1 << ((lastBitOffset & 31) + 1)) - 1));
  }

  /**
   * Trim data follows the residues, so with residue data at bit 10, 5 bits per residue and 20
   * residues it starts at bit 110.
   */
  public int getTrimDataBitOffset() {
    return getCharSequenceDataBitOffset() + getCharSequenceBitLength();
  }

  /**
   * Skips the leading and trailing trim lengths, each lengthBits wide, when trims are present.
   */
  public int getNameDataBitOffset() {
    return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
  }

  public int length() {
    if(hasEndGaps()) {
      return getLengthOfSequenceIncludingEndGaps();
    }
    return getInternalSequenceLength();
  }

  public int getTrailingGapsStartIndex() {
    return getLeadingGapsLength() + getInternalSequenceLength();
  }

  @Override
  public boolean contains(char ch) {
    // An end-gap layout reports '-' as present without scanning, while any other character is
    // first checked against the character set, whose case-sensitive index table holds a negative
    // entry for unsupported characters.
    if(ch == '-' && hasEndGaps()) {
      return true;
    }
    int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
    if(ch < 0 || ch >= indexByCharacter.length || indexByCharacter[ch] < 0) {
      return false;
    }

    int len = getInternalSequenceLength();
    for(int i = 0; i < len; i++) {
      if(charAtIgnoringEndGaps(i) == ch) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int count(char ch) {
    int count = 0;
    // End-gap positions are counted arithmetically as length minus internal length before the
    // internal residues are scanned.
    if(ch == '-' && hasEndGaps()) {
      count += length() - getInternalSequenceLength();
    }
    int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
    if(ch < 0 || ch >= indexByCharacter.length || indexByCharacter[ch] < 0) {
      return count;
    }

    int len = getInternalSequenceLength();
    for(int i = 0; i < len; i++) {
      if(charAtIgnoringEndGaps(i) == ch) {
        count++;
      }
    }
    return count;
  }

  public int getInternalSequenceLength() {
     int offSet = 0;
     if(hasEndGaps()) {
       // The internal length sits in int 0 without end gaps, in int 1 after the leading-gap int,
       // or in int 2 when int 1 holds a per-instance total.
       offSet = sequenceLengthWithEndGaps == -1 ? 2 : 1;
     }
    return getInt(offSet) & getLengthMask();
  }

  public int getLeadingGapsLength() {
    if(!hasEndGaps()) {
      return 0;
    }
    // Leading gaps use all 32 bits of int 0, which is why end gaps shift the residue data by a
    // full int.
    return getInt(0);
  }

  public int getTrailingGapsLength() {
    if(!hasEndGaps()) {
      return 0;
    }
   // Whatever lies between the end of the internal residues and the total length counts as
   // trailing gap.
   return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
  }

  public int getLeadingTrimLength() {
    if(!hasTrims()) {
      return 0;
    }

    // The leading trim is stored first in the trim block, and the trailing trim follows it at
    // lengthBits further on.
    int offset = getTrimDataBitOffset();
    return readBits(offset, getNumberOfBitsUsedToStoreLength());
  }

  public int getTrailingTrimLength() {
    if(!hasTrims()) {
      return 0;
    }

    int numBits = getNumberOfBitsUsedToStoreLength();
    int offset = getTrimDataBitOffset() + numBits;
    return readBits(offset, numBits);
  }

  public int getSequenceLength() {
    return length();
  }

  /**
   * Outside 0 to length() an IndexOutOfBoundsException is thrown, and positions inside the end
   * gaps return Integer.MIN_VALUE instead of a quality.
   */
  public int getSequenceQuality(int location) throws IndexOutOfBoundsException, UnsupportedOperationException {
    if(location < 0 || location >= length()) {
      throw new IndexOutOfBoundsException("Index " + location + " is not in the range 0->" + length());
    } else if(!hasEndGaps()) {
      return getQualityAt(location);
    } else {
      int lengthOfLeadingGaps = getLeadingGapsLength();
      if(location < lengthOfLeadingGaps) {
        return Integer.MIN_VALUE;
      }
      location -= lengthOfLeadingGaps;
      if(location < getInternalSequenceLength()) {
        return getQualityAt(location);
      }
      return Integer.MIN_VALUE;
    }
  }

  int getQualityAt(int charIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
    if(!hasSequenceQualities()) {
      throw new UnsupportedOperationException();
    }
    // Integer division by the state count drops the state index, leaving the quality part of the
    // packed value.
    return getPackedValue(charIndex) / getStates().length;
  }

  @Override
  public int getCharAndQualityAtIgnoringEndGaps(int charIndex) {
    int val = getPackedValue(charIndex);

    char[] statesIncludingQuality = getStates();
    int numStates = statesIncludingQuality.length;
    int charAt;

    if(val < numStates) {
      charAt = statesIncludingQuality[val];
    } else {
      charAt = statesIncludingQuality[val % numStates];
    }

    if(hasSequenceQualities()) {
      // The character sits in the low bits and the quality is added shifted left by 8, so 'A' (65)
      // with quality 40 gives 65 + 10240 = 10305.
      charAt += (val / numStates) << 8;
    }
    return charAt;
  }

  @Override
  public int countGaps(int start, int stopExclusive) {
    int gaps = 0;

    // A range lying wholly inside the leading or trailing gaps is all gaps, so its width is
    // returned directly.
    if(stopExclusive < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
      return stopExclusive - start;
    }

    // Partly overlapping end gaps are counted and clipped off; with 3 leading gaps, 10 residues
    // and range 1 to 16, 2 + 3 gaps are counted before scanning 3 to 13.
    if(start < getLeadingGapsLength()) {
      gaps += getLeadingGapsLength() - start;
      start = getLeadingGapsLength();
    }
    if(stopExclusive > getTrailingGapsStartIndex()) {
      gaps += stopExclusive - getTrailingGapsStartIndex();
      stopExclusive = getTrailingGapsStartIndex();
    }
    
    int[] charactersSupported = getCharacterSet().getIndexByCharacterCaseSensitive();
    // Internal residues are scanned only when the character set can encode '-' at all.
    if(charactersSupported['-'] >= 0) {
      for(int i = start; i < stopExclusive; i++) {
        if(charAt(i) == '-') {
          gaps++;
        }
      }
    }

    return gaps;
  }

  @Override
  public boolean isEndGap(int index) {
    if (!hasEndGaps()) {
      return false;
    }

    // Bounds are checked only on the end-gap branches, and an out-of-range index is passed to
    // throwIndexOutOfBounds; without end gaps the method returns false for any index.
    if (index < getLeadingGapsLength()) {
      if (index < 0)
        throwIndexOutOfBounds(index);
      return true;
    } else if (index >= getTrailingGapsStartIndex()) {
      if (index >= length())
        throwIndexOutOfBounds(index);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isGap(int index) {
    // The end-gap test runs first, so charAt is consulted only for positions that are not end
    // gaps.
    return isEndGap(index) || charAt(index) == '-';
  }


  /**
   * Like the layout fields, the accessor is stored once for the whole class rather than per
   * instance.
   */
  @Override
  public void setConstructorAccessorStatic(ConstructorAccessor c) {
    constructorAccessor = c;
  }
  @Override
  public ConstructorAccessor getConstructorAccessorStatic() {
    return constructorAccessor;
  }
}

/*
 * Stores an immutable amino acid sequence as a bit-packed record in eighteen int fields and reads
 * characters, qualities, end gaps and trims from it by bit offset. The layout settings (bits per
 * character, length bit count, end-gap mode, trims, character set, name pattern) live in static
 * fields, so every instance of the class shares them, and the Static setters change them. The
 * record holds optional end-gap ints, then the internal length in the low length bits of the next
 * int, then packed characters, trim lengths and name data. Each section's offset is derived from
 * the one before it, and every reader goes through getInt.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy18IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    
 /**
  * The eighteen storage ints take the place of an array; getInt and setInt address them by index 0
  * to 17.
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
 private static int lengthBitCount;
 private static int lengthMaskValue; 
 private static int bitsPerChar;
 private static boolean endGapsFlag;
 private static boolean trimsFlag;
 /**
  * 0 means no total length is stored, -1 means the total is kept in int 1, and any other value is
  * itself the total including end gaps.
  */
 private static int storedLengthIncludingEndGaps;
 /**
  * Cached start of the packed characters; both setNumberOfBitsUsedToStoreLengthStatic and
  * setHasEndGapsStatic recompute it from the current values of the other's fields.
  */
 private static int charSequenceBitOffset;
 private static char[] states;
 private static SequenceCharacterSets.CharacterSet characterSet;
 private static ConstructorAccessor constructorAccessor;
 private static Object namePatternObject;
 
 private static final int fixedArrayLength = 18; 
 
 public ImmutableSequenceBackedBy18IntegersAminoAcid() { 
 }
 
 @Override
 public int getInt(int arrayIndex){
  switch (arrayIndex) {       
  case 0: return this.storage0; 
  case 1: return this.storage1; 
  case 2: return this.storage2; 
  case 3: return this.storage3; 
  case 4: return this.storage4; 
  case 5: return this.storage5; 
  case 6: return this.storage6; 
  case 7: return this.storage7; 
  case 8: return this.storage8; 
  case 9: return this.storage9; 
  case 10: return this.storage10; 
  case 11: return this.storage11; 
  case 12: return this.storage12; 
  case 13: return this.storage13; 
  case 14: return this.storage14; 
  case 15: return this.storage15; 
  case 16: return this.storage16; 
  case 17: return this.storage17; 
  // Any index outside 0 to 17, including a negative one, lands here; no field is read.
  default : throw new IllegalArgumentException("invalid index "+arrayIndex+". Expected less than "+fixedArrayLength);
  }       
 }
 
 @Override
 public void setInt(int arrayIndex, int value){
  switch (arrayIndex) {       
  case 0: this.storage0 = value; return; 
  case 1: this.storage1 = value; return; 
  case 2: this.storage2 = value; return; 
  case 3: this.storage3 = value; return; 
  case 4: this.storage4 = value; return; 
  case 5: this.storage5 = value; return; 
  case 6: this.storage6 = value; return; 
  case 7: this.storage7 = value; return; 
  case 8: this.storage8 = value; return; 
  case 9: this.storage9 = value; return; 
  case 10: this.storage10 = value; return; 
  case 11: this.storage11 = value; return; 
  case 12: this.storage12 = value; return; 
  case 13: this.storage13 = value; return; 
  case 14: this.storage14 = value; return; 
  case 15: this.storage15 = value; return; 
  case 16: this.storage16 = value; return; 
  case 17: this.storage17 = value; return; 
  default : throw new IllegalArgumentException("invalid index "+arrayIndex+". Expected less than "+fixedArrayLength);
  }
 }
 
 @Override
 public int getNumberOfIntegersOfStorage(){
  return fixedArrayLength; 
 }
 
 @Override
 public void setNumberOfIntegersOfStorage(int length){
  // The field count is fixed at eighteen, so resizing always throws.
  throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
 }
 
 @Override
 public boolean hasSequenceQualities(){
  return false;
 }
 
 @Override
 public int getNumberOfBitsUsedToStoreLength(){
  return lengthBitCount;
 }
 
 public int getLengthMask(){
  return lengthMaskValue;
 }
 
 
 @Override
 public boolean hasEndGaps(){
  return endGapsFlag;
 }
 
 @Override
 public int getLengthOfSequenceIncludingEndGaps(){
  // A stored 0 yields 0 without reading any int.
  if(storedLengthIncludingEndGaps==0){
   return 0;
  }
  else if(storedLengthIncludingEndGaps==-1) {
   // -1 means the total length is stored in the second int
   return getInt(1);
  }
  else {
   return storedLengthIncludingEndGaps;
  }
 }
 
 @Override
 public int getLengthOfSequenceIncludingEndGapsStatic(){
  // Returns the raw static value, so the -1 marker comes back as -1 and not as the length held in
  // int 1.
  return storedLengthIncludingEndGaps;
 }
 
 @Override
 public int getBitsPerCharIncludingQuality(){
  return bitsPerChar;
 }
 
 @Override
 public char[] getStates(){
  return states;
 }
 
 @Override
 public SequenceCharacterSets.CharacterSet getCharacterSet(){
  return characterSet;
 }
 
 
 @Override
 public Object getNamePatternObject(){
  return namePatternObject;
 }
 
 @Override
 protected void setCompactNamePatternStatic(Object namePatternObject){
  // The field is static, so this assignment changes the pattern seen by every instance.
  this.namePatternObject = namePatternObject;
 }
 
 @Override
 public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet chars, int bitsPerChar){
  characterSet = chars;
  // The states array is cached next to the set so charAtIgnoringEndGaps and getData can index it
  // directly.
  states = chars.getCharacterSet();
  this.bitsPerChar = bitsPerChar;
 }
 
 @Override
 public void setNumberOfBitsUsedToStoreLengthStatic(int length){
  ImmutableSequenceBackedBy18IntegersAminoAcid.lengthBitCount = length;
  lengthMaskValue = 0;
  // Builds a mask of lengthBitCount low one bits; for 5 bits it goes 1, 3, 7, 15, 31, giving 0x1F.
  for(int i = 0; i< ImmutableSequenceBackedBy18IntegersAminoAcid.lengthBitCount; i++){
   lengthMaskValue = 2*lengthMaskValue + 1;
  }
  
  // the character data follows the length bits and the end gap fields
  charSequenceBitOffset = getNumberOfBitsUsedToStoreLength()+
  (endGapsFlag ? 32 : 0) + ( endGapsFlag && storedLengthIncludingEndGaps == -1 ? 32 : 0);
 }
 
 @Override
 public void setHasEndGapsStatic(boolean hasEndGaps, int storedLengthIncludingEndGaps){
  endGapsFlag = hasEndGaps;
  // Call this after the length bit count is set, since the offset computed next reads that count.
  ImmutableSequenceBackedBy18IntegersAminoAcid.storedLengthIncludingEndGaps = storedLengthIncludingEndGaps;
  // the character data follows the length bits and the end gap fields
  charSequenceBitOffset = getNumberOfBitsUsedToStoreLength()+
  (endGapsFlag ? 32 : 0) + ( endGapsFlag && storedLengthIncludingEndGaps == -1 ? 32 : 0);
 }
 
 @Override
 protected void setHasTrimsStatic(boolean hasTrims){
  trimsFlag = hasTrims;
 }
 
 @Override
 protected int getCharSequenceDataBitOffset(){
  return charSequenceBitOffset; 
 }
 
 @Override
 public boolean hasTrims(){
  return trimsFlag;
 }
 
 private int getCharDataBitLength(){
  // Quality bits are part of each character's width, so they count toward the data length.
  return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
 }
 
 @Override
 public char charAt(int index) {
  if(!hasEndGaps()){
   return charAtIgnoringEndGaps(index);
  }
   // Positions before the leading gaps, and those past the internal characters, read as '-'
   // without touching storage.
   int leadingGaps = getLeadingGapsLength();
   if (index < leadingGaps){
    return '-';
   }
   index = index - leadingGaps;
   if (index < getInternalSequenceLength()){
    return charAtIgnoringEndGaps(index);
   }
   return '-';
  
 }
 
 
 
 @Override
 public char charAtIgnoringEndGaps(int index){
  int value = getPackedCharValue(index);
  if (value < states.length) { return states[value];}
  // A packed value at or above the state count carries quality above the state index, and the
  // modulo strips it; with 4 states a value of 9 gives states[1].
  return states[value % states.length];
 }
    
 // getData is a very hot code path
 @Override
 public void getData(int start, int numberOfBytesToReturn, byte[] bytes, byte[] result, int paddingAmount) {
  // NOTE!  This routine duplicates getPackedCharValue: Any changes must be mirrored in each...
   if (numberOfBytesToReturn == 0) return;

  int valOffset = getBitsPerCharIncludingQuality();
  // bitPoint starts as the absolute bit of the first requested character; arrayPos and firstShift
  // split it into an int index and a bit within that int.
  int bitPoint = start*valOffset + (getCharSequenceDataBitOffset());
  int arrayPos = bitPoint>>5;
  int firstShift = bitPoint&0x1F;
  int value = getInt(arrayPos)>>>firstShift; // shift to first data position
  bitPoint = 32-firstShift; // reuse bitPoint to indicate how many data bits are held by "value"
  int mask = (1<<valOffset)-1;
  
  char[] sequenceStates = getStates(); // this gets accessed repeatedly for every character and so it should be extracted
  int states = sequenceStates.length;

  if (!hasSequenceQualities()) {
   if(result!=null){
    // Zero-fills the first numberOfBytesToReturn entries of result, since this path writes no
    // quality scores.
    Arrays.fill(result, 0, numberOfBytesToReturn, (byte)0);
   }
   for(int i=0; i< numberOfBytesToReturn; i++){
    // With 5 bits per character and 22 bits left in value, four characters come straight out of
    // value; the fifth finds remainingBits of -3 and takes 3 bits from the next int.
    int remainingBits = bitPoint - valOffset;
    int charValue;
    if (remainingBits >= 0) {
     charValue = value & mask;
     value >>>= valOffset;
     bitPoint = remainingBits;
    }
    else {
     int u = -remainingBits; // number of bits missing from "value"
     int highBits = value << u;
     ++arrayPos;
     int nextData = getInt(arrayPos);
     bitPoint = 32-u; // reset bitPoint to the bits left in the next int
     // The bits left in value are shifted up by u, and the low u bits of the next int fill the
     // bottom of the character.
     charValue = highBits + (nextData & ((1<<u)-1));
     value = nextData >>> u;
    }
    // paddingAmount is the write position in bytes and advances once per character.
    bytes[paddingAmount++] =  (byte)(sequenceStates[charValue]);
   }
  }
  else{

  // cache the qualities filter stuff in local variables
  boolean maskedQualities;
  int qOffset, qMask;
  
   // For 4, 8 or 16 states the state index fits exactly in the low 2, 3 or 4 bits, so a mask and a
   // shift split character from quality.
   if(states==4){
    maskedQualities = true;
    qMask = 0x3;
    qOffset = 2;
   }  
   else if(states==8){
    maskedQualities = true;
    qMask = 0x7;
    qOffset = 3;
   }
   else if (states==16){
    maskedQualities = true;
    qMask = 0xF;
    qOffset = 4;
   }
   else {
    maskedQualities = false;
    qMask = 0;
    qOffset = 0;
   }
   for(int i=0; i< numberOfBytesToReturn; i++){
    int remainingBits = bitPoint - valOffset;
    int charValue;
    if (remainingBits >= 0) {
     charValue = value & mask;
     value >>>= valOffset;
     bitPoint = remainingBits;
    }
    else {
     int u = -remainingBits; // number of bits missing from "value"
     int highBits = value << u;
     ++arrayPos;
     int nextData = getInt(arrayPos);
     bitPoint = 32-u; // reset bitPoint to the bits left in the next int
     charValue = highBits + (nextData & ((1<<u)-1));
     value = nextData >>> u;
    }

    if (maskedQualities) { // state count is a power of two, so the quality sits in the high bits
     bytes[paddingAmount] = (byte)(sequenceStates[charValue&qMask]);

     if(result!=null){
       result[paddingAmount] = (byte)(charValue>>>qOffset);
     }
      
    }
    else {
     // Otherwise the packed value is quality times the state count plus the index; with 20 states,
     // 45 gives score 2 and index 5, and scores above 255 are capped so they fit a byte.
     int score = 0;
     if (charValue >= states) {
      score = charValue / states;
      if (score > 255) score = 255;
       charValue %= states;
      }

      bytes[paddingAmount] =  (byte)(sequenceStates[charValue]);
      if(result!=null){
        result[paddingAmount] = (byte)(score);
      }

     }
    paddingAmount++;
   }
  }
 }
 
 /**
  * This is a copy of charAt() but is suitable for use in hot paths...
  * @param position
  * @return packed character value, representing character & quality
  */
 int getPackedCharValue(int position) {
  final int valOffset = getBitsPerCharIncludingQuality();
  int bitPoint = position*valOffset +(getCharSequenceDataBitOffset());
  
  // lastBitPoint is the character's final bit, and it shows whether the character crosses into the
  // next int.
  final int lastBitPoint = bitPoint + valOffset - 1;
  final int firstArrayPos = bitPoint >>> 5;
  final int lastArrayPos = lastBitPoint >>> 5;
  int value = getInt(firstArrayPos) >>> (bitPoint&0x1F);
  if (firstArrayPos == lastArrayPos) {
   return value & ((1<<valOffset)-1);
  }
  // A character never spans more than two ints, which limits the width to at most 32 bits.
  assert firstArrayPos == lastArrayPos - 1;
  int u = 1 + (lastBitPoint&0x1F);
  // Bits from the first int become the high part and the low u bits of the following int are added
  // below them.
  value <<= u;
  value += getInt(lastArrayPos)&((1<<u)-1);
  return value;
 }

 /**
  * Same two-int read as getPackedCharValue, but with an explicit width, used for the trim lengths.
  */
 private int readBits(int bitPosition, int numberOfBits) {
   int lastBitPoint = bitPosition + numberOfBits - 1;
   int firstArrayPos = bitPosition >>> 5;
   int lastArrayPos = lastBitPoint >>> 5;
   int value = getInt(firstArrayPos) >>> (bitPosition&0x1F);
   if (firstArrayPos == lastArrayPos) {
     return value & ((1<<numberOfBits)-1);
   }
   assert firstArrayPos == lastArrayPos - 1;
   int u = 1 + (lastBitPoint&0x1F);
   value <<= u;
   value += getInt(lastArrayPos)&((1<<u)-1);
   return value;
 }

 /**
  * @return the bit offset at which the leading and trailing trim lengths are stored.
  */
 @Override
 public int getTrimDataBitOffset(){	 
  // Trim lengths follow the last packed character; at offset 74 with 5 bits per character and 100
  // characters they start at bit 574.
  return getCharSequenceDataBitOffset() + getCharDataBitLength();    
 }
 
 /**
  * Returns the bit offset of the name data, which follows the trim data.
  */
 @Override
 public int getNameDataBitOffset(){
  // Two trim lengths of lengthBitCount bits each come before the name data, so with 10 length bits
  // the name starts 20 bits after the trims.
  return (getTrimDataBitOffset()+(hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0));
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
 public int getTrailingGapsStartIndex(){
  return getLeadingGapsLength()+getInternalSequenceLength();
 }
 
 
 
 @Override
 public boolean contains(char ch) {
  if(ch=='-'){
   if(hasEndGaps()){
    // A sequence in end-gap mode reports a gap even when its leading and trailing gap lengths are
    // both zero.
    return true; // a sequence that supports end gaps counts as containing a gap
   }    
  }
  int[] indexes= getCharacterSet().getIndexByCharacterCaseSensitive();
  // Characters beyond the set's index table, or mapped to a negative index, can't be stored, so
  // the scan over the sequence is skipped.
  if(ch<0 || ch >= indexes.length){
   return false; // not even in the set...
  }
  if(indexes[ch] < 0){
    return false; // not in this subsets character set...
  }
  int internalSequenceLength = getInternalSequenceLength();
  for(int i=0; i<internalSequenceLength; i++){
   if(charAtIgnoringEndGaps(i) == ch){
    return true;
   }
  }
  return false;
 }
 
 @Override
 public int count(char characterToCount) {
  int count = 0;
  if(characterToCount=='-'){
   if(hasEndGaps()){
    // End gaps are not in the packed data, so they are counted as total length minus internal
    // length.
    count+=length()-getInternalSequenceLength(); // add the length of the end gaps
   }    
  }
  
  int[] indexes= getCharacterSet().getIndexByCharacterCaseSensitive();
  if(characterToCount<0 || characterToCount >= indexes.length){
   return count; // not even in the set...
  }
  if(indexes[characterToCount] < 0){
   return count; // not in this subsets character set...
  }

  int internalSequenceLength = getInternalSequenceLength();
  for(int i=0; i<internalSequenceLength; i++){
   if(charAtIgnoringEndGaps(i) == characterToCount){
    count++;
   }
  }
  return count;
 }
 
 /**
  * @return the length of the sequence excluding end gaps, read from the length bits of the
  * int that follows the end gap fields.
  */
 @Override
 public int getInternalSequenceLength(){
  
  // The int holding the length moves with the end-gap fields: int 0 with no end gaps, int 1 with a
  // static total, and int 2 when int 1 holds the total.
  return
  getInt(hasEndGaps() ? (storedLengthIncludingEndGaps==-1 ? 2 : 1) : 0) & getLengthMask();
 }
 
 /**
  * @return the length of end gaps at the leading end of the sequence, or 0 if this sequence does not support 'end gaps'
  */
 @Override
 public int getLeadingGapsLength(){
  if(!hasEndGaps()){
   return 0;
  }
  // In end-gap mode int 0 holds the leading gap count in full, with no mask.
  return getInt(0);  
 }
 
 /**
  * @return the length of end gaps at the trailing end of the sequence, or 0 if this sequence does not support 'end gaps'
  */
 @Override
 public int getTrailingGapsLength(){
  if(!hasEndGaps()){
   return 0;
  }
  // Trailing gaps are whatever the total leaves after leading gaps and internal characters; total
  // 20, leading 3 and internal 10 give 7.
  return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
 }

 @Override
 public int getLeadingTrimLength(){
  if(!hasTrims()){
   return 0;
  }
  return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
 }

 @Override
 public int getTrailingTrimLength(){
  if(!hasTrims()){
   return 0;
  }
  int lengthOfLength = getNumberOfBitsUsedToStoreLength();
  return readBits(getTrimDataBitOffset()+lengthOfLength, lengthOfLength);
 }
 
 
 public int getSequenceLength() {
  return length();
 }

 public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException{
  if(position <0 || position >= length()){
   throw new IndexOutOfBoundsException("Index "+position+" is not in the range 0->"+ length());
  }    
  if(!hasEndGaps()){
   return getQualityAt(position);
  }
  int leadingGapsLength = getLeadingGapsLength();
  if (position < leadingGapsLength){
   // Positions inside end gaps have no quality and report Integer.MIN_VALUE.
   return Integer.MIN_VALUE;
  }
  position = position - leadingGapsLength;
  if (position < getInternalSequenceLength()){
   return getQualityAt(position);
  }
  return Integer.MIN_VALUE;
 }

 /**
  * Returns the quality at a position ignoring end gaps.
  * @param position
  * @return quality
  */
 int getQualityAt(int position) throws IndexOutOfBoundsException, UnsupportedOperationException{
  // Throws whenever hasSequenceQualities reports false; otherwise quality is the packed value
  // divided by the state count.
  if (!hasSequenceQualities()) throw new UnsupportedOperationException();
  final int value = getPackedCharValue(position);
  int offset = getStates().length;
  return (value / offset);
 }

 
 @Override
 public int getCharAndQualityAtIgnoringEndGaps(int layoutPosition){
    int packedValue = getPackedCharValue(layoutPosition);
    char[] states = getStates();
    int numStates = states.length;
    int result;
    if (packedValue < numStates) {
      result = states[packedValue];
    }
    else {
    result = states[packedValue%numStates];
    }
    if (hasSequenceQualities()) {
      // Quality goes above the low 8 bits; with 20 states, a packed value of 45 gives states[5]
      // plus 2 * 256.
      result += ((packedValue/numStates)*256);
    }
    return result;
 }
 
  @Override
  public int countGaps(int start, int end) {
    int gapCount = 0;
    // A range lying wholly inside the leading gaps or wholly inside the trailing gaps counts every
    // position as a gap.
    if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
      return end - start;
    }
    // With 3 leading gaps, countGaps(0, 5) adds 3 here, then scans only positions 3 and 4.
    if (start < getLeadingGapsLength()) {
       gapCount += getLeadingGapsLength() - start;
       start = getLeadingGapsLength();
    }
    if (end > getTrailingGapsStartIndex()) {
      gapCount +=  end -getTrailingGapsStartIndex();
      end = getTrailingGapsStartIndex();
    }
    // If '-' has no index in the character set, no stored character can be a gap, so the scan is
    // skipped.
    if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) return gapCount;
    for (int i=start; i<end; i++) {
      if (charAt(i) == '-') {
        ++gapCount;
      }
    }
    return gapCount;
  }

  @Override
  public boolean isEndGap(int position) {
    if (!hasEndGaps()) return false;
    if (position < getLeadingGapsLength()) {
      // Only out-of-range positions inside the end-gap branches go to reportIndexOutOfRange;
      // positions in the internal region are not range-checked here.
      if (position < 0) reportIndexOutOfRange(position);
      return true;
    }
    if (position >= getTrailingGapsStartIndex()) {
      if (position >= length()) reportIndexOutOfRange(position);
      return true;
    }
    return false;
  }

  @Override
  public boolean isGap(int position) {
    // End gaps are checked first, so charAt runs only for positions that are not end gaps.
    return isEndGap(position) || charAt(position) == '-';
  }
  
 @Override
 public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor){
  // Held in a static field, so one accessor serves the whole class.
  ImmutableSequenceBackedBy18IntegersAminoAcid.constructorAccessor = constructorAccessor;
 }
 
 @Override
 public ConstructorAccessor getConstructorAccessorStatic(){
  return constructorAccessor;
 } 
 
}

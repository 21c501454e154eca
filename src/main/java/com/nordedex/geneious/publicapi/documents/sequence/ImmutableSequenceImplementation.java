/*
 * Stores an immutable biological sequence as a packed array of 32-bit ints that subclasses hold
 * and reach through getInt and setInt, while their abstract getters fix the layout: bit offsets,
 * bits per character, and whether end gaps, trims, qualities and a compact name are present.
 * writeCharacters, setTrimLengths and writeName fill that storage. Editing methods leave this
 * instance unchanged and return this, a manager-made instance whose storage is copied int by int,
 * or a new sequence rebuilt through createWithQualities. When end gaps exist, int 0 holds the
 * leading gap count and int 1 the total length unless the class fixes it. readObject decodes a
 * header byte, obtains the layout and then reads every storage int in order.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jdk.internal.reflect.ConstructorAccessor;

public abstract class ImmutableSequenceImplementation extends ImmutableSequence {
    protected ImmutableSequenceImplementation() {
    }

    /**
     * Replaces the whole int at the index; writers that share an int with another field read it
     * back with getInt and OR into it first.
     */
    protected abstract void setInt(int index, int value);

    protected abstract void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar);

    protected abstract void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength);

    protected abstract void setHasEndGapsStatic(boolean hasEndGaps, int sequenceLengthIfStableOrMinusOne);

    protected abstract void setHasTrimsStatic(boolean hasTrims);

    protected abstract void setCompactNamePatternStatic(Object namePattern);

    protected abstract int getNumberOfBitsUsedToStoreLength();

    protected abstract boolean hasEndGaps();

    protected abstract boolean hasTrims();

    protected abstract int getLengthOfSequenceIncludingEndGaps();

    protected abstract int getLengthOfSequenceIncludingEndGapsStatic();

    protected abstract int getCharSequenceDataBitOffset();

    protected abstract int getBitsPerCharIncludingQuality();

    protected abstract char[] getStates();

    protected abstract SequenceCharacterSets.CharacterSet getCharacterSet();

    protected abstract Object getNamePatternObject();

    protected abstract boolean hasSequenceQualities();

    /**
     * The pattern is compared by identity elsewhere, for example against
     * CompactString.EMPTY_STRING.getPattern(), so subclasses must return the shared pattern
     * instance.
     */
    CompactString.Pattern getNamePattern() {
        return (CompactString.Pattern) getNamePatternObject();
    }

    protected abstract void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage);

    protected abstract int getTrimDataBitOffset();

    protected abstract int getNameDataBitOffset();

    /**
     * Packs each internal character (end gaps excluded) as its character-set index plus quality
     * times the number of states, using getBitsPerCharIncludingQuality() bits per character.
     * Values fill each int from bit 0 upward. The end-gap shape of charSequence must match what
     * this layout declares, otherwise the method throws.
     */
    void writeCharacters(SequenceCharSequence charSequence, NucleotideGraph qualities) {
        int gapsAtStart = charSequence.getLeadingGapsLength();
        boolean hasEndGaps = gapsAtStart > 0 || charSequence.getTrailingGapsLength() > 0;
        if (hasEndGaps != hasEndGaps()) {
            throw new IllegalArgumentException();
        }
        int length = charSequence.getInternalSequenceLength();
        // The internal length goes in the first int after the header: index 0 without end gaps,
        // index 1 when the class fixes the total length, index 2 when the total is stored in int
        // 1; headerIntCount makes the same choice.
        setInt(hasEndGaps ? getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2 : 1 : 0, length);
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // For example 8 bits per character gives 255, the largest index-plus-quality value that
        // fits.
        final int MAX_CHAR_VALUE = (1 << bitsPerChar) - 1;

        final int bitStart = getCharSequenceDataBitOffset();

        int int32Index = bitStart >> 5;
        int insertAtBit = bitStart & 31;
        // currentInt starts from the length, so when the character data begins in the int holding
        // the length, the length bits stay beneath the first characters instead of being
        // overwritten.
        int currentInt = length;

        if (hasEndGaps) {
            setInt(0, gapsAtStart);
            // -1 means the class does not fix the total length, so it is stored in int 1;
            // otherwise the incoming length must equal the fixed one.
            if (getLengthOfSequenceIncludingEndGapsStatic() == -1) {
                setInt(1, charSequence.length());
            }
            else if (getLengthOfSequenceIncludingEndGapsStatic() != charSequence.length()) {
                throw new IllegalArgumentException("getLengthOfSequenceIncludingEndGapsStatic()=" + getLengthOfSequenceIncludingEndGapsStatic() + " charSequence.length()=" +
                        charSequence.length() + " leadingGapsLength=" + gapsAtStart + " getTrailingGapsLength=" + charSequence.getTrailingGapsLength() + " class=" + getClass());
            }

        }

        int numberOfStates = getStates().length;
        // The table is indexed by char, which is why characters of 128 or more are rejected below.
        final int[] indexMap = getCharacterSet().getIndexByCharacterCaseInsensitive();

        CharSequence defaultCharSequence =  null;
        // The internal char sequence starts at its first non-gap character, so it is read from
        // index 0, whereas the general path offsets by gapsAtStart.
        if(charSequence instanceof DefaultSequenceCharSequence) { //optimisation
            defaultCharSequence = charSequence.getInternalCharSequence();            
        }

        for (int seqCharIndex = 0; seqCharIndex < length; seqCharIndex++) {
            char c = defaultCharSequence != null ? defaultCharSequence.charAt(seqCharIndex) : charSequence.charAt(gapsAtStart + seqCharIndex);
            if (c < 0 || c >= 128) {
                throw new IllegalArgumentException("Invalid character " + c);
            }
            int index = indexMap[c];
            if (qualities != null) {
                int quality = qualities.getSequenceQuality(gapsAtStart + seqCharIndex);
                if (quality < 0) {
                    quality = 0;
                }
                // For example, with 16 states, index 3 at quality 15 gives 3 + 15*16 = 243.
                // Negative qualities are stored as 0.
                index += quality * numberOfStates;

                if (index > MAX_CHAR_VALUE) {
                    throw new IllegalArgumentException("Quality too big: " + quality);
                }
            }

            // The value fits in the current int. An int filled exactly to bit 32 is flushed at
            // once and the next one starts empty.
            if (insertAtBit + bitsPerChar <= 32) {
                currentInt |= index << insertAtBit;
                insertAtBit += bitsPerChar;
                if (insertAtBit == 32) {
                    setInt(int32Index, currentInt);
                    int32Index++;
                    insertAtBit = 0;
                    currentInt = 0;
                }
            }
            else {
                // The value straddles two ints: its high bits fill the top of the current int and
                // its low bits start the next. For example, 5-bit value 22 at bit 30 puts 22>>>3 =
                // 2 into bits 30-31 and 22&7 = 6 into bits 0-2 of the next int, leaving
                // insertAtBit at 3.
                int bitsBeforeWrap = 32 - insertAtBit;
                int bitsAfterWrap = bitsPerChar - bitsBeforeWrap;
                setInt(int32Index, currentInt | ((index >>> bitsAfterWrap) << insertAtBit));
                int32Index++;
                currentInt = index & ((1 << bitsAfterWrap) - 1);
                insertAtBit = bitsAfterWrap;
            }
        }
        // Flushes a partly filled last int; when the data ended exactly on an int boundary it was
        // already written.
        if (insertAtBit > 0) {
            setInt(int32Index, currentInt);
        }
    }

    /**
     * The trailing length is stored directly after the leading one, each in
     * getNumberOfBitsUsedToStoreLength() bits.
     */
    void setTrimLengths(int leadingTrimLength, int trailingTrimLength) {
        int bitOffset = getTrimDataBitOffset();
        int bitsUsed = getNumberOfBitsUsedToStoreLength();
        setBits(bitOffset, bitsUsed, leadingTrimLength);
        setBits(bitOffset + bitsUsed, bitsUsed, trailingTrimLength);
    }

    /**
     * Rejects values that need more than bitsUsed bits. The value is ORed in, so the target bits
     * must already be zero. Example: bitOffset 28 and bitsUsed 8 give finalBitCount 4; value>>4
     * goes into bits 28-31 of int 0 and value&15 into bits 0-3 of int 1, so the high part comes
     * first, as in writeCharacters.
     */
    private void setBits(int bitOffset, int bitsUsed, int value) {
        if (value < 0 || value >= (1 << bitsUsed)) {
            throw new IllegalArgumentException("value=" + value + " which doesn't fit into " + bitsUsed + " bits");
        }
        int finalBitIndex = bitOffset + bitsUsed - 1;
        int startInt = bitOffset >>> 5;
        int endInt = finalBitIndex >>> 5;
        int startBit = bitOffset & 31;
        int startData = getInt(startInt);
        if (startInt == endInt) {
            setInt(startInt, startData | (value << startBit));
        }
        else {
            int finalBitCount = (finalBitIndex & 31) + 1;
            int writeStartData = (value >> finalBitCount) << startBit;
            int rest = value & ((1 << finalBitCount) - 1);
            setInt(startInt, startData | writeStartData);
            setInt(endInt, getInt(endInt) | rest);
        }
    }

    /**
     * Copies bitsRequired bits from the name's data source, one at a time in ascending bit order
     * starting at getNameDataBitOffset(). Each int is read back before bits are ORed into it, so
     * fields sharing the first int survive; the storage must have the same pattern as the name.
     */
    void writeName(CompactString compactString, int bitsRequired) {
        if (getNamePattern() != compactString.getPattern()) {
            throw new IllegalArgumentException("Pattern doesn't match. getNamePattern=" + getNamePattern() + " compactString.getPattern()=" + compactString.getPattern());
        }
        CompactString.PatternDataSource dataSource = compactString.getDataSource();

        int bitOffset = getNameDataBitOffset();
        int index = bitOffset >>> 5;
        int offsetInInt = bitOffset & 31;
        int current = 0;

        boolean shouldFetchFromStorage = true;
        for (int i = 0; i < bitsRequired; i++) {
            if (shouldFetchFromStorage) {
                shouldFetchFromStorage = false;
                current = getInt(index);
            }
            byte nextBit = dataSource.nextBit();
            current |= nextBit << offsetInInt;
            offsetInInt++;
            if (offsetInInt == 32) {
                offsetInInt = 0;
                setInt(index, current);
                index++;
                shouldFetchFromStorage = true;
            }
        }
        // Stores a last int that was only partly filled with name bits.
        if (!shouldFetchFromStorage) {
            setInt(index, current);
        }
    }


    protected abstract int getInt(int index);

    /**
     * Valid only for nucleotide sequences. Qualities are reversed along with the characters when
     * this is also a NucleotideGraph.
     */
    public ImmutableSequence reverseComplement() {
        if (!(this instanceof NucleotideSequenceDocument)) {
            throw new IllegalStateException("Shouldn't be calling reverseComplement on a protein sequence. Most likely reverse should have been called instead");
        }
        @SuppressWarnings({"HardCodedStringLiteral"}) SequenceCharSequence newCharSequence = (SequenceCharSequence) SequenceUtilities.reverseComplement(this);
        ExtendedNucleotideGraph qualities = null;
        if (this instanceof NucleotideGraph) {
            qualities = DefaultNucleotideGraph.reverseComplement((NucleotideGraph) this);
        }
        // Fast path: copy this instance's layout, write the reversed characters and swapped trims,
        // then copy the name bits unchanged except for the reversed flag. The empty-name patterns
        // carry their reversal in the pattern itself rather than in a flag bit, so they take the
        // slower rebuild below.
        if (getCharacterSet().reverseComplementSupported() && getNamePattern() != CompactString.EMPTY_STRING.getPattern() && getNamePattern() != CompactString.EMPTY_STRING_REVERSED.getPattern()) {
            ImmutableSequenceImplementation newImmutableSequence = ImmutableSequenceManager.copyImplementation(this);
            newImmutableSequence.writeCharacters(newCharSequence, qualities);
            if (hasTrims()) {
                // Reversing turns the trailing trim into the leading one and vice versa.
                newImmutableSequence.setTrimLengths(getTrailingTrimLength(), getLeadingTrimLength());
            }
            int dataOffset = newImmutableSequence.getNameDataBitOffset();
            int offsetInInt = dataOffset & 31;
            int index = dataOffset >>> 5;
            // The name data begins mid-int: bits below the offset come from the newly written
            // data, bits from the offset upward come from the old int, and the bit at the offset,
            // which isReversed reads as the flag, is flipped.
            if (offsetInInt > 0) {
                int mask = (1 << offsetInInt) - 1;
                int newSequenceIntToChange = newImmutableSequence.getInt(index);
                int oldSequenceInt = getInt(index);
                int maskResult = (oldSequenceInt - (oldSequenceInt & mask));
                newImmutableSequence.setInt(index, newSequenceIntToChange + maskResult ^ (1 << offsetInInt));
                index++;
            }
            int end = newImmutableSequence.getNumberOfIntegersOfStorage();

            // Ints after the shared one are copied verbatim; when the name starts on an int
            // boundary, bit 0 of its first int is the reversed flag and is flipped here instead.
            for (int i = index; i < end; i++) {
                int oldSequenceInt = getInt(i);
                if (i == index && offsetInInt == 0) {
                    oldSequenceInt = oldSequenceInt ^ 1;
                }
                newImmutableSequence.setInt(i, oldSequenceInt);
            }
            return newImmutableSequence;
        }
        // Slow path: the reversed CompactString decides the new name and pattern, and a fresh
        // instance is built.
        CompactString reversedName = getCompactName().getReversedName();
        return ImmutableSequenceManager.createImmutableSequence(getAlphabet(), reversedName, newCharSequence, getTrailingTrimLength(), getLeadingTrimLength(), qualities);
    }

    public ImmutableSequence asDna() {
        if(!(this instanceof NucleotideSequenceDocument)) {
            throw new IllegalStateException("Shouldn't be calling asDna on a protein sequence");
        }
        // Without 'U' there is nothing to convert, so this same instance is returned.
        if(!contains('U')) {
            return this;
        }

        SequenceCharSequence newCharSequence = (SequenceCharSequence) SequenceUtilities.asDna(this);

        return rebuildWithSequence(newCharSequence);
    }

    public ImmutableSequence asRna() {
        if(!(this instanceof NucleotideSequenceDocument)) {
            throw new IllegalStateException("Shouldn't be calling asRna on a protein sequence");
        }

        if(!contains('T')) {
            return this;
        }

        SequenceCharSequence newCharSequence = (SequenceCharSequence) SequenceUtilities.asRna(this);
        return rebuildWithSequence(newCharSequence);
    }

    /**
     * Keeps the name and trims and takes qualities from this instance when it is a
     * NucleotideGraph.
     */
    private ImmutableSequence rebuildWithSequence(SequenceCharSequence newCharSequence) {
        NucleotideGraph qualities = null;
        if(this instanceof NucleotideGraph) {
            qualities = (NucleotideGraph)this;
        }
        return ImmutableSequenceManager.createImmutableSequence(getAlphabet(), getCompactName(), newCharSequence, getTrailingTrimLength(), getLeadingTrimLength(), qualities);
    }

    /**
     * Valid only for amino-acid sequences; characters are reversed and the trims swapped.
     */
    public ImmutableSequence reverse() {
        if (!(this instanceof AminoAcidSequenceDocument)) {
            throw new IllegalStateException("Shouldn't be calling reverse on a nucleotide sequence. Most likely reverseComplement should have been called instead");
        }
        @SuppressWarnings({"HardCodedStringLiteral"})
        SequenceCharSequence newCharSequence = (SequenceCharSequence) CharSequenceUtilities.reverse(this);

        CompactString reversedName = getCompactName().getReversedName();
        return ImmutableSequenceManager.createImmutableSequence(getAlphabet(), reversedName, newCharSequence, getTrailingTrimLength(), getLeadingTrimLength(), null/*Quality graphs are not applicable to Amino Acids*/);
    }

    /**
     * Returns the same data without end gaps. Dropping them removes one or two header ints, so
     * each storage int shifts down by that count; any other size difference between the layouts
     * throws.
     */
    public ImmutableSequence getInternalCharSequence() {
        if (!hasEndGaps()) {
            return this;
        }

        ImmutableSequenceImplementation newImmutableSequence = ImmutableSequenceManager.getImmutableSequenceInstanceWithEndGaps(this, 0, 0);
        int storageSize = getNumberOfIntegersOfStorage();
        int newStorageSize = newImmutableSequence.getNumberOfIntegersOfStorage();
        if (newStorageSize == storageSize - 1) {
            for (int i = 0; i < newStorageSize; i++) {
                newImmutableSequence.setInt(i, getInt(i + 1));
            }
        }
        else if (newStorageSize == storageSize - 2) {
            for (int i = 0; i < newStorageSize; i++) {
                newImmutableSequence.setInt(i, getInt(i + 2));
            }
        }
        else {
            throw new IllegalStateException("newStorageSize=" + newStorageSize + " storageSize=" + storageSize);
        }
        return newImmutableSequence;
    }
    public String getName() {
        // The pattern decodes the name from the bits read by a fresh reader.
        return getNamePattern().toString(createNameBitReader());
    }

    /**
     * The reader walks name bits upward from getNameDataBitOffset() and re-reads storage only on
     * reaching a new int. skipBits moves forward without reading, and getNumberOfBitsRead counts
     * skipped bits as well.
     */
    private CompactString.PatternDataSource createNameBitReader() {
        return new CompactString.PatternDataSource() {
            int bitIndex = 0;
            int startOffset = getNameDataBitOffset();
            int cachedInt = 0;
            int cachedIndex = -1;

            public void skipBits(int numberOfBits) {
                bitIndex += numberOfBits;
            }

            public byte nextBit() {
                int bitIndexWithOffset = bitIndex + startOffset;
                bitIndex++;
                int index = bitIndexWithOffset >>> 5; //index of 32 bit int
                if (index != cachedIndex) {
                    cachedInt = getInt(index);
                    cachedIndex = index;
                }
                return (byte) ((cachedInt & (1 << (bitIndexWithOffset & 31))) != 0 ? 1 : 0);
            }

            public int getNumberOfBitsRead() {
                return bitIndex;
            }
        };
    }

    private byte getNameBit(int bitIndex) {
        return (byte) ((getInt(bitIndex >>> 5) & (1 << (bitIndex & 31))) != 0 ? 1 : 0);
    }

    CompactString getCompactName() {
        CompactString.Pattern pattern = getNamePattern();
        // Two readers are created because getBitsRequired consumes the first one, while create
        // needs to read from the first name bit again.
        return pattern.create(pattern.getBitsRequired(createNameBitReader()), createNameBitReader());

    }

    /**
     * The empty-name patterns decide by identity alone; any other pattern stores the flag in the
     * first name bit, which reverseComplement flips.
     */
    public boolean isReversed() {
        CompactString.Pattern pattern = getNamePattern();
        if (pattern == CompactString.EMPTY_STRING.getPattern()) {
            return false;   
        }
        if (pattern == CompactString.EMPTY_STRING_REVERSED.getPattern()) {
            return true;
        }
        return getNameBit(getNameDataBitOffset()) == 1;
    }

    private static int[] EMPTY_INTS = new int[0];

    /**
     * Builds a gap-free copy, keeping qualities aligned with the kept characters and shrinking
     * each trim by the gaps removed inside it. Example: internal "A-CGT" with leading trim 3 has
     * its gap at index 1 < 3, so the result "ACGT" has leading trim 2.
     */
    public ImmutableSequence removeGaps() {
        if (!contains('-')) {
            return this;
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // The character set has no index for '-', so any gaps found by contains are handled as end
        // gaps, which withEndGaps(0, 0) drops.
        if (indexByCharacterCaseSensitive['-'] < 0) {
            return withEndGaps(0, 0);
        }
        int leadingTrim = getLeadingTrimLength();
        int trailingTrim = getTrailingTrimLength();
        int leadingTrimRemoved = 0;
        int trailingTrimRemoved = 0;

        int rawInternalLength = getInternalSequenceLength();
        int leadingGaps = getLeadingGapsLength();
        int trailingGapsIndex = getTrailingGapsStartIndex();
        int characterCount = countGaps(leadingGaps, trailingGapsIndex);
        int[] qualities = getQualities();
        int length = rawInternalLength - characterCount;
        char[] newChars = new char[length];
        int[] newQualities = qualities != null ? new int[length] : null;
        int insertIndex = 0;
        for (int i = 0, valuesLength = getInternalSequenceLength(); i < valuesLength; i++) {
            char charAtIgnoringEndGaps = charAtIgnoringEndGaps(i);
            if (charAtIgnoringEndGaps != '-') {
                newChars[insertIndex] = charAtIgnoringEndGaps;
                if (newQualities != null) {
                    newQualities[insertIndex] = qualities[i];
                }
                insertIndex++;
            }
            else {
                if (i < leadingTrim) {
                    leadingTrimRemoved++;
                }
                if (i >= valuesLength - trailingTrim) {
                    trailingTrimRemoved++;
                }
            }
        }

        return createWithQualities(SequenceCharSequence.withTerminalGaps(0, new String(newChars), 0), newQualities, leadingTrim - leadingTrimRemoved, trailingTrim - trailingTrimRemoved);
    }

    /**
     * Adds end gaps and internal gap runs. Each internal position is an internal index from 1 to
     * length-1 and the gap goes before that character; positions may repeat but must not decrease.
     * Example: internal "ACGT", positions [2], sizes [1] give "AC-GT", and the gap's quality is
     * (q[1]+q[2])/2.
     */
    public ImmutableSequence insertGaps(int leadingGapsLength, int trailingGapsLength, int internalGapPositions[], int internalGapSize[]) {
        if (leadingGapsLength < 0 || trailingGapsLength < 0) {
            throw new IllegalArgumentException("leadingGapsLength=" + leadingGapsLength + " trailingGapsLength=" + trailingGapsLength);
        }
        if(internalGapPositions == null) {
            internalGapPositions = EMPTY_INTS;
        }
        if(internalGapSize == null) {
            internalGapSize = EMPTY_INTS;
        }
        if (internalGapPositions.length != internalGapSize.length) {
            throw new IllegalArgumentException("internalGapPositions.length=" + internalGapPositions.length + " and internalGapSizes.length=" + internalGapSize.length);
        }
        if (leadingGapsLength == 0 && trailingGapsLength == 0 && internalGapPositions.length == 0) {
            return this;
        }
        int internalSequenceLength = getInternalSequenceLength();
        int newLeadingGapsLength = getLeadingGapsLength() + leadingGapsLength;
        int newTrailingGapsLength = getTrailingGapsLength() + trailingGapsLength;
        // A sequence with no internal characters keeps all its gaps as leading gaps.
        if (internalSequenceLength == 0) {
            newLeadingGapsLength += newTrailingGapsLength;
            newTrailingGapsLength = 0;
        }
        // With only end gaps to add, the packed data is reused through withEndGaps.
        if (internalGapPositions.length == 0) {
            return withEndGaps(newLeadingGapsLength, newTrailingGapsLength);
        }
        int prevInternalGapPosition = 0;
        int totalAddedInternalGapSize = 0;
        for (int i = 0; i < internalGapPositions.length; i++) {
            int internalGapPosition = internalGapPositions[i];
            if (internalGapPosition < 1 || internalGapPosition >= internalSequenceLength || internalGapPosition < prevInternalGapPosition) {
                throw new IllegalArgumentException("Gap positions must be increasing and between 1 and " + (internalSequenceLength - 1) + ". Got " + Arrays.toString(internalGapPositions));
            }
            if (internalGapSize[i] <= 0) {
                throw new IllegalArgumentException("Gap sizes must be positive. Got " + Arrays.toString(internalGapSize));
            }
            totalAddedInternalGapSize += internalGapSize[i];
            prevInternalGapPosition = internalGapPosition;
        }

        int[] oldQualities = getQualities();
        char[] newChars = new char[internalSequenceLength + totalAddedInternalGapSize];
        int[] newQualities = oldQualities != null ? new int[internalSequenceLength + totalAddedInternalGapSize] : null;
        int insertIndex = 0;
        int j = 0;
        int k = 0;
        int leadingTrim = getLeadingTrimLength();
        int trailingTrim = getTrailingTrimLength();
        int newLeadingTrim = 0;
        int newTrailingTrim = 0;
        while (j < internalSequenceLength) {
            // Emits every gap run whose position equals the next internal index before that
            // character is copied. A run inside a trimmed region extends that trim by its size.
            while (k < internalGapPositions.length && internalGapPositions[k] <= j) {
                if (internalGapPositions[k] < leadingTrim) {
                    newLeadingTrim += internalGapSize[k];
                }
                if (internalGapPositions[k] > internalSequenceLength - trailingTrim) {
                    newTrailingTrim += internalGapSize[k];
                }
                for (int m = 0; m < internalGapSize[k]; m++) {
                    if (oldQualities != null) {
                        // a gap gets the average quality of its neighbours
                        newQualities[insertIndex] = (oldQualities[j - 1] + oldQualities[j])/2;
                    }
                    newChars[insertIndex++] = '-';
                }
                k++;
            }
            if (oldQualities != null) {
                newQualities[insertIndex] = oldQualities[j];
            }
            newChars[insertIndex++] = charAtIgnoringEndGaps(j++);
        }
        while (k < internalGapPositions.length) {
            if (internalGapPositions[k] < leadingTrim) {
                newLeadingTrim += internalGapSize[k];
            }
            if (internalGapPositions[k] > internalSequenceLength - trailingTrim) {
                newTrailingTrim += internalGapSize[k];
            }
            for (int m = 0; m < internalGapSize[k]; m++) {
                if (oldQualities != null) {
                    newQualities[insertIndex] = (oldQualities[j - 1] + oldQualities[j])/2;
                }
                newChars[insertIndex++] = '-';
            }
            k++;
        }
        return createWithQualities(SequenceCharSequence.withTerminalGaps(newLeadingGapsLength, new String(newChars), newTrailingGapsLength), newQualities, leadingTrim + newLeadingTrim, trailingTrim + newTrailingTrim);
    }

    /**
     * Inserts at an index counted over the full length, end gaps included; an index equal to
     * length() appends.
     */
    public ImmutableSequence insert(int i, CharSequence characters) {
        if (i < 0 || i > length()) {
            throw new IndexOutOfBoundsException("insert index " + i + " out of bounds. Expected between 0 and " + length());
        }
        if (characters.length() == 0) {
            return this;
        }
        // All-gap text placed at or before the first internal character, or at or after the
        // trailing gaps, only lengthens the end gaps, so the packed data is reused.
        if (CharSequenceUtilities.isAllGaps(characters) && (i <= getLeadingGapsLength() || i >= getTrailingGapsStartIndex())) {
            int newLeadingGapLength = getLeadingGapsLength();
            int newTrailingGapLength = getTrailingGapsLength();
            if (i <= getLeadingGapsLength()) {
                newLeadingGapLength += characters.length();
            } else if (i >= getTrailingGapsStartIndex()) {
                newTrailingGapLength += characters.length();
            }
            return withEndGaps(newLeadingGapLength, newTrailingGapLength);
        }
        SequenceCharSequence newCharSequence = getCharSequenceWithGaps().insert(i, characters);
        int[] newQualities = getQualities();
        int leadingTrim = 0;
        int trailingTrim = 0;
        if (hasTrims()) {
            leadingTrim = getLeadingTrimLength();
            trailingTrim = getTrailingTrimLength();
            SequenceCharSequence characterSequence = SequenceCharSequence.valueOf(characters);
            if (leadingTrim > 0) {
                int currentLeadingGapsLength = getLeadingGapsLength();
                // Insertion strictly inside the leading trimmed region grows that trim by the
                // whole inserted length. Insertion within the leading gaps grows it by the
                // inserted text minus its own leading gaps, plus the old leading gaps between i
                // and the first internal character, which become internal. Example: 3 leading
                // gaps, trim 2 and "AC" at i=1 give 2+2+2 = 6.
                if (i > currentLeadingGapsLength && i < currentLeadingGapsLength+leadingTrim) {
                    leadingTrim += characterSequence.length();
                } else if (i <= currentLeadingGapsLength) {
                    leadingTrim += characterSequence.getInternalSequenceLength() + characterSequence.getTrailingGapsLength() + (currentLeadingGapsLength - i);
                }
            }
            if (trailingTrim > 0) {
                // Mirror of the leading case, measured back from the start of the trailing gaps.
                if (i < getTrailingGapsStartIndex() && i > getTrailingGapsStartIndex() - trailingTrim){
                    trailingTrim += characterSequence.length();
                } else if (i >= getTrailingGapsStartIndex()) {
                    trailingTrim += characterSequence.getInternalSequenceLength() + characterSequence.getLeadingGapsLength() + (i - getTrailingGapsStartIndex());
                }
            }
        }
        if (newQualities != null) {
            SequenceCharSequence inserted = SequenceCharSequence.valueOf(characters);
            // Quality arrays cover internal characters only. At the front, the new entries cover
            // the inserted text plus the old leading gaps that became internal, and copy the first
            // quality; 40 is used when no quality exists to copy.
            if (i <= getLeadingGapsLength()) {
                int insertSize = inserted.length() + (isAllGaps() ? 0 : getLeadingGapsLength() - newCharSequence.getLeadingGapsLength());
                int[] expandedQualities = new int[newQualities.length + insertSize];
                int fillerValue = 40;
                if(newQualities.length > 0) {
                    fillerValue = newQualities[0];
                }
                Arrays.fill(expandedQualities, fillerValue);
                System.arraycopy(newQualities, 0, expandedQualities, insertSize, newQualities.length);
                newQualities = expandedQualities;
            }
            else if (i >= getTrailingGapsStartIndex()) {
                // Insertion at the end copies the last quality into the new entries, which cover
                // the inserted text plus the old trailing gaps that became internal.
                int insertSize = inserted.length() + (getTrailingGapsLength() - newCharSequence.getTrailingGapsLength());
                int[] expandedQualities = new int[newQualities.length + insertSize];
                int fillerValue = 40;
                if(newQualities.length > 0) {
                    fillerValue = newQualities[newQualities.length-1];
                }
                Arrays.fill(expandedQualities, fillerValue);
                System.arraycopy(newQualities, 0, expandedQualities, 0, newQualities.length);
                newQualities = expandedQualities;
            }
            else {
                // Inside the sequence the new entries take the mean of their neighbours. Example:
                // q = [30, 20] with two characters inserted at internal index 1 gives [30, 25, 25,
                // 20].
                int insertSize = inserted.length();
                int[] expandedQualities = new int[newQualities.length + insertSize];
                int insertIndexSQ = i-getLeadingGapsLength();
                int fillerValue = 40;
                if (newQualities.length > 0) {
                    if(insertIndexSQ == 0) {
                        fillerValue = newQualities[0];
                    } else if(insertIndexSQ == newQualities.length) {
                        fillerValue = newQualities[newQualities.length-1];
                    } else {
                        fillerValue = (newQualities[insertIndexSQ-1] + newQualities[insertIndexSQ])/2;
                    }

                }
                Arrays.fill(expandedQualities, fillerValue);
                System.arraycopy(newQualities, 0, expandedQualities, 0, insertIndexSQ);
                System.arraycopy(newQualities, insertIndexSQ, expandedQualities, insertIndexSQ+insertSize, newQualities.length-insertIndexSQ);
                newQualities = expandedQualities;
            }
        }
        return createWithQualities(newCharSequence, newQualities, leadingTrim, trailingTrim);
    }

    /**
     * Each trim must lie in 0..internal length and the two together must not exceed it; for length
     * 10, trims 6 and 5 are rejected. Unchanged trims return this.
     */
    public ImmutableSequence withTrimLengths(int leadingTrimLength, int trailingTrimLength) {
        if (leadingTrimLength < 0 || leadingTrimLength > getInternalSequenceLength()) {
            throw new IllegalArgumentException("Invalid leadingTrimLength=" + leadingTrimLength + " but expected in range [0," + getInternalSequenceLength() + "]");
        }
        if (trailingTrimLength < 0 || trailingTrimLength > getInternalSequenceLength()) {
            throw new IllegalArgumentException("Invalid trailingTrimLength=" + trailingTrimLength + " but expected in range [0," + getInternalSequenceLength() + "]");
        }
        if (leadingTrimLength + trailingTrimLength > getInternalSequenceLength()) {
            throw new IllegalArgumentException("leading trim (" + leadingTrimLength + ") plus trailing trim )" + trailingTrimLength + ") exceeds internal sequence length (" + getInternalSequenceLength() + ")");
        }
        if (leadingTrimLength == getLeadingTrimLength() && trailingTrimLength == getTrailingTrimLength()) {
            return this;
        }
        NucleotideGraph qualities = null;
        if(this instanceof NucleotideGraph) {
            qualities = (NucleotideGraph)this;
        }
        return ImmutableSequenceManager.createImmutableSequence(getAlphabet(), getCompactName(), this, leadingTrimLength, trailingTrimLength, qualities);
    }

    /**
     * Deletes the half-open range [deletionBegin, deletionEnd) in full-length coordinates, end
     * gaps included.
     */
    public ImmutableSequence delete(int deletionBegin, int deletionEnd) {
        if (deletionBegin < 0 || deletionEnd > length()) {
            throw new IndexOutOfBoundsException("deletionBegin=" + deletionBegin + " deletionEnd=" + deletionEnd + " but expected between 0 and " + length());
        }
        if (deletionEnd < deletionBegin) {
            throw new IllegalArgumentException("deletionBegin=" + deletionBegin + " deletionEnd=" + deletionEnd);
        }
        if (deletionEnd == deletionBegin) {
            return this;
        }
        int leadingGapsLength = getLeadingGapsLength();
        int trailingGapsLength = getTrailingGapsLength();
        // A range lying wholly in the leading or trailing gaps only shortens those gaps.
        if (deletionEnd <= leadingGapsLength || deletionBegin >= getTrailingGapsStartIndex()) {
            int newLeadingGapsLength = leadingGapsLength;
            int newTrailingGapsLength = getTrailingGapsLength();
            if (deletionEnd <= leadingGapsLength) {
                newLeadingGapsLength -= deletionEnd - deletionBegin;
            }
            else if (deletionBegin >= getTrailingGapsStartIndex()) {
                newTrailingGapsLength -= deletionEnd - deletionBegin;
            }
            return withEndGaps(newLeadingGapsLength, newTrailingGapsLength);
        }
        SequenceCharSequence sequenceWithGaps = getCharSequenceWithGaps();
        SequenceCharSequence newSequenceWithGaps = sequenceWithGaps.delete(deletionBegin, deletionEnd);
        int leadingTrim = 0;
        int trailingTrim = 0;

        if (hasTrims()) {
            leadingTrim = getLeadingTrimLength();
            trailingTrim = getTrailingTrimLength();
            int currentLeadingTrim = leadingTrim;
            int currentTrailingTrim = trailingTrim;
            int startLeadingGaps = getLeadingGapsLength();
            int startTrailingGaps = getTrailingGapsStartIndex();
            if (currentLeadingTrim > 0) {
                // Each trim shrinks by the part of the deletion that overlaps it. Example: 2
                // leading gaps and a leading trim of 4 cover positions 2..5, so deleting 4..8
                // overlaps 2 positions and leaves a trim of 2.
                if (deletionBegin < currentLeadingTrim+startLeadingGaps && deletionEnd > startLeadingGaps) {
                    int originalDeletionLength = deletionEnd - deletionBegin;
                    if (deletionBegin < startLeadingGaps) {
                        originalDeletionLength -= startLeadingGaps - deletionBegin;
                    }
                    if (deletionEnd > startLeadingGaps+currentLeadingTrim) {
                        originalDeletionLength -= deletionEnd - (startLeadingGaps+currentLeadingTrim);
                    }
                    currentLeadingTrim -= originalDeletionLength;
                }
            }

            if (currentTrailingTrim > 0) {
                if (deletionBegin < startTrailingGaps && deletionEnd > startTrailingGaps - currentTrailingTrim) {
                    int originalDeletionLength = deletionEnd - deletionBegin;
                    if (deletionBegin < startTrailingGaps - currentTrailingTrim) {
                        originalDeletionLength -= (startTrailingGaps - currentTrailingTrim) - deletionBegin;
                    }
                    if (deletionEnd > startTrailingGaps) {
                        originalDeletionLength -= (deletionEnd - startTrailingGaps);
                    }
                    currentTrailingTrim -= originalDeletionLength;
                }
            }
            leadingTrim = currentLeadingTrim;
            trailingTrim = currentTrailingTrim;
        }

        int[] newQualities = getQualities();
        if (newQualities != null) {
            int deletionLength = deletionEnd - deletionBegin;
            int beginSQ;
            int endSQ;
            // Converts the deletion to internal coordinates: the part falling in the leading gaps
            // is taken off the gap count and beginSQ starts at 0.
            if (deletionBegin < leadingGapsLength) {
                int lengthInSQ = (deletionEnd <= leadingGapsLength) ? deletionLength : leadingGapsLength - deletionBegin;
                deletionLength -= lengthInSQ;
                beginSQ = 0;
                endSQ = deletionEnd - leadingGapsLength;
                leadingGapsLength -= lengthInSQ;
            }
            else {
                beginSQ = deletionBegin - leadingGapsLength;
                endSQ = deletionEnd - leadingGapsLength;
            }
            // Any part beyond the internal characters lies in the trailing gaps and removes no
            // qualities.
            if (endSQ > newQualities.length) {
                int lengthInSQ = (beginSQ >= newQualities.length) ? deletionLength : endSQ - newQualities.length;
                endSQ -= lengthInSQ;
                deletionLength -= lengthInSQ;
                trailingGapsLength -= lengthInSQ;
            }
            int[] newNewQualities = new int[newQualities.length - deletionLength];
            System.arraycopy(newQualities, 0, newNewQualities, 0, beginSQ);
            System.arraycopy(newQualities, endSQ, newNewQualities, beginSQ, newQualities.length - endSQ);
            // Deletion can expose internal gaps at either edge as new end gaps; their quality
            // entries are dropped so the array matches the new internal length.
            if (newSequenceWithGaps.isAllGaps()) {
                newNewQualities = new int[0];
            }
            else {
                int newLeadingGapsLength = newSequenceWithGaps.getLeadingGapsLength();
                int toRemoveFromStart = newLeadingGapsLength - leadingGapsLength;
                if (toRemoveFromStart > 0) {
                    newNewQualities = removeLeadingInts(newNewQualities, toRemoveFromStart);
                }
                int newTrailingGapsLength = newSequenceWithGaps.getTrailingGapsLength();
                int toRemoveFromEnd = newTrailingGapsLength - trailingGapsLength;
                if(toRemoveFromEnd > 0) {
                    newNewQualities = removeTrailingInts(newNewQualities, toRemoveFromEnd);
                }
            }
            newQualities = newNewQualities;
        }
        return createWithQualities(newSequenceWithGaps, newQualities, leadingTrim, trailingTrim);
    }

    private int[] removeLeadingInts(int[] newNewQualities, int toRemove) {
        int[] newerNewQualities = new int[newNewQualities.length-toRemove];
        System.arraycopy(newNewQualities, toRemove, newerNewQualities, 0, newNewQualities.length-toRemove);
        return newerNewQualities;
    }
    private int[] removeTrailingInts(int[] newNewQualities, int toRemove) {
        int[] newerNewQualities = new int[newNewQualities.length-toRemove];
        System.arraycopy(newNewQualities, 0, newerNewQualities, 0, newNewQualities.length-toRemove);
        return newerNewQualities;
    }

    /**
     * Returns [start, end) in full-length coordinates.
     */
    public ImmutableSequence subSequence(int start, int end) {
        if (start > end || start < 0 || end > length()) {
            throw new IllegalArgumentException("start=" + start + " end=" + end + " and length=" + length());
        }
        if (start == 0 && end == length()) {
            return this;
        }
        // A range covering every internal character only cuts the end gaps, so the packed data is
        // reused.
        if (start <= getLeadingGapsLength() && end >= getTrailingGapsStartIndex()) {
            return withEndGaps(getLeadingGapsLength() - start, getTrailingGapsLength() - (length() - end));
        }
        if (end > getLeadingGapsLength() && start < getTrailingGapsStartIndex() && start != end) {
            // startCutOff and endCutOff count internal characters dropped at each side. Example: 2
            // leading gaps, internal length 10, start 4, end 9 give cut-offs 2 and 3 and keep 5
            // characters.
            int startCutOff = Math.max(0, start - getLeadingGapsLength());
            int endCutOff = Math.max(0, getTrailingGapsStartIndex() - end);
            int sequenceLength = getInternalSequenceLength() - startCutOff - endCutOff;
            StringBuilder sequenceBuilder = new StringBuilder(sequenceLength);
            int startSequencePosition = getLeadingGapsLength() + startCutOff;
            for (int i = 0; i < sequenceLength; i++) {
                sequenceBuilder.append(charAt(startSequencePosition++));
            }
            int newLeadingGapsLength = Math.max(0, getLeadingGapsLength() - start);
            int newTrailingGapsLength = Math.max(0, end - getTrailingGapsStartIndex());
            SequenceCharSequence newCharSequence = SequenceCharSequence.withTerminalGaps(newLeadingGapsLength, sequenceBuilder.toString(), newTrailingGapsLength);
            int internalSequenceLength = newCharSequence.getInternalSequenceLength();

            // Gaps at the edges of the extracted text become end gaps, so they are added to the
            // cut-offs before quality entries are removed.
            SequenceCharSequence sequenceCharSequence = SequenceCharSequence.valueOf(sequenceBuilder.toString());
            startCutOff += sequenceCharSequence.getLeadingGapsLength();
            endCutOff += sequenceCharSequence.getTrailingGapsLength();
            SequenceCharSequence properSequenceCharSequence = newCharSequence;

            int leadingTrimLength;
            int trailingTrimLength;
            // A fully trimmed sequence stays fully trimmed, and trims that cover the whole result
            // become a leading trim of the full internal length.
            if (getLeadingTrimLength() == getInternalSequenceLength()) {
                leadingTrimLength = properSequenceCharSequence.getInternalSequenceLength();
                trailingTrimLength = 0;
            }
            else {
                leadingTrimLength = Math.max(0, getLeadingTrimLength() - startCutOff);
                trailingTrimLength = Math.max(0, getTrailingTrimLength() - endCutOff);
            }
            if ((leadingTrimLength + trailingTrimLength) >= internalSequenceLength) {
                leadingTrimLength = internalSequenceLength;
                trailingTrimLength = 0;
            }

            int[] oldQualities = getQualities();
            int[] newQualities = oldQualities;
            if(oldQualities != null) {
                newQualities = new int[oldQualities.length-startCutOff-endCutOff];
                System.arraycopy(oldQualities, startCutOff, newQualities, 0, newQualities.length);
            }

            return createWithQualities(properSequenceCharSequence, newQualities, leadingTrimLength, trailingTrimLength);
        }
        // The range lies only in end gaps, so the result is all gaps with no qualities.
        return createWithQualities(SequenceCharSequence.withOnlyGaps(end - start), new int[0], 0, 0);
    }

    /**
     * Anything that is not a nucleotide sequence is treated as protein.
     */
    private SequenceDocument.Alphabet getAlphabet() {
        return this instanceof NucleotideSequenceDocument ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
    }

    public ImmutableSequence createCopyWithNewName(String name) {
        // Only a standard-pattern name with the same text returns this; any other name is
        // re-encoded from the standard patterns.
        if (getNamePattern().isStandardPattern() && name.equals(getName())) {
            return this;
        }
        NucleotideGraph qualities = this instanceof NucleotideGraph ? (NucleotideGraph) this : null;
        return ImmutableSequenceManager.createImmutableSequence(getAlphabet(), CompactString.createCompactStringFromStandardPatterns(name), this, getLeadingTrimLength(), getTrailingTrimLength(), qualities);
    }

    /**
     * A trailing " (reversed)" stays last: "abc (reversed)" with suffix "_1" becomes "abc_1
     * (reversed)". A non-standard pattern gets an extended pattern from the manager and every
     * storage int is copied unchanged.
     */
    public ImmutableSequence createCopyWithNameSuffix(String additionalSuffix) {
        CompactString.Pattern namePattern = getNamePattern();
        if (namePattern.isStandardPattern()) {
            String newName = getName();
            boolean suffixAdded = getName().endsWith(" (reversed)");
            if (suffixAdded) {
                newName = newName.substring(0, newName.length() - " (reversed)".length());
            }
            newName += additionalSuffix;
            if (suffixAdded) {
                newName += " (reversed)";
            }

            return createCopyWithNewName(newName);
        }
        else {
            ImmutableSequenceImplementation newImmutableSequence = ImmutableSequenceManager.getImmutableSequenceInstanceWithNameNewPattern(this, namePattern.getNameExtensionPattern(additionalSuffix));
            int length = getNumberOfIntegersOfStorage();
            for (int i = 0; i < length; i++) {
                newImmutableSequence.setInt(i, getInt(i));
            }
            return newImmutableSequence;
        }
    }

    /**
     * Qualities must number exactly the internal characters; they are wrapped with the leading gap
     * offset and full length so positions line up with the gapped sequence.
     */
    private ImmutableSequence createWithQualities(SequenceCharSequence newCharSequence, int[] newQualities, int leadingTrim, int trailingTrim) {
        ImmutableSequence.QualityOnlyGraph qualities = null;
        if(newQualities != null) {
            if(newQualities.length != newCharSequence.getInternalSequenceLength()) {
                throw new IllegalStateException("qualities.length=" + newQualities.length + " newCharSequence.getInternalSequenceLength()=" + newCharSequence.getInternalSequenceLength());
            }
            qualities = new ImmutableSequence.QualityOnlyGraph(newQualities, newCharSequence.getLeadingGapsLength(), newCharSequence.length());
        }

        ImmutableSequence newImmutableSequence = ImmutableSequenceManager.createImmutableSequence(getAlphabet(), getCompactName(), newCharSequence, leadingTrim, trailingTrim, qualities);
        return newImmutableSequence;
    }


    private SequenceCharSequence getCharSequenceWithGaps() {
        return SequenceCharSequence.withTerminalGaps(getLeadingGapsLength(), getInternalCharSequence().toString(), getTrailingGapsLength());
    }


    /**
     * Number of ints ahead of the length int; it must agree with the index chosen in
     * writeCharacters.
     */
    private int headerIntCount() {
        if(hasEndGaps()) {
         if(getLengthOfSequenceIncludingEndGapsStatic() == -1) {
             return 2;
         }
            return 1;
        }
        return 0;
    }

    /**
     * Copies the storage after this instance's header to just after the new instance's header,
     * then writes the new gap header. Example: old with 2 header ints and new with none sends old
     * int 2 to new int 0.
     */
    private ImmutableSequence withEndGaps(int leadingGapsLength, int trailingGapsLength) {
        ImmutableSequenceImplementation newImmutableSequence = ImmutableSequenceManager.getImmutableSequenceInstanceWithEndGaps(this, leadingGapsLength, trailingGapsLength);
        int oldStart = headerIntCount();
        int newStart = newImmutableSequence.headerIntCount();
        int storageSize = getNumberOfIntegersOfStorage();
        while (oldStart < storageSize) {
            newImmutableSequence.setInt(newStart++, getInt(oldStart++));
        }
        if (newImmutableSequence.hasEndGaps()) {
            newImmutableSequence.setInt(0, leadingGapsLength);
            if(newImmutableSequence.getLengthOfSequenceIncludingEndGapsStatic() == -1) {
                newImmutableSequence.setInt(1, leadingGapsLength + trailingGapsLength + getInternalSequenceLength());
            }
        }
        return newImmutableSequence;
    }

    public String getSequenceString()  {
        return getCharSequence().toString();
    }

    public SequenceCharSequence getCharSequence()  {
        return this;
    }

    /**
     * These document properties have fixed answers: no annotations, not circular, and null fields,
     * URN, date and description.
     */
    public List<SequenceAnnotation> getSequenceAnnotations()  {
        return Collections.emptyList();
    }

    public boolean isCircular()  {
        return false;
    }

    public List<DocumentField> getDisplayableFields()  {
        return null;
    }

    public Object getFieldValue(String s)  {
        return null;
    }

    public URN getURN()  {
        return null;
    }

    public Date getCreationDate()  {
        return null;
    }

    public String getDescription()    {
        return null;
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    public abstract void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor);
    public abstract ConstructorAccessor getConstructorAccessorStatic();

    /**
     * A header byte of 1, or one with bits 0 and 2 both set, is accepted; writeClassIndex produces
     * such bytes.
     */
    public static boolean isImmutableSequenceHeader(byte header) {
        int valueOfHeader = header;
        if(valueOfHeader < 0) {
            valueOfHeader += 256;
        }
        
        return header == 1 || (header & 5) == 5;
    }
    /**
     * Indexes below 32 fit in one byte as 5 + 8*i, whose low three bits are always 101; index 31
     * gives 253. Larger indexes write byte 1 followed by the full int.
     */
    static void writeClassIndex(DataOutput output,  int i) throws IOException {
        if(i < 0) {
            throw new IllegalArgumentException("classIndex=" + i);
        }
        if(i < 32) {
            output.writeByte(5 + 8*i);
        }
        else {
            output.writeByte(1);
            output.writeInt(i);
        }
    }
    
    /**
     * A header of 0 means it has not been read yet and is read from the stream. Byte 253 reads as
     * signed -3, becomes 253 after adding 256, and 253/8 gives class index 31; header 1 uses class
     * index -1.
     */
    public static ImmutableSequence readObject(DataInput dataInputStream, byte header) throws XMLSerializationException {
        try {
            if (header == 0){
                header = dataInputStream.readByte();
            }
            if(!isImmutableSequenceHeader(header)) {
                throw new XMLSerializationException("ImmutableSequence read version " + header + " but expected " +1);
            }
            boolean remoteEntity = header != 1;
            int sendingClassIndex = header;
            if(sendingClassIndex < 0) {
                sendingClassIndex += 256;
            }
            int classIndex = remoteEntity ? sendingClassIndex/8 : -1;

            ImmutableSequenceImplementation newImmutableSequence;

        	// The layout comes from the stream type: generated class properties for
        	// GeneiousObjectInputStream, the auxiliary stream's own reader, or properties read
        	// inline, which only header 1 allows.
        	if (dataInputStream instanceof GeneiousObjectInputStream)
                {
        		newImmutableSequence = ImmutableSequenceManager.createImplementation(((GeneiousObjectInputStream)dataInputStream).readGeneratedClassProperties(classIndex));
        	} else if (dataInputStream instanceof DataInputStreamWithAuxiliaryDataStream) {
                    newImmutableSequence = ((DataInputStreamWithAuxiliaryDataStream)dataInputStream).readImmutableSequence(classIndex);
                }
            else {
                if (remoteEntity) {
                    throw new IllegalStateException();
                }
                newImmutableSequence = ImmutableSequenceManager.createImplementation(ImmutableSequenceManager.GeneratedClassProperties.readObject(dataInputStream));
            }
            // Exactly getNumberOfIntegersOfStorage() ints follow, in storage order.
            int size = newImmutableSequence.getNumberOfIntegersOfStorage();
            for (int i = 0; i < size; i++) {
                newImmutableSequence.setInt(i, dataInputStream.readInt());
            }
            return newImmutableSequence;
        } catch (IOException e) {
            throw new XMLSerializationException(e);
        }
    }

    /**
     * Counts internal '-' characters and subtracts them; when the character set has no '-' index,
     * the internal length is returned unchanged.
     */
    public int getUngappedLength() {
        int rawInternalLength = getInternalSequenceLength();
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (indexByCharacterCaseSensitive['-'] < 0) {
            return rawInternalLength;
        }
        int charactersCount = 0;
        for (int i = 0; i < rawInternalLength; i++) {
            if (charAtIgnoringEndGaps(i) == '-') {
                charactersCount++;
            }
        }
        return rawInternalLength - charactersCount;
    }

    /**
     * The quality of each internal character (end gaps excluded), or null when this sequence stores no qualities.
     */
    int[] getQualities() {
        if (!hasSequenceQualities()) {
            return null;
        }
        int length = getInternalSequenceLength();
        int[] qualities = new int[length];
        for (int i = 0; i < length; i++) {
            // The packed value holds the character in the low 8 bits and the quality above them.
            qualities[i] = getCharAndQualityAtIgnoringEndGaps(i) >> 8;
        }
        return qualities;
    }

    /**
     * Called by the storage classes when an index lies outside 0..length()-1.
     */
    protected void reportIndexOutOfRange(int index) {
        throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
    }
}

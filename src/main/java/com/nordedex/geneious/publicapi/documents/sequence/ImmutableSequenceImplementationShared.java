/*
 * Keeps a sequence's residues, optional per-residue qualities, end-gap counts and trim lengths
 * bit-packed in 32-bit words read through getInt, while the layout settings live in static fields
 * shared by every instance of the declaring class. The static setters fix the width of the length
 * field, the end-gap mode and the alphabet, and from these derive the bit where residue data
 * begins; the trim and name offsets follow on from that bit. Accessors such as charAt, getData,
 * count and countGaps map a position through leading gaps, packed internal residues and trailing
 * gaps. main writes the fixed-storage subclasses by emitting their storage methods and then
 * appending the lines of this source that follow a marker comment.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Shared base class for the ImmutableSequenceImplementation classes. The fixed-storage subclasses are
 * generated from this source by {@link #main(String[])}.
 */
abstract class ImmutableSequenceImplementationShared extends ImmutableSequenceImplementation
{
    /**
     * Width in bits of the internal-length field. The trim fields use the same width.
     */
    private static int bitsUsedToStoreLength;
    /**
     * Bits used for each packed residue, including any quality bits folded into the value.
     */
    private static int bitsPerChar;
    /**
     * Low-bit mask holding bitsUsedToStoreLength ones. It is applied to the word that carries the
     * internal length.
     */
    private static int lengthMask;
    /**
     * Bit position where packed residue data starts. It is recomputed by both layout setters, so
     * it reflects whichever values were set last.
     */
    private static int dataBitOffset;
    private static boolean endGaps;
    private static boolean trimsPresent;
    /**
     * A value of 0 means the total length is zero, -1 means each instance stores its total length
     * in int 1, and any other value is a total length shared by all instances.
     */
    private static int storedLengthIncludingEndGaps;
    /**
     * Cached alphabet characters. The index of a character in this array is the state number
     * stored in the packed bits.
     */
    private static char[] characterStates;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object compactNamePattern;

	/**
	 * Returns the 32-bit storage word at position i. Every bit-level read below goes through it.
	 */
	@Override
	public abstract int getInt(int i);

	@Override
	public abstract boolean hasSequenceQualities();

    public int getNumberOfBitsUsedToStoreLength() {
        return bitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return endGaps;
    }

    /**
     * Uses the per-instance length in int 1 only when the shared setting is -1. Otherwise the
     * shared value itself is returned.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(storedLengthIncludingEndGaps == 0) {
            return 0;
        } else if(storedLengthIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return storedLengthIncludingEndGaps;
        }
    }

    /**
     * Returns the raw shared setting, which can be the -1 marker rather than a real length.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return storedLengthIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerChar;
    }

    public char[] getStates() {
        return characterStates;
    }
    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return compactNamePattern;
    }
    protected void setCompactNamePatternStatic(Object namePattern) {
        compactNamePattern = namePattern;
    }


    /**
     * Sets the alphabet and the packed width together, because the decoding code assumes the width
     * can hold every state index, plus the quality multiples when qualities are present.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerChar) {
        this.characterSet = characterSet;
        this.characterStates = characterSet.getCharacterSet();
        this.bitsPerChar = bitsPerChar;
    }

    /**
     * Builds the mask one bit at a time; for example, 20 bits gives 0xFFFFF (1048575). The residue
     * offset is recomputed here because it begins just after the length field.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int bitsUsedToStoreLength) {
        this.bitsUsedToStoreLength = bitsUsedToStoreLength;
        lengthMask = 0;

        for (int i = 0; i < this.bitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }

        // The length field sits in the low bits of int 0 with no end gaps, int 1 with end gaps, or
        // int 2 when int 1 also holds the total length, so 32 bits are skipped for each extra
        // word.
        dataBitOffset = getNumberOfBitsUsedToStoreLength() + (endGaps ? Integer.SIZE : 0) + (endGaps && storedLengthIncludingEndGaps == -1 ? Integer.SIZE : 0);
    }

    /**
     * Recomputes the residue offset with the new end-gap mode, so this setter and
     * setNumberOfBitsUsedToStoreLengthStatic may be called in either order.
     */
    public void setHasEndGapsStatic(boolean endGaps, int storedLengthIncludingEndGaps) {
        this.endGaps = endGaps;
        this.storedLengthIncludingEndGaps = storedLengthIncludingEndGaps;
        dataBitOffset = getNumberOfBitsUsedToStoreLength() + (this.endGaps ? Integer.SIZE : 0) + (this.endGaps && this.storedLengthIncludingEndGaps == -1 ? Integer.SIZE : 0);
    }

    protected void setHasTrimsStatic(boolean trimsPresent) {
        this.trimsPresent = trimsPresent;
    }

    protected int getCharSequenceDataBitOffset() {
        return dataBitOffset;
    }

    public boolean hasTrims() {
        return trimsPresent;
    }

    /**
     * Total bits taken by the packed residues; for example, 3 bits per residue times 100 residues
     * gives 300 bits.
     */
    private int getCharSequenceDataBitLength() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading-gap count or past the internal residues read as '-', and only
     * the positions in between are decoded from the packed bits.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                //in leading gaps
                return '-';
            }
            int internalIndex = index - leadingGapsLength;
            if(internalIndex < getInternalSequenceLength()) {
                //within main data
                return charAtIgnoringEndGaps(internalIndex);
            }
            //must be trailing gap
            return '-';
        }
    }

    /**
     * When qualities are packed in, the raw value exceeds the state count, so the modulo strips
     * the quality. For example, with 4 states a packed value of 22 gives state 2.
     */
    public char charAtIgnoringEndGaps(int index) {
        int charIndex = getPackedCharIndex(index);
        final char[] states = characterStates;
        return charIndex < states.length ? states[charIndex] : states[charIndex % states.length];
    }

    /**
     * Decodes length residues from start into dataOut at outStart, and optionally qualities into
     * qualOut, streaming through the words instead of recomputing a bit position for each residue.
     */
    public void getData(int start, int length, byte[] dataOut, byte[] qualOut, int outStart) {
        if(length == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Converts the residue index into an absolute bit position; the word index is that
        // position divided by 32, and the shift is the bit within that word.
        int bitPos = start * bitsPerChar + getCharSequenceDataBitOffset();

        int index = bitPos >> 5;
        int shift = bitPos & 31;
        // next keeps only the bits not yet consumed in the current word, and usableBits counts
        // them.
        int next = getInt(index) >>> shift;
        int usableBits = 32 - shift;
        int mask = (1 << bitsPerChar)-1;

        final char[] states = getStates();
        final int stateCount = states.length;
        if(!hasSequenceQualities()) {
            if(qualOut != null) {
                // Without packed qualities, every requested quality slot is zeroed.
                Arrays.fill(qualOut, 0, length, (byte)0);
            }
            for (int cIndex = 0; cIndex < length; cIndex++) {
                int shortage = usableBits - bitsPerChar;
                int character;
                if(shortage >= 0) {
                    character = next & mask;
                    next = next >>> bitsPerChar;
                    usableBits = shortage;
                } else {
                    //value spans two ints: take the remaining bits from the next one
                    int overlap = -shortage;
                    // The bits left in the current word become the high part of the value and the
                    // low overlap bits of the next word are added under them, matching
                    // getPackedCharIndex.
                    character = next << overlap;
                    index++;
                    next = getInt(index);
                    usableBits = 32 - overlap;
                    character += next & ((1<<overlap)-1);
                    next = next >>> overlap;
                }
                dataOut[outStart++] = (byte)states[character];
            }
        } else {
            //char and qual is packed together.

            int shift2,mask2;
            // For 4, 8 or 16 states, the division and modulo that split state and quality reduce
            // to a shift and a mask.
            boolean isPowerOf2 = true;
            if(stateCount == 4) {
                shift2 = 2;
                mask2 = 3;
            } else if(stateCount == 8) {
                shift2 = 3;
                mask2 = 7;
            } else if(stateCount == 16) {
                shift2 = 4;
                mask2 = 15;
            } else {
                isPowerOf2 = false;
                shift2 = 0;
                mask2 = 0;
            }
            for (int cIndex = 0; cIndex < length; cIndex++) {
                int shortage = usableBits - bitsPerChar;
                int character;
                if(shortage >= 0) {
                    character = next & mask;
                    next = next >>> bitsPerChar;
                    usableBits = shortage;
                } else {
                    //value spans two ints: take the remaining bits from the next one
                    int overlap = -shortage;
                    character = next << overlap;
                    index++;
                    next = getInt(index);
                    usableBits = 32 - overlap;
                    character += next & ((1<<overlap)-1);
                    next = next >>> overlap;
                }
                int offset;
                if(isPowerOf2) {
                    offset = character & mask2;
                    dataOut[outStart] = (byte)states[offset];
                    if (qualOut != null){
                        qualOut[outStart] = (byte)(character >>> shift2);
                    }
                } else {
                    // For other state counts the state is the value modulo the count, and the
                    // quality is the quotient capped at 255; a value below the count has quality
                    // 0.
                    offset = (character >= stateCount) ? character % stateCount : character;
                    dataOut[outStart] = (byte)states[offset];
                    if (qualOut != null){
                        qualOut[outStart] = offset == character ? (byte)0 : (byte)Math.min(255, character / stateCount);
                    }
                }
                outStart++;
            }
        }
    }

    /**
     * Reads the packed value of internal residue index, which may span two words. For example,
     * with 5 bits at bit 30, two bits come from word 0 and rightShift is 3, giving (val << 3) plus
     * the low 3 bits of word 1.
     */
    int getPackedCharIndex(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int bitPos = index * bitsPerChar + getCharSequenceDataBitOffset();

        final int endBit = bitPos+bitsPerChar-1;
        final int start = bitPos >>> 5;
        final int end = endBit >>> 5;

        final int shiftAmount = bitPos & 0x1f;
        int val = getInt(start) >>> shiftAmount;

        if(start == end) {
            return val & ((1<<bitsPerChar)-1);
        }
        // A value never spans more than two words, as long as bitsPerChar is at most 32.
        assert start == end - 1;
        final int rightShift = (endBit & 0x1f) + 1;
        return (val << rightShift) + (getInt(end) & ((1 << rightShift) - 1));
    }

    /**Reads bitsPerChar bits starting at bitPos; the value may span two ints.*/
    private int readBits(int bitPos, final int bitsPerChar) {
        final int endBit = bitPos+bitsPerChar-1;
        final int start = bitPos >>> 5;
        final int end = endBit >>> 5;

        final int shiftAmount = bitPos & 0x1f;
        int val = getInt(start) >>> shiftAmount;

        if(start == end) {
            return val & ((1<<bitsPerChar)-1);
        }
        assert start == end - 1;
        final int rightShift = (endBit & 0x1f) + 1;
        return (val << rightShift) + (getInt(end) & ((1 << rightShift) - 1));
    }

    /**
     * The trim fields follow directly after the last packed residue.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getCharSequenceDataBitLength();
    }

    public int getNameDataBitOffset() {
        // Two trim fields, leading then trailing, each as wide as the length field, are skipped
        // when trims are present.
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1  : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * Index of the first trailing gap, which is also the end of the internal residues.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' counts as present whenever the end-gap layout is in use, even if both gap counts are
     * zero.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacterCase = getCharacterSet().getIndexByCharacterCaseSensitive();

        //first check if character is a possible character in the alphabet
        if(c < 0 || c >= indexByCharacterCase.length) {
            return false;
        }
        if(indexByCharacterCase[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // End gaps are all '-', so their count (total length minus internal length) is added
            // without scanning.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacterCase = getCharacterSet().getIndexByCharacterCaseSensitive();

        //first check if character is a possible character in the alphabet
        if(c < 0 || c >= indexByCharacterCase.length) {
            return count;
        }
        if(indexByCharacterCase[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The word that holds the length depends on the layout, as described for the residue
        // offset above; the mask drops any residue bits that share that word.
        final int encodedLength = getInt(hasEndGaps() ? (storedLengthIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
        return encodedLength;
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // With end gaps, int 0 holds the leading-gap count in full.
            return getInt(0);
        }
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // Trailing gaps are whatever the total length leaves after the leading gaps and the
            // internal residues.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            return readBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {

            // The trailing trim field sits one field-width after the leading one.
            int halfBits = getNumberOfBitsUsedToStoreLength();
            return readBits(getTrimDataBitOffset()+halfBits, halfBits);
        }
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Indices outside the full length throw; end-gap positions return Integer.MIN_VALUE instead of
     * a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getQualityValue(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                //in leading gaps
                return Integer.MIN_VALUE;
            }
            int internalIndex = index - leadingGapsLength;
            if(internalIndex < getInternalSequenceLength()) {
                //within main data
                return getQualityValue(internalIndex);
            }
            //must be trailing gap
            return Integer.MIN_VALUE;
        }
    }

    /**
     * @return the quality value at the given internal index
     * @throws UnsupportedOperationException Throws UnsupportedOperationException if there are no quality values (i.e. hasSequenceQualities()==false)
     */
    int getQualityValue(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // The quality is the packed value divided by the state count; for example, with 4 states a
        // value of 22 gives quality 5.
        return getPackedCharIndex(index) / getStates().length;
    }

    /**@return the character in the low byte and, when qualities are present, the quality shifted left by 8.*/
	public int getCharAndQualityAtIgnoringEndGaps(int internalIndex) {
		final int packedCharIndex = getPackedCharIndex(internalIndex);

		final char[] stateChars = getStates();
		final int states = stateChars.length;
		int ret = packedCharIndex < states ? stateChars[packedCharIndex] : stateChars[packedCharIndex % states];
		if(hasSequenceQualities()) {
			ret += (packedCharIndex / states) << 8;
		}
		return ret;
	}

	/**
	 * Counts gaps in the half-open range from start to end; parts that overlap the end gaps are
	 * counted arithmetically and then clipped away before scanning.
	 */
	public int countGaps(int start, int end) {
        //range lies entirely within the end gaps
        if(end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            return end - start;
        }

        int gaps = 0;
        if(start < getLeadingGapsLength()) {
            gaps += (getLeadingGapsLength() - start);
            start = getLeadingGapsLength();
        }
        if(end > this.getTrailingGapsStartIndex()) {
            gaps += (end - getTrailingGapsStartIndex());
            end = getTrailingGapsStartIndex();
        }

        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // The internal residues are scanned only if the alphabet contains '-'; otherwise only end
        // gaps are counted.
        if(indexByCharacterCaseSensitive['-'] >= 0) {
            for(int i=start; i < end; i++) {
                if(charAt(i)=='-') {
                    gaps++;
                }
            }
        }

        return gaps;
    }

    /**
     * Out-of-range indices are passed to throwIndexOutOfBounds only when they fall on the leading
     * or trailing side of the end-gap layout.
     */
    public boolean isEndGap(int i) {
        if(hasEndGaps()) {
            if(i < getLeadingGapsLength()) {
                if(i < 0) {
                    throwIndexOutOfBounds(i);
                }
                return true;
            } else if(i >= getTrailingGapsStartIndex()) {
                if(i >= length()) {
                    throwIndexOutOfBounds(i);
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isGap(int i) {
        // End gaps are tested first, so charAt is reached only for positions that are not end
        // gaps.
        return isEndGap(i) || charAt(i) == '-';
    }

	/**
	 * Shared across all instances of the declaring class, like the layout fields; the shown code
	 * only stores and returns it.
	 */
	private static ConstructorAccessor constructorAccessor;
	public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
		ImmutableSequenceImplementationShared.constructorAccessor = constructorAccessor;
	}

	public ConstructorAccessor getConstructorAccessorStatic() {
		return constructorAccessor;
	}

    /**
     * Generates the Java sources of the implementation classes that hold precisely the specified number
     * of integers of storage, for every sequence document type.
     *
     * @param args Ignored
     */
    public static void main(String[] args) throws IOException {
        // The path is resolved against the working directory, so the generator must run from the
        // directory that contains publicAPI.
        File path = new File("publicAPI/src/com/nordedex/geneious/publicapi/documents/sequence").getCanonicalFile();
        GeneralUtilities.println("path="+path);
        // Writes one class for each combination of storage word count (1 to 31) and document type.
        for(int integers = 1; integers <= 31; integers++) {
                for(ImmutableSequenceManager.SequenceDocumentType type : ImmutableSequenceManager.SequenceDocumentType.values()) {
                    generateSourceFile(path, integers, type);
                }
        }
   }
    /**
     * Writes the subclass for one word count and type, naming it through
     * ImmutableSequenceManager.implementationClassName and placing it beside this source file.
     */
    private static void generateSourceFile(File dir, int integers, ImmutableSequenceManager.SequenceDocumentType type) throws IOException {
        String implParent = stripPackage(ImmutableSequenceImplementation.class.getName());
        File sourceImpl = new File(dir, implParent+"Shared.java");
        String childClass = ImmutableSequenceManager.implementationClassName(type, integers);
        String name = stripPackage(childClass);
        File destImpl = new File(dir, name+".java");
        GeneralUtilities.println("Copy from "+sourceImpl+" to "+destImpl);
        PrintStream out = new PrintStream(new FileOutputStream(destImpl));
        out.println("package com.nordedex.geneious.publicapi.documents.sequence;");
        out.println("");
        out.println("// **************************************************************");
        out.println("// *** WARNING - THIS CLASS SOURCE IS AUTOMATICALLY GENERATED ***");
        out.println("// *** Generated by "+stripPackage(ImmutableSequenceImplementationShared.class.getName())+".main()");
        out.println("// **************************************************************");
        out.println("");
        out.println("@SuppressWarnings({\"UnusedDeclaration\"})");
        boolean isNucleotideGraph = type == ImmutableSequenceManager.SequenceDocumentType.NucleotideGraph;
        out.println("class "+name+" extends "+implParent+" implements "+type+"SequenceDocument" + ( isNucleotideGraph ? ", ExtendedNucleotideGraph" : "")+" {");
        out.println("");
        out.println("    public "+name+"() {");
        out.println("    }");
        out.println("");
        // A word count of 31 produces an array-backed class whose size is set at run time. Smaller
        // counts produce one int field per word.
        boolean isArray = integers == 31;
        if(isArray) {
            out.println("    private int[] data;");
        } else {
            for(int i=1; i <= integers; i++) {
                out.println("    private int data"+i+";");
            }
        }
        out.println("");
        out.println("    @Override");
        out.println("    public int getInt(int index) {");
        if(integers == 1) {
            out.println("        assert index==0;");
            out.println("        return data1;");
        } else if(integers == 2) {
            out.println("        assert index==0 || index==1;");
            out.println("        return index==0?data1:data2;");
        } else if(isArray) {
            out.println("        return data[index];");
        } else {
            // Three or more fixed fields are accessed through a switch; an index outside the range
            // falls through to the IllegalArgumentException.
            out.println("        switch(index) {");
            for(int i=0; i < integers; i++) {
                out.println("            case "+i+": return data"+(i+1)+";");
            }
            out.println("        }");
            out.println("        throw new IllegalArgumentException(\"invalid index \"+index+\". Expected less than "+integers+"\");");
        }
        out.println("    }");
        out.println("");
        out.println("    @Override");
        out.println("    public void setInt(int index, int data) {");
        if(integers == 1) {
            out.println("        assert index==0;");
            out.println("        data1 = data;");
        } else if(integers == 2) {
            out.println("        assert index==0 || index==1;");
            out.println("        if (index==0) data1=data; else data2=data;");
        } else if(isArray) {
            out.println("        this.data[index] = data;");
        } else {
            out.println("        switch(index) {");
            for(int i=0; i < integers; i++) {
                out.println("            case "+i+": data"+(i+1)+" = data;return;");
            }
            out.println("        }");
            out.println("        throw new IllegalArgumentException(\"invalid index \"+index+\". Expected less than "+integers+"\");");
        }
        out.println("    }");
        out.println("");
        out.println("    @Override");
        out.println("    public int getNumberOfIntegersOfStorage() {");
        if(isArray) {
            out.println("        return data.length;");
        } else {
            out.println("        return "+integers+";");
        }
        out.println("    }");
        out.println("");
        out.println("    @Override");
        out.println("    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {");
        if(isArray) {
            out.println("        data = new int[numberOfIntegers];");
        } else {
            // Fixed-field classes have a storage size set at generation, so they reject resizing.
            out.println("        throw new IllegalArgumentException(\"Can't set number of integers on non-array backed implementations\");");
        }
        out.println("    }");
        out.println("");

        out.println("    public boolean hasSequenceQualities() {");
        // Only the NucleotideGraph type reports packed qualities, which selects the
        // quality-decoding paths above.
        out.println("        return "+(isNucleotideGraph ? "true" : "false")+";");
        out.println("    }");

        // NucleotideGraph classes also implement ExtendedNucleotideGraph, with stub chromatogram
        // methods that report no values.
        if(isNucleotideGraph) {
            out.println();
            out.println("    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {");
            out.println("        throw new UnsupportedOperationException();");
            out.println("    }");
            out.println();
            out.println("    public boolean hasChromatogramValues(int nucleotideStateNumber) {");
            out.println("        return false;");
            out.println("    }");
            out.println();
            out.println("    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {");
            out.println("        throw new UnsupportedOperationException();");
            out.println("    }");
            out.println();
            out.println("    public boolean hasChromatogramPositionsForResidues() {");
            out.println("        return false;");
            out.println("    }");
            out.println();
            out.println("    public int getChromatogramLength() {");
            out.println("        return 0;");
            out.println("    }");
        }


        // Copies this source only after the marker line, and the marker itself is not written
        // because the flag is set after the write check.
        BufferedReader in = new BufferedReader(new FileReader(sourceImpl));
        boolean write = false;
        while(true) {
            String line = in.readLine();
            if(line == null) {
                break;
            }
            if(write) {
                out.println(line);
            }
            if(line.startsWith("    // **** Code from here on is copied into generated classes ****")) {
                write = true;
            }
        }
        in.close();
        out.close();
    }

    /**
     * Returns the text after the last dot, for example "a.b.C" becomes "C", or the whole name when
     * there is no dot.
     */
    private static String stripPackage(String className) {
        int i = className.lastIndexOf('.');
        if(i >= 0) {
            return className.substring(i+1);
        }
        return className;
}
}

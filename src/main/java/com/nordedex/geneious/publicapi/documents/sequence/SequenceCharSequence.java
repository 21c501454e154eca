/*
 * Models an immutable sequence as a run of leading end gaps, a middle of stored characters and a
 * run of trailing end gaps, with the end gaps kept as counts rather than characters. The static
 * factories pick the representation: bit-packed compact classes keep their byte arrays and only
 * change their end-gap wrapper, and any other input goes into DefaultSequenceCharSequence. Edits
 * such as subSequence, insert and delete never change an instance; each one builds a new middle,
 * often through AdjustableString, and sends it back through the factories. Serialisation writes
 * either XML (nested, inline text or a temp-file reference) or a binary form led by a header byte,
 * and one private routine reads every XML and binary layout back.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import jebl.evolution.sequences.SequenceType;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The interface of most of the immutable sequence representations. This class contains various helper methods for
 * dealing with the sequences, and related methods such as compact storage.
 */
public abstract class SequenceCharSequence implements XMLSerializable, CharSequence, Comparable<SequenceCharSequence>
{
    /**
     * Package-private, so any subclass must be declared in this package.
     */
    SequenceCharSequence() {
    }

    /**
     * Shared zero-length instance with no gaps. It is built directly with the constructor, and
     * because static fields initialise in textual order it exists before the gap-only cache below
     * is filled.
     */
    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    public static final SequenceCharSequence EMPTY = new DefaultSequenceCharSequence(0, "", 0, true);

   /**
     * The main factory method for this class.
     * Creates an object of appropriate type, such as a compact storage type.
     * @param gapPrefixLength Number of gap characters at start of returned sequence
     * @param sequence Characters of sequence (not including any gap characters at start/end)
     * @param gapSuffixLength Number of gap characters at end of returned sequence
     * @return A char sequence that represents the given gap prefix length followed by <code>sequence</code> followed by gap suffix length
     */
    public static SequenceCharSequence withTerminalGaps(int gapPrefixLength,
                                                        CharSequence sequence,
                                                        int gapSuffixLength)
    {
        // Gap lengths passed by outside callers come with characters that might contain gaps, so
        // the default representation is always told that the middle may hold gap characters.
        return withEndGaps(gapPrefixLength, sequence, gapSuffixLength, false);
    }

    /**
     * Creates an object of appropriate type, such as a compact storage type.
     * @param gapPrefixLength
     * @param sequence
     * @param gapSuffixLength
     * @param sequenceCharsCannotContainGaps Passed on when a <code>DefaultSequenceCharSequence</code> is created.
     * @return A char sequence that represents the given gap prefix length followed by <code>sequence</code> followed by gap suffix length
     */
    private static SequenceCharSequence withEndGaps(int gapPrefixLength,
                                                    CharSequence sequence,
                                                    int gapSuffixLength,
                                                    boolean sequenceCharsCannotContainGaps)
    {
        // If nothing is added and the input is already of this type, the same instance is
        // returned. This is correct because instances are not changed after they are built, and it
        // runs before the negative-length check because both lengths are zero here.
        if (gapPrefixLength == 0 && gapSuffixLength == 0 && sequence instanceof SequenceCharSequence) {
            return (SequenceCharSequence) sequence;
        }

        // Negative lengths would break every index computation based on the gap counts, so they
        // are rejected here.
        if (gapPrefixLength < 0 || gapSuffixLength < 0) {
            throw new IllegalArgumentException("Expected nonnegative end gap lengths, but got "+gapPrefixLength+", "+gapSuffixLength);
        }

        // Compact inputs keep their packed bytes and are rewrapped with end-gap counts. The
        // sequenceCharsCannotContainGaps flag is not used on this path.
        if (sequence instanceof CompactCharSequence) {
            CompactCharSequence compactSequence = (CompactCharSequence) sequence;
            byte[] compactSequence2 = compactSequence.getBytes();
            //The new end gap lengths are total lengths including end gaps in sequence (if any).
            gapPrefixLength += compactSequence.getLeadingGapsLength();
            // For example, a compact sequence that already carries 2 leading gaps, extended by 3,
            // gives a wrapper with 5 leading gaps over the same bytes.
            gapSuffixLength += compactSequence.getTrailingGapsLength();

            // Each compact class is paired with the end-gap variant that reads the same byte
            // layout, so a new compact format needs its own branch here.
            if (sequence instanceof Compact2BitDnaCharSequence) {
                return new Compact2BitDnaCharSequenceWithEndGaps(compactSequence2, gapPrefixLength, gapSuffixLength);
            }
            else if (sequence instanceof Compact2BitRnaCharSequence) {
                return new Compact2BitRnaCharSequenceWithEndGaps(compactSequence2, gapPrefixLength, gapSuffixLength);
            }
            else if (sequence instanceof Compact3BitCharSequence) {
                return new Compact3BitCharSequenceWithEndGaps(compactSequence2, gapPrefixLength, gapSuffixLength);
            }
            else if (sequence instanceof Compact4BitCharSequence) {
                return new Compact4BitCharSequenceWithEndGaps(compactSequence2, gapPrefixLength, gapSuffixLength);
            }
            else if (sequence instanceof Compact5BitCharSequence) {
                return new Compact5BitCharSequenceWithEndGaps(compactSequence2, gapPrefixLength, gapSuffixLength);
            }
            else {
                // A compact class with no branch above falls through to this bare
                // RuntimeException.
                throw new RuntimeException();
            }
        } else {
            // Every non-compact input, including plain Strings and AdjustableStrings, is wrapped
            // with its end-gap counts.
            return new DefaultSequenceCharSequence(gapPrefixLength, sequence, gapSuffixLength, sequenceCharsCannotContainGaps);
        }
    }

    /**
     * Cache of gap-only sequences for lengths 0 to 99, indexed by length, so that short all-gap
     * sequences are shared instead of being allocated again.
     */
    private static SequenceCharSequence[] gapOnlySequences = new SequenceCharSequence[100];

    static {
        for (int i = 0; i < gapOnlySequences.length; i++) {
            // The empty String is not a SequenceCharSequence, so each entry, including length 0,
            // becomes a new DefaultSequenceCharSequence holding only trailing gaps.
            gapOnlySequences[i] = SequenceCharSequence.withTerminalGaps(0, "", i);
        }
    }

    public static SequenceCharSequence withOnlyGaps(int numberOfGaps) {
        // Lengths below 100 return the cached instance, and 100 or more allocate a new one. A
        // negative count also passes this test and then fails on the array index.
        if(numberOfGaps < gapOnlySequences.length) {
            return gapOnlySequences[numberOfGaps];
        }
        return withTerminalGaps(0, "", numberOfGaps);
    }

    public static SequenceCharSequence valueOf(CharSequence charSequence) {
        if (charSequence == null) {
            throw new IllegalArgumentException("null charSequence");
        }
        // An existing instance is returned unchanged. Any other CharSequence goes through the
        // factory with zero end-gap counts, so its characters all become the middle.
        return charSequence instanceof SequenceCharSequence ? (SequenceCharSequence) charSequence : SequenceCharSequence.withTerminalGaps(0, charSequence, 0);
    }

    public abstract boolean contains(char ch);

    public abstract int count(char character);

    /**
     * Looks for the value first as an attribute and then as a child element's text, and returns 0
     * when neither is present. A value that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    private static int readGapLength(Element xml, String name) {
        String length = xml.getAttributeValue(name);
        if (length == null) {
            length = xml.getChildText(name);
        }
        if (length != null) {
            return Integer.valueOf(length);
        }
        return 0;
    }

    public static SequenceCharSequence fromXml(Element xml) throws XMLSerializationException {
        // With no binary stream, readSequence decides the format only from the element: a file
        // reference, a nested serialised middle or inline text.
        return readSequence(xml, null);
    }

    /**
     * Uses one of three layouts. A DefaultSequenceCharSequence whose middle serialises itself is
     * nested as a child element, which takes priority even when caching to files is allowed. A
     * large middle can go to a temp file in binary form. Anything else is stored as the element
     * text.
     */
    public Element toXML(boolean saveFilesToCacheDirectory) throws XMLSerializationException {
        Element xml = new Element("XMLSerialisableRootElement");
        boolean addInMemoryData = true;
        int gapPrefixLength = getLeadingGapsLength();
        int gapSuffixLength = getTrailingGapsLength();
        if(this instanceof DefaultSequenceCharSequence && getInternalCharSequence() instanceof XMLSerializable) {
            XMLSerializable serializableSequence = (XMLSerializable) getInternalCharSequence();
            final Element e1 = XMLSerializer.classToXML("xmlSerializedSequence", serializableSequence);
            xml.addContent(e1);
        }
        else if (saveFilesToCacheDirectory && getInternalSequenceLength() >= 1e5) {
            try {
                File sequenceFile = FileUtilities.createTempFile("SequenceCharSequence", ".dat", true);
                FileOutputStream fos = new FileOutputStream(sequenceFile);
                GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(new BufferedOutputStream(fos), 100);
                try {
                    // The binary stream already holds the gap lengths, so addInMemoryData is
                    // cleared below and the gap attributes are left out for this branch.
                    writeObject(out, ProgressListener.EMPTY);
                } finally {
                    out.close();
                }
                xml.setAttribute("xmlFileData", sequenceFile.getPath());
                addInMemoryData = false;
            } catch(IOException e) {
                e.printStackTrace();
                throw new XMLSerializationException(e);
            }
        } else {
            // Only the middle characters are written as text; the end gaps are kept as counts in
            // the attributes below.
            xml.setText(getInternalCharSequence().toString());
        }

        // Zero lengths are left out, which matches readGapLength returning 0 when a value is
        // missing.
        if (addInMemoryData && gapPrefixLength > 0) {
            xml.setAttribute("gapPrefixLength", ""+gapPrefixLength);
        }
        if (addInMemoryData && gapSuffixLength > 0) {
            xml.setAttribute("gapSuffixLength", ""+gapSuffixLength);
        }
        return xml;
    }

    public Element toXML() {
        try {
            // With file caching off, a checked failure can only come from nested serialisation,
            // and it is rethrown unchecked because this overload declares no checked exception.
            return toXML(false);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Instances are never loaded in place; fromXml and readObject build new ones.
        throw new UnsupportedOperationException();
    }

    public abstract int getLeadingGapsLength();

    public abstract int getTrailingGapsLength();

    public abstract int getTrailingGapsStartIndex();

    public final boolean isAllGaps() {
        // True when the leading gaps cover the whole length, which also holds for an empty
        // sequence.
        return getLeadingGapsLength() == length();
    }

    public abstract char charAt(int index);

    /**
     * Similar to {@link #charAt(int)} but ignoring any end gaps, so character 0 is the first after the leading gaps.
     * @param index The index of the char to get (ignoring any end gaps)
     * @return The char at the specified index.
     */
    public char charAtIgnoringEndGaps(int index) {
        // For example, with 3 leading gaps, index 0 reads charAt(3). The index is not checked
        // against the trailing gaps, so a large index reads into them.
        return charAt(index + getLeadingGapsLength());
    }

    public SequenceCharSequence subSequence(int start, int end) {
        // start may equal end, which gives an empty result, and end may equal length().
        if (start < 0 || end < 0 || start > end || end > this.length()) {
            throw new IndexOutOfBoundsException("Expected 0 <= start <= end <= "+length()+", got "+start+", "+end);
        }

        // Asking for the whole range returns this instance without copying.
        if (start == 0 && end == length()) {
            return this;
        }

        int gapPrefixLength = getLeadingGapsLength();
        CharSequence sequence;
        int middleLength = getInternalSequenceLength();
        // A range that lies wholly in the leading or the trailing gaps becomes a gap-only sequence
        // of the same length.
        if (start >= gapPrefixLength+middleLength || end <= gapPrefixLength) {
            return withTerminalGaps(0, "", end - start);
        }

        // Maps the requested range onto middle offsets, clamped to [0, middleLength]; the parts of
        // the range outside the middle become the new end gaps.
        int sequenceStart = Math.max(0, start-gapPrefixLength);
        int sequenceEnd = Math.min(middleLength, end - gapPrefixLength);
        boolean sequenceCharsCannotContainGaps;
        // The flag is true only when the whole existing middle is reused, and false for any slice
        // of it.
        if (sequenceStart == 0 && sequenceEnd == middleLength) {
            sequence = getInternalCharSequence();
            sequenceCharsCannotContainGaps = true;
        } else {
            CharSequence sequence1 = getInternalCharSequence();
            // AdjustableString is sliced with its own subSequence, and any other CharSequence is
            // sliced with CharSequenceUtilities.
            if (sequence1 instanceof AdjustableString) {
                sequence = sequence1.subSequence(sequenceStart, sequenceEnd);
            } else {
                sequence = CharSequenceUtilities.subSequence(sequence1, sequenceStart, sequenceEnd);
            }
            sequenceCharsCannotContainGaps = false;
        }

        // For example, with 2 leading gaps, a middle of 5 and 3 trailing gaps (length 10),
        // subSequence(1, 8) reuses the whole middle with prefix max(0, 2-1) = 1 and suffix max(0,
        // 8-2-5) = 1, giving length 7 = 8-1.
        final SequenceCharSequence ret = withEndGaps(Math.max(0, gapPrefixLength-start), sequence, Math.max(0, end-gapPrefixLength-middleLength), sequenceCharsCannotContainGaps);
        assert ret.length() == end - start;
        return ret;
    }

    public abstract CharSequence getInternalCharSequence();

    public int getInternalSequenceLength() {
        // Subclasses only need to supply length and the two gap counts for this to be correct; the
        // result is the number of stored middle characters.
        return length() - getLeadingGapsLength() - getTrailingGapsLength();
    }

    public final String toString() {
        return CharSequenceUtilities.toString(this);
    }

    @SuppressWarnings({"NonFinalFieldReferencedInHashCode"})
    public final int hashCode() {
        // Hashes at most the first five middle characters plus both gap counts. The cost stays the
        // same for any length, and the result depends only on characters and counts, not on the
        // storage class.
        int result = 0;
        int hashLength = length()-getLeadingGapsLength()-getTrailingGapsLength();
        if (hashLength > 5) {
            hashLength = 5;
        }
        for (int i=0; i<hashLength; i++) {
            result = 31*result + charAt(getLeadingGapsLength()+i);
        }
        result = 31*result + getLeadingGapsLength();
        result = 31*result + getTrailingGapsLength();
        return result;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any two subclasses can be equal. The content comparison is done by
        // CharSequenceUtilities, so a compact and a default form of the same characters are
        // compared on what they contain.
        if (!(o instanceof SequenceCharSequence)) {
            return false;
        }
        return CharSequenceUtilities.equals(this, (SequenceCharSequence)o);
    }

    private AdjustableString asAdjustableString() {
        // Reuses the middle when it is already an AdjustableString, and otherwise wraps it, so
        // callers can always edit the result through insert, delete and subSequence.
        CharSequence sequence = getInternalCharSequence();
        if (sequence instanceof AdjustableString) {
            return (AdjustableString) sequence;
        } else {
            return new AdjustableString(sequence);
        }
    }

    /**
     * Handles three cases by where the index falls: in or at the end of the leading gaps, in the
     * trailing gaps, or strictly inside the middle. Each case builds a new middle and gap counts
     * and returns a new sequence.
     */
    public SequenceCharSequence insert(int nativeIndex, CharSequence sequenceToInsert) {
        // nativeIndex may equal length(), which appends at the end.
        if (nativeIndex < 0 || nativeIndex > length()) {
            throw new IndexOutOfBoundsException("Index="+nativeIndex+" but expected in range [0,"+length()+"]");
        }

        int gapPrefixLength = getLeadingGapsLength();
        int gapSuffixStart = length() - getTrailingGapsLength();
        boolean appendingGapsOnly = CharSequenceUtilities.isAllGaps(sequenceToInsert);
        // An index equal to the leading-gap length, the first middle position, is handled here, so
        // the inserted text's own leading gaps merge into the end gaps.
        if (nativeIndex <= gapPrefixLength) {
            //Deal with insertion point being in the 5' gaps.

            int newGapLengthFromAdditional = SequenceUtilities.getLeadingGapsLength(sequenceToInsert);
            int newLeadingGapLength = newGapLengthFromAdditional + nativeIndex;
            // For example, inserting "--AC-" at index 1 into 4 gaps: the inserted text has 2
            // leading gaps, so newLeading = 1+2 = 3; its trailing gaps start at 4, so the suffix
            // is 4-1+(5-4) = 4; the middle is "AC". That gives 3+2+4 = 9 = 4+5.
            if (gapPrefixLength == length()) {
                //If we were all end-gaps, then we just get bigger
                int sequenceSuffixLength = SequenceUtilities.getTrailingGapsStartIndex(sequenceToInsert);
                int newGapSuffixLength = length() - nativeIndex + (sequenceToInsert.length()-sequenceSuffixLength);
                return withTerminalGaps(
                        newLeadingGapLength,
                        new AdjustableString(sequenceToInsert.subSequence(newGapLengthFromAdditional, sequenceSuffixLength)),
                        newGapSuffixLength
                );
            }

            // Inserted gaps at the front only lengthen the leading run, and the middle is kept as
            // it is.
            if (appendingGapsOnly) {
                //Inserting in front, but it is all gaps. No need to trim end
                return withTerminalGaps(getLeadingGapsLength() + sequenceToInsert.length(), getInternalCharSequence(), getTrailingGapsLength());
            } else {
                // The new middle is the inserted text without its leading gaps, then the leading
                // gaps that now sit between it and the old middle, then the old middle. For
                // example, with 3 leading gaps and middle "ACG", inserting "-T" at 1 gives leading
                // 2 and middle "T--ACG".
                AdjustableString newSequence = new AdjustableString(sequenceToInsert.subSequence(newGapLengthFromAdditional, sequenceToInsert.length()));
                //Need to append what we need to move over from the old leading gap
                newSequence = newSequence.insert(newSequence.length(), withTerminalGaps(gapPrefixLength - nativeIndex, "", 0).toString());
                //Need to append all the old center sequence
                newSequence = newSequence.insert(newSequence.length(),  asAdjustableString().toString());
                return withTerminalGaps(newLeadingGapLength, newSequence, getTrailingGapsLength());
            }
        } else if (nativeIndex >= gapSuffixStart) {
            //Inserting in the gaps at the end
            if (appendingGapsOnly) {
                //Inserting at the end and it is gaps only. No need to trim old gaps at the front
                return withTerminalGaps(getLeadingGapsLength(), getInternalCharSequence(), getTrailingGapsLength() + sequenceToInsert.length());
            }
            // Mirrors the leading case: the old middle, then the gaps between it and the index,
            // then the inserted text up to its trailing gaps. For example, middle "ACG" with 3
            // trailing gaps and "T-" inserted at 5 gives "ACG--T" and a suffix of 6-5+(2-1) = 2.
            int insertionSuffixOffset = SequenceUtilities.getTrailingGapsStartIndex(sequenceToInsert);
            int newGapSuffixLength = length() - nativeIndex + (sequenceToInsert.length() - insertionSuffixOffset);
            AdjustableString newCenterSequence = asAdjustableString();
            newCenterSequence = newCenterSequence.insert(newCenterSequence.length(), withTerminalGaps(nativeIndex - gapSuffixStart, "", 0).toString());
            newCenterSequence = newCenterSequence.insert(newCenterSequence.length(), sequenceToInsert.subSequence(0, insertionSuffixOffset).toString());
            return withTerminalGaps(getLeadingGapsLength(), newCenterSequence, newGapSuffixLength);
        } else {
            //Inserting in the middle
            AdjustableString newCenterSequence = asAdjustableString().insert(nativeIndex-gapPrefixLength, sequenceToInsert.toString());
            // In the middle case the inserted text goes in verbatim, with any gaps it contains, at
            // the offset after the leading gaps, and both end-gap counts stay the same.
            return withTerminalGaps(getLeadingGapsLength(), newCenterSequence, getTrailingGapsLength());
        }
    }

    /**
     * Deletes the half-open range [deletionBegin, deletionEnd) and returns a new sequence. Each
     * end-gap run shrinks by how much of it the range covers, and the middle is trimmed as needed.
     */
    public SequenceCharSequence delete(int deletionBegin, int deletionEnd) {
        // Equal bounds are allowed and delete nothing.
        if (deletionBegin < 0 || deletionEnd > length() || deletionBegin > deletionEnd) {
            throw new IllegalArgumentException("Expected 0 <= deletionBegin < deletionEnd, but got "+deletionBegin+", "+deletionEnd);
        }

        int gapPrefixLength = getLeadingGapsLength();
        int gapSuffixStart = length() - getTrailingGapsLength();
        // This branch runs when the range reaches into either end-gap run; a range wholly inside
        // the middle goes to the simpler branch below.
        if (deletionBegin < gapPrefixLength || deletionEnd > gapSuffixStart) {
            // Each shrink is the overlap of the range with that run. For example, with 3 leading
            // gaps, middle "ACGT" and 2 trailing gaps, delete(1,5) shrinks the prefix by
            // min(5,3)-min(1,3) = 2 and the suffix by 0.
            int gapSuffixLengthShrink = Math.max(deletionEnd, gapSuffixStart) - Math.max(deletionBegin, gapSuffixStart);
            int gapPrefixLengthShrink = Math.min(deletionEnd, gapPrefixLength) - Math.min(deletionBegin, gapPrefixLength);
            int newGapPrefixLength = getLeadingGapsLength() - gapPrefixLengthShrink;
            int newGapSuffixLength = getTrailingGapsLength() - gapSuffixLengthShrink;
            CharSequence newCenterSequence;
            // In that example the range also covers middle offsets 0 to 1, so the remaining middle
            // is "GT" and the result has length 1+2+2 = 5.
            if (deletionEnd > gapPrefixLength && deletionBegin < gapSuffixStart) {
                //We are deleting some of the center sequence.
                if (deletionBegin <= gapPrefixLength && deletionEnd >= gapSuffixStart) {
                    //We deleted the whole thing
                    newCenterSequence = new AdjustableString("");
                } else if (deletionBegin < gapPrefixLength) {
                    //Deleted some from front
                    newCenterSequence = asAdjustableString().subSequence(deletionEnd - gapPrefixLength);
                } else {
                    //We deleted some or all of the back end
                    newCenterSequence = asAdjustableString().subSequence(0, deletionBegin - gapPrefixLength);
                }
            } else {
                // The range lies only in gaps, so the existing middle is reused unchanged.
                newCenterSequence = getInternalCharSequence();
            }
            return withTerminalGaps(newGapPrefixLength, newCenterSequence, newGapSuffixLength);
        } else {
            //deleting in center sequence
            AdjustableString newCenterSequence = asAdjustableString().delete(deletionBegin - gapPrefixLength, deletionEnd - gapPrefixLength);
            // The range is shifted by the leading-gap count into middle offsets, and the end gaps
            // are kept as they were.
            return withTerminalGaps(getLeadingGapsLength(), newCenterSequence, getTrailingGapsLength());
        }
    }

    /**
     * Allows this class to be sorted alphabetically using the rules defined in {@link CharSequenceUtilities#CASE_SENSITIVE_ORDER}.
     *
     * @param o sequence to order relative to <code>this</code>
     * @return A positive or negative integer as this object's sequence string is greater or less than the given <code>o</code>.
     */
    public final int compareTo(SequenceCharSequence o) {
        return CharSequenceUtilities.CASE_SENSITIVE_ORDER.compare(this, o);
    }

    /**
     * Tests two <code>SequenceCharSequence</code>s for equality, ignoring case.
     * Two sequences are considered equal if they differ only in the case
     * of one or more bases.
     *
     * @param anotherSequenceCharSequence The <code>SequenceCharSequence</code> to compare this <code>CharSequence</code> against.
     * @return <code>true</code> if the <code>CharSequence</code> strings are the same, ignoring case.
     */
    public final boolean equalsIgnoreCase(SequenceCharSequence anotherSequenceCharSequence) {
        return CharSequenceUtilities.equalsIgnoreCase(this, anotherSequenceCharSequence);
    }

    /**
     * Returns the index within this sequence of the first occurrence of the specified sequence.
     * The returned index is the smallest value k for which:
     * <pre>startsWith(str, k)</pre>
     * If no such value of k exists, then -1 is returned.
     *
     * @param str the substring to search for.
     * @return  the index of the sequence match with the specified substring,
     *  or -1 if there is no such occurrence.
     */
    public int indexOf(CharSequence str) {
        // Turns both sequences into full Strings, so each call costs time and memory in proportion
        // to their lengths.
        return toString().indexOf(str.toString());
    }

    public boolean isEndGap(int sequenceIndex) {
        // The bounds are checked only inside the gap branches. A negative index is always below
        // the leading count, and an index at or past length() is always at or past the trailing
        // start, so both cases throw.
        if(sequenceIndex < getLeadingGapsLength()) {
            if (sequenceIndex < 0) {
                throwIndexOutOfBounds(sequenceIndex);
            }
            return true;
        }
        if(sequenceIndex >= getTrailingGapsStartIndex()) {
            if(sequenceIndex >= length()) {
                throwIndexOutOfBounds(sequenceIndex);
            }
            return true;
        }
        return false;
    }

    /**
     * Package-private so that subclasses can give the same message for out-of-range indexes.
     */
    void throwIndexOutOfBounds(int index) {
        throw new IndexOutOfBoundsException("Expected index in [0, " + length() + "), but got "+index);
    }

    public boolean isGap(int position) {
        // An end gap counts without reading a character; inside the middle, only '-' counts as a
        // gap.
        return isEndGap(position) || charAt(position) == '-';
    }

    /**
     * Gets the type of storage used for the given sequence. This is NOT the same as the class doing the storage,
     * as some of these may be aliased to others.
     * @param charSequence
     * @return One of
     * <UL>
     * <LI>0 <=> String
     * <LI>1 <=> XMLSerializable object
     * <LI>2 <=> ByteBackedCharSequence
     * <LI>3 <=> compact 2 bit RNA
     * <LI>4 <=> compact 2 bit DNA
     * <LI>5 <=> 3 bit compact
     * <LI>6 <=> 4 bit compact
     * <LI>7 <=> 5 bit compact
     * </UL>
     */
    private static int getStorageType(SequenceCharSequence charSequence) {
        // The compact classes are detected by their own type before the middle is looked at. All
        // codes fit in three bits, which is what the header layout in writeObject relies on.
        if (charSequence instanceof Compact2BitDnaCharSequence) {
            return 4;
        }
        if (charSequence instanceof Compact2BitRnaCharSequence) {
            return 3;
        }
        if (charSequence instanceof Compact3BitCharSequence) {
            return 5;
        }
        if (charSequence instanceof Compact4BitCharSequence) {
            return 6;
        }
        if (charSequence instanceof Compact5BitCharSequence) {
            return 7;
        }
        // The storage type of an ImmutableSequence is never decided here.
        assert !(charSequence instanceof ImmutableSequence);
        CharSequence isb = charSequence.getInternalCharSequence();
        // A middle that is an ImmutableSequence is given code 0, so writeObject tries to compact
        // it like a plain String.
        if (isb instanceof ImmutableSequence) {
            return 0;
        }
        if (isb instanceof ByteBackedCharSequence) {
            return 2;
        }
        if (isb instanceof String) {
            return 0;
        }
        if (isb instanceof XMLSerializable) {
            return 1;
        }
        // Any middle not recognised above is treated as text.
        return 0;
    }

    private static CharSequence createFromBytes(int storageType, byte[] bytes, int gapStartLength, int gapEndLength) {
        // A compact type with no end gaps is rebuilt as its gap-free class, which avoids the
        // end-gap wrapper.
        boolean hasGap = gapStartLength > 0 || gapEndLength > 0;
        if (storageType == 2) {
            // Type 2 is rebuilt from the bytes alone; the gap lengths are not used on this path.
            return new ByteBackedCharSequence(bytes);
        } else if (storageType == 3) {
            return hasGap ? new Compact2BitRnaCharSequenceWithEndGaps(bytes, gapStartLength, gapEndLength) : new Compact2BitRnaCharSequence(bytes);
        } else if (storageType == 4) {
            return hasGap ? new Compact2BitDnaCharSequenceWithEndGaps(bytes, gapStartLength, gapEndLength) : new Compact2BitDnaCharSequence(bytes);
        } else if (storageType == 5) {
            return hasGap ? new Compact3BitCharSequenceWithEndGaps(bytes, gapStartLength, gapEndLength) : new Compact3BitCharSequence(bytes);
        } else if (storageType == 6) {
            return hasGap ? new Compact4BitCharSequenceWithEndGaps(bytes, gapStartLength, gapEndLength) : new Compact4BitCharSequence(bytes);
        } else if (storageType == 7) {
            return hasGap ? new Compact5BitCharSequenceWithEndGaps(bytes, gapStartLength, gapEndLength) : new Compact5BitCharSequence(bytes);
        }
        
        // An unknown code, for example from a corrupt header, fails here.
        throw new IllegalArgumentException("type="+storageType);
    }

    public void writeObject(GeneiousObjectOutputStream out, ProgressListener progressListener) throws IOException {
        writeObject((DataOutput)out, progressListener);
    }

    /**
     * Writes one header byte, then two ints for the gap counts when there are any, then a payload.
     * Text and XML payloads use DataInputOutputUtilities.writeUTF, and byte formats write a length
     * followed by the raw bytes.
     */
    public void writeObject(DataOutput out, ProgressListener progressListener) throws IOException {
        // Header byte: 0x80 = end gap lengths follow, 0x40 = data length stored in one byte, bits 3-5 = storage type
        int gapPrefixLength = getLeadingGapsLength();
        int gapSuffixLength = getTrailingGapsLength();
        boolean hasGap = gapPrefixLength > 0 || gapSuffixLength > 0;
        int firstByte = 0;
        SequenceCharSequence charSequence = this;

        if (hasGap) {
            firstByte = firstByte | 0x80;
        }

        // Text-backed sequences are compacted first when possible, and the type is worked out
        // again. If it is still 0, the middle is written as UTF text.
        int storageType = getStorageType(charSequence);
        if(storageType == 0) { //generate compact content
            charSequence = SequenceBuilder.createCompactCharSequence(this);
            storageType = getStorageType(charSequence);
        }


        assert storageType >= 0 && storageType <= 7;

        // For example, a 4-bit compact sequence with end gaps and 100 data bytes gets 0x80 | 0x40
        // | (6 << 3) = 0xF0. The low three bits stay zero, and the reader takes them as the
        // version.
        firstByte = firstByte | (storageType << 3);


        byte[] data = null;
        // Only the byte-backed and compact types carry a raw byte array, and the one-byte length
        // flag is set when it is shorter than 256.
        if (storageType >= 2) {
            if (storageType == 2) {
                data = ((ByteBackedCharSequence) charSequence.getInternalCharSequence()).getBytes();
            } else {
                data = ((CompactCharSequence) charSequence).getBytes();
            }
            if (data.length < 256) {
                firstByte = (firstByte | 0x40); //Small data
            }
        }

        // The order written here (header, optional gap ints, payload) must match the order
        // readSequence reads in.
        out.write(firstByte);
        if (hasGap) {
            out.writeInt(gapPrefixLength);
            out.writeInt(gapSuffixLength);
        }

        if (storageType == 0) { //String (utf-8)
            DataInputOutputUtilities.writeUTF(out, charSequence.getInternalCharSequence().toString());
        } else if (storageType == 1) { //XML
            // The middle's own XML is flattened to a string so that it fits the same UTF payload
            // as plain text.
            DataInputOutputUtilities.writeUTF(out, StringUtilities.formatElement(XMLSerializer.classToXML("x", (XMLSerializable) (charSequence.getInternalCharSequence()))));
        } else { //Byte
            if (data.length < 256) {
                // writeByte keeps only the low eight bits, so lengths from 128 to 255 come back
                // negative from readByte and are corrected on read.
                out.writeByte(data.length);
            } else {
                out.writeInt(data.length);
            }

            // Bytes are written in chunks of 16,384 (mask + 1), with progress reported before each
            // chunk after the first.
            int progresMask = 0x3FFF;
            for (int i = 0; i < data.length; i += progresMask + 1) {
                // When the listener returns true, meaning cancel, writing stops with an
                // IOException, and the output stays partly written.
                if (i > 0 && progressListener.setProgress((double) i / data.length)) {
                    throw new IOException("Canceled");
                }
                out.write(data, i, Math.min(progresMask + 1, data.length - i));
            }
        }
    }

    public static SequenceCharSequence readObject(GeneiousObjectInputStream in) throws XMLSerializationException {
        return readObject((DataInput)in);
    }
    
    public static SequenceCharSequence readObject(DataInput in) throws XMLSerializationException {
        return readSequence(null, in);
    }

    /**
     * Decodes every supported layout. An element with a "name" child uses the older
     * ImmutableSequence XML, an xmlFileData attribute or a given stream uses the binary form, and
     * anything else uses inline XML. Results that are not yet a SequenceCharSequence are compacted
     * at the end.
     */
    private static SequenceCharSequence readSequence(Element xmlElement, DataInput input) throws XMLSerializationException {
        CharSequence seq;
        int gapPrefixLength;
        int gapSuffixLength;
        if (xmlElement != null && xmlElement.getChild("name") != null) { //If the old version
            return ImmutableSequence.immutableSequenceFromXML(xmlElement);
        } else {
            try {
                if(xmlElement != null) {
                    // Read from the XML file to see if we specified an XML_FILE_DATA file to store the sequence data
                    String fileName = xmlElement.getAttributeValue("xmlFileData");
                    // When the element points to a cache file, reading goes on from that file as a
                    // binary stream.
                    if(fileName != null) {
                        input = new GeneiousObjectInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(new File(fileName))));
                    }
                }

                if(input != null) {
                    byte headerByte = input.readByte();
                    // The header byte is checked for the ImmutableSequenceImplementation format
                    // first, before it is decoded as this class's header.
                    if(ImmutableSequenceImplementation.isImmutableSequenceHeader(headerByte)) {
                        return ImmutableSequenceImplementation.readObject(input, headerByte);
                    }

                    // The low three bits hold the version; writeObject always leaves them zero.
                    int version = headerByte & 0x07;
                    if(version < 0) {
                        throw new RuntimeException("Future sequence version "+version+". Core Geneious should have caught this earlier");
                    }

                    boolean hasGap = (headerByte & 0x80) != 0;
                    if (hasGap) {
                        gapPrefixLength = input.readInt();
                        gapSuffixLength = input.readInt();
                    } else {
                        gapPrefixLength = 0;
                        gapSuffixLength = 0;
                    }

                    // Bits 3 to 5 hold the storage type; for example, header 0xF0 gives (0xF0 &
                    // 0x38) >> 3 = 6, the 4-bit compact type.
                    int storageType = (headerByte & 0x38) >> 3;

                    if (storageType == 0) { //String
                        seq = SequenceCharSequence.withTerminalGaps(gapPrefixLength, DataInputOutputUtilities.readUTF(input), gapSuffixLength);
                    } else if (storageType == 1) { //XML
                        seq = SequenceCharSequence.withTerminalGaps(
                                gapPrefixLength,
                                (CharSequence) XMLSerializer.classFromXML(parseXml(DataInputOutputUtilities.readUTF(input))),
                                gapSuffixLength);
                    } else {
                        int len;
                        boolean smallBlock = (headerByte & 0x40) != 0;
                        if (smallBlock) {
                            // readByte is signed. For example, a stored length of 200 is read as
                            // -56.
                            len = input.readByte();
                        } else {
                            len = input.readInt();
                        }

                        if (len < 0) {
                            // Adding 256 gives -56 + 256 = 200 again.
                            len = len + 256;
                        }

                        byte[] data;
                        try {
                            // A corrupt or very large length that cannot be allocated is reported
                            // as a serialisation error rather than an OutOfMemoryError.
                            data = new byte[len];
                        } catch (OutOfMemoryError e) {
                            throw new XMLSerializationException(e.getMessage());
                        }

                        input.readFully(data);
                        // Compact types come back with their end gaps already applied from the
                        // decoded counts.
                        seq = createFromBytes(storageType, data, gapPrefixLength, gapSuffixLength);
                    }
                } else {
                    // assume legacy XML format
                    Element xmlSerializer = xmlElement.getChild("xmlSerializedSequence");
                    // The gap counts are read before the format is chosen because both inline
                    // layouts use them.
                    gapPrefixLength = readGapLength(xmlElement, "gapPrefixLength");
                    gapSuffixLength = readGapLength(xmlElement, "gapSuffixLength");
                    // A nested serialised middle is rebuilt by XMLSerializer and wrapped with the
                    // gap counts.
                    if (xmlSerializer != null) {
                         //new xml format with character data stored internally
                        seq = SequenceCharSequence.withTerminalGaps(gapPrefixLength,
                            (CharSequence) XMLSerializer.classFromXML(xmlSerializer),
                            gapSuffixLength);
                    }
                    else {
                        // old XML format, sequence data is either in a "sequence" element or a "string" element
                        String sequenceString = xmlElement.getChildText("sequence");
                        // The inline text is looked for first in a "sequence" child, then in a
                        // "string" child, and last in the element's own text.
                        if(sequenceString == null) {
                            sequenceString = xmlElement.getChildText("string");
                        }
                        if(sequenceString == null) {
                            sequenceString = xmlElement.getText();
                        }
                        // The raw String is left for the final step, which applies the gap counts
                        // while compacting it.
                        seq = sequenceString;
                    }
                }
            } catch (IOException e) {
                throw new XMLSerializationException(e);
            }
        }

        // A result that is already a SequenceCharSequence carries its own gaps and is returned as
        // it is.
        if (seq instanceof SequenceCharSequence) {
            return (SequenceCharSequence) seq;
        } else if (seq instanceof XMLSerializable) {
            return SequenceCharSequence.valueOf(seq);
        }
        // Everything else is compacted together with the decoded gap counts.
        return SequenceBuilder.compactSequence(seq, gapPrefixLength, gapSuffixLength, false);
    }

    /**
     * One parser is shared by all calls to parseXml.
     */
    private static final FastSaxBuilder saxBuilder = new FastSaxBuilder();

    private static Element parseXml(String xmlString) throws XMLSerializationException {
        try {
            // Calls are made one at a time on the shared builder, so concurrent reads do not use
            // the same parser together.
            synchronized (saxBuilder) {
                return saxBuilder.build(new StringReader(xmlString)).getRootElement();
            }
        } catch (JDOMException e) {
            throw new XMLSerializationException(e);
        } catch (IOException e) {
            // Reading from an in-memory StringReader is not expected to fail with IOException, so
            // such a failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts gaps in [start, end). End-gap overlap is counted by arithmetic and only the middle
     * part is scanned. For example, with 2 leading gaps and trailing start 6, countGaps(0,8) adds
     * 2 and 2, then scans indexes 2 to 5 for '-'.
     */
    public int countGaps(int start, int end) {
        int count = 0;
        // A range wholly inside one end-gap run is all gaps, so its length is returned without
        // reading any character.
        if (end < getLeadingGapsLength() || start >= getTrailingGapsStartIndex()) {
            //Entirely in leading or trailing range
            return end - start;
        }
        if (start < getLeadingGapsLength()) {
            count+=getLeadingGapsLength()-start;
            start = getLeadingGapsLength();
        }
        if (end > getTrailingGapsStartIndex()) {
            count+=end-getTrailingGapsStartIndex();
            end = getTrailingGapsStartIndex();
        }
        // Only the clipped middle part is read character by character; the bounds are not
        // validated against length().
        for (int i=start; i<end; i++) {
            if (charAt(i) == '-') {
                count++;
            }
        }

        return count;
    }

    public int getUngappedLength() {
        int length = length();
        // Gaps inside the middle ('-') are subtracted as well as end gaps.
        int gaps = countGaps(0, length);
        return length - gaps;
    }

    /**
     * Returns True when a rule is clearly broken: end gaps present while gaps are not allowed, or
     * an ImmutableSequence whose alphabet differs from the requested type. Otherwise it gives
     * False for the 2-bit compact classes and Maybe for the rest.
     */
    public MaybeBoolean containsInvalidResidues(SequenceType sequenceType, boolean allowGaps) {
        if (!allowGaps) {
            // End gaps count as gaps, so any end gap fails when gaps are not allowed.
            if (getLeadingGapsLength() > 0 || getTrailingGapsLength() > 0) {
                return MaybeBoolean.True;
            }
        }

        if (this instanceof ImmutableSequence) {
            ImmutableSequence i = (ImmutableSequence) this;
            // Compares alphabets through SequenceUtilities, so checking type does not need a
            // character scan.
            if (SequenceUtilities.getAlphabet(i) != SequenceUtilities.getAlphabet(sequenceType)) {
                return MaybeBoolean.True;
            }
            if (allowGaps) {
                return null;
            }
            if (i.contains('-')) {
                return MaybeBoolean.True;
            }

        }
        // The 2-bit DNA and RNA compact classes answer False from their class alone, without
        // reading characters or comparing with sequenceType.
        if (this instanceof Compact2BitDnaCharSequence || this instanceof Compact2BitRnaCharSequence) {
            return MaybeBoolean.False;
        }
        // Other representations are not scanned, so the answer is left as Maybe.
        return MaybeBoolean.Maybe;
    }
}

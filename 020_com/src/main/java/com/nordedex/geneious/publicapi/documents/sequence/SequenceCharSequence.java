/*
 * Represents a sequence as a run of leading gaps, an internal character sequence and a run of
 * trailing gaps, so that long end gaps need no stored characters. The static factories pick a
 * compact subclass that keeps the gaps as counts when the internal sequence is a
 * CompactCharSequence, and a DefaultSequenceCharSequence otherwise. subSequence, insert and delete
 * work out the new gap counts and internal text, then rebuild through those factories. writeObject
 * and readObject use a binary layout: a flags byte (bit 7 gaps present, bit 6 one-byte length,
 * bits 3 to 5 encoding code, bits 0 to 2 version), optional gap ints, then the payload. toXML and
 * fromXml wrap that layout or a plain-text form in an XML element, and both readers share
 * readSequence.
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

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 *  <p> This is the class Geneious uses to store sequences in memory.  It has a
 *  number of implementations and has some special characteristics to increase
 *  memory efficiency.  </p>
 */
public abstract class SequenceCharSequence implements XMLSerializable, CharSequence, Comparable<SequenceCharSequence> {

    /**
     * Package-private, so every subclass must be declared in this package.
     */
    SequenceCharSequence() {
    }

    /** A sequence corresponding to the empty string "". You should try to use this if you need an empty sequence. */
    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    public static final SequenceCharSequence EMPTY = new DefaultSequenceCharSequence(0, "", 0, true);

    /**
     * The result has no shortcut to the whole internal sequence: isWholeCharSequence is always
     * false on this path.
     */
    public static SequenceCharSequence withTerminalGaps(int gapsAtStart, CharSequence internalCharSequence, int gapsAtEnd) {
        return buildWithGaps(gapsAtStart, internalCharSequence, gapsAtEnd, false);
    }

    /**
     * A SequenceCharSequence with no extra gaps comes back as the same object, before the
     * negative-gap check runs. A compact internal sequence is not wrapped. Its own end-gap counts
     * are added to the requested ones, and its bytes go to the matching WithEndGaps subclass.
     * Example: a Compact2BitDnaCharSequence with 3 leading gaps, asked for 2 more at the start,
     * becomes a Compact2BitDnaCharSequenceWithEndGaps with 5 leading gaps. A compact type not
     * listed here throws a RuntimeException.
     */
    private static SequenceCharSequence buildWithGaps(int gapsAtStart, CharSequence internalCharSequence, int gapsAtEnd, boolean isWholeCharSequence) {
        if(gapsAtStart == 0 && gapsAtEnd == 0 && internalCharSequence instanceof SequenceCharSequence) {
            return (SequenceCharSequence) internalCharSequence;
        }
        if(gapsAtStart < 0 || gapsAtEnd < 0) throw new IllegalArgumentException("Expected nonnegative end gap lengths, but got " + gapsAtStart + ", " + gapsAtEnd);
        // try to recognise some specific optimisation cases
        if(internalCharSequence instanceof CompactCharSequence) {
            CompactCharSequence internalSequence = (CompactCharSequence)internalCharSequence;
            byte[] bytes = internalSequence.getBytes();
            int startGapLength = gapsAtStart+internalSequence.getLeadingGapsLength();
            int endGapLength = gapsAtEnd+internalSequence.getTrailingGapsLength();
            if(internalSequence instanceof Compact2BitDnaCharSequence) {
                return new Compact2BitDnaCharSequenceWithEndGaps(bytes, startGapLength, endGapLength);
            }
            else if(internalSequence instanceof Compact2BitRnaCharSequence) {
                return new Compact2BitRnaCharSequenceWithEndGaps(bytes, startGapLength, endGapLength);
            }
            else if(internalSequence instanceof Compact3BitCharSequence) {
                return new Compact3BitCharSequenceWithEndGaps(bytes, startGapLength, endGapLength);
            }
            else if(internalSequence instanceof Compact4BitCharSequence) {
                return new Compact4BitCharSequenceWithEndGaps(bytes, startGapLength, endGapLength);
            }
            else if(internalSequence instanceof Compact5BitCharSequence) {
                return new Compact5BitCharSequenceWithEndGaps(bytes, startGapLength, endGapLength);
            }
            else {
                throw new RuntimeException();
            }
        }
        else {
            // Any other CharSequence, including a String, is wrapped as is, with the gap counts
            // and the whole-sequence flag passed through.
            return new DefaultSequenceCharSequence(gapsAtStart, internalCharSequence, gapsAtEnd, isWholeCharSequence);
        }
    }

    /**
     * Entry i is a shared gap-only sequence of length i, built as i gaps around an empty internal
     * sequence. The static block fills all 100 entries when the class loads.
     */
    private static SequenceCharSequence[] gapOnlyCache = new SequenceCharSequence[100];

    static {
        for (int i = 0; i < gapOnlyCache.length; i++) {
            gapOnlyCache[i] = withTerminalGaps(0, "", i);
        }
    }

    /**
     * Lengths 0 to 99 return the shared cached object, so callers get the same instance for equal
     * lengths. Larger lengths build a new object. A negative length fails on the array index
     * rather than with IllegalArgumentException.
     */
    public static SequenceCharSequence withOnlyGaps(int gapsAtStart) {
        if(gapsAtStart < gapOnlyCache.length) {
            return gapOnlyCache[gapsAtStart];
        }
        return withTerminalGaps(0, "", gapsAtStart);
    }

    /**
     * A null input throws, and an existing SequenceCharSequence is returned unchanged rather than
     * copied. Anything else is wrapped with no end gaps.
     */
    public static SequenceCharSequence valueOf(CharSequence characterSequence) {
        if(characterSequence == null) throw new IllegalArgumentException("null charSequence");
        if(characterSequence instanceof SequenceCharSequence) return (SequenceCharSequence) characterSequence;
        return withTerminalGaps(0, characterSequence, 0);
    }

    public abstract int count(char match);

    public abstract boolean contains(char c);

    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();
    
    /**
     * The attribute is tried before a child element of the same name, and 0 is returned when
     * neither exists. Non-numeric text throws NumberFormatException.
     */
    private static int getIntAttributeOrChild(Element element, String attName) {
        String s = element.getAttributeValue(attName);
        if(s == null) s = element.getChildText(attName);
        return s != null ? Integer.valueOf(s) : 0;
    }

    /**
     * Uses the XML-only path of readSequence, which may still read the binary form from a file
     * named in the element.
     */
    public static SequenceCharSequence fromXml(Element xml) throws XMLSerializationException {
        return readSequence(xml, null);
    }

    /**
     * Picks one of three forms. A default sequence whose internal part is XMLSerializable becomes
     * an xmlSerializedSequence child. If separateBigSequences is set and there are at least
     * 1,000,000 internal characters, the binary form goes to a temp file named in xmlFileData.
     * Otherwise the internal characters become the element text. Gap attributes are written only
     * when positive; the reader treats a missing one as 0.
     */
    public Element toXML(boolean separateBigSequences) throws XMLSerializationException {
        Element element = new Element("XMLSerialisableRootElement");
        boolean storeInXmlFile = true;
        int prefixGapLength = getLeadingGapsLength();
        int suffixGapLength = getTrailingGapsLength();
        if(this instanceof DefaultSequenceCharSequence && getInternalCharSequence() instanceof XMLSerializable) {
            element.addContent(XMLSerializer.classToXML("xmlSerializedSequence", (XMLSerializable)getInternalCharSequence()));
        }
        else {
            // The threshold counts internal characters only, so end gaps do not push a sequence
            // into the file form.
            if(separateBigSequences && getInternalSequenceLength() >= 1000000) {
                try {
                    File file = FileUtilities.createTempFile("SequenceCharSequence", ".dat", true);
                    FileOutputStream fos = new FileOutputStream(file);
                    GeneiousObjectOutputStream os = new GeneiousObjectOutputStream(new BufferedOutputStream(fos), 100);
                    try {
                        writeObject(os, ProgressListener.EMPTY);
                    }
                    finally {
                        // Closing in finally releases the file even when writeObject throws, for
                        // example on cancellation.
                        os.close();
                    }
                    element.setAttribute("xmlFileData", file.getPath());
                    // The binary form already carries both gap counts, so the gap attributes are
                    // skipped for the file case.
                    storeInXmlFile = false;
                }
                catch(IOException e) {
                    e.printStackTrace();
                    throw new XMLSerializationException(e);
                }
            }
            else {
                element.setText(getInternalCharSequence().toString());
            }
        }
        if(storeInXmlFile) {
            if(prefixGapLength > 0) element.setAttribute("gapPrefixLength", ""+prefixGapLength);
            if(suffixGapLength > 0) element.setAttribute("gapSuffixLength", ""+suffixGapLength);
        }
        return element;
    }

    /**
     * With separateBigSequences false no temp file is written, and any checked failure is rethrown
     * unchecked.
     */
    public Element toXML() {
        try {
            return toXML(false);
        }
        catch(XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Not supported. Instead, use the static method fromXml(Element element)
     *
     * @see                            #fromXml(org.jdom.Element)
     * @param element                  The element from which to read the fields
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }

    public abstract int getLeadingGapsLength();

    public abstract int getTrailingGapsLength();


    public abstract int getTrailingGapsStartIndex();

    public final boolean isAllGaps() {
        // An empty sequence with no leading gaps counts as all gaps, since 0 equals 0.
        return getLeadingGapsLength() == length();
    }

    public abstract char charAt(int index);

    /**
     * Index 0 here is the first internal character; the leading gap count is added before calling
     * charAt.
     */
    public char charAtIgnoringEndGaps(int index) { return charAt(index+getLeadingGapsLength()); }

    /**
     * The range is mapped onto the internal sequence by clamping. Example: 3 leading gaps, 5
     * internal chars and 2 trailing gaps, asked for (2,6). That gives begin 0, finish 3, new
     * leading gaps max(0,3-2)=1 and trailing max(0,6-3-5)=0. The result has length 1+3 = 4. A
     * range lying wholly inside one end gap returns a gap-only sequence of length end-start.
     */
    public SequenceCharSequence subSequence(int start, int end) {
        if(start < 0 || end < 0 || start > end || end > length()) throw new IndexOutOfBoundsException("Expected 0 <= start <= end <= "+length()+", got "+start+", "+end);
        else if(start == 0 && end == length()) return this;
        int gapStartLength = getLeadingGapsLength();
        int seqLength = getInternalSequenceLength();
        if(start >= gapStartLength+seqLength || end <= gapStartLength) return withTerminalGaps(0, "", end-start);
        CharSequence internal;
        int begin = Math.max(0, start-gapStartLength);
        int finish = Math.min(seqLength, end-gapStartLength);
        SequenceCharSequence result;
        boolean isWholeCharSequence;
        if(begin == 0 && finish == seqLength) {
            internal = getInternalCharSequence();
            isWholeCharSequence = true;
        }
        else {
            CharSequence internalCharSequence = getInternalCharSequence();
            // Text is cut with its own subSequence; any other type goes through
            // CharSequenceUtilities.
            if(internalCharSequence instanceof Text) {
                internal = internalCharSequence.subSequence(begin, finish);
            }
            else {
                internal = CharSequenceUtilities.subSequence(internalCharSequence, begin, finish);
            }
            isWholeCharSequence = false;
        }
        // The whole-sequence flag is true only when the full internal sequence was reused without
        // cutting.
        result = buildWithGaps(Math.max(0, gapStartLength-start), internal, Math.max(0, end-gapStartLength-seqLength), isWholeCharSequence);
        assert result.length() == end-start;
        return result;
    }

    public abstract CharSequence getInternalCharSequence();

    /**
     * Derived from the abstract gap counts, so subclasses need not store the internal length.
     */
    public int getInternalSequenceLength() {
        return length()-getLeadingGapsLength()-getTrailingGapsLength();
    }

    public final String toString() {
        return CharSequenceUtilities.toString(this);
    }

    /**
     * Hashes at most five internal characters and the two gap counts. The cost stays constant for
     * long sequences, but sequences that share those fields collide. Example: "ACGTACGT" with no
     * gaps hashes A, C, G, T, A, then 0 and 0.
     */
    public final int hashCode() {
        // only the first few internal characters are hashed, plus the end gap lengths
        int hash = 0;
        int iMax = length()-getLeadingGapsLength()-getTrailingGapsLength();
        if(iMax > 5) iMax = 5;
        for(int i=0; i < iMax; i++) {
            hash = 31 * hash + charAt(getLeadingGapsLength() + i);
        }
        hash = 31 * hash + getLeadingGapsLength();
        hash = 31 * hash + getTrailingGapsLength();
        return hash;
    }

    /**
     * Only other SequenceCharSequence objects can be equal, so a String with the same characters
     * never is.
     */
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof SequenceCharSequence)) return false;
        return CharSequenceUtilities.equals(this, (SequenceCharSequence)o);
    }

    /**
     * A Text internal sequence is returned as is; any other type is copied into a new Text through
     * toString.
     */
    private Text asText() {
        CharSequence internalCharSequence = getInternalCharSequence();
        if(internalCharSequence instanceof Text) return (Text)internalCharSequence;
        return new Text(internalCharSequence.toString());
    }

    /**
     * Splits on where offset falls: inside or at the leading gaps, at or after the trailing gaps,
     * or inside the internal part. An empty internal part matches the first branch. Gap-only
     * insertions only change gap counts. Otherwise the insertion's outer gaps on the side facing
     * the sequence join the end gap, and the gaps on its other side become internal characters.
     */
    public SequenceCharSequence insert(int offset, CharSequence insertion) {
        if(offset < 0 || offset > length()) throw new IndexOutOfBoundsException("Index="+offset+" but expected in range [0,"+length()+"]");
        int startGap = getLeadingGapsLength();
        int seqEnd = length()-getTrailingGapsLength();
        boolean allGaps = CharSequenceUtilities.isAllGaps(insertion);
        if(offset <= startGap) {
            int newGap = SequenceUtilities.getLeadingGapsLength(insertion);
            int newStartGap = newGap+offset;
            // When the whole sequence is gaps, the new internal part is the insertion without its
            // own end gaps. Example: 4 gaps with "-AC-" at 1 give leading 1+1=2, internal "AC" and
            // trailing (4-1)+(4-3)=4, which is 8 in total.
            if(startGap == length()) {
                int insertEnd = SequenceUtilities.getTrailingGapsStartIndex(insertion);
                return withTerminalGaps(newStartGap, new Text(insertion.subSequence(newGap, insertEnd).toString()), length()-offset+(insertion.length()-insertEnd));
            }
            else if(allGaps) return withTerminalGaps(getLeadingGapsLength()+insertion.length(), getInternalCharSequence(), getTrailingGapsLength());
            else {
                // Example: 3 leading gaps and internal "AC", inserting "-G" at 1. This gives
                // leading 1+1=2 and internal "G" plus "--" plus "AC". The old leading gaps after
                // the offset are rendered as gap characters inside the new internal text.
                return withTerminalGaps(newStartGap, new Text(insertion.subSequence(newGap, insertion.length()).toString()).concat(new Text(withTerminalGaps(startGap-offset, "", 0).toString())).concat(asText()), getTrailingGapsLength());
            }
        }
        else if(offset >= seqEnd) {
            if(allGaps) return withTerminalGaps(getLeadingGapsLength(), getInternalCharSequence(), getTrailingGapsLength()+insertion.length());
            else {
                int newGap = SequenceUtilities.getTrailingGapsStartIndex(insertion);
                int newEnd = length()-offset+(insertion.length()-newGap);
                // The old trailing gaps before the offset and the insertion up to its trailing-gap
                // start are added to the internal text. The trailing count becomes what remains
                // after the offset plus the insertion's own trailing gaps.
                Text withoutEndGap = asText().concat(new Text(withTerminalGaps(offset-seqEnd, "", 0).toString())).concat(new Text(insertion.subSequence(0, newGap).toString()));
                return withTerminalGaps(getLeadingGapsLength(), withoutEndGap, newEnd);
            }
        }
        else {
            // Inside the internal part the offset is shifted by the leading gap count, and the gap
            // counts stay as they are.
            Text result = asText().insert(offset-startGap, new Text(insertion.toString()));
            return withTerminalGaps(getLeadingGapsLength(), result, getTrailingGapsLength());
        }
    }

    public SequenceCharSequence delete(int deletionBegin, int deletionEnd) {
        // An empty range, begin equal to end, passes this check.
        if(deletionBegin < 0 || deletionEnd > length() || deletionBegin > deletionEnd) throw new IllegalArgumentException("Expected 0 <= deletionBegin < deletionEnd, but got "+deletionBegin+", "+deletionEnd);
        int startGap = getLeadingGapsLength();
        int seqEnd = length()-getTrailingGapsLength();
        // A deletion wholly inside the internal part is handled by Text.delete, and the gap counts
        // stay as they are.
        if(deletionBegin >= startGap && deletionEnd <= seqEnd) {
            Text result = asText().delete(deletionBegin-startGap, deletionEnd-startGap);
            return withTerminalGaps(getLeadingGapsLength(), result, getTrailingGapsLength());
        }
        else {
            // Clamping to the gap boundaries gives how much of each end gap falls in the range.
            // Example: 3 leading, 4 internal, 2 trailing, delete(1,5). Removed trailing is
            // max(5,7)-max(1,7)=0 and removed leading is min(5,3)-min(1,3)=2. The internal part is
            // cut from index 2, leaving 1+2+2 = 5 of the 9 characters.
            int removedEndGap = Math.max(deletionEnd,seqEnd)-Math.max(deletionBegin,seqEnd);
            int removedStartGap = Math.min(deletionEnd,startGap)-Math.min(deletionBegin,startGap);
            int newStartGap = getLeadingGapsLength()-removedStartGap;
            int newEndGap = getTrailingGapsLength()-removedEndGap;
            CharSequence internalSeq;
            // The internal part changes only when the range overlaps it; the range can cover all
            // of it, its start or its end.
            if(deletionEnd > startGap && deletionBegin < seqEnd) {
                if(deletionBegin <= startGap && deletionEnd >= seqEnd) {
                    internalSeq = new Text("");
                }
                else if(deletionBegin < startGap) {
                    internalSeq = asText().subtext(deletionEnd-startGap);
                }
                else {
                    internalSeq = asText().subtext(0,deletionBegin-startGap);
                }
            }
            else {
                internalSeq = getInternalCharSequence();
            }
            return withTerminalGaps(newStartGap, internalSeq, newEndGap);
        }
    }

    /**
     * Case-sensitive order from CharSequenceUtilities; final, so subclasses cannot make it
     * disagree with equalsIgnoreCase.
     */
    public final int compareTo(SequenceCharSequence o) {
        return CharSequenceUtilities.CASE_SENSITIVE_ORDER.compare(this, o);
    }

    public final boolean equalsIgnoreCase(SequenceCharSequence o) {
        return CharSequenceUtilities.equalsIgnoreCase(this, o);
    }

    /**
     * Both sides are turned into Strings first, so every call copies the whole sequence including
     * its gaps. It returns -1 when there is no match.
     */
    public int indexOf(CharSequence sequence) {
        return toString().indexOf(sequence.toString());
    }

    /**
     * Bounds are checked only in the two gap branches. An index between the end gaps returns false
     * without a check. A negative index always lands in the first branch and throws.
     */
    public boolean isEndGap(int index) {
        if(index < getLeadingGapsLength()) {
            if(index < 0) throwIndexOutOfBounds(index);
        }
        else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) throwIndexOutOfBounds(index);
        }
        else {
            return false;
        }
        return true;
    }

    void throwIndexOutOfBounds(int index) {
        throw new IndexOutOfBoundsException("Expected index in [0, "+length()+"), but got "+index);
    }

    /**
     * Returns true if the character is a gap.  Roughly equivalent of charAt(index) == '-' but this method
     * is able to take advantage of optimisations provided by isEndGap in some cases.
     *
     * @param index the index of the character
     * @return  True if the character is a gap.
     */
    public boolean isGap(int index) {
        // The end-gap test runs first, so charAt is reached only for internal positions.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Returns the code stored in flag bits 3 to 5: 3 to 7 for the compact classes, 2 for a
     * byte-backed internal sequence, 1 for an XMLSerializable internal sequence and 0 for plain
     * text. An ImmutableSequence or String internal sequence gets 0 before the XMLSerializable
     * test. writeObject treats 0 as a request to re-encode.
     */
    private static int getEncodingType(SequenceCharSequence sequence) {
        if(sequence instanceof Compact2BitDnaCharSequence) {
            return 4;
        }
        else if(sequence instanceof Compact2BitRnaCharSequence) {
            return 3;
        }
        else if(sequence instanceof Compact3BitCharSequence) {
            return 5;
        }
        else if(sequence instanceof Compact4BitCharSequence) {
            return 6;
        }
        else if(sequence instanceof Compact5BitCharSequence) {
            return 7;
        }
        else {
            assert !(sequence instanceof ImmutableSequence);
            CharSequence s = sequence.getInternalCharSequence();
            if(s instanceof ImmutableSequence) return 0;
            else if(s instanceof ByteBackedCharSequence) {
                return 2;
            }
            else if (s instanceof String) return 0;
            if(s instanceof XMLSerializable) return 1; // please serialise me nicely!
            return 0;
        }
    }

    /**
     * Rebuilds the internal sequence for codes 2 to 7 from the bytes written by writeObject. The
     * compact codes take the gap counts directly when any are positive. Code 2 ignores the gap
     * counts here. Any other code throws.
     */
    private static CharSequence createFromBytes(int type, byte[] bytes, int gapPrefixLength, int gapSuffixLength) {
        boolean hasGaps = gapPrefixLength > 0 || gapSuffixLength > 0;
        if(type == 2) {
            return new ByteBackedCharSequence(bytes);
        }
        else if(type == 3) {
            return hasGaps ? new Compact2BitRnaCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength) : new Compact2BitRnaCharSequence(bytes);
        }
        else if(type == 4) {
            return hasGaps ? new Compact2BitDnaCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength) : new Compact2BitDnaCharSequence(bytes);
        }
        else if(type == 5) {
            return hasGaps ? new Compact3BitCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength) : new Compact3BitCharSequence(bytes);
        }
        else if(type == 6) {
            return hasGaps ? new Compact4BitCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength) : new Compact4BitCharSequence(bytes);
        }
        else if(type == 7) {
            return hasGaps ? new Compact5BitCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength) : new Compact5BitCharSequence(bytes);
        }
        else {
            throw new IllegalArgumentException("type="+type);
        }
    }

    public void writeObject(GeneiousObjectOutputStream os, ProgressListener canceled) throws IOException {
        writeObject((DataOutput)os, canceled);
    }

    /**
     * Layout: one flags byte, then the leading and trailing gap ints if either is positive, then
     * the payload. The gap counts come from this object before any re-encoding. Example: gaps
     * present, code 4 and a 200-byte array give flags 128|64|32 = 224, then two ints, one length
     * byte and 200 bytes. Version bits are left as 0.
     */
    public void writeObject(DataOutput os, ProgressListener progressListener) throws IOException {
        // XMLSerializable charsequences are stored as XML.
        int gapPrefixLength = getLeadingGapsLength();
        int gapSuffixLength = getTrailingGapsLength();
        boolean hasGaps = gapPrefixLength > 0 || gapSuffixLength > 0;
        int flags = 0;
        SequenceCharSequence underlying = this;
        if(hasGaps) flags |= 1<<7;
        // if it won't be serialised efficiently, then reencode it so that it does.
        int type = getEncodingType(underlying);
        if(type == 0) {
            // Plain text is re-encoded into a compact form when SequenceBuilder can, so most
            // sequences go out as packed bytes. If the code is still 0 afterwards, the text is
            // written as UTF.
            underlying = SequenceBuilder.createCompactCharSequence(this);
            type = getEncodingType(underlying);
        }
        assert type >= 0 && type <= 7;
        flags |= type << 3;
        byte[] bytes = null;
        if(type >= 2) {
            if(type == 2) {
                bytes = ((ByteBackedCharSequence)underlying.getInternalCharSequence()).getBytes();
            }
            else {
                bytes = ((CompactCharSequence)underlying).getBytes();
            }
            if(bytes.length < 256) {
                // length < 256 => stored differently using only a byte rather than an integer
                flags |= 1<<6;
            }
        }
        os.write(flags);
        if(hasGaps) {
            os.writeInt(gapPrefixLength);
            os.writeInt(gapSuffixLength);
        }
        if(type == 0) {
            DataInputOutputUtilities.writeUTF(os, underlying.getInternalCharSequence().toString());
        }
        else if(type == 1) {
            // The internal sequence's own XML is formatted to a string and written as UTF, so
            // readSequence must parse it back.
            DataInputOutputUtilities.writeUTF(os, StringUtilities.formatElement(XMLSerializer.classToXML("x", (XMLSerializable)underlying.getInternalCharSequence())));
        }
        else {
            if(bytes.length < 256) {
                os.writeByte(bytes.length);
            }
            else {
                os.writeInt(bytes.length);
            }
            // Bytes go out in 16384-byte chunks. The listener is asked before every chunk but the
            // first, and a cancel throws IOException with the partial output left in the stream.
            int chunkSize = 16384;
            int start = 0;
            while(start < bytes.length) {
                if(start > 0 && progressListener.setProgress(((double)start)/bytes.length)) {
                    throw new IOException("Canceled");
                }
                os.write(bytes, start, Math.min(chunkSize, bytes.length - start));
                start += chunkSize;
            }
        }
    }

    public static SequenceCharSequence readObject(GeneiousObjectInputStream in) throws XMLSerializationException {
        return readObject((DataInput)in);
    }
    
    /**
     * Reads the underlying sequence from a stream.
     */
    public static SequenceCharSequence readObject(DataInput in) throws XMLSerializationException {
        return readSequence(null, in);
    }

    /**
     * The XML path and the stream path meet here. An element with a name child is read as an
     * ImmutableSequence. An element with xmlFileData opens that file and continues as a stream.
     * Any other element goes to the plain XML branch. Stream reads check for the ImmutableSequence
     * header before decoding flags.
     */
    private static SequenceCharSequence readSequence(Element xml, DataInput in) throws XMLSerializationException {
        if(xml != null && xml.getChild("name") != null) { //oo hoo, nasty way to do it
            return ImmutableSequence.immutableSequenceFromXML(xml);
        }
        CharSequence underlying;
        int gapPrefixLength, gapSuffixLength;
        try {
            if(xml != null) {
                String xmlFileData = xml.getAttributeValue("xmlFileData");
                if(xmlFileData != null) {
                    in = new GeneiousObjectInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(new File(xmlFileData))));
                }
            }
            if(in != null) {
                byte flags = in.readByte();
                if(ImmutableSequenceImplementation.isImmutableSequenceHeader(flags)) {
                    return ImmutableSequenceImplementation.readObject(in, flags);
                }

                int version = flags&7;
                if(version < 0) {
                    throw new RuntimeException("Future sequence version "+version + ". Core Geneious should have caught this earlier");
                }
                boolean hasGaps = (flags&(1<<7)) != 0;
                if(hasGaps) {
                    gapPrefixLength = in.readInt();
                    gapSuffixLength = in.readInt();
                }
                else {
                    gapPrefixLength = gapSuffixLength = 0;
                }
                // Bits 3 to 5 hold the code chosen by getEncodingType in writeObject.
                int type =(byte)((flags&(7<<3))>>3);
                if(type == 0) {
                    underlying = withTerminalGaps(gapPrefixLength, DataInputOutputUtilities.readUTF(in), gapSuffixLength);
                }
                else if(type == 1) {
                    underlying = withTerminalGaps(gapPrefixLength, (CharSequence)XMLSerializer.classFromXML(parseXml(DataInputOutputUtilities.readUTF(in))), gapSuffixLength);
                }
                else {
                    // length < 256 => stored differently using only a byte rather than an integer
                    boolean storeLengthAsByte = (flags&(1<<6)) != 0;
                    int length = storeLengthAsByte ? in.readByte() : in.readInt();
                    // readByte is signed, so lengths 128 to 255 come back from -128 to -1; adding
                    // 256 restores them, for example -56 becomes 200.
                    if(length < 0) length += 256; // if readByte() returned negative number
                    byte[] bytes;
                    try {
                        // A length too large to allocate is reported as a serialization failure
                        // instead of an OutOfMemoryError.
                        bytes = new byte[length];
                    }
                    catch(OutOfMemoryError e) {
                        throw new XMLSerializationException(e.getMessage());
                    }
                    in.readFully(bytes);
                    underlying = createFromBytes(type, bytes, gapPrefixLength, gapSuffixLength);
                }
            }
            else {
                // old version of saving Sequences - worst performance
                Element serializableElement = xml.getChild("xmlSerializedSequence");
                // Gap counts may be attributes or child elements, and both default to 0.
                gapPrefixLength = getIntAttributeOrChild(xml, "gapPrefixLength");
                gapSuffixLength = getIntAttributeOrChild(xml, "gapSuffixLength");
                // Falls back in order: a serialized child, then a sequence child, a string child
                // and finally the element's own text, which toXML writes for the plain form.
                underlying = serializableElement != null ?
                                 withTerminalGaps(gapPrefixLength, (CharSequence)XMLSerializer.classFromXML(serializableElement), gapSuffixLength) :
                                 (CharSequence)xml.getChildText("sequence");
                if(underlying == null) underlying = xml.getChildText("string");
                if(underlying == null) underlying = xml.getText();
            }
        }
        catch(IOException e) {
            throw new XMLSerializationException(e);
        }
        // Results that are already sequences keep their gaps. An XMLSerializable internal sequence
        // is wrapped by valueOf, which adds no gaps. Everything else is compacted together with
        // the decoded gap counts.
        if(underlying instanceof SequenceCharSequence) {
            return (SequenceCharSequence)underlying;
        }
        else {
            if (underlying instanceof XMLSerializable) {
                return SequenceCharSequence.valueOf(underlying);
            }
            return SequenceBuilder.compactSequence(underlying, gapPrefixLength, gapSuffixLength, false);
        }
    }

    /**
     * A single builder is shared by all callers, which is why the parse holds its lock.
     */
    private static Element parseXml(String s) throws XMLSerializationException {
        try {
            synchronized (xmlBuilder) { //Not thread safe
                return xmlBuilder.build(new StringReader(s)).getRootElement();
            }
        } catch(JDOMException e) {
            throw new XMLSerializationException(e);
        } catch(IOException e) {
            throw new RuntimeException(e); //string reader not throw IO
        }
    }

    /**
     * Counts the gaps in a range of this sequence, including end gaps and gaps inside the underlying sequence.
     *
     * @param sequenceStart the inner index of the first char in the subsequence that you want to count gaps in
     * @param sequenceStop the inner index of the last char in the subsequence that you want to count gaps in
     * @return the number of gaps in the subsequence
     */
    public int countGaps(int sequenceStart, int sequenceStop) {
        int result = 0;
        // When the range falls inside one end gap, every position in it is a gap, so the count is
        // its width with no scan.
        if(sequenceStop < getLeadingGapsLength() || sequenceStart >= getTrailingGapsStartIndex()) { // both inside the same gap
            return sequenceStop-sequenceStart;
        }
        if(sequenceStart < getLeadingGapsLength()) {
            result += getLeadingGapsLength()-sequenceStart;
            sequenceStart = getLeadingGapsLength();
        }
        if(sequenceStop > getTrailingGapsStartIndex()) {
            result += sequenceStop - getTrailingGapsStartIndex();
            sequenceStop = getTrailingGapsStartIndex();
        }
        for(int i=sequenceStart; i < sequenceStop; i++) {
            char base = charAt(i);
            if(base == '-') {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Returns the number of bases, excluding gaps in this sequence
     * 
     * @return number of bases
     */
    public int getUngappedLength() {
        // Counts gaps over the whole sequence. Example: 2 leading gaps, internal "A-CG" and 1
        // trailing gap give 7 - 4 = 3.
        int length = length();
        return length - countGaps(0, length);
    }
}

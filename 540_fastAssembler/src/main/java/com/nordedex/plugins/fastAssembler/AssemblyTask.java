/*
 * Represents one sequence placed in an assembly. It holds the source document or an overriding
 * char sequence, its placement (position, backward offset, trim and contig bounds), and a byte of
 * boolean flags. getOrientedSequence and getLength read from charSequence when it is set, and
 * otherwise from the document, reverse-complementing when the reversed flag is on. writeTo and
 * readFrom serialise every field in one fixed order, so the two must change together. Instances
 * sort through compareTo by position, then by descending positionOffsetBackwards, then by end.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.IOException;
import java.io.StringReader;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

class AssemblyTask implements Comparable{
    /**
     * May be null. writeReferencedSequence records whether it is present with a leading boolean.
     */
    SequenceAlignmentDocument.ReferencedSequence referencedSequence;
    SequenceDocument sequence;
    /**
     * when set, returned as is by getOrientedSequence() instead of the document's sequence
     */
    SequenceCharSequence charSequence;
    /**
     * getEnd adds internalGaps.c() to the sequence length. It must be non-null before getEnd or
     * writeTo is called.
     */
    com.nordedex.geneious.common.a.a internalGaps;
    int position;
    public int positionOffsetBackwards;
    int leftTrim;
    /**
     * Holds the FLAG_ bits below. Each setter adds or subtracts a bit only when that bit's state
     * actually changes, so the arithmetic never carries into a neighbouring bit.
     */
    private byte flags;
    private static final int FLAG_FIRST = 1;
    private static final int FLAG_REVERSED = 2;
    private static final int FLAG_CIRCULAR = 4;
    private static final int FLAG_ADDED = 8;
    private static final int FLAG_TRIMMED = 16;

    public int contigStart = -1;
    public int contigEnd;
    public int copyCount = 1;
    public int sourceIndex = -1;
    int overlapLength;
    int gapCount;
    com.nordedex.geneious.common.a.a refSeqGaps;
    public int joinIndex;
    public AssemblyData.AssemblyInfo assemblyInfo;

    /**
     * A new task starts with only the circular bit set (flags == 4). readFrom overwrites this with
     * the stored byte.
     */
    public AssemblyTask() {
        setCircular(true);
    }

    public SequenceCharSequence getOrientedSequence() {
        if(charSequence != null)
            return charSequence;
        SequenceCharSequence result = sequence.getCharSequence();
        if(isReversed()) {
            // ImmutableSequence supplies its own reverseComplement. Any other sequence goes
            // through SequenceUtilities, and the result is cast back to SequenceCharSequence.
            if(result instanceof ImmutableSequence)
                return ((ImmutableSequence)result).reverseComplement();
            else
                return (SequenceCharSequence) SequenceUtilities.reverseComplement(result);
        } else
            return result;
    }

    /**
     * Mirrors getOrientedSequence's source choice. Reversal does not change the length, so the
     * reversed flag is not consulted.
     */
    public int getLength() {
        if(charSequence != null)
            return charSequence.length();
        return sequence.getSequenceLength();
    }

    /**
     * Orders by position ascending, then by larger positionOffsetBackwards first, then by getEnd
     * ascending. For example, with both positions at 100 and offsets 3 and 5, result is -2 and 2
     * is returned, so the task with offset 5 sorts first.
     */
    public int compareWith(AssemblyTask other) {

        int a, b;

        a = position;
        b = other.position;
        int result = a-b;
        if(result != 0)
            return result;

        a = positionOffsetBackwards;
        b = other.positionOffsetBackwards;
        result = a-b;
        if(result != 0)
            return -result;

        a = getEnd();
        b = other.getEnd();
        return a-b;

    }

    public int getEnd() {
        return internalGaps.c()+getLength();
    }

    /**
     * Field order here must match readFrom exactly. The offset check runs after the offset is
     * written, so when it throws, the stream already holds a partial record.
     */
    public void writeTo(GeneiousObjectOutputStream out) throws IOException {
        writeReferencedSequence(referencedSequence, out);
        out.writeSequence(sequence, ProgressListener.EMPTY);
        // Presence marker that readFrom uses to decide whether a char sequence follows.
        out.writeBoolean(charSequence != null);
        if(charSequence != null)
            charSequence.writeObject(out, ProgressListener.EMPTY);
        internalGaps.a(out);
        refSeqGaps.a(out);
        out.writeInt(position);
        out.writeInt(positionOffsetBackwards);
        if(positionOffsetBackwards < 0)
            throw new IllegalStateException("positionOffsetBackwards=" + positionOffsetBackwards+" but should never be less than 0");
        out.writeInt(leftTrim);

        out.writeByte(flags);

        out.writeInt(contigStart);
        out.writeInt(contigEnd);
        out.writeInt(copyCount);
        out.writeInt(sourceIndex);
        out.writeInt(overlapLength);
        out.writeInt(gapCount);
        out.writeInt(joinIndex);
    }

    /**
     * Starts from a fresh task, whose default circular bit is then replaced by the stored flags
     * byte.
     */
    public static AssemblyTask readFrom(GeneiousObjectInputStream in) throws IOException {
        AssemblyTask result = new AssemblyTask();

        result.referencedSequence = readReferencedSequence(in);
        result.sequence = in.readSequence();
        if(in.readBoolean()) {
            try {
                result.charSequence = SequenceCharSequence.readObject(in);
            } catch (XMLSerializationException e) {
                // The XML error is rethrown as an IOException carrying only its message.
                throw new IOException(e.getMessage());
            }
        } else {
            result.charSequence = null;
        }
        result.internalGaps = com.nordedex.geneious.common.a.a.a(in);
        result.refSeqGaps = com.nordedex.geneious.common.a.a.a(in);
        result.position = in.readInt();
        result.positionOffsetBackwards = in.readInt();
        // Rejects the same negative offset that writeTo refuses to write.
        if(result.positionOffsetBackwards < 0)
            throw new IOException("Unexpected result ("+result.positionOffsetBackwards+") when reading data from temporary file. The most likely cause of this is either a faulty disk drive or faulty memory. We recommend running disk and memory checks on your machine.");
        result.leftTrim = in.readInt();

        result.flags = in.readByte();

        result.contigStart = in.readInt();
        result.contigEnd = in.readInt();
        result.copyCount = in.readInt();
        result.sourceIndex = in.readInt();
        result.overlapLength = in.readInt();
        result.gapCount = in.readInt();
        result.joinIndex = in.readInt();

        return result;
    }

    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();

    /**
     * FastSaxBuilder is one shared static instance, so parsing is serialised on it. JDOM failures
     * become XMLSerializationException, and I/O failures become RuntimeException.
     */
    private static Element parseXml(String xmlString) throws XMLSerializationException {
        try {
            synchronized(xmlBuilder)
            {
                return xmlBuilder.build(new StringReader(xmlString)).getRootElement();
            }
        } catch (JDOMException e) {
            throw new XMLSerializationException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeReferencedSequence(SequenceAlignmentDocument.ReferencedSequence referencedSequence, GeneiousObjectOutputStream out) throws IOException {
        out.writeBoolean(referencedSequence != null);
        if(referencedSequence != null) {
            // The document is stored as its URN string followed by the index within the sequence
            // list document.
            out.writeUTF(referencedSequence.getReferencedDocument().getURN().toString());
            out.writeInt(referencedSequence.getIndexInSequenceListDocument());
        }
    }

    /**
     * Both the URN and the index are read before the lookup, so the stream stays aligned even when
     * null is returned because the URN no longer resolves to a document.
     */
    private static SequenceAlignmentDocument.ReferencedSequence readReferencedSequence(GeneiousObjectInputStream in) throws IOException {
        boolean hasReferenceSequence = in.readBoolean();
        if(!hasReferenceSequence)
            return null;
        String refrenceSequenceUrnStr = in.readUTF();
        int refrenceSequenceIndex = in.readInt();
        AnnotatedPluginDocument refrencedDoc = null;
        try
        {
            refrencedDoc = DocumentUtilities.getDocumentByURN(new URN(refrenceSequenceUrnStr));
        }
        catch (MalformedURNException ex) {
            throw new IOException(ex.getMessage());
        }
        if(refrencedDoc == null) {
            return null;
        }
        return new SequenceAlignmentDocument.ReferencedSequence(refrencedDoc, refrenceSequenceIndex);
    }

    @Override
    public String toString()
    {
        return "FastReferenceAssemblySequenceAndPosition{" +
                "internalGaps=" + internalGaps +
                ", position=" + position +
                ", positionOffsetBackwards=" + positionOffsetBackwards +
                ", reversed="+isReversed()+
                ", refSeqGaps=" + refSeqGaps +
                '}';
    }


    public boolean isFirst() {
        return (this.flags & FLAG_FIRST) != 0;
    }

    /**
     * For example, with flags at 4, setFirst(true) makes it 5; a second setFirst(true) leaves it
     * at 5 because the state is already set.
     */
    public void setFirst(boolean value) {
        if(value != isFirst()) {
            if(value)
                this.flags += FLAG_FIRST;
            else
                this.flags -= FLAG_FIRST;
        }
    }

    public boolean isReversed() {
        return (this.flags & FLAG_REVERSED) != 0;
    }

    public void setReversed(boolean value) {
        if(value != isReversed()) {
            if(value)
                this.flags += FLAG_REVERSED;
            else
                this.flags -= FLAG_REVERSED;
        }
    }

    public boolean isCircular() {
        return (this.flags & FLAG_CIRCULAR) != 0;
    }

    public void setCircular(boolean value) {
        if(value != isCircular()) {
            if(value)
                this.flags += FLAG_CIRCULAR;
            else
                this.flags -= FLAG_CIRCULAR;
        }
    }

    public boolean isAdded() {
        return (this.flags & FLAG_ADDED) != 0;
    }

    public void setAdded(boolean value) {
        if(value != isAdded()) {
            if(value)
                this.flags += FLAG_ADDED;
            else
                this.flags -= FLAG_ADDED;
        }
    }

    public boolean isTrimmed() {
        return (this.flags & FLAG_TRIMMED) != 0;
    }

    public void setTrimmed(boolean value) {
        if(value != isTrimmed()) {
            if(value)
                this.flags += FLAG_TRIMMED;
            else
                this.flags -= FLAG_TRIMMED;
        }
    }

    /**
     * Casts its argument to AssemblyTask, so comparing with any other type throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return this.compareWith((AssemblyTask) o);
    }
}

/*
 * Holds one read's placement in an assembly (its source sequence, optional override characters,
 * gaps, contig index, offset and flags) and derives its oriented characters, lengths and sort
 * order from them. It also round-trips itself through a binary object stream. write and read must
 * stay field-for-field in the same order, including the presence booleans that come before each
 * optional part. The referenced sequence is stored as a document URN plus an index and is resolved
 * back to a document by URN lookup when read.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.contig.ContigGaps;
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

import jebl.util.ProgressListener;

/**
 * Represents one sequence read in an assembly.
 * <p>
 * If {@link #charSequence} is null, the sequence is obtained from {@link #sequenceDocument}
 * and reverse-complemented when {@link #reversed} is set.
 * <p>
 * If {@link #charSequence} is non-null, it is used as is and {@link #reversed} has no effect on it.
 */
 class AssemblyRead implements Comparable<AssemblyRead> {
    /**
     * Optional; written as a presence flag, then an optional URN and an index.
     */
    SequenceAlignmentDocument.ReferencedSequence referencedSequence;
    SequenceDocument sequenceDocument;
    SequenceCharSequence charSequence;
    /**
     * Must be non-null before getGappedLength or write, since both dereference it.
     */
    ContigGaps gaps;
    int contigIndex;
    public int offset;
    int sourceIndex;
    public boolean reversed; // whether the read is reverse-complemented
    public boolean enabled = true;
    public int mappedIndex = -1;
    public int extent;

    public AssemblyRead() {
    }

    /**
     * The reverse complement is rebuilt on every call and is not cached, so callers that loop
     * should keep the result.
     */
    public SequenceCharSequence getOrientedCharSequence() {
        if (charSequence != null) {
            return charSequence;
        }
        SequenceCharSequence original = sequenceDocument.getCharSequence();
        if (reversed) {
            // ImmutableSequence supplies its own reverseComplement; any other implementation goes
            // through SequenceUtilities and is cast back.
            if (original instanceof ImmutableSequence) {
                return ((ImmutableSequence) original).reverseComplement();
            }
            return (SequenceCharSequence) SequenceUtilities.reverseComplement(original);
        }
        return original;
    }

    /**
     * Ungapped length; reversing does not change it, so reversed is not consulted.
     */
    public int getLength() {
        if (charSequence != null) {
            return charSequence.length();
        }
        return sequenceDocument.getSequenceLength();
    }

    /**
     * Compares this AssemblyRead with another one.
     * Reads are sorted by contig index, then by descending offset, then by gapped length.
     *
     * @param o the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object
     *         is less than, equal to, or greater than the specified object.
     */
    public int compareTo(AssemblyRead o) {
        int cmp = contigIndex - o.contigIndex;
        if (cmp != 0) {
            return cmp;
        }
        // Example: same contig, offsets 10 and 5 give cmp 5 and a result of -5, so the read at
        // offset 10 sorts first.
        cmp = offset - o.offset;
        if (cmp != 0) {
            return -cmp;
        }
        return getGappedLength() - o.getGappedLength();
    }

    /**
     * Example: 100 bases carrying 3 gap characters give 103.
     */
    public int getGappedLength() {
        return gaps.getTotalLengthOfGaps() + getLength();
    }

    public void write(GeneiousObjectOutputStream out) throws IOException {
        writeReference(referencedSequence, out);
        out.writeSequence(sequenceDocument, ProgressListener.EMPTY);
        // This flag tells read whether override characters follow.
        out.writeBoolean(charSequence != null);
        if (charSequence != null) {
            charSequence.writeObject(out, ProgressListener.EMPTY);
        }
        gaps.writeObject(out);
        // These primitives must be read back in exactly this order.
        out.writeInt(contigIndex);
        out.writeInt(offset);
        out.writeInt(sourceIndex);
        out.writeBoolean(reversed);
        out.writeBoolean(enabled);
        out.writeInt(mappedIndex);
        out.writeInt(extent);
    }

    /**
     * XMLSerializationException is rethrown as IOException that keeps only the message.
     */
    public static AssemblyRead read(GeneiousObjectInputStream in) throws IOException {
        AssemblyRead read = new AssemblyRead();
        read.referencedSequence = readReference(in);
        read.sequenceDocument = in.readSequence();
        if (in.readBoolean()) {
            try {
                read.charSequence = SequenceCharSequence.readObject(in);
            } catch (XMLSerializationException e) {
                throw new IOException(e.getMessage());
            }
        } else {
            read.charSequence = null;
        }
        read.gaps = ContigGaps.readObject(in);
        read.contigIndex = in.readInt();
        read.offset = in.readInt();
        read.sourceIndex = in.readInt();
        read.reversed = in.readBoolean();
        read.enabled = in.readBoolean();
        read.mappedIndex = in.readInt();
        read.extent = in.readInt();
        return read;
    }

    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();

    /**
     * Format: present flag; if present, a document flag, the URN text when a document exists, then
     * the index, which is written even without a document.
     */
    private static void writeReference(SequenceAlignmentDocument.ReferencedSequence referencedSequence, GeneiousObjectOutputStream out) throws IOException {
        out.writeBoolean(referencedSequence != null);
        if (referencedSequence != null) {
            AnnotatedPluginDocument referencedDoc = referencedSequence.getReferencedDocument();
            out.writeBoolean(referencedDoc != null);
            if (referencedDoc != null) {
                out.writeUTF(referencedDoc.getURN().toString());
            }
            out.writeInt(referencedSequence.getIndexInSequenceListDocument());
        }
    }

    /**
     * When no URN was written, the reference is rebuilt with a null document but keeps its index.
     */
    private static SequenceAlignmentDocument.ReferencedSequence readReference(GeneiousObjectInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        AnnotatedPluginDocument doc = null;
        if (in.readBoolean()) {
            String urnString = in.readUTF();
            try {
                doc = DocumentUtilities.getDocumentByURN(new URN(urnString));
            } catch (MalformedURNException e) {
                throw new IOException(e.getMessage());
            }
        }
        return new SequenceAlignmentDocument.ReferencedSequence(doc, in.readInt());
    }
}

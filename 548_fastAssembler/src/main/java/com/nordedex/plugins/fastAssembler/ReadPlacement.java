/*
 * Records one read's placement in a contig: its sequence document and optional stored sequence,
 * start position, rank and score, orientation, inclusion flag, contig index and depth. Placements
 * sort by rank ascending, then by score descending, then by end position ascending. write and read
 * handle the same fields in the same order, so a change to one must be mirrored in the other;
 * finish is not part of that stream.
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

import jebl.util.ProgressListener;

import unnamed.fD;

class ReadPlacement implements Comparable<ReadPlacement> {
    SequenceAlignmentDocument.ReferencedSequence referencedSequence;
    SequenceDocument document;
    SequenceCharSequence charSequence;
    fD start;
    fD finish;
    int rank;
    public int score;
    int order;
    public boolean reversed;
    public boolean included = true;
    public int contigIndex = -1;
    public int depth;

    public ReadPlacement() {
    }

    public SequenceCharSequence getCharSequence() {
        // A stored sequence is returned as it is, without reverse-complementing, even when
        // reversed is set.
        if (charSequence != null) {
            return charSequence;
        }
        // This local shadows the field, so the derived sequence is rebuilt on every call and never
        // cached.
        SequenceCharSequence charSequence = document.getCharSequence();
        if (reversed) {
            // ImmutableSequence provides its own reverse complement; other sequences go through
            // SequenceUtilities.
            if (charSequence instanceof ImmutableSequence) {
                return ((ImmutableSequence)charSequence).reverseComplement();
            } else {
                return (SequenceCharSequence) SequenceUtilities.reverseComplement(charSequence);
            }

        }
        return charSequence;
    }

    public int getLength() {
        // Reverse-complementing keeps the length, so the document's length also serves for
        // reversed reads.
        if (charSequence != null) {
            return charSequence.length();
        }
        return document.getSequenceLength();
    }

    /**
     * For example, with equal ranks and scores of 10 and 7, the difference 3 is negated to -3,
     * which puts the higher score first; equal scores fall back to the end position.
     */
    public int compareTo(ReadPlacement readPlacement2) {
        int diff = rank - readPlacement2.rank;

        if (diff != 0) {
            return diff;
        }

        diff = score - readPlacement2.score;

        if (diff != 0) {
            return -diff;
        }

        return getEnd() - readPlacement2.getEnd();
    }


    public int getEnd() {
        // Adds the read length, whether stored or from the document, to start.c().
        return start.c() + getLength();
    }

    public void write(GeneiousObjectOutputStream out) throws IOException {
        writeReferencedSequence(referencedSequence, out);
        out.writeSequence(document, ProgressListener.EMPTY);
        // A flag comes before the optional stored sequence so that read knows whether one follows.
        out.writeBoolean(charSequence != null);
        if (charSequence != null) {
            charSequence.writeObject(out, ProgressListener.EMPTY);
        }
        start.a(out);
        out.writeInt(rank);
        out.writeInt(score);
        out.writeInt(order);
        out.writeBoolean(reversed);
        out.writeBoolean(included);
        out.writeInt(contigIndex);
        out.writeInt(depth);
    }

    public static ReadPlacement read(GeneiousObjectInputStream in) throws IOException {
        ReadPlacement placement = new ReadPlacement();
        placement.referencedSequence = readReferencedSequence(in);
        placement.document = in.readSequence();
        boolean hasCharSequence = in.readBoolean();
        if (hasCharSequence) {
            try {
                placement.charSequence = SequenceCharSequence.readObject(in);
            } catch (XMLSerializationException e) {
                // The XML error is rethrown as an IOException that carries only its message.
                throw new IOException(e.getMessage());
            }
        } else {
            placement.charSequence = null;
        }
        // Must match the layout that start.a(out) wrote.
        placement.start = fD.a(in);
        placement.rank = in.readInt();
        placement.score = in.readInt();
        placement.order = in.readInt();
        placement.reversed = in.readBoolean();
        placement.included = in.readBoolean();
        placement.contigIndex = in.readInt();
        placement.depth = in.readInt();

        return placement;
    }

    private static final FastSaxBuilder saxBuilder = new FastSaxBuilder();


    private static void writeReferencedSequence(SequenceAlignmentDocument.ReferencedSequence referencedSequence, GeneiousObjectOutputStream out) throws IOException {
        // The layout is a presence flag, then a document flag followed by the document's URN
        // string, then the index in the sequence list document.
        out.writeBoolean(referencedSequence != null);
        if(referencedSequence != null){
            AnnotatedPluginDocument doc = referencedSequence.getReferencedDocument();
            out.writeBoolean(doc != null);
            if (doc != null) {
                out.writeUTF(doc.getURN().toString());
            }
            out.writeInt(referencedSequence.getIndexInSequenceListDocument());
        }
    }

    private static SequenceAlignmentDocument.ReferencedSequence readReferencedSequence(GeneiousObjectInputStream in) throws IOException {
        boolean hasReferencedSequence = in.readBoolean();
        if(hasReferencedSequence){
            AnnotatedPluginDocument referenced = null;
            boolean hasRef = in.readBoolean();
            if (hasRef) {
                String urnStr = in.readUTF();
                try {
                    // The document is looked up by URN at read time, so the result depends on what
                    // DocumentUtilities can find then.
                    referenced = DocumentUtilities.getDocumentByURN(new URN(urnStr));
                } catch (MalformedURNException e) {
                    // A malformed URN becomes an IOException with the same message.
                    throw new IOException(e.getMessage());
                }
            }
            return new SequenceAlignmentDocument.ReferencedSequence(referenced, in.readInt());
        }
        else{
            return null;
        }
    }

}

/*
 * Holds one read placed in a contig: where its bases come from, its gaps, and its group, offset,
 * trim and orientation. Bases come from the read's own charSequence when present, otherwise from
 * the source document, reverse complemented if the reverse flag is set. Reads sort by group, then
 * by offset, then by end. write and read store and restore every field except spanCopy in a fixed
 * binary order, so a change to one must be matched in the other.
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

import unnamed.GapList;

/*
* Represents a sequence that is part of a contig.
*/
class SequenceRead implements Comparable<SequenceRead> {
    /** Reference to the Geneious document of the original sequence. Can be null. */
    SequenceAlignmentDocument.ReferencedSequence referencedSequence;
    /** The Geneious document of the original sequence. Used when charSequence is null. */
    SequenceDocument sequenceDocument;
    /** Directed sequence character array. If null, the sequence is read from sequenceDocument. */
    SequenceCharSequence charSequence;
    
    /** Gaps of this read. */
    GapList range;

    /** group of this read */
    int group;
    /**  offset of this read from its contig */
    public int offset;
    /** bases to trim off the end of the sequence */
    int trim;
    /** whether this sequence is reverse complemented relative to the source document*/
    public boolean reverse;
    public boolean enabled = true;
    public int sourceIndex = -1;
    public int rank;

    GapList spanCopy;

    public SequenceRead() {
    }

    /**
     * charSequence is returned as it is, with no reverse complement; the reverse flag is applied
     * only to bases taken from the document.
     */
    public SequenceCharSequence getSequence() {
        if(charSequence != null) {
            return charSequence;
        } else {
            final SequenceCharSequence s = sequenceDocument.getCharSequence();
            if(reverse) {
                // ImmutableSequence is complemented with its own method, and any other sequence
                // through SequenceUtilities with the result cast back.
                if(s instanceof ImmutableSequence) {
                    return ((ImmutableSequence)s).reverseComplement();
                } else {
                    return (SequenceCharSequence)SequenceUtilities.reverseComplement(s);
                }
                    
            } else {
                return s;
            }
        }
    }

    /**
     * Uses the same source choice as getSequence; reverse complementing does not change length, so
     * the flag is not needed here.
     */
    public int getLength() {
        return charSequence != null
                ? charSequence.length()
                : sequenceDocument.getSequenceLength();
    }

    /**
     * Ascending by group, then descending by offset, then ascending by end: within one group,
     * offsets 5 and 8 put the read with offset 8 first.
     */
    public int compareTo(SequenceRead o) {
        int result = group - o.group;
        if(result != 0) return result;
        result = offset - o.offset;
        if(result != 0) return -result;
        return getEnd() - o.getEnd();
    }

    public int getEnd() {
        // Position comes from the gap list's offset, not the offset field, and the ungapped length
        // is added.
        return range.getOffset() + (getLength());
    }

    public void write(GeneiousObjectOutputStream dos) throws IOException {
        writeReferencedSequence(referencedSequence, dos);
        dos.writeSequence(sequenceDocument, ProgressListener.EMPTY);
        // The presence flag lets read know whether a charSequence follows.
        dos.writeBoolean(charSequence != null);
        if(charSequence != null) {
            charSequence.writeObject(dos, ProgressListener.EMPTY);
        }
        range.write(dos);
        dos.writeInt(group);
        dos.writeInt(offset);
        dos.writeInt(trim);
        dos.writeBoolean(reverse);
        dos.writeBoolean(enabled);
        dos.writeInt(sourceIndex);
        dos.writeInt(rank);
    }

    /**
     * Reads fields in exactly the order write emits them; a serialization failure in the char
     * sequence is rethrown as IOException carrying only its message.
     */
    public static SequenceRead read(GeneiousObjectInputStream dis) throws IOException {
        SequenceRead result = new SequenceRead();
        result.referencedSequence = readReferencedSequence(dis);
        result.sequenceDocument = dis.readSequence();
        if(dis.readBoolean()) {
            try {
                result.charSequence = SequenceCharSequence.readObject(dis);
            } catch (XMLSerializationException e) {
                throw new IOException(e.getMessage());
            }
        } else {
            result.charSequence = null;
        }
        result.range = GapList.read(dis);
        result.group = dis.readInt();
        result.offset = dis.readInt();
        result.trim = dis.readInt();
        result.reverse = dis.readBoolean();
        result.enabled = dis.readBoolean();
        result.sourceIndex = dis.readInt();
        result.rank = dis.readInt();
        return result;
    }

    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();


    /**
     * Writes a presence flag for the reference, then a flag and URN for its document, then its
     * index in the sequence list.
     */
    private static void writeReferencedSequence(
        SequenceAlignmentDocument.ReferencedSequence rs, GeneiousObjectOutputStream out) throws IOException
    {
        out.writeBoolean(rs != null);
        if(rs != null) {
            AnnotatedPluginDocument doc = rs.getReferencedDocument();
            out.writeBoolean(doc != null);
            if(doc != null) {
                out.writeUTF(doc.getURN().toString());
            }
            out.writeInt(rs.getIndexInSequenceListDocument());
        }
    }

    private static SequenceAlignmentDocument.ReferencedSequence readReferencedSequence(GeneiousObjectInputStream in)
        throws IOException
    {
        if(!in.readBoolean()) return null;
        AnnotatedPluginDocument doc = null;
        if(in.readBoolean()) {
            String urn = in.readUTF();
            try {
                // The document is looked up by URN at read time, and a malformed URN becomes an
                // IOException.
                doc = DocumentUtilities.getDocumentByURN(new URN(urn));
            } catch (MalformedURNException e) {
                throw new IOException(e.getMessage());
            }
        }
        // With no stored document, the reference is rebuilt with a null document and the stored
        // index.
        return new SequenceAlignmentDocument.ReferencedSequence(doc, in.readInt());
    }
}

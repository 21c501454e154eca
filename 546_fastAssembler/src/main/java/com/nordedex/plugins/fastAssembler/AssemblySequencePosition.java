/*
 * Holds one sequence placed in a reference assembly, along with its placement, gap lists, trim and
 * offset fields and two flags. getCharSequence and getLength use a stored char sequence when one
 * is set, and otherwise fall back to the sequence document. Instances sort by position, then by
 * positionOffsetBackwards in descending order, then by getEnd. write and read serialize every
 * field except alignmentStatus in one fixed order, so each change to one must be mirrored in the
 * other. A referenced sequence is stored as presence flags, an optional URN string and an index,
 * and read looks the document up again by that URN.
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

import unnamed.GapList;

/**
* A FastReferenceAssembly-specific class for holding a sequence with additional information about where it fits in the assembly, how it is trimmed etc
*/
class AssemblySequencePosition implements Comparable{
    /**
     * May be null; writeReferencedSequence stores only whether it exists, its document's URN and
     * its list index, never the document itself.
     */
    SequenceAlignmentDocument.ReferencedSequence referenceSequence;
    SequenceDocument sequenceDocument;
    /**
     * When non-null this replaces sequenceDocument for both getCharSequence and getLength, and it
     * is returned as is, so reversed is not applied to it.
     */
    SequenceCharSequence sequenceCharSequence;
    GapList internalGaps;       //the gaps inside the unmapped sequence
    int position;   //primary sort key
    /**
     * write and read both throw on a negative value, so the rule holds on every serialized copy.
     */
    public int positionOffsetBackwards; //never negative; among equal positions a larger value sorts first
    int refSeqOffset;
    public boolean reversed; //set to true if the sequence is used reverse complemented
    GapList refSeqGaps; //the gaps to be applied to this sequence after mapping
    public boolean enabled=true;
    public int sourceIndex=-1; //the index of the original sequence this object was made from
    public int trimStart;
    public int copyCount=1; //the number of times this sequence should be repeated when written to the maf
    int trimEnd;
    int leftOffset; //the number of characters to be chopped off the left of the sequence
    public int rightOffset; //the number of characters to be chopped off the right of the sequence
    boolean flagOne;
    boolean flagTwo;
    /**
     * write never serializes this field, so an instance returned by read always has it null.
     */
    public ConsensusBuilder.ProfileOps alignmentStatus;


    public AssemblySequencePosition(){
    }

    /**
     * Returns the stored char sequence untouched if there is one; otherwise it takes the
     * document's sequence and reverse-complements it when reversed is set, using
     * ImmutableSequence's own method where it can and SequenceUtilities otherwise.
     */
    public SequenceCharSequence getCharSequence(){
        if(sequenceCharSequence != null) return sequenceCharSequence;
        SequenceCharSequence charSequence = sequenceDocument.getCharSequence();
        if(reversed){
            if(charSequence instanceof ImmutableSequence){
                return ((ImmutableSequence)charSequence).reverseComplement();
            }else{
                  return (SequenceCharSequence) SequenceUtilities.reverseComplement(charSequence);
            }
        }
        return charSequence;
    }

    /**
     * Needs no reversed check, because a reverse complement keeps the length.
     */
    public int getLength(){
        if(sequenceCharSequence != null) return sequenceCharSequence.length();
        return sequenceDocument.getSequenceLength();
    }

    /**
     * Example: positions 10 and 12 give -2, so the first sorts earlier; at equal positions,
     * offsets 3 and 1 give diffO 2, negated to -2, so the one with offset 3 sorts first; a
     * remaining tie is settled by getEnd.
     */
    public int compareWith(AssemblySequencePosition other) {
        int diff = position-other.position;
        if(diff!=0){
            return diff;
        }
        int diffO = positionOffsetBackwards-other.positionOffsetBackwards;
        if(diffO!=0){
            return -diffO;
        }
        return getEnd()-other.getEnd();
    }

    /**
     * Counted from the sequence's own first character, not from position: 100 bases with 5
     * internal gap characters give 105.
     */
    public int getEnd() {
        return internalGaps.getLength()+getLength();
    }

    /**
     * The boolean written before the optional char sequence tells read whether to expect one;
     * after it come the gap lists, then the ints and booleans in exactly the order read consumes
     * them.
     */
    public void write(GeneiousObjectOutputStream objectOutput) throws IOException {
        writeReferencedSequence(referenceSequence, objectOutput);
        objectOutput.writeSequence(sequenceDocument, ProgressListener.EMPTY);
        objectOutput.writeBoolean(sequenceCharSequence!=null);
        if(sequenceCharSequence!=null){
            sequenceCharSequence.writeObject(objectOutput, ProgressListener.EMPTY);
        }
        internalGaps.write(objectOutput);
        refSeqGaps.write(objectOutput);
        objectOutput.writeInt(position);
        objectOutput.writeInt(positionOffsetBackwards);
        if(positionOffsetBackwards<0){
            throw new IllegalStateException("positionOffsetBackwards="+positionOffsetBackwards +" but should never be less than 0");
        }
        objectOutput.writeInt(refSeqOffset);
        objectOutput.writeBoolean(reversed);
        objectOutput.writeBoolean(enabled);
        objectOutput.writeInt(sourceIndex);
        objectOutput.writeInt(trimStart);
        objectOutput.writeInt(copyCount);
        objectOutput.writeInt(trimEnd);
        objectOutput.writeInt(leftOffset);
        objectOutput.writeInt(rightOffset);
        objectOutput.writeBoolean(flagOne);
        objectOutput.writeBoolean(flagTwo);
    }

    /**
     * Mirrors write field by field; an XML failure while reading the char sequence is rethrown as
     * an IOException that carries only its message.
     */
    public static AssemblySequencePosition read(GeneiousObjectInputStream objectInput) throws IOException {
        AssemblySequencePosition assemblySequencePosition = new AssemblySequencePosition();
        assemblySequencePosition.referenceSequence = readReferencedSequence(objectInput);
        assemblySequencePosition.sequenceDocument = objectInput.readSequence();
        boolean isMultipleBuildUp = objectInput.readBoolean();
        if(isMultipleBuildUp){
            try{
                assemblySequencePosition.sequenceCharSequence = SequenceCharSequence.readObject(objectInput);
            } catch (XMLSerializationException e) {
                throw new IOException(e.getMessage());
            }
        }else{
            assemblySequencePosition.sequenceCharSequence = null;
        }
        assemblySequencePosition.internalGaps = GapList.read(objectInput);
        assemblySequencePosition.refSeqGaps = GapList.read(objectInput);
        assemblySequencePosition.position = objectInput.readInt();
        assemblySequencePosition.positionOffsetBackwards = objectInput.readInt();
        // write never emits a negative value, so a negative here means the stream is out of step
        // with what was written.
        if(assemblySequencePosition.positionOffsetBackwards<0){
            throw new IOException("Unexpected result (" + assemblySequencePosition.positionOffsetBackwards + ") when reading data from temporary file." +
                    " The most likely cause of this is either a faulty disk drive or faulty memory. We recommend running disk and memory checks on your machine.");
        }
        assemblySequencePosition.refSeqOffset = objectInput.readInt();
        assemblySequencePosition.reversed = objectInput.readBoolean();
        assemblySequencePosition.enabled = objectInput.readBoolean();
        assemblySequencePosition.sourceIndex = objectInput.readInt();
        assemblySequencePosition.trimStart = objectInput.readInt();
        assemblySequencePosition.copyCount = objectInput.readInt();
        assemblySequencePosition.trimEnd = objectInput.readInt();
        assemblySequencePosition.leftOffset = objectInput.readInt();
        assemblySequencePosition.rightOffset = objectInput.readInt();
        assemblySequencePosition.flagOne = objectInput.readBoolean();
        assemblySequencePosition.flagTwo = objectInput.readBoolean();
        return assemblySequencePosition;
    }

    /**
     * One builder shared by all callers, so parseXml locks on it around each parse.
     */
    private final static FastSaxBuilder xmlBuilder = new FastSaxBuilder();
    /**
     * Parses an in-memory string and returns its root element; JDOM parse errors become
     * XMLSerializationException, while IOException becomes unchecked because a StringReader has no
     * file behind it.
     */
    private static Element parseXml(String xml) throws XMLSerializationException {
        try {
            //the shared builder is used by one thread at a time
            synchronized (xmlBuilder){
                org.jdom.Document document = xmlBuilder.build(new StringReader(xml));
                Element rootEle = document.getRootElement();
                return rootEle;
            }
        } catch (JDOMException e) {
            throw new XMLSerializationException(e);
        } catch (IOException e) {
            throw new RuntimeException(e); //we're not reading from the file system!
        }
    }

    /**
     * Layout: a presence boolean; if present, a boolean for the referenced document, the
     * document's URN as UTF when it exists, then the index in the sequence list.
     */
    private static void writeReferencedSequence(SequenceAlignmentDocument.ReferencedSequence alignedSeq, GeneiousObjectOutputStream objectOutput)
            throws IOException {
        objectOutput.writeBoolean(alignedSeq!=null);
        if(alignedSeq != null){
            AnnotatedPluginDocument refDoc = alignedSeq.getReferencedDocument();
            objectOutput.writeBoolean(refDoc!=null);
            if(refDoc!=null){
                objectOutput.writeUTF(refDoc.getURN().toString());
            }
            objectOutput.writeInt(alignedSeq.getIndexInSequenceListDocument());
        }
    }

    /**
     * Reads the layout of writeReferencedSequence in the same order; a malformed URN string
     * becomes an IOException, and the index is read after the optional URN.
     */
    private static SequenceAlignmentDocument.ReferencedSequence readReferencedSequence(GeneiousObjectInputStream objectInput) throws IOException {
        boolean hasReferenceSequence = objectInput.readBoolean();
        if(!hasReferenceSequence) return null;
        AnnotatedPluginDocument referencedDocument = null;
        boolean hasReferencedDocument = objectInput.readBoolean();
        if(hasReferencedDocument){
            String urnString = objectInput.readUTF();
            try {
                URN urn = new URN(urnString);
                referencedDocument = DocumentUtilities.getDocumentByURN(urn);
            } catch (MalformedURNException e) {
                throw new IOException(e.getMessage());
            }
        }
        return new SequenceAlignmentDocument.ReferencedSequence(referencedDocument, objectInput.readInt());
    }

    @Override
    public String toString() {
        // Shows only the placement and gap fields, not the sequence, trim or offset values.
        return "FastReferenceAssemblySequenceAndPosition{" +
        "internalGaps=" + internalGaps +
        ", position=" + position +
        ", positionOffsetBackwards=" + positionOffsetBackwards +
        ", reversed=" + reversed +
        ", refSeqGaps=" + refSeqGaps +
        '}';    
    }


    /**
     * Raw Comparable: the cast makes any other argument type fail with ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareWith((AssemblySequencePosition)o);
    }
}

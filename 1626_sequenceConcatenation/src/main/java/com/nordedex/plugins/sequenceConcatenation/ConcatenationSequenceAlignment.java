/*
 * Presents several alignments as one alignment whose rows are joined across them by sequence name.
 * The alignments are referenced documents in a DocumentCollection, which also supplies the name,
 * URN, creation date, field values and XML form. Both the constructor and fromXML rebuild the
 * collection and then run computeSequenceLengths, whose per-alignment lengths and isProtein flag
 * getSequences needs. getSequences matches rows by name with any " extraction" suffix removed,
 * fills an alignment lacking a name with a gap run of that alignment's length, and wraps the
 * pieces in a concatenation sequence. The resulting list is built once and cached.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationSequence;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentCollection;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A SequenceAlignmentDocument that is made by concatenating several other alignments
 */
public class ConcatenationSequenceAlignment extends SequenceAlignmentDocument implements XMLSerializable.OldVersionCompatible {
    /**
     * Holds the first sequence's length for each alignment, in the order of getAlignments().
     * getSequences indexes it in parallel with a fresh getAlignments() call.
     */
    private int[] sequenceLengths; //sequence length of each concatenated alignment
    private static final String NAME_FIELD = "name";
    /**
     * Becomes true when any alignment's first sequence is an amino acid sequence, and then chooses
     * protein gaps and protein concatenation for every row.
     */
    private boolean isProtein = false;

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public String getDescription() {
        // Counts every referenced document, including ones that getAlignments skips because they
        // do not resolve to an alignment.
        return "Concatenation of " + collection.getReferencedDocuments().size() + " sequence alignments";
    }

    public ConcatenationSequenceAlignment(){
    }

    /**
     * The array order sets the order of segments in every concatenated row.
     */
    ConcatenationSequenceAlignment(AnnotatedPluginDocument[] documents){
        collection = new DocumentCollection();
        collection.setFieldValue(NAME_FIELD, "Concatenated sequence alignments");
        for(AnnotatedPluginDocument aDoc : documents){
            collection.addReferencedDocument(aDoc);
        }
        computeSequenceLengths();
    }

    public void fromXML(Element element) throws XMLSerializationException {
        collection = new DocumentCollection();
        collection.fromXML(element);
        computeSequenceLengths();
    }

    private SequenceAlignmentDocument[] getAlignments(){
        List<SequenceAlignmentDocument> alignments = new ArrayList<SequenceAlignmentDocument>();
        for(AnnotatedPluginDocument aDoc : collection.getReferencedDocuments()) {
            // Documents that do not resolve, or resolve to something other than an alignment, are
            // dropped, so later indices count only the alignments that did resolve.
            PluginDocument resolved = aDoc.getDocumentOrNull();
            if(resolved instanceof SequenceAlignmentDocument)
                alignments.add((SequenceAlignmentDocument) resolved);
        }
        return alignments.toArray(new SequenceAlignmentDocument[alignments.size()]);
    }

    @Override
    public SequenceDocument getSequence(int index) {
        return getSequences().get(index);
    }


    public int getNumberOfSequences() {
        return getSequences().size();
    }

    /**
     * Examples: "A extraction" becomes "A", and "A extraction 2" becomes "A". "A extraction x", "A
     * extractions" and "A extraction " all stay unchanged, because the text after the last suffix
     * must be a space followed by an integer.
     */
    static String stripExtractionSuffix(String sequenceName) {
        if(sequenceName.contains(EXTRACTION_SUFFIX)) {
            int index = sequenceName.lastIndexOf(EXTRACTION_SUFFIX);
            if(sequenceName.endsWith(EXTRACTION_SUFFIX)) {
                return sequenceName.substring(0, index);
            }
            else {
                String afterSuffix = sequenceName.substring(index + EXTRACTION_SUFFIX.length());
                if(afterSuffix.startsWith(" ")) {
                    try {
                        Integer.parseInt(afterSuffix.substring(1));
                        return sequenceName.substring(0, index);
                    }
                    catch (NumberFormatException e) {
                        return sequenceName;
                    }
                    
                }
                else {
                    return sequenceName;
                }
            }
        }
        return sequenceName;
    }

    /**
     * Built on the first getSequences call and reused afterwards; fromXML does not clear it.
     */
    private List<SequenceDocument> sequences;
    @Override
    public List<SequenceDocument> getSequences() {
        if(sequences != null) {
            return sequences;
        }
        // A LinkedHashSet collapses duplicate names and keeps rows in first-seen order, so the
        // first alignment sets the row order.
        Set<String> uniqueMinusGaps = new LinkedHashSet<String>();
        SequenceAlignmentDocument[] alignments = getAlignments();
        for(SequenceAlignmentDocument alignment : alignments) {
            for(SequenceDocument seq : alignment.getSequences()) {
                uniqueMinusGaps.add(stripExtractionSuffix(seq.getName()));
            }
        }

        List<SequenceDocument> result = new ArrayList<SequenceDocument>();
        for (String name : uniqueMinusGaps) {
            SequenceDocument[] sequencePieces = new SequenceDocument[alignments.length];
            boolean isNucleotideGraph = false;
            for(int i=0; i < alignments.length; i++) {
                SequenceAlignmentDocument currentAlignment = alignments[i];
                SequenceDocument piece = null;
                int length = sequenceLengths[i];
                // The loop does not stop at a match, so if one alignment has several rows with the
                // same stripped name, the last one is used.
                for (int j = 0; j < currentAlignment.getSequences().size(); j++) {
                    SequenceDocument currentSeq = currentAlignment.getSequence(j);
                    if(name.equals(stripExtractionSuffix(currentSeq.getName()))) {
                        piece = currentSeq;
                        // Overwritten for each alignment that holds the name, so the last such
                        // alignment decides between the graph and plain nucleotide types.
                        isNucleotideGraph = isNucleotideGraphColumn(alignments, j);
                    }
                }
                if(piece == null) {
                    // Uses SequenceOfGaps.b when isProtein is true and SequenceOfGaps.a otherwise,
                    // with the alignment's recorded length, so every row has the same total
                    // length.
                    piece = isProtein ? SequenceOfGaps.b(length, "", "") :
                            SequenceOfGaps.a(length, "", "");
                }
                sequencePieces[i] = piece;
            }

            ConcatenationSequence seq;
            // Protein is checked first, so isNucleotideGraph matters only for nucleotide
            // alignments.
            if (isProtein) {
                seq = ConcatenationAminoAcidSequence.a(sequencePieces, name, name);
            } else if (isNucleotideGraph) {
                seq = ConcatenationNucleotideGraphSequence.createFromSequences(sequencePieces, name, name);
            } else {
                seq = ConcatenationNucleotideSequence.a(sequencePieces, name, name);
            }
            result.add(seq);
        }
        sequences = result;
        return result;
    }

    /**
     * Returns true only when every alignment that has a row at index j holds a
     * NucleotideGraphSequenceDocument there; alignments with j or fewer rows are ignored.
     */
    private static boolean isNucleotideGraphColumn(SequenceAlignmentDocument[] alignments, int j) {
        for (SequenceAlignmentDocument alignment : alignments) {
            if (alignment.getSequences().size() > j && !(alignment.getSequence(j) instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lengths come from each alignment's first sequence. An alignment with no sequences makes
     * get(0) throw.
     */
    private void computeSequenceLengths(){
        SequenceAlignmentDocument[] alignments = getAlignments();
        //now we need to know seq lengths
        int[] tempSeqStarts = new int[alignments.length];
        sequenceLengths = new int[alignments.length];
        {//@pre : alignments have same sequences, in same order
            int totalPos = 0;
            isProtein = false; //it could have been true from another file
            for(int i=0; i < alignments.length; i++){
                tempSeqStarts[i] = totalPos;
                SequenceDocument aSeq = alignments[i].getSequences().get(0); //uses first sequence
                if(aSeq instanceof AminoAcidSequenceDocument) isProtein = true;
                sequenceLengths[i] = aSeq.getSequenceLength();
                totalPos += sequenceLengths[i]; //counts at start
            }
        }
    }
    
    private DocumentCollection collection;
    private static final String EXTRACTION_SUFFIX = " extraction";

    public String getName() {
        // The name is read from the collection's field set in the constructor, not stored on this
        // object.
        return (String)getFieldValue(NAME_FIELD);
    }


    /**
     * Joins each row's full string end to end, row after row.
     */
    public String getConcatenatedSequenceString() {
        StringBuilder result = new StringBuilder();
        for(SequenceDocument sd : getSequences()) {
            result.append(sd.getSequenceString());
        }
        return result.toString();
    }

    public Date getCreationDate() {
        return collection.getCreationDate();
    }

    public Object getFieldValue(String code) {
        return collection.getFieldValue(code);
    }

    public URN getURN() {
        return collection.getURN();
    }

    public Element toXML() {
        // Serializes for the running major version without progress reporting.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        return collection.toXML(version, progress);
    }

    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        return collection.getVersionSupport(type);
    }
}

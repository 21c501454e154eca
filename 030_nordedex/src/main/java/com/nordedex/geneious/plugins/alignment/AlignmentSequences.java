/*
 * Gathers the sequences to align from either a set of sequence or sequence-list documents, or from
 * one alignment document, into three parallel lists (sequence documents, their residue text, and
 * references back to the source document) plus the chosen alphabet. Each constructor adds to all
 * three lists in the same step, so index i in every list describes the same sequence. The getters
 * hand out these lists themselves rather than copies, so changes made through them are seen by
 * every caller.
 */
package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the sequences, sequence documents and sequence references of the documents to align.
 */
public class AlignmentSequences {
    /**
     * Parallel to sequenceDocuments and referencedSequences: each entry is the char sequence of
     * the document at the same index.
     */
    private final List<CharSequence> sequences;
    private final List<SequenceDocument> sequenceDocuments;
    private final SequenceDocument.Alphabet alphabet;
    private final List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences;

    @SuppressWarnings("TooBroadScope")
    public AlignmentSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.alphabet = alphabet;
        sequences = new ArrayList<CharSequence>();
        sequenceDocuments = new ArrayList<SequenceDocument>();
        referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        for (AnnotatedPluginDocument document : documents) {
            // A plain sequence document is taken whole, whatever its alphabet; the alphabet filter
            // applies only to sequence lists.
            if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                SequenceDocument sequenceDocument = (SequenceDocument)document.getDocument();
                sequenceDocuments.add(sequenceDocument);
                sequences.add(sequenceDocument.getCharSequence());
                referencedSequences.add(new SequenceAlignmentDocument.ReferencedSequence(document));
            } else {
                // Any document that is not a single sequence is treated as a sequence list; the
                // assert checks this only when assertions are enabled.
                assert SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
                List<? extends SequenceDocument> sequenceList = getSequencesForAlphabet(alphabet, document);
                for (int j = 0; j < sequenceList.size(); j++) {
                    SequenceDocument sequenceDocument = sequenceList.get(j);
                    sequenceDocuments.add(sequenceDocument);
                    // The reference stores j, the sequence's position inside the list document, so
                    // several entries can point back to one document.
                    referencedSequences.add(new SequenceAlignmentDocument.ReferencedSequence(document, j));
                    sequences.add(sequenceDocument.getCharSequence());
                }
            }
        }
    }

    private static List<? extends SequenceDocument> getSequencesForAlphabet(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument document) throws DocumentOperationException {
        List<? extends SequenceDocument> sequenceList;
        SequenceListDocument sequenceListDocument = (SequenceListDocument)document.getDocument();
        // Any alphabet other than NUCLEOTIDE takes the amino acid sequences of the list.
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            sequenceList = sequenceListDocument.getNucleotideSequences();
        } else {
            sequenceList = sequenceListDocument.getAminoAcidSequences();
        }
        return sequenceList;
    }

    public AlignmentSequences(AnnotatedPluginDocument document, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.alphabet = alphabet;
        sequences = new ArrayList<CharSequence>();
        sequenceDocuments = new ArrayList<SequenceDocument>();
        referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();

        // A document that is not an alignment leaves all three lists empty, so getSequenceCount
        // returns 0.
        if (SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
            SequenceAlignmentDocument realDoc = (SequenceAlignmentDocument) document.getDocument();
            for (int i = 0; i < realDoc.getNumberOfSequences(); i++) {
                referencedSequences.add(realDoc.getReferencedSequence(i));
                sequenceDocuments.add(realDoc.getSequence(i));
                // The lists start empty and grow by one on each pass, so get(i) returns the
                // document added just above.
                sequences.add(sequenceDocuments.get(i).getCharSequence());
            }
        }
    }

    public CharSequence getSequence(int index) {
        return getSequences().get(index);
    }

    public List<CharSequence> getSequences() {
        return sequences;
    }

    public SequenceDocument getSequenceDocument(int index) {
        return getSequenceDocuments().get(index);
    }

    public List<SequenceDocument> getSequenceDocuments() {
        return sequenceDocuments;
    }

    public SequenceAlignmentDocument.ReferencedSequence getReferencedDocument(int index) {
        if (getReferencedDocuments() == null) {
            return null;
        }
        return getReferencedDocuments().get(index);
    }

    public List<SequenceAlignmentDocument.ReferencedSequence> getReferencedDocuments() {
        return referencedSequences;
    }

    /**
     * All three lists have the same length, so counting the documents also counts sequences and
     * references.
     */
    public int getSequenceCount() {
        return sequenceDocuments.size();
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }
}

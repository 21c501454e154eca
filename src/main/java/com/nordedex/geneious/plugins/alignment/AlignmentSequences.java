/*
 * Gathers the sequences to be aligned into parallel arrays indexed by sequence position, taking
 * them from an existing alignment, from a sequence list, or from separate sequence documents. For
 * each position it keeps the sequence document, its characters, the annotated document it came
 * from, and its index within that document (-1 for standalone documents). A constructor fills
 * every array once. The getters return the arrays themselves, so index i names the same sequence
 * in every getter.
 */
package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.SequenceType;

/**
 * Transform a SequenceAlignmentDocument or a SequenceListDocument into a set of sequences for alignment
 */
public class AlignmentSequences
{
    /**
     * Each array below has one slot per sequence, and slot i in every array refers to the same
     * sequence.
     */
    private final CharSequence[] sequences;
    private final SequenceDocument[] sequenceDocuments;
    private final SequenceAlignmentDocument alignmentDocument;
    private final AnnotatedPluginDocument annotatedDocument;
    private final SequenceType sequenceType;
    /**
     * Source of each sequence: the alignment's referenced document, the list document repeated for
     * every slot, or the caller's own document.
     */
    private final AnnotatedPluginDocument[] referencedDocuments;
    /**
     * Position of each sequence inside its referenced sequence list; -1 marks sequences that were
     * passed in as standalone documents.
     */
    private final int[] indexesInReferencedDocument;

    /**
     * Takes an annotated document that is either a SequenceAlignmentDocument or a SequenceListDocument
     * @param document
     * @throws DocumentOperationException
     */
    protected AlignmentSequences(AnnotatedPluginDocument document) throws DocumentOperationException {
        // The check uses the document class before loading the document; anything that isn't an
        // alignment is cast to a sequence list.
        if (SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
            alignmentDocument = (SequenceAlignmentDocument) document.getDocument();
            annotatedDocument = null;
            sequences = new CharSequence[alignmentDocument.getNumberOfSequences()];
            sequenceDocuments = new SequenceDocument[alignmentDocument.getNumberOfSequences()];
            indexesInReferencedDocument = new int[alignmentDocument.getNumberOfSequences()];
            // The type comes from sequence 0 alone, so the alignment must hold at least one
            // sequence.
            this.sequenceType = SequenceUtilities.getSequenceType(alignmentDocument.getSequence(0));
            referencedDocuments = new AnnotatedPluginDocument[alignmentDocument.getNumberOfSequences()];
            for (int i=0 ; i<alignmentDocument.getNumberOfSequences() ; i++)
            {
                // Each slot's reference and list index are copied from the alignment's own
                // per-sequence records.
                referencedDocuments[i] = alignmentDocument.getReferencedDocument(i);
                indexesInReferencedDocument[i] = alignmentDocument.getReferencedDocumentIndexInSequenceListDocument(i);
                sequenceDocuments[i] = alignmentDocument.getSequence(i);
                sequences[i] = sequenceDocuments[i].getCharSequence();
            }
        } else {
            alignmentDocument = null;
            annotatedDocument = document;

            SequenceListDocument sequenceList = (SequenceListDocument)annotatedDocument.getDocument();

            int nucSequences = sequenceList.getNucleotideSequences().size();
            int aaSequences = sequenceList.getAminoAcidSequences().size();
            
            /* The nucleotide sequences are used if there is more than one of them,
             * otherwise the amino acid sequences are used.
             */
            if (nucSequences > 1)
            {
                // Example: 3 nucleotide and 2 protein sequences give 3 nucleotide slots; 1
                // nucleotide and 2 protein give 2 amino acid slots, dropping the lone nucleotide;
                // 1 nucleotide and 0 protein give empty arrays.
                this.sequenceType = SequenceType.NUCLEOTIDE;
                sequences = new CharSequence[nucSequences];
                sequenceDocuments = new SequenceDocument[nucSequences];
                referencedDocuments = new AnnotatedPluginDocument[nucSequences];
                indexesInReferencedDocument = new int[nucSequences];
                for(int i = 0; i < nucSequences; i++) {
                    sequenceDocuments[i] = (SequenceDocument)sequenceList.getNucleotideSequences().get(i);
                    referencedDocuments[i] = annotatedDocument;
                    sequences[i] = sequenceDocuments[i].getCharSequence();
                    // Every slot references the same list document, and its index is i, its
                    // position among the sequences of the chosen type.
                    indexesInReferencedDocument[i] = i;
                }
            } else {
                this.sequenceType = SequenceType.AMINO_ACID;
                sequences = new CharSequence[aaSequences];
                referencedDocuments = new AnnotatedPluginDocument[aaSequences];
                sequenceDocuments = new SequenceDocument[aaSequences];
                indexesInReferencedDocument = new int[aaSequences];
                for(int i = 0; i < aaSequences; i++) {
                    sequenceDocuments[i] = (SequenceDocument)sequenceList.getAminoAcidSequences().get(i);
                    referencedDocuments[i] = annotatedDocument;
                    sequences[i] = sequenceDocuments[i].getCharSequence();
                    indexesInReferencedDocument[i] = i;
                }
            }
        }
    }

    /**
     * Takes an array of annotated documents that are all SequenceDocuments of the same sequence type
     * @param documents
     * @throws DocumentOperationException
     */
    protected AlignmentSequences(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        this.alignmentDocument = null;
        this.annotatedDocument = null;
        sequences = new CharSequence[documents.length];
        indexesInReferencedDocument = new int[documents.length];
        sequenceDocuments = new SequenceDocument[documents.length];

        // The type is read from the first document before any check, so the array must be
        // non-empty and its first element must be a sequence.
        this.sequenceType = SequenceUtilities.getSequenceType((SequenceDocument)documents[0].getDocument());

        for (int i=0 ; i<documents.length ; i++) {
            AnnotatedPluginDocument doc = documents[i];
            // Each document must be a sequence of the first document's type; the first mismatch
            // throws and no object is built.
            if (!SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                throw new IllegalArgumentException("Documents are not all sequences: "+doc.getDocumentClass()+" found");
            }
            SequenceDocument sequence = (SequenceDocument)doc.getDocument();
            if (SequenceUtilities.getSequenceType(sequence) != this.sequenceType){
                throw new IllegalAccessError("Sequence are not all of the same type");
            }
            sequenceDocuments[i] = sequence;
            sequences[i] = sequenceDocuments[i].getCharSequence();
            indexesInReferencedDocument[i] = -1; // indicates they are not in a sequence list
        }
        // The caller's array is stored without a copy, so later changes to it show through
        // getReferencedDocument.
        this.referencedDocuments = documents;
    }

    /**
     * @param index index of the sequence
     * @return the sequence at the specified index, including gaps
     */
    public CharSequence getSequence(int index) {
        // Reads from the shared array, so an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        return getSequences()[index];
    }

    /**
     * @return all the sequences including gaps
     */
    public CharSequence[] getSequences() {
        return sequences;
    }

    public int getIndexOfSequenceInReferencedSequenceListDocument(int index) {
        return indexesInReferencedDocument[index];
    }

    public SequenceDocument getSequenceDocument(int index) {
        return getSequenceDocuments()[index];
    }

    public SequenceDocument[] getSequenceDocuments()
    {
        return sequenceDocuments;
    }

    public AnnotatedPluginDocument getReferencedDocument(int index)
    {
        return getReferencedDocuments() == null ? null : getReferencedDocuments()[index];
    }

    public AnnotatedPluginDocument[] getReferencedDocuments() {
        return referencedDocuments;
    }

    /**
     * @return returns the number of sequences in the alignment.  Should be a constant.
     */
    public int getSequenceCount() {
        // Counts the sequence documents, which equals the length of every other per-sequence
        // array.
        return sequenceDocuments.length;
    }

    /**
     * @return returns the sequence type of the sequences.
     */
    public SequenceType getSequenceType() {
        return sequenceType;
    }

}

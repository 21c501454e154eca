/*
 * Entry for one input sequence that keeps a live reference to its document, unlike the URN-only
 * records. It stands for the whole document when the index is -1, and otherwise for one sequence
 * inside an alignment or sequence list. Its read count is fixed at 1, and its name is read once at
 * construction and changes only through refreshName. getSequence resolves the index against the
 * current document contents and throws if the document now holds too few sequences.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

/**
 * A SequenceEntry represents either a whole sequence document, or a sequence within an alignment or
 * sequence list document.
 * If sequenceIndex == -1 then this is the whole document, otherwise the sequence at index sequenceIndex within it.
 */
public class SequenceEntry extends AssemblyEntry {
    private final AnnotatedPluginDocument document;
    private final int sequenceIndex;
    private String cachedName;
    /**
     * Set only through markReference; nothing clears it.
     */
    private boolean markedReference = false;

    SequenceEntry(AnnotatedPluginDocument document, int sequenceIndex) throws DocumentOperationException {
        super(1);
        this.document = document;
        this.sequenceIndex = sequenceIndex;
        // Loads the sequence at once, so construction throws DocumentOperationException when the
        // index no longer exists.
        this.cachedName = getSequence().getName();
    }

    @Override
    URN getUrn() {
        return document.getURN();
    }

    @Override
    String getName2() {
        return cachedName;
    }

    /**
     * Re-reads the name from the current document. Because equals and hashCode use this name, a
     * refresh can change both.
     */
    void refreshName() throws DocumentOperationException {
        cachedName = getSequence().getName();
    }

    @Override
    boolean isAlignment() {
        return DocumentType.isAlignmentAndNotSequence(document);
    }

    void markReference() {
        markedReference = true;
    }

    @Override
    boolean isReference() {
        return markedReference;
    }

    /**
     * If sequenceIndex == -1 then this is the whole document, otherwise the sequence at index sequenceIndex within it.
     * @return sequenceIndex
     */
    int getSequenceIndex() {
        return sequenceIndex;
    }

    public SequenceDocument getSequence() throws DocumentOperationException {
        // Sequence doc
        if(sequenceIndex== -1) {
            return (SequenceDocument) document.getDocument();
        }
        // Alignment doc
        if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();
            // The index is checked against the current count, since the document may have been
            // edited after the entry was created.
            if (alignment.getNumberOfSequences() <= sequenceIndex) {
                throw new DocumentOperationException("Number of sequences in alignment has changed");
            }
            return alignment.getSequence(sequenceIndex);
        }
        // List doc
        else {
            assert DocumentType.isSequenceList(document);
            List<? extends NucleotideSequenceDocument> sequenceList = ((SequenceListDocument) document.getDocument()).getNucleotideSequences();
            if (sequenceList.size() <= sequenceIndex) {
                throw new DocumentOperationException("Number of sequences in list has changed");
            }
            return sequenceList.get(sequenceIndex);
        }
    }
    
    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    /**
     * Builds a ReferencedSequence pointing back to this sequence. For a list document it is the
     * list plus this index. For an alignment that is not itself a sequence, it is the document
     * referenced by that row, with index -1; otherwise it is the document itself with -1. Returns
     * null when the alignment is not loaded or the row has no referenced document.
     */
    SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
        int seqIndex = -1;
        AnnotatedPluginDocument annotatedDoc = document;

        if (DocumentType.isSequenceList(document)) {
            seqIndex = sequenceIndex;
        } else if (DocumentType.isAlignmentAndNotSequence(document)) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document.getDocumentOrNull();
            if (alignmentDocument == null) return null;
            annotatedDoc = alignmentDocument.getReferencedDocument(sequenceIndex);
            if (annotatedDoc == null) return null;
        }

        return new SequenceAlignmentDocument.ReferencedSequence(annotatedDoc, seqIndex);
    }

    @Override
    public boolean equals(Object o) {
        // Also requires the same index, so two rows of one document with equal names stay
        // distinct.
        return super.equals(o) && this.sequenceIndex == ((SequenceEntry)o).sequenceIndex;
    }

    @Override
    public int hashCode() {
        return 31*super.hashCode() + sequenceIndex;
    }
}

/*
 * Points at one sequence inside a loaded document. An indexInDocument of -1 means the document is
 * itself a sequence; any other value selects a row of an alignment or an entry of a sequence
 * list's nucleotide sequences. The name is resolved once in the constructor through getSequence,
 * so building an entry loads the document and can throw DocumentOperationException, while the URN
 * is read from the document on each call.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

@SuppressWarnings({"PackageVisibleField"})
public class DocumentBackedDocumentEntry extends DocumentEntry {
    private final AnnotatedPluginDocument document;
    private final int indexInDocument;
    private final String name;

    DocumentBackedDocumentEntry(AnnotatedPluginDocument document, int indexInDocument) throws DocumentOperationException {
        this.document = document;
        this.indexInDocument = indexInDocument;
        name = getSequence().getName();
    }

    URN getUrn() {
        return document.getURN();
    }

    String getName() {
        return name;
    }

    boolean isContig() {
        // Counts as a contig when the wrapped class is an alignment but not also a sequence
        // document, so a class implementing both is treated as a plain sequence.
        return SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass()) && !SequenceDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    int getIndexInDocument() {
        return indexInDocument;
    }

    public SequenceDocument getSequence() throws DocumentOperationException {
        final SequenceDocument sequence;
        if(indexInDocument == -1) {
            sequence = (SequenceDocument) document.getDocument();
        } else {
            if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                sequence = ((SequenceAlignmentDocument)document.getDocument()).getSequence(indexInDocument);
            } else {
                assert SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
                // For example, index 2 on a sequence list takes its third nucleotide sequence.
                sequence = (SequenceDocument)((SequenceListDocument) document.getDocument()).getNucleotideSequences().get(indexInDocument);
            }
        }
        return sequence;
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
        // Rebuilds the alignment API's reference from the same document and index, so -1 passes
        // through unchanged.
        return new SequenceAlignmentDocument.ReferencedSequence(document, indexInDocument);
    }

    @Override
    public boolean equals(Object o) {
        // Adds the index to the base class's name-and-URN comparison, so two rows of the same
        // alignment that share a name still differ.
        return super.equals(o) && indexInDocument == ((DocumentBackedDocumentEntry)o).indexInDocument;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the index into the base hash the same way, so equal entries keep equal hashes.
        result = 31 * result + indexInDocument;
        return result;
    }
}

/*
 * Gives, for one row of an alignment, either a sequence or the document that row references.
 * sequenceFor prefers the referenced sequence in the requested alphabet and keeps the alignment's
 * own row otherwise; referencedDocumentFor returns a referenced document only when its list index
 * is -1.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Handy methods.
 */
public class ReferencedSequences {

    /**
     * Only static methods are offered, so no instances are made.
     */
    private ReferencedSequences() {
    }

    public static SequenceDocument sequenceFor(SequenceAlignmentDocument alignmentDocument, SequenceDocument.Alphabet alphabet, int index) {
        SequenceDocument sequenceDocument = alignmentDocument.getSequence(index);
        // If resolving the reference throws, the row taken from the alignment is returned.
        try {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence =
                    alignmentDocument.getReferencedSequence(index);
            if(referencedSequence != null) {
                sequenceDocument = referencedSequence.getSequenceDocument(alphabet);
            }
        } catch (DocumentOperationException e) {
            //ignore
        }
        return sequenceDocument;
    }

    public static AnnotatedPluginDocument referencedDocumentFor(SequenceAlignmentDocument alignmentDocument, int index) {
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignmentDocument.getReferencedSequence(index);
        // A reference whose list index is anything but -1 is treated like a missing one, giving
        // null.
        if(referencedSequence != null && referencedSequence.getIndexInSequenceListDocument() != -1) {
            referencedSequence = null;
        }
        return referencedSequence == null ? null : referencedSequence.getReferencedDocument();
    }
}

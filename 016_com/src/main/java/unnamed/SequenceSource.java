/*
 * Records where an extracted sequence came from. It is either a referenced sequence in an
 * alignment with its reference offset, or a standalone annotated document. Each constructor fills
 * only one case. The alignment form leaves document null, and the document form leaves
 * referencedSequence null and referenceOffset at -1.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

public class SequenceSource {
    private final SequenceDocument sequence;
    private final SequenceAlignmentDocument.ReferencedSequence referencedSequence;
    /**
     * -1 when built from a standalone document.
     */
    private final int referenceOffset;
    private final AnnotatedPluginDocument document;

    SequenceSource(SequenceDocument sequence, SequenceAlignmentDocument.ReferencedSequence referencedSequence, int referenceOffset) {
        this.sequence = sequence;
        this.referencedSequence = referencedSequence;
        this.referenceOffset = referenceOffset;
        this.document = null;
    }

    SequenceSource(SequenceDocument sequence, AnnotatedPluginDocument document) {
        this.sequence = sequence;
        referencedSequence = null;
        referenceOffset = -1;
        this.document = document;
    }

    SequenceDocument getSequence() {
        return sequence;
    }

    SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
        return referencedSequence;
    }

    int getReferenceOffset() {
        return referenceOffset;
    }

    AnnotatedPluginDocument getDocument() {
        return document;
    }

}

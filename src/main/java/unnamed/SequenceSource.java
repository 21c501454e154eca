/*
 * Holds a sequence document in one of two forms. An aligned sequence comes with its referenced
 * sequence and position, while a standalone one comes with its annotated plugin document. The
 * fields that a form does not use stay null, or -1 for position, so callers tell the forms apart
 * by checking those values.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

public class SequenceSource { 
    private final SequenceDocument document; 
    private final SequenceAlignmentDocument.ReferencedSequence referencedSequence; 
    @SuppressWarnings({"FieldCanBeLocal"})
    private final int position;
    private final AnnotatedPluginDocument annotatedDocument;

    /**
     * Aligned form, where annotatedDocument is always null.
     */
    SequenceSource(SequenceDocument document, SequenceAlignmentDocument.ReferencedSequence referencedSequence, int position) {
        this.document = document;
        this.referencedSequence = referencedSequence;
        this.position = position;
        this.annotatedDocument = null;
    }

    /**
     * Standalone form: no referenced sequence, and a position of -1 marks the absence of an
     * alignment row.
     */
    SequenceSource(SequenceDocument document, AnnotatedPluginDocument annotatedDocument) {
        this.document = document;
        this.referencedSequence = null;
        this.position = -1;
        this.annotatedDocument = annotatedDocument;
    }

    SequenceDocument getDocument() {
        return document;
    }

    SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
        return referencedSequence;
    }

    int getPosition() {
        return position;
    }

    AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }
}

package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Makes editable copies of sequences and alignments, for instance to fix invalid residues while importing.
 */
public final class EditableDocuments {
    private EditableDocuments() {
    }

    /**
     * @return an editable copy of the sequence with all its fields and annotations
     */
    public static EditableSequenceDocument makeEditable(SequenceDocument sequence) {
        return SequenceUtilities.createSequenceCopyEditable(sequence);
    }

    /**
     * @param document an annotated sequence document
     * @return a new annotated document holding an editable copy of its sequence
     */
    public static AnnotatedPluginDocument makeEditableDocument(AnnotatedPluginDocument document) {
        return DocumentUtilities.createAnnotatedPluginDocument(SequenceUtilities.createSequenceCopyEditable((SequenceDocument) document.getDocumentOrCrash()));
    }

    /**
     * @return an editable copy of the alignment
     */
    public static SequenceAlignmentDocument makeEditableAlignment(SequenceAlignmentDocument alignment) {
        return new DefaultAlignmentDocument(alignment);
    }

    /**
     * @param document an annotated alignment document
     * @return a new annotated document holding an editable copy of its alignment
     */
    public static AnnotatedPluginDocument makeEditableAlignmentDocument(AnnotatedPluginDocument document) {
        return DocumentUtilities.createAnnotatedPluginDocument(makeEditableAlignment((SequenceAlignmentDocument) document.getDocumentOrCrash()));
    }
}

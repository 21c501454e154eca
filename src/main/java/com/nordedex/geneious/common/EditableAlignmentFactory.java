package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;

/**
 * Makes alignments that can be changed, from alignments that cannot.
 */
public class EditableAlignmentFactory {

    private EditableAlignmentFactory() {
    }

    /**
     * @return a copy of the alignment on which annotations can be set, on the sequences and on the consensus
     */
    public static SequenceAlignmentDocument createEditableCopy(SequenceAlignmentDocument alignment) {
        return new DefaultAlignmentDocument(alignment);
    }
}

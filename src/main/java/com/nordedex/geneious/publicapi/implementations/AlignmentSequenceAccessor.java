/*
 * Returns the gapped sequence that an AlignmentSequence stores in its alignment document, and
 * returns any other sequence unchanged.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

/**
 * Public access to AlignmentSequence.
 *
 */
public class AlignmentSequenceAccessor {
    public static SequenceDocument getGappedSequenceStoredInAlignment(SequenceDocument sequence) {
        if(sequence instanceof AlignmentSequence) {
            return ((AlignmentSequence)sequence).getSequenceStoredInAlignmentDocument();
        } else {
            return sequence;
        }
    }
}

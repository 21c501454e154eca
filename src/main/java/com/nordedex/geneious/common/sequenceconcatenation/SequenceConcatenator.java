package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

/**
 * Joins sequences end to end; the work is done by {@link SequenceConcatenationUtilities}.
 */
public final class SequenceConcatenator {
    private SequenceConcatenator() {
    }

    /**
     * @param circularize whether the result is a circular sequence
     * @param originIndex the index of the sequence holding the origin of a circular result, or -1
     * @return a new sequence with the residues and annotations of the sequences in order
     */
    public static SequenceDocument concatenate(SequenceDocument[] sequences, boolean circularize, int originIndex, ProgressListener progress) throws DocumentOperationException {
        if (progress != null && progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return SequenceConcatenationUtilities.concatenateSequences(sequences, circularize, originIndex);
    }
}

package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.util.ProgressListener;

/**
 * Makes the consensus sequence of an alignment as an editable sequence document.
 */
public final class ConsensusSequenceGenerator {
    private ConsensusSequenceGenerator() {
    }

    /**
     * @return the consensus of the alignment, with gaps removed; null if the progress listener was cancelled
     * @see ConsensusUtilities#getConsensusSequence(SequenceAlignmentDocument, ConsensusOptions, ProgressListener)
     */
    public static DefaultSequenceDocument generateConsensus(SequenceAlignmentDocument alignment, ConsensusOptions options, ProgressListener progressListener) {
        SequenceDocument consensus = ConsensusUtilities.getConsensusSequence(alignment, options, progressListener);
        if (consensus == null || consensus instanceof DefaultSequenceDocument) {
            return (DefaultSequenceDocument) consensus;
        }
        return SequenceUtilities.createSequenceCopyEditable(consensus);
    }
}

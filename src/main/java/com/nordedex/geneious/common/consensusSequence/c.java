package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

/**
 * Consensus of an alignment, for callers that cannot take a checked exception.
 */
public class c {
    /**
     * @return the consensus made by {@link ConsensusGenerator#generateConsensus}
     * @throws IllegalStateException if the consensus cannot be made
     */
    public static DefaultSequenceDocument a(SequenceAlignmentDocument alignment, ConsensusOptions options, ProgressListener progress) {
        try {
            return (DefaultSequenceDocument) ConsensusGenerator.generateConsensus(alignment, options, progress);
        } catch (DocumentOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

/*
 * Provides SequenceUtilities' consensus operation by building ConsensusOptions from the alignment
 * and passing the work to ConsensusGenerator. setImplementation installs a new instance as
 * SequenceUtilities' implementation.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import jebl.util.ProgressListener;

/**
 * Implementation of SequenceUtilities
 */
public class SequenceUtilitiesImplementation implements SequenceUtilities.Implementation {
    public static void setImplementation() {
        SequenceUtilities.setImplementation(new SequenceUtilitiesImplementation());
    }

    public SequenceDocument generateConsensusSequence(SequenceAlignmentDocument alignment, ProgressListener progressListener) {
        // The middle option is taken from the alignment's free-end-gap flag; the other two are
        // fixed at true and false on every call.
        ConsensusOptions options = new ConsensusOptions(true, alignment.isFreeEndGapAlignment(), false);
        return ConsensusGenerator.generateConsensus(alignment, options, progressListener);
    }
}

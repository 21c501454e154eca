/*
 * Supplies SequenceUtilities with consensus generation through ConsensusGenerator and sequence
 * concatenation through SequenceConcatenator; setImplementation registers an instance.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenator;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

import jebl.util.ProgressListener;

public class SequenceUtilitiesImplementation implements SequenceUtilities.Implementation {
    @Override
    public SequenceDocument generateConsensusSequence(SequenceAlignmentDocument toFindConsensusFor, ProgressListener progress) throws DocumentOperationException {
        // The third option follows whether the alignment uses free end gaps. The fourth is true
        // only when the alignment has a contig reference sequence, i.e. its index is 0 or more; an
        // index of -1 gives false.
        ConsensusOptions options = new ConsensusOptions(true, "", toFindConsensusFor.isFreeEndGapAlignment(),
                toFindConsensusFor.getContigReferenceSequenceIndex() >= 0);

        return ConsensusGenerator.generateConsensus(toFindConsensusFor, options, progress);
    }

    @Override
    public SequenceDocument concatenateSequences(List<? extends SequenceDocument> toConcatenate, boolean circularizeResult, int sequenceIndexToUseAnnotationsFrom, ProgressListener progressListener) throws DocumentOperationException {
        // The list is copied into an array of the same size in the same order, so the annotation
        // index refers to the same position as in the list.
        SequenceDocument[] docArray = toConcatenate.toArray(new SequenceDocument[toConcatenate.size()]);
        return SequenceConcatenator.concatenate(docArray, circularizeResult, sequenceIndexToUseAnnotationsFrom, progressListener);
    }

    public static void setImplementation() {
        SequenceUtilities.setImplementation(new SequenceUtilitiesImplementation());
    }
}

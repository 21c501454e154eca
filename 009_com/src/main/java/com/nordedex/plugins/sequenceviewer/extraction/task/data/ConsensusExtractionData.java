/*
 * ConsensusExtractionData supplies alignment sequences for extraction and treats index -1 as the
 * alignment's consensus. The consensus is generated on each request from the viewer's current
 * consensus options and gets " consensus sequence" added to its name. Every other index is
 * delegated to the viewer's display sequence.
 */
package com.nordedex.plugins.sequenceviewer.extraction.task.data;

import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import jebl.util.ProgressListener;

/**
 * Supplies the sequences of an alignment for extraction, including its consensus sequence.
 */
public class ConsensusExtractionData extends SequenceExtractor {
    private final SequenceViewerManager viewer;
    private final SequenceAlignmentDocument alignment;

    public ConsensusExtractionData(SequenceViewerManager viewer, SequenceAlignmentDocument alignment, int sequenceIndex) {
        super(viewer, alignment, sequenceIndex);
        this.viewer = viewer;
        this.alignment = alignment;
    }

    @Override
    public SequenceDocument getSequence(int sequenceIndex) throws DocumentOperationException {
        return getSequenceOrConsensus(viewer, sequenceIndex);
    }

    /**
     * The consensus is not cached; each request reruns generation with an empty progress listener,
     * so repeated calls repeat the work and return a new document.
     */
    private SequenceDocument getSequenceOrConsensus(SequenceViewerManager viewer, int sequenceIndex) throws DocumentOperationException {
        // -1 stands for the consensus sequence
        if (sequenceIndex == -1) {
            DefaultSequenceDocument sequence = ConsensusGenerator.generateConsensus(alignment, viewer.consensusBuilder.getConsensusOptions(), ProgressListener.EMPTY);
            sequence.setName(sequence.getName() + " consensus sequence");
            return sequence;
        }
        else {
            return viewer.getSequenceForDisplay(sequenceIndex);
        }
    }
}

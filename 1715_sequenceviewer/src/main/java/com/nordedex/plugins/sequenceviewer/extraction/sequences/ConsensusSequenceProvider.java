/*
 * Supplies sequences from an alignment for extraction. Row index -1 gives a freshly generated
 * consensus of the whole alignment; any other index is passed to the viewer's row lookup.
 */
package com.nordedex.plugins.sequenceviewer.extraction.sequences;

import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceGenerator;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import jebl.util.ProgressListener;

public class ConsensusSequenceProvider extends SequenceProvider{
    private final SequenceViewerManager viewer;
    private final SequenceAlignmentDocument alignment;

    public ConsensusSequenceProvider(SequenceViewerManager viewer, SequenceAlignmentDocument alignment, int rowIndex) {
        super(viewer, alignment, rowIndex);
        this.viewer = viewer;
        this.alignment = alignment;
    }

    @Override
    public SequenceDocument getSequence(int iModelRowIndex) throws DocumentOperationException {
        return getSequenceOrConsensus(viewer, iModelRowIndex);
    }

    // Row index -1 stands for the consensus of the whole alignment
    private SequenceDocument getSequenceOrConsensus(SequenceViewerManager viewer, int iRowIndex) throws DocumentOperationException {
        if(iRowIndex == -1) {
            // The consensus is regenerated on every call, using the viewer's current consensus
            // settings and an empty progress listener, so no progress is reported.
            DefaultSequenceDocument consensus = ConsensusSequenceGenerator.generateConsensus(alignment, viewer.consensusSettings.getConsensusOptions(), ProgressListener.EMPTY);
            // Marks the generated document by appending " consensus sequence" to the name the
            // generator gave it.
            consensus.setName(consensus.getName()+" consensus sequence");
            return consensus;
        }

        // Every index other than -1 is looked up through the viewer's getRowSequence.
        return viewer.getRowSequence(iRowIndex);
    }

}

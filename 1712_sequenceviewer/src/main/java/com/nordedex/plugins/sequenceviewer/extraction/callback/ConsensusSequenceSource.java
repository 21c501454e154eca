package com.nordedex.plugins.sequenceviewer.extraction.callback;

import com.nordedex.geneious.common.consensusSequence.g;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import jebl.util.ProgressListener;

/**
 * Alignment source whose index -1 is the consensus of the alignment rather than the viewer's
 * sequence -1.
 */
public class ConsensusSequenceSource extends AlignmentSequenceSource {

    private final SequenceViewerManager viewer;
    /**
     * Same alignment as the parent's private field, kept here because the parent does not expose
     * it.
     */
    private final SequenceAlignmentDocument alignment2;
    public ConsensusSequenceSource(SequenceViewerManager viewerManager, SequenceAlignmentDocument alignment2, int sequenceCount) {
        super(viewerManager, alignment2, sequenceCount);
        this.viewer = viewerManager;
        this.alignment2 = alignment2;
    }

    /**
     * Builds the consensus sequence if index is -1 else returns the viewer's sequence for saving
     * @param i the index to fetch
     * @return the sequence for saving with the consensus
     * @throws DocumentOperationException
     */
    @Override
    public SequenceDocument getSequence(int i) throws DocumentOperationException {
        // Overrides the alignment mapping completely. Non-consensus indexes go to the viewer's
        // saving copy, with no display index mapping.
        return resolveSequence(viewer, i);
    }

    /**
     * Calculate the consensus sequence for index -1, otherwise get the sequence for saving from the viewer.
     * @param viewer the current viewer (alignment)
     * @param i the index to resolve or -1 for a consensus
     * @return the consensus sequence or the sequence for the given index
     * @throws DocumentOperationException if there is a problem getting the sequence
     */
    private SequenceDocument resolveSequence(SequenceViewerManager viewer, int i) throws DocumentOperationException {
        // A new consensus is built on every call with -1. Nothing is cached, and progress is not
        // reported.
        if(i == -1) {
            DefaultSequenceDocument sequenceDocument;
            // Consensus settings are read from the viewer at call time, so later changes in the
            // viewer affect the next call.
            sequenceDocument = g.a(alignment2, viewer.consensus.getConsensusSettings(), ProgressListener.EMPTY);
            // Appends a suffix to whatever name the builder gave. A name of "X" becomes "X
            // consensus sequence".
            sequenceDocument.setName(sequenceDocument.getName() + " consensus sequence");
            return sequenceDocument;
        } else {
            return viewer.getSequenceForSaving(i);
        }
    }
}

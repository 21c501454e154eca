package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;

/**
 * Sequences loaded into the viewer, to be shown in place of the current ones.
 */
public class GapInsertionSequences {
    private final List<SequenceDocument> sequences;
    private final boolean resetTree;
    private final boolean updateState;

    /**
     * @param sequences   the loaded sequences, or null to keep the current ones
     * @param resetTree   whether the tree of the sequences is rebuilt
     * @param updateState whether the viewer's saved state is updated
     */
    public GapInsertionSequences(List<SequenceDocument> sequences, boolean resetTree, boolean updateState) {
        this.sequences = sequences;
        this.resetTree = resetTree;
        this.updateState = updateState;
    }

    /** @return the loaded sequences, or null to keep the current ones */
    public List<SequenceDocument> getSequences() {
        return sequences;
    }

    public boolean isResetTree() {
        return resetTree;
    }

    public boolean isUpdateState() {
        return updateState;
    }
}

/*
 * Passes a fixed sequence ordering to the viewer's reorderSequences. The array given to the
 * constructor is stored as it is and used on each apply.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Reorders the sequences in the sequence viewer using the supplied ordering.
 */
public class ReorderSequencesAction extends EditingAction {

    /**
     * Passed as-is to reorderSequences.
     */
    private int[] order;

    public ReorderSequencesAction(int[] order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return "EditingActionReorderSequences";
    }

    @Override
    public EditingAction apply(SequenceViewerManager viewer, boolean advanced, boolean inline) {
        viewer.reorderSequences(order);
        return null;
    }

}

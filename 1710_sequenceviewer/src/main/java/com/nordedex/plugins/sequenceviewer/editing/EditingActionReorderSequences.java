/*
 * Editing action that hands a fixed sequence order array to the viewer context, which does the
 * reordering; the array is stored as given and is not checked here.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class EditingActionReorderSequences extends EditingAction {
    private int[] order;

    public EditingActionReorderSequences(int[] order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return "EditingActionReorderSequences";
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean selectEditedResidues, boolean addToBottom) {
        context.reorderSequences(order);
        return null;
    }
}

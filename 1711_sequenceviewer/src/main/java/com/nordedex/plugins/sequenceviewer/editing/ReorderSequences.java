/*
 * Passes the stored order array unchanged to the context's reorderSequences and returns null. The
 * array is kept by reference, not copied.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class ReorderSequences extends EditAction {

    private int[] order;

    public ReorderSequences(int[] order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return "EditingActionReorderSequences";
    }

    @Override
    public EditAction apply2(SequenceViewerContext c, boolean setModified, boolean isUndoing) {
        c.reorderSequences(order);
        return null;
    }
}

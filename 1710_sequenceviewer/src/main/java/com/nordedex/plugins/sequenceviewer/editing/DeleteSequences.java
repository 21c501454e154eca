/*
 * Removes sequence rows. A non-negative index removes that single row. A negative index marks
 * every row covered by the cursor mover's regions, skipping row -1, and removes them through
 * DeleteSelection.deleteMarkedSequences. The view is refreshed afterwards only when the context is
 * dirty or has deferred updates.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.List;

public class DeleteSequences extends EditingAction {
    /**
     * Negative values select the region-based path.
     */
    public int index;

    public DeleteSequences(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "DeleteSequences " + index;
    }

    @Override
    public EditingAction apply2(SequenceViewerManager context, boolean fullUndo, boolean fullRedo) {
        if (index>=0) {
            context.removeSequences(index, index);
        }
        else {
            boolean[] deleted = new boolean[context.getSequenceCount()];
            List<SelectedRegion> regions = context.cursorMover.getRegions();
            for (SelectedRegion region : regions) {
                Interval intervalRange = region.getSequenceInterval();
                for (int i=intervalRange.getMin(); i < intervalRange.getMaxExclusive(); i++) {
                    if (i >= 0) {
                        deleted[i] = true;
                    }
                }
            }
            DeleteSelection.deleteMarkedSequences(context, deleted);
        }
        if (context.isDirty() || context.hasDeferredUpdates()) {
            context.editor.refreshView();
        }
        return null;
    }
}

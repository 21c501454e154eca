package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.List;

public class MoveSequencesAction extends EditingAction {

    int offset;

    public MoveSequencesAction(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveSequences "+offset;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean setModified, boolean debug) {
        List<SelectedRegion> sequencesToMove = context.selection.getSelectedRegions();
        // Selecting no region or several regions throws an IllegalStateException.
        if (sequencesToMove.size()!=1)
            throw new IllegalStateException("Can only move sequences when a single region is selected");
           
        Interval interval = sequencesToMove.get(0).getSequenceInterval();

        // The debug flag is logged under the label isUndoing.
        DebugLog.d("sequencesToMove="+interval+" adjustment="+offset+" setModified="+setModified+" isUndoing="+ debug);
        context.moveSequences(interval.getMin(), interval.getMaxInclusive(), offset);

        if (setModified) {
            // Both conditions are needed before the document is marked modified and refreshed.
            if (context.editing.hasEdits()) {
                context.editing.markModified();
                context.editing.refreshAfterEdit();
            }
        }
        return null;
    }
}

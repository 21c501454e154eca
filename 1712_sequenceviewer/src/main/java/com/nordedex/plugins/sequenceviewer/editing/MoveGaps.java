/*
 * Shifts a block of gaps, given by the selected columns and the selected sequence intervals,
 * sideways by offset. For each interval it calls updateRange over the old columns, then inserts
 * oldColumns.getLength() gaps starting at the old minimum plus offset. The selection is then moved
 * by the same offset, and a MoveGaps(-offset) is returned as the reverse action.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.Collections;
import java.util.List;

/**
 * Used for moving a selection of gaps by a certain amount and inserting or removing gaps as appropriate.
 * Doesn't move a range of residues
 */
public class MoveGaps extends EditingAction {

    final int offset;

    public MoveGaps(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveGaps "+offset;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean setModified, boolean undoing) {
        assert manager.selectionManager.hasSelection();
        Interval oldColumns = manager.selectionManager.getSelectedColumns();
        List<Interval> sequenceRanges = manager.selectionManager.getSelectionState().getSequenceIntervals();

        // Refresh stays off for the whole loop and is turned back on before the selection is
        // replaced.
        manager.setRefreshEnabled(false);
        
        for(Interval region : sequenceRanges) {
            int startCount = region.getMin();
            int endCount = region.getMaxInclusive();
            // A negative interval start is clamped to 0 before the row range goes to the editing
            // calls.
            if(startCount<0)startCount=0;

            //move selection up
            //insert downwards
            manager.editing.updateRange(startCount, endCount, oldColumns.getMin(), oldColumns.getMaxInclusive());
            // Example: selected columns 10..12 with offset 2 insert 3 gaps starting at column 12.
            manager.editing.insertGaps(startCount, endCount, oldColumns.getMin()+offset, oldColumns.getLength());
        }
        manager.setRefreshEnabled(true);

        //leave selection in new position
        SequenceViewerSelectionState state = manager.selectionManager.getSelectionState();
        // The new selection is the cross product of the same sequence intervals with the column
        // range shifted by offset at both ends.
        state.replaceRegions(SequenceViewerSelectionState.crossProduct(sequenceRanges, Collections.singletonList(
                new Interval(oldColumns.getMin()+offset, oldColumns.getMaxExclusive()+offset))));
        manager.selectionManager.setSelectionState(state, false, false);

        // Applying this returned action shifts the gaps back by the same amount.
        return new MoveGaps(-offset);
    }
}

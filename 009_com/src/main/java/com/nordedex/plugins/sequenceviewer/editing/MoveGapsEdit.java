/*
 * Moves the selected block of columns sideways by offset on the selected row ranges. For each row
 * range it deletes the block's columns and inserts the same number of gaps at the block start plus
 * offset. Auto-refresh stays off while the rows are edited, and the selection is then rebuilt on
 * the same rows at the shifted columns. The returned edit carries the negated offset, so applying
 * it moves the block back.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.Collections;
import java.util.List;

/**
 * Move gaps, relative to the selected region
 */
public class MoveGapsEdit extends EditOperation{

    final int offset;


    public MoveGapsEdit(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveGaps "+offset;
    }

    @Override
    public EditOperation apply(SequenceViewerManager manager, boolean alignmentChanged, boolean skipRepaint) {
        // Requires a contiguous selection. sel is its column interval, and gaps holds its ordered
        // row intervals, whose min and max are used as first and last rows below.
        assert manager.selectionManager.hasContiguousSelection();

        Interval sel = manager.selectionManager.getSelectionInterval();
        List<Interval> gaps = manager.selectionManager.getSelectionState().getOrderedIntervals();

        manager.setAutoRefresh(false);

        for (Interval gap : gaps) {
            int start = gap.getMin();
            int end = gap.getMaxInclusive();
            if(start < 0) {
                start = 0;//negative rows fall back to the first row
            }

            manager.editing.deleteRange(start, end, sel.getMin(), sel.getMaxInclusive());
            // Insertion happens after deletion in the same rows. For example, columns 10..14 with
            // offset 3 delete 5 columns at 10..14 and then insert 5 gaps starting at column 13.
            manager.editing.insertGaps(start, end, sel.getMin() + offset, sel.getLength());
        }

        //set the new selection
        manager.setAutoRefresh(true);
        SequenceViewerSelectionState selectionState = manager.selectionManager.getSelectionState();
        selectionState.setRegions(SequenceViewerSelectionState.createRegions(gaps,
                                                        Collections.singletonList(
                                                                new Interval(sel.getMin() + offset, sel.getMaxExclusive() + offset))));
        manager.selectionManager.applySelection(selectionState, false, false);

        // This inverse is built from the offset field alone, so it assumes the selection it
        // applies to is the shifted one set just above.
        return new MoveGapsEdit(-offset);
    }
}

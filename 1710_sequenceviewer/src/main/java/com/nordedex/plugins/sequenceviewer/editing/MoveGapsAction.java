package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.Collections;
import java.util.List;

public class MoveGapsAction extends EditingAction {
    final int offset;

    public MoveGapsAction(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveGaps "+offset;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean setModified, boolean debug) {
        // A selection is required, since both the column interval and the row ranges come from it.
        assert context.selection.hasSelection();

        Interval interval = context.selection.getSelectionInterval();
        List<Interval> selectionState = context.selection.getSelectionState().getIntervals();



        // Updates are held off while rows are edited and switched back on after the loop.
        context.setUpdatesEnabled(false);
        for (Interval selection : selectionState) {
            int messageStart = selection.getMin();
            int messageEnd = selection.getMaxInclusive();
            // Row ranges may start below 0; they are clamped so editing starts at the first
            // sequence.
            if (messageStart<0)
                messageStart = 0;
            context.editing.removeResidues(messageStart, messageEnd, interval.getMin(), interval.getMaxInclusive());
            // For example, columns 10..14 with offset 3 are removed and 5 gaps are inserted at
            // column 13.
            context.editing.insertGaps(messageStart, messageEnd, interval.getMin()+offset, interval.getLength());
        }
        context.setUpdatesEnabled(true);

        SequenceViewerSelectionState selectionState2 = context.selection.getSelectionState();
        // Both ends of the selected column interval move by offset, keeping the same row ranges.
        selectionState2.setRegions(SequenceViewerSelectionState.create(selectionState, Collections.singletonList(new Interval(interval.getMin()+offset, interval.getMaxExclusive()+offset))));
        context.selection.setSelectionState(selectionState2, false, false);

        return new MoveGapsAction(-offset);

    }
}

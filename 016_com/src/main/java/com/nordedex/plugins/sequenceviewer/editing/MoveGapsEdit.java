/*
 * Moves the gaps of the selected block by offset columns and moves the selection with them,
 * returning the opposite move as its undo.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.Collections;
import java.util.List;

/**
 * Removes all gaps within a rectangular selection and inserts them at a given offset
 */
public class MoveGapsEdit extends EditingAction {

    public MoveGapsEdit(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveGaps " + offset;
    }

    @Override
    public EditingAction apply(SequenceViewerManager model, boolean printResult, boolean alwaysReturnUndo) {
        assert (model.selectionModel.isSomethingSelected());
        // The same bounding column range is applied to each selected row range.
        Interval interval = model.selectionModel.getBoundingSelectedResidues();
        List<Interval> seqRanges = model.selectionModel.copySelectionState().getSelectedSequenceIntervals();
        for (Interval seqRange : seqRanges) {
            int firstSeq = seqRange.getMin();
            int lastSeq = seqRange.getMaxInclusive();
            // Row ranges starting below 0 are clamped to sequence 0.
            if (firstSeq < 0)
                firstSeq = 0;
            model.editingModel.setSequenceRange(firstSeq, lastSeq, interval.getMin(), interval.getMaxInclusive());
            // The number of gaps equals the block width, and they go in at the block start plus
            // offset: columns 10 to 14 with offset 3 insert 5 gaps at column 13.
            model.editingModel.insertGaps(firstSeq, lastSeq, interval.getMin() + offset, interval.getLength());
        }
        SequenceViewerSelectionState selectionState = model.selectionModel.copySelectionState();
        List<Interval> movedBehaviours =
                Collections.singletonList(new Interval(
                        interval.getMin() + offset,
                        interval.getMaxExclusive() + offset));

        // The new selection pairs every old row range with the shifted columns, which is [13, 18)
        // in that example.
        selectionState.setSelectedRegions(SequenceViewerSelectionState.createRegionsForAllCombinationsOf(
                seqRanges, movedBehaviours));
        model.selectionModel.setSelectionState(selectionState, false, false);
        // Applying the returned edit moves the block back by the same distance.
        return new MoveGapsEdit(-offset);
    }

    final int offset;
}

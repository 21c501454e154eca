/*
 * Moves the block at the caret by offset positions within each selected interval: its residues are
 * removed, then reinserted shifted, and the selection is moved to match. All edits run between
 * setFrozen(false) and setFrozen(true). The method returns a MoveGapsAction with the negated
 * offset, e.g. 3 gives -3.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.Collections;
import java.util.List;

public class MoveGapsAction extends EditAction
{
    final int offset;

    public MoveGapsAction(int offset)
    {
        this.offset = offset;
    }

    @Override
    public String toString()
    {
        return "MoveGaps " + offset;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean undo, boolean autoDone)
    {
        assert context.selection.isCaret();

        // The caret's min and inclusive max bound what is removed from each interval, and its
        // length is how much is reinserted.
        Interval caret = context.selection.getSelectedInterval();
        List<Interval> selectionOffsets = context.selection.getSelectionState().getIntervals();

        context.setFrozen(false);

        for (Interval selectionInterval : selectionOffsets)
        {
            int selectionStart = selectionInterval.getMin();
            int selectionEnd = selectionInterval.getMaxInclusive();
            if (selectionStart < 0)
            {
                selectionStart = 0;  //clamp a negative start to the first position
            }
            context.editing.removeResidues(selectionStart, selectionEnd, caret.getMin(), caret.getMaxInclusive());
            // Reinsertion starts at caret.getMin() + offset; e.g. a caret over 5..7 with offset 2
            // reinserts three positions starting at 7.
            context.editing.insertResidues(selectionStart, selectionEnd, caret.getMin() + offset, caret.getLength());
        }

        context.setFrozen(true);

        SequenceViewerSelectionState selectionState = context.selection.getSelectionState();
        // The new caret is the old one shifted by offset at both ends, e.g. [5,8) with offset -1
        // becomes [4,7).
        selectionState.setIntervals(
                SequenceViewerSelectionState.shifted(selectionOffsets,
                        Collections.singletonList(new Interval(caret.getMin() + offset, caret.getMaxExclusive() + offset))));
        context.selection.setState(selectionState, false, false);

        return new MoveGapsAction(-offset);
    }
}

/*
 * Stores a copy of a selection state when built and restores it through the selection manager on
 * apply. It reports itself undoable but not refreshable, and EditingAction.merge keeps the earlier
 * of two consecutive SetSelectionActions.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

public class SetSelectionAction
    extends EditingAction
{

    SequenceViewerSelectionState selectionState;

    public SetSelectionAction(SequenceViewerSelectionState sequenceviewerselectionstate)
    {
        // Builds a new state from the given one instead of keeping the caller's reference.
        selectionState = new SequenceViewerSelectionState(sequenceviewerselectionstate);
    }

    public String toString()
    {
        return "SetSelection:" + selectionState;
    }

    public EditingAction apply(SequenceViewerManager sequenceviewermanager, boolean flag, boolean flag1)
    {
        sequenceviewermanager.selectionManager.setSelection(selectionState);
        return null;
    }

    public boolean isUndoable(SequenceViewerManager sequenceviewermanager)
    {
        return true;
    }

    public boolean isRefreshable()
    {
        return false;
    }
}

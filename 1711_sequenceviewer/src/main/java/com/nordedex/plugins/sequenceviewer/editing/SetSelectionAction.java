/*
 * Edit action that sets the row selection to a selection state held since construction.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

// Restores a saved selection state.

public class SetSelectionAction extends EditAction {
    SequenceViewerSelectionState selectionState;

    public SetSelectionAction(SequenceViewerSelectionState selectionState) {
        // A new SequenceViewerSelectionState is built from the argument instead of keeping the
        // caller's object.
        this.selectionState = new SequenceViewerSelectionState(selectionState);
    }

    @Override
    public String toString() {
        return "SetSelection:" + selectionState;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean isDirty, boolean isUndo) {
        // Both flags are passed as false, and null is returned instead of another action.
        context.rowSet.setSelection(selectionState, false, false);

        return null;
    }

    @Override
    public boolean isMergeable() {
    	return false;
    }

}

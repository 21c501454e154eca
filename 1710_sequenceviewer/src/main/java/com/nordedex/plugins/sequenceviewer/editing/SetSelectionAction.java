/*
 * Restores a saved selection through the selection manager, passing false for both extra flags.
 * The constructor stores a new SequenceViewerSelectionState built from its argument. It reports
 * itself as not undoable, and EditingAction.mergeWith collapses two of these into the newer one.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

/**
 * An action that restores a saved selection.
 *
 */
public class SetSelectionAction extends EditingAction {

    SequenceViewerSelectionState selection;

    public SetSelectionAction(SequenceViewerSelectionState selectionState) {
        super();
        this.selection = new SequenceViewerSelectionState(selectionState);
    }

    public String toString() {
        return "SetSelection:" + selection;
    }
    
    public EditingAction apply2(SequenceViewerContext owner, boolean undo, boolean undoable) {
        owner.selectionManager.setSelection(this.selection, false, false);
        return null;
    }

    @Override
    public boolean isUndoable() {
        return false;
    }
}

/*
 * Restores a stored selection state into the selection model when applied.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

public class InitialStateEdit extends EditingAction {

    SequenceViewerSelectionState selectionState;

    public InitialStateEdit(SequenceViewerSelectionState selectionState) {
        // Keeps its own SequenceViewerSelectionState built from the argument rather than holding
        // the caller's instance.
        this.selectionState = new SequenceViewerSelectionState(selectionState);
    }

    @Override
    public String toString() {
        return "SetSelection:" + selectionState;
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean foreground, boolean reversing) {
        controller.selectionModel.setState(selectionState, false, false);
        return null;
    }
}

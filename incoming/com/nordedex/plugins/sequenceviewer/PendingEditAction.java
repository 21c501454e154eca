package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.editing.EditOperation;

/**
 * Passes an edit made in one viewer on to its linked viewers.
 */
public class PendingEditAction extends ViewerAction {
    private final EditOperation edit;

    public PendingEditAction(EditOperation edit) {
        this.edit = edit;
    }

    @Override
    public void apply(SequenceViewerManager state) {
        state.editing.applyAction(edit);
    }

    @Override
    public String toString() {
        return edit.toString();
    }
}

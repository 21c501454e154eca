/*
 * Wraps an editing-package action as a viewer action, so editing operations go through the same
 * action channel as other viewer changes.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.editing.SetSelectionAction;

public class EditingAction extends ViewerAction {
    private com.nordedex.plugins.sequenceviewer.editing.EditingAction operation;

    public EditingAction(com.nordedex.plugins.sequenceviewer.editing.EditingAction operation) {
        this.operation = operation;
    }

    @Override
    public void apply(SequenceViewerManager state) {
        state.editor.apply(operation);
        // A selection change on a main viewer, not a sub-viewer, also removes the zoom limit so
        // any zoom level is allowed.
        if(!state.isSubViewer() && (operation instanceof SetSelectionAction)) {
            state.zoom.setAllowedZoom(SequenceViewerZoom.AllowedZoom.ANY);
        }
    }

    @Override
    public String toString() {
        return operation.toString();
    }
}

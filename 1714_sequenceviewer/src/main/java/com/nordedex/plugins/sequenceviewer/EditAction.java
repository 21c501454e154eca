/*
 * Viewer action carrying one edit operation, logged under that operation's own text.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.editing.EditOperation;
import com.nordedex.plugins.sequenceviewer.editing.SequenceEdit;

/**
 * Applies an edit operation through the editing controller.
 */
public class EditAction extends ViewerAction {


    private EditOperation editAction;

    public EditAction(EditOperation editAction) {
        this.editAction = editAction;
    }

    @Override
    public void apply(SequenceViewerContext sequenceViewer) {
        sequenceViewer.editingController.applyEdit(editAction);
        // Only sequence edits in a top-level viewer reset the zoom limit to ANY; sub viewers and
        // other edit kinds keep theirs.
        if (!sequenceViewer.isSubViewer() && editAction instanceof SequenceEdit) {
            sequenceViewer.zoom.setAllowedZoom(SequenceViewerZoom.AllowedZoom.ANY);
        }
    }

    @Override
    public String toString() {
        return editAction.toString();
    }
}

/*
 * Synchronized-view action that replays one edit action on the target context's editor; its text
 * form is the edit action's own.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.editing.EditAction;
import com.nordedex.plugins.sequenceviewer.editing.SetSelectionAction;

public class ApplyEditingOperation extends SynchronizedViewAction {
    private EditAction editOperation;

    public ApplyEditingOperation(EditAction editOp) {
        this.editOperation = editOp;
    }

    public void apply(SequenceViewerContext context) {
        context.editor.apply(editOperation);
        // Only a top-level viewer that receives a selection change lifts its zoom restriction to
        // ANY; sub-viewers keep theirs.
        if(!context.isSubViewer() && editOperation instanceof SetSelectionAction) {
            context.zoom.setAllowedZoom(SequenceViewerZoom.AllowedZoom.ANY);
        }
    }

    public String toString() {
        return editOperation.toString();
    }
}

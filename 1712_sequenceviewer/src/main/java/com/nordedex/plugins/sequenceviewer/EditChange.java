/*
 * A viewer change that applies an editing action to the manager. When the action is a selection
 * change and the manager has no parent, it also sets zoom to allow any level.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.editing.EditingAction;
import com.nordedex.plugins.sequenceviewer.editing.SetSelectionAction;

public class EditChange extends ViewerChange {
    private EditingAction edit;

    public EditChange(EditingAction edit) {
        this.edit = edit;
    }

    public void apply(SequenceViewerManager context) {
        context.editing.apply(edit);
        if (!context.hasParentManager() && (edit instanceof SetSelectionAction)) {
            context.zoom.setAllowedZoom(SequenceViewerZoom.AllowedZoom.ANY);
        }
    }

    public String toString() {
        return edit.toString();
    }
}

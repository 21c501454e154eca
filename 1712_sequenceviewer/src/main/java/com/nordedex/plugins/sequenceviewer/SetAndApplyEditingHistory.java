/*
 * Viewer change that replaces the editor's history with a given list and current position by
 * handing both to the editing component's setEditingHistory.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.editing.EditingAction;

import java.util.ArrayList;
import java.util.List;

public class SetAndApplyEditingHistory extends ViewerChange {
    private List<EditingAction> editingHistory = new ArrayList<EditingAction>();
    private int index;

    public SetAndApplyEditingHistory(final List<EditingAction> editingHistory, final int index) {
        // The caller's list is stored by reference and replaces the empty list from the field
        // initializer.
        this.editingHistory = editingHistory;
        this.index = index;
    }


    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.editing.setEditingHistory(editingHistory, index);
    }

    @Override
    public String toString() {
        return "SequenceViewerSynchronizedViewSetAndApplyEditingHistory " + editingHistory.size() + " at " + index;
    }
}

/*
 * Synchronized-view action that hands a whole edit history and a position in it to the target
 * editor, which sets and applies both.
 */
package com.nordedex.plugins.sequenceviewer;

import java.util.ArrayList;
import java.util.List;

import com.nordedex.plugins.sequenceviewer.editing.EditAction;

public class SetEditingHistory extends SynchronizedViewAction {

    /**
     * The initial empty list is always replaced by the constructor's argument, which is stored by
     * reference.
     */
    private List<EditAction> editOperations = new ArrayList<EditAction>();
    private int position;

    public SetEditingHistory(List<EditAction> operations, int position) {
        this.editOperations = operations;
        this.position = position;
    }

    public void apply(SequenceViewerContext context) {
        context.editor.setAndApplyHistory(editOperations, position);
    }

    public String toString() {
        return "SequenceViewerSynchronizedViewSetAndApplyEditingHistory " + editOperations.size() + " at " + position;
    }
}

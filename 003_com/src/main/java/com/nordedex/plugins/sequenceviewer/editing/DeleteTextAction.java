/*
 * Records one or more forward-delete presses and runs them through the base class's deletion
 * routine with the backspace flag cleared, so each press works on the residue at the caret itself.
 * Merging two actions sums their repeat counts and requires matching fillFromLeft settings.
 * execute returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * represents a (multiple) forward-delete press(es)
 *
 */
public class DeleteTextAction extends TextDeletionAction {
    public DeleteTextAction(boolean fillFromLeft) {
        super(fillFromLeft,1);
    }

    public DeleteTextAction(DeleteTextAction first, DeleteTextAction second) {
        super(first.fillFromLeft,first.repeatCount+second.repeatCount);
        if(first.fillFromLeft != second.fillFromLeft) throw new IllegalArgumentException("DeleteText combination must have same fillFromLeft status");
    }

    @Override
    public String toString() {
        return (fillFromLeft?"alt-":"")+"delete "+repeatCount;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        removeText(viewer, false);
        return null;
    }
}

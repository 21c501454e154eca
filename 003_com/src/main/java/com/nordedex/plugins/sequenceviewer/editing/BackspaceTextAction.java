/*
 * Records one or more backspace presses and runs them through the base class's deletion routine
 * with the backspace flag set, so each press works on the residue before the caret. Two actions
 * can be merged into one whose repeat count is their sum, so counts 2 and 3 give 5. Merging
 * requires both to have the same fillFromLeft setting, which is also shown in toString as an
 * "alt-" prefix.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * represents a (multiple) backspace press(es)
 *
 */
public class BackspaceTextAction extends TextDeletionAction {

    public BackspaceTextAction(boolean fillFromLeft) {
        super(fillFromLeft, 1);
    }

    public BackspaceTextAction(BackspaceTextAction first, BackspaceTextAction second) {
        super(first.fillFromLeft, first.repeatCount + second.repeatCount);
        if (first.fillFromLeft != second.fillFromLeft) throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
        if (first.fillFromLeft != second.fillFromLeft) {
            throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
        }
    }

    @Override
    public String toString() {
        return (fillFromLeft ? "alt-" : "") + "backspace " + repeatCount;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        return removeText(viewer, true);
    }
}

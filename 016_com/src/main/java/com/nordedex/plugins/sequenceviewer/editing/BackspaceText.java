/*
 * Backspace edit that removes characters through the shared TextEditAction logic, with count
 * holding how many presses it stands for.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

public class BackspaceText extends TextEditAction {
    public BackspaceText(boolean fillFromLeft) {
        super(fillFromLeft, 1);
    }

    /**
     * Merges two backspaces into one action whose count is their sum, so counts 1 and 2 give 3.
     * Both must share fillFromLeft, or an IllegalArgumentException is thrown.
     */
    public BackspaceText(BackspaceText sub1, BackspaceText sub2) {
        super(sub1.fillFromLeft, sub1.count+sub2.count);
        if (sub1.fillFromLeft != sub2.fillFromLeft) {
            throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
        }
        if (sub1.fillFromLeft != sub2.fillFromLeft) {
            throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
        }

    }
    @Override
    public String toString() {
        return (fillFromLeft? "alt-":"") +"backspace "+count;
    }

    @Override
    public EditingAction apply(SequenceViewerController controller, boolean isInteractive, boolean isUndoredo) {
        // Passing true distinguishes this from DeleteText, which passes false. Whatever
        // removeCharacters returns is handed back to the caller.
        return removeCharacters(controller, true);
    }
}

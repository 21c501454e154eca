/*
 * Backspace edit on the current selection; repeated presses can be merged into one edit whose
 * repeat count is the sum of theirs.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class EditingActionBackspaceText extends RegionEditAction {
    public EditingActionBackspaceText(boolean fillFromLeft) {
        super(fillFromLeft, 1);
    }

    /**
     * Merges two backspace edits, adding their repeat counts; both must have the same preserveGaps
     * setting or an exception is thrown.
     */
    public EditingActionBackspaceText(EditingActionBackspaceText editingActionBackspaceText, EditingActionBackspaceText first) {
        super(editingActionBackspaceText.preserveGaps, editingActionBackspaceText.repeatCount + first.repeatCount);
        if(editingActionBackspaceText.preserveGaps != first.preserveGaps) {
            throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
        }
        if (this.preserveGaps != first.preserveGaps) {
            throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
        }
    }

    @Override
    public String toString() {
        return (preserveGaps ? "alt-" : "") + "backspace " + repeatCount;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean storeInUndoManager, boolean undoState) {
        // Passes true to applyToSelection, the shared region-editing code.
        return applyToSelection(context, true);
    }

}

/*
 * Delete edit that shares the character-removal logic of TextEditAction and can be merged with
 * another delete.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

public class DeleteText extends TextEditAction {
    public DeleteText(boolean fillFromLeft) {
        super(fillFromLeft, 1);
    }

    /**
     * The merged count is the sum of both counts, so counts 2 and 1 give 3. Mismatched
     * fillFromLeft values raise an IllegalArgumentException.
     */
    public DeleteText(DeleteText subAction1, DeleteText subAction2) {
        super(subAction1.fillFromLeft, subAction1.count+subAction2.count);
        if (subAction1.fillFromLeft != subAction2.fillFromLeft) {
            throw new IllegalArgumentException("DeleteText combination must have same fillFromLeft status");
        }
    }

    @Override
    public String toString() {
        return (fillFromLeft? "alt-":"") +"delete "+count;
    }

    @Override
    public EditingAction apply(SequenceViewerController controller, boolean isInteractive, boolean isUndoredo) {
        // Passing false is what separates this from BackspaceText, which passes true. The result
        // of removeCharacters is discarded and null is returned.
        removeCharacters(controller, false);
        return null;
    }
}

/*
 * Deletes at the cursor by calling deleteText with addItalics false, so the column at each cursor
 * is removed; two instances can be merged into one with the summed count.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class DeleteText extends AbstractDeleteText {
    public DeleteText(boolean fillFromLeft) {
        super(fillFromLeft, 1);
    }

    public DeleteText(DeleteText first, DeleteText second) {
        super(first.fillFromLeft, first.count + second.count);
        // Checked after super has already run; mixing fill directions throws.
        if (first.fillFromLeft != second.fillFromLeft) {
            throw new IllegalArgumentException("DeleteText combination must have same fillFromLeft status");
        }
    }

    @Override
    public String toString() {
        return (fillFromLeft ? "alt-" : "") + "delete " + count;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean fullUndo, boolean fullRedo) {
        deleteText(context, false);
        return null;
    }
}

/*
 * Base type for viewer edits, each stamped with its creation time in milliseconds. mergeWith folds
 * this action together with an earlier one of the same kind when the two are close in time. The
 * merged action keeps this action's timestamp, so a run of quick edits keeps merging. Subclasses
 * define apply2 and may override isUndoable, which in turn drives canApply and canApplyTo.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

/**
 * An editing action that is undo-able.
 *
 */
public abstract class EditingAction {

    private long timestamp = System.currentTimeMillis();

    public long getTimestamp() {
        return timestamp;
    }

    public EditingAction mergeWith(EditingAction edit2) {
        // Two selection changes collapse to this one, regardless of timing.
        if (this instanceof SetSelectionAction && edit2 instanceof SetSelectionAction) {
            return this;
        }
        // edit2 is the earlier action and must be stamped within 2000 ms before this one. For
        // example, 10000 and 11500 merge, but 10000 and 12500 do not.
        boolean mergeTogether = edit2 != null && edit2.getTimestamp() > this.getTimestamp() - 2000;
        if (mergeTogether) {
            // See if we can merge with annotation paste:
            if (this instanceof AnnotationPasteEditing && edit2 instanceof AnnotationPasteEditing) {
                AnnotationPasteEditing earlier = (AnnotationPasteEditing)edit2;
                AnnotationPasteEditing later = (AnnotationPasteEditing)this;
                // Actions merge only when both use the same pushLeftInAlignment setting.
                if (earlier.pushLeftInAlignment == later.pushLeftInAlignment) {
                    return new AnnotationPasteEditing(earlier, later).inheritTimestamp(this);
                }
            }
            if (this instanceof BackspaceTextAction && edit2 instanceof BackspaceTextAction) {
                BackspaceTextAction earlier = (BackspaceTextAction)edit2;
                BackspaceTextAction later = (BackspaceTextAction)this;
                if (earlier.pushLeftInAlignment == later.pushLeftInAlignment) {
                    return (new BackspaceTextAction(earlier, later)).inheritTimestamp(this);
                }
            }
            if (this instanceof DeleteText && edit2 instanceof DeleteText) {
                DeleteText earlier = (DeleteText)edit2;
                DeleteText later = (DeleteText)this;
                if (earlier.pushLeftInAlignment == later.pushLeftInAlignment) {
                    return (new DeleteText(earlier, later)).inheritTimestamp(this);
                }
            }
        }
        // Null means the two actions stay separate.
        return null;
    }

    EditingAction inheritTimestamp(EditingAction other) {
        this.timestamp = other.timestamp;
        return this;
    }

    public abstract String toString();

    /**
     * Apply this action.
     */
    public abstract EditingAction apply2(SequenceViewerContext owner, boolean undo, boolean redo);

    public boolean isUndoable() {
        return true;
    }

    public boolean canApply(SequenceViewerContext owner) {
        return this.isUndoable();
    }

    public boolean canApplyTo(SequenceViewerContext owner) {
        return this.canApply(owner);
    }
}

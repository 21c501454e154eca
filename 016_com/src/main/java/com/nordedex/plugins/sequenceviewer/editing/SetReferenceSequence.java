/*
 * Makes the sequence at referenceIndex the contig reference, then refreshes the annotation model.
 * It returns null, so no undo action comes back.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class SetReferenceSequence extends EditingAction {
    private final int referenceIndex;

    public SetReferenceSequence(int referenceIndex) {
        this.referenceIndex = referenceIndex;
    }

    @Override
    public String toString() {
        return "EditingActionSetReferenceSequence "+referenceIndex;
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean isInteractive, boolean isUndoRedo) {
        controller.contigReference.setReferenceSequence(referenceIndex, false);
        // Refreshed after the reference changes, so the annotation model is rebuilt against the
        // new reference.
        controller.annotationModel.refresh();
        return null;
    }
}

/*
 * Viewer action that records in the editing state that the user chose to edit, and whether that
 * choice covers annotations only.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetHasDecidedToEdit extends ViewerAction {

    private boolean annotationsOnly;

    public SetHasDecidedToEdit(boolean annotationsOnly) {
        this.annotationsOnly = annotationsOnly;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        state.editingState.setHasDecidedToEdit(annotationsOnly);
    }

    @Override
    public String toString() {
        return "SetHasDecidedToEditActiveChild.wantToEditAnnotationsOnly=" + annotationsOnly;
    }
}

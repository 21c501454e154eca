/*
 * Viewer action that marks in the context's edit state that the user has decided to edit.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetHasDecidedToEditAction extends ViewerAction {
    @Override
    public void apply(SequenceViewerContext sequenceViewer) {
        sequenceViewer.editState.setHasDecidedToEdit();
    }
    @Override
    public String toString() {
        return "SetHasDecidedToEditActiveChild";
    }
}

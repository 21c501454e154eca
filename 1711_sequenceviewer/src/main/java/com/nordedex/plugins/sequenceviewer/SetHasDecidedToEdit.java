/*
 * Synchronized-view action that records the edit decision in the target context, passing along
 * whether only annotations are to be edited.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetHasDecidedToEdit extends SynchronizedViewAction {

    private boolean wantToEditAnnotationsOnly;

    public SetHasDecidedToEdit(boolean wantToEditAnnotationsOnly) {
        this.wantToEditAnnotationsOnly = wantToEditAnnotationsOnly;
    }

    public void apply(SequenceViewerContext context) {
        context.editDecision.setHasDecidedToEdit(wantToEditAnnotationsOnly);
    }

    public String toString() {
        return "SetHasDecidedToEditActiveChild.wantToEditAnnotationsOnly=" + wantToEditAnnotationsOnly; 
    }
}

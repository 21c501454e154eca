/*
 * Applies a circularity flag to one sequence, or to every sequence when the index is negative, by
 * calling the editing component's clearEditsAt. It then brings the sequence filter count,
 * controls, actions, annotation listeners and selection up to date, and returns null rather than
 * another action.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class MakeCircular extends EditingAction {
    int index;
    boolean circular;

    public MakeCircular(int index, boolean circular) {
        this.index = index; this.circular = circular;
    }

    @Override
    public String toString() {
        return "MakeCircular "+index+"="+circular;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean setModified, boolean undoing) {
        if(index < 0) {
            for(int i = 0; i<manager.getSequenceCount(); i++) {
                manager.editing.clearEditsAt(i, circular);
            }
        }else {
            manager.editing.clearEditsAt(index, circular);
        }

        // These updates run once, after all clearEditsAt calls, so a negative index triggers a
        // single round of refreshes however many sequences there are.
        manager.sequenceFilter.setSequenceCount(manager.getSequenceCount());
        manager.controls.refresh();
        manager.actions.updateActions();
        manager.annotations.fireAnnotationsChanged();
        manager.selectionManager.validateSelection();

        return null;
    }
}

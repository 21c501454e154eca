/*
 * Sets the circular flag on one sequence, or on every sequence when the index is negative. It then
 * resizes sequence visibility and refreshes controls, actions, annotation layout, selection and
 * the annotations helper, in that order. apply returns null, so it gives the caller no inverse
 * edit.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class MakeCircularEdit extends EditOperation {
    int index;
    boolean circular;

    public MakeCircularEdit(int index, boolean circular) {
        this.index = index;
        this.circular = circular;
    }

    @Override
    public String toString() {
        return "MakeCircular " + index + "=" + circular;
    }

    @Override
    public EditOperation apply(SequenceViewerManager manager, boolean alignmentChanged, boolean skipRepaint) {

        // Any negative index, for example -1, means all rows from 0 to getSequenceCount() - 1.
        if (index < 0) {
            for (int i=0; i<manager.getSequenceCount(); i++) {
                manager.editing.setCircular(i, circular);
            }
        }
        else {
            manager.editing.setCircular(index, circular);
        }
        // Visibility is resized to the current count after the flags change and before any view
        // refresh below.
        manager.sequenceVisibility.setSequenceCount(manager.getSequenceCount());

        manager.controls.refresh();
        manager.actionsManager.updateActions();
        manager.annotationsManager.refreshLayout();

        manager.selectionManager.normalizeSelection();
        manager.annotationsHelper.refresh();
        return null;
    }
}

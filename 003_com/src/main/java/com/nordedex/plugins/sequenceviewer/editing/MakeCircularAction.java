/*
 * Sets the circular flag of one sequence by index, or takes a path over all rows when the index is
 * negative. It then refreshes every row and the general controls. No undo action is returned.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

public class MakeCircularAction extends EditingAction {
    int sequenceIndex;
    boolean circular;

    public MakeCircularAction(int sequenceIndex, boolean circular) {
        this.sequenceIndex = sequenceIndex;
        this.circular = circular;
    }

    @Override
    public String toString() {
        return "MakeCircular "+sequenceIndex+"="+circular;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        AnnotationEditor editor = viewer.editor;
        if (sequenceIndex < 0) {
            // the global circular action.
            for (int i = 0; i < viewer.getSequenceCount(); i++) {
                if (editor.isCircular(i)) {
                    viewer.editor.setCircular(i, circular);
                }
            }
        }
        else {
            viewer.editor.setCircular(sequenceIndex,circular);
        }
        // The full refresh runs on both paths, whether one row or many were changed.
        editor.refreshAll();
        viewer.view.controls.generalControls.refresh();

        return null;
    }
}

/*
 * Sets or clears the circular flag on one sequence, or on every sequence when the index is
 * negative, then refreshes the viewer's layout, view state, rows, annotations and selection.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;

public class MakeCircular extends EditOperation {
    int sequenceIndex; //if negative on all sequences
    boolean circular;

    public MakeCircular(int sequenceIndex, boolean circular) {
        this.sequenceIndex = sequenceIndex;
        this.circular = circular;
    }

    @Override
    public String toString() {
        return "MakeCircular " + sequenceIndex + "=" + circular;
    }

    @Override
    public EditOperation apply(SequenceViewer viewer, boolean saveInUndoStack, boolean doAnnotateOnly) {
        // A negative index applies the flag to every sequence in the viewer.
        if (sequenceIndex < 0) {
            for (int i = 0; i < viewer.getSequenceCount(); i++) {
                viewer.sequenceEditor.setCircular(i, circular);
            }
        }
        else {
            viewer.sequenceEditor.setCircular(sequenceIndex, circular);
        }
        // Layout is recalculated first, because being circular changes how a sequence is laid out;
        // the view, rows, annotation listeners and selection are refreshed after it.
        viewer.layout.recalculate(viewer.getSequenceCount());
        viewer.viewState.update();
        viewer.rowModel.refresh();
        viewer.annotations.fireAnnotationsChanged();
        viewer.selection.updateSelection();
        return null;
    }
}

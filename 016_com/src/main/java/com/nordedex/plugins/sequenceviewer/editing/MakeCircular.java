/*
 * Sets whether one sequence is circular, or every editable sequence when the position is negative.
 * It then refreshes the visibility sequence count, the controls, scrolling and annotation
 * listeners.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

public class MakeCircular extends EditingAction{
    int position;
    boolean circular;

    public MakeCircular(int position, boolean circular) {
        this.position = position;
        this.circular = circular;
    }

    @Override
    public String toString() {
        return "MakeCircular "+position+'='+circular;
    }

    @Override
    public EditingAction apply(SequenceViewerController controller, boolean isInteractive, boolean isUndoRedo) {
        SequenceEditingController editingModel = controller.editingModel;
        if (position < 0) {
            // a negative position means 'all'
            for (int i = 0; i < controller.getSequenceCount(); i++) {
                // In the all-sequences case, sequences that are not editable are skipped. A single
                // explicit position is set without this check.
                if (editingModel.isSequenceEditable(i)) {
                    controller.editingModel.setSiteState(i, circular);
                }
            }

        }else {
            controller.editingModel.setSiteState(position, circular);
        }
        // These refreshes run in both branches, after all site states have been set.
        controller.visibilityModel.setSequenceCount(controller.getSequenceCount());
        controller.controls.circularityChanged();
        controller.updater.updateScrolling();
        controller.annotationManager.fireAnnotationsChanged();
        // Returns null, so no undo action is produced.
        return null;
    }
}

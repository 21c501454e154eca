/*
 * Sets free end-gap alignment on the editing model and the consensus controls. It then refreshes
 * the view, marks the document changed, invalidates caches and runs the updater. For the default
 * alignment it marks residues changed. In any other case it only sets the ignoreEndGapsChanged
 * flag.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class IgnoreEndGapsEdit extends EditingAction {
    
    public final boolean freeEndGaps;

    public IgnoreEndGapsEdit(boolean freeEndGaps) {
        this.freeEndGaps = freeEndGaps;
    }

    @Override
    public String toString() {
        return "SetFreeEndGapAlignment:" + freeEndGaps;
    }


    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean foreground, boolean reversing) {
        SequenceEditingController editingModel = controller.editingModel;
        editingModel.freeEndGaps = freeEndGaps;
        controller.controls.consensus.setIgnoreEndGaps(freeEndGaps);
        controller.refreshView();
        controller.markChanged();
        controller.cacheManager.invalidate();
        controller.updater.update();
        if(editingModel.isDefaultAlignment()) {
            editingModel.markResiduesChanged();
        } else {
            editingModel.ignoreEndGapsChanged = true;
        }
        return null;
    }
}

/*
 * Moves the rows of the single selected region by offset positions through moveSequences. Residues
 * are marked changed only for a foreground edit when editing is allowed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.List;

public class SiteFlagEdit extends EditingAction {

    int offset;

    public SiteFlagEdit(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveSequences " + offset;
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean foreground, boolean reversing) {
        List<SelectedRegion> selectedRegions = controller.selectionModel.getSelectedRegions();
        // Anything other than exactly one region throws instead of moving.
        if(selectedRegions.size() != 1) {
            throw new IllegalStateException("Can only move sequences when a single region is selected");
        }
        Interval interval = selectedRegions.get(0).getSelectedSequences();
        controller.moveSequences(interval.getMin(), interval.getMaxInclusive(), offset);
        if(foreground && controller.editingModel.isEditingAllowed()) {
            controller.editingModel.markResiduesChanged();
        }
        return null;
    }
}

/*
 * Removes sequence rows, either a single row given by index or the rows of every selected region.
 * It then marks residues changed when the viewer is in alignment mode or is an editable single
 * list.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

public class DeleteSequencesEdit extends EditingAction {

    /**
     * Zero or more deletes just that row; a negative value deletes the selected sequences instead.
     */
    public int index;

    public DeleteSequencesEdit(int index) {
        this.index = index;
    }


    @Override
    public String toString() {
        return "DeleteSequences " + index;
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean foreground, boolean reversing) {
        if (index >= 0) {
            controller.removeSequences(index, index);
        } else {
            // Always re-reads region 0; the loop ends only once removeSequences has emptied the
            // selection, and it would not stop otherwise.
            while (!controller.selectionModel.getSelectedRegions().isEmpty()) {
                SelectedRegion selectedRegion = controller.selectionModel.getSelectedRegions().get(0);
                Interval interval = selectedRegion.getSelectedSequences();
                controller.removeSequences(interval.getMin(), interval.getMaxInclusive());
            }
        }
        if (controller.isAlignmentMode() || controller.isEditableSingleList()) {
            controller.editingModel.markResiduesChanged();
        }
        return null;
    }
}

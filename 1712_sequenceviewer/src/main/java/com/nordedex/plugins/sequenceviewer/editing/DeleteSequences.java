/*
 * Deletes sequence rows: one row by index, or, when the index is negative, every non-negative row
 * touched by the selected regions. The selection case goes through DeleteSelection.deleteColumns,
 * so its minimum-row rule applies there. Afterwards the view is marked edited in alignment view or
 * in an editable sequence list.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

public class DeleteSequences extends EditingAction {

    public int sequenceIndex;
    
    public DeleteSequences(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }

    @Override
    public String toString() {
        return "DeleteSequences " + sequenceIndex;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean now, boolean oneOfMACT) {
        if(sequenceIndex >= 0) {
            manager.deleteSequences(sequenceIndex, sequenceIndex);
        } else {
            boolean[] delete = new boolean[manager.getSequenceCount()];
            for(SelectedRegion region : manager.selectionManager.getSelectedRegions()) {
                Interval sequences = region.getSequences();
                for(int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
                    // Rows below zero (the consensus row) are skipped; rows covered by more than
                    // one region are simply flagged again.
                    if(i >= 0) delete[i] = true;
                }
            }
            DeleteSelection.deleteColumns(manager, delete);
        }
        // The edited flag is only set in these two view kinds.
        if (manager.isAlignmentView() || manager.isEditableSequenceList()) {
            manager.editing.setEditedFlag();
        }
        return null;
    }

}

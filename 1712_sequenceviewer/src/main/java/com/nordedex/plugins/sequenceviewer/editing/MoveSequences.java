/*
 * Moves the sequences of the one selected region by offset through manager.moveSequences, and logs
 * the request. Anything other than exactly one selected region throws IllegalStateException. When
 * setModified is true and the alignment is editable, a reorder is requested and the edited flag is
 * set; apply returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.List;

/**
 * Sets the offset of a selection of sequences
 */
public class MoveSequences extends EditingAction {

    //offset can be zero
    int offset;
    public MoveSequences(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveSequences "+offset;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean setModified, boolean undoing) {
        List<SelectedRegion> regions = manager.selectionManager.getSelectedRegions();
        if(regions.size() != 1) {
            throw new IllegalStateException("Can only move sequences when a single region is selected");
        }
        Interval sequencesToMove = regions.get(0).getSequences();
        DebugLog.debug("sequencesToMove="+sequencesToMove+" adjustment="+ offset+" setModified="+setModified+" isUndoing="+undoing);
        manager.moveSequences(sequencesToMove.getMin(), sequencesToMove.getMaxInclusive(), offset);
        // With setModified false, as the flag names allow for undo or replay, the rows still move
        // but no reorder is requested and the edited flag is untouched.
        if(setModified) {
            if(manager.editing.isEditableAlignment()) {
                manager.editing.requestReorder();

                manager.editing.setEditedFlag();
            }
        }
        return null;
    }
}

/*
 * Edit operation that turns free end gaps on or off. It stores the flag in both the editing state
 * and the viewer's alignment options, then refreshes the view, selection, renderer and layout.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class SetFreeEndGapAlignmentAction extends EditOperation {
    public final boolean freeEndGaps;
    public SetFreeEndGapAlignmentAction(boolean freeEndGaps) {
        this.freeEndGaps = freeEndGaps;
    }

    @Override
    public String toString() {
        return "SetFreeEndGapAlignment:"+freeEndGaps;
    }
    @Override
    public EditOperation applyEdit(SequenceViewerManager viewerManager, boolean pendingRefresh, boolean updateView) {
        SequenceViewerEditing editing = viewerManager.editing;

        editing.freeEndGaps = freeEndGaps;
        viewerManager.settings.alignmentOptions.setFreeEndGaps(freeEndGaps);

        viewerManager.updateView();
        viewerManager.refreshSelection();
        viewerManager.renderer.invalidate();
        viewerManager.layout.invalidate();

        // Pending edits are committed; otherwise a refresh is marked pending and editing is
        // started.
        if(editing.isEditingPending()){
            editing.commitEdits();
        }
        else{
            editing.pendingRefresh = true;
            viewerManager.editing.startEditing();
        }

        return null;
    }

}

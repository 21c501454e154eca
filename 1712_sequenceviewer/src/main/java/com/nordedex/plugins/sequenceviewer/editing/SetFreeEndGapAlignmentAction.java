/*
 * Switches free end gap alignment on or off by setting the editing state's flag and the matching
 * control option, then refreshing the display, all views, sequence list state and actions. With
 * editing enabled the document is marked edited; otherwise endGapsChanged is recorded and the
 * editing state is rechecked.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class SetFreeEndGapAlignmentAction extends EditingAction {
    public final boolean freeEndGapAlignment;

    public SetFreeEndGapAlignmentAction(boolean freeEndGapAlignment) {
        this.freeEndGapAlignment = freeEndGapAlignment;
    }

    @Override
    public String toString() {
        return "SetFreeEndGapAlignment:" + freeEndGapAlignment;
    }

    @Override
    public EditingAction apply(SequenceViewerManager sequenceviewermanager, boolean flag, boolean flag1) {
        SequenceViewerEditing sequenceviewerediting = sequenceviewermanager.editing;
        sequenceviewerediting.freeEndGaps = freeEndGapAlignment;
        sequenceviewermanager.controls.freeEndGapsOption.setValue(freeEndGapAlignment);
        sequenceviewermanager.refreshDisplay();
        sequenceviewermanager.refreshAll();
        sequenceviewermanager.sequenceListState.update();
        sequenceviewermanager.actions.updateActions();
        // The refreshes run first, so views already show the new gap mode before the edited flag
        // or endGapsChanged is set.
        if(sequenceviewerediting.isEditingEnabled())
        {
            sequenceviewerediting.setEditedFlag();
        } else
        {
            sequenceviewerediting.endGapsChanged = true;
            sequenceviewermanager.editing.checkEditingEnabled();
        }
        return null;
    }
}

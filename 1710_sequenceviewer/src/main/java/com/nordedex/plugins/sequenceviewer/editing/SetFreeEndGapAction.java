package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

/**
 * Undo-able action to set the "free end gap alignment" state on an alignment viewer
 *
 */
public class SetFreeEndGapAction extends EditingAction {

    public final boolean freeEndGapAlignment;

    public SetFreeEndGapAction(boolean freeEndGapAlignment) {
        this.freeEndGapAlignment = freeEndGapAlignment;
    }

    public String toString() {
        return "SetFreeEndGapAlignment:" + freeEndGapAlignment;
    }

    public EditingAction apply2(SequenceViewerContext owner, boolean undo, boolean undoable) {
        SequenceViewerEditing editing = owner.editing;
        editing.freeEndGapAlignment = freeEndGapAlignment;
        // The options panel is set from the editing state so the checkbox shows the value just
        // applied.
        owner.optionsPanel.freeEndGapOption.setValue(editing.freeEndGapAlignment);
        owner.recalculateLayout();
        owner.updateDisplay();
        // Table display changed dramatically, so lots of stuff needs updating:
        owner.tablePanel.refresh();
        owner.rowHeader.refresh();

        // In editing mode the edited sequences are reloaded; otherwise the view is marked stale
        // and refreshed at once.
        if (editing.isEditingMode()) {
            editing.reloadEditedSequences();
        } else {
            editing.needsRefresh = true;
            owner.editing.refresh();
        }
        return null;
    }
}

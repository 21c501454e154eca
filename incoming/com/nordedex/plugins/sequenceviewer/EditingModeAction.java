package com.nordedex.plugins.sequenceviewer;

/**
 * Turns editing on or off in a linked viewer.
 */
public class EditingModeAction extends ViewerAction {
    private final boolean enable;

    public EditingModeAction(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void apply(SequenceViewerManager state) {
        state.editing.applyEditingMode(enable);
    }

    @Override
    public String toString() {
        return "editingMode(" + enable + ")";
    }
}

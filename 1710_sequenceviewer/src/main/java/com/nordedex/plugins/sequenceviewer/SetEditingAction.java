/*
 * Viewer action that turns the editor's editing mode on or off, using the value fixed at
 * construction.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetEditingAction extends ViewerAction {
    private final boolean editing;

    public SetEditingAction(boolean editing) {
        this.editing = editing;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        state.editor.setEditing(editing);
    }

    @Override
    public String toString() {
        return "setEditing(" + editing+")";
    }
}

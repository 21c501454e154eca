/*
 * Viewer change that switches editing on or off in the viewer's editing component.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetEditing extends ViewerChange {
    private final boolean editing;

    public SetEditing(boolean editing) {
        this.editing = editing;
    }

    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.editing.setEditingEnabled(editing);
    }

    @Override
    public String toString() {
        return "setEditing(" + editing + ")";
    }
}

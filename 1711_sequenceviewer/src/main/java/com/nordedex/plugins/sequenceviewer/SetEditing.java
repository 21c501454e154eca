/*
 * Synchronized-view action that switches the target editor's editing mode on or off to match the
 * posting viewer.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetEditing extends SynchronizedViewAction {
    private final boolean editing;

    public SetEditing(boolean editing) {
        this.editing = editing;    
    }

    @Override
    public void apply(SequenceViewerContext context) {
        context.editor.setEditing(editing);
    }

    public String toString() {
        return "setEditing(" + editing + ")";
    }
}

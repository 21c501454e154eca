package com.nordedex.plugins.sequenceviewer;

/** Undoes the last edit in the viewer. */
public class UndoAction extends ViewerAction {
    /**
     * Delegates to the editor, which owns the undo history.
     */
    @Override
    public void apply( SequenceViewerManager state ) {
        state.editor.undo();
    }

    @Override
    public String toString() {
        return "undo";
    }
}

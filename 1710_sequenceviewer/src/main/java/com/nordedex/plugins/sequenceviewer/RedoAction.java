/*
 * Viewer action with no data that asks the editor to redo the next step in its history.
 */
package com.nordedex.plugins.sequenceviewer;

public class RedoAction extends ViewerAction {

    @Override
    public void apply(SequenceViewerContext state) {
        state.editor.redo();
    }

    @Override
    public String toString() {
        return "redo";
    }
}

/*
 * Viewer action that asks the editing controller to redo; it is logged as "redo".
 */
package com.nordedex.plugins.sequenceviewer;

public class RedoAction extends ViewerAction {
    @Override
    public void apply(SequenceViewerManager sequenceViewer) {
        sequenceViewer.editingController.redo();
    }

    @Override
    public String toString() {
        return "redo";
    }
}

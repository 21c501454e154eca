/*
 * Viewer change that calls the viewer's editing undo when applied.
 */
package com.nordedex.plugins.sequenceviewer;

public class Undo extends ViewerChange {
    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.editing.undo();
    }

    @Override
    public String toString() {
        return "undo";
    }
}

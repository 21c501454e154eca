/*
 * Viewer action that, when applied, only tells the viewer manager its viewport changed.
 */
package com.nordedex.plugins.sequenceviewer;

public class ViewportChanged extends ViewerAction {
    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.viewportChanged();
    }

    @Override
    public String toString() {
        return "ViewportChanged";
    }
}

/*
 * Viewer change that repaints the canvas through repaintCanvasNoBuffer, bypassing the buffered
 * repaint.
 */
package com.nordedex.plugins.sequenceviewer;

public class ViewportChanged extends ViewerChange {
    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.repaintCanvasNoBuffer();
    }

    @Override
    public String toString() {
        return "ViewportChanged";
    }
}

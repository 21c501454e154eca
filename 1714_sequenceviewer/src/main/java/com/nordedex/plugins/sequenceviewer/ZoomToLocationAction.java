/*
 * Viewer action that zooms the viewer to the startIndex..endIndex range of one sequence; toString
 * gives a log label such as "ZoomToLocation 0: 10->50".
 */
package com.nordedex.plugins.sequenceviewer;

public class ZoomToLocationAction extends ViewerAction {
    private final int sequenceIndex;
    private final int startIndex;
    private final int endIndex;

    public ZoomToLocationAction(int sequenceIndex, int startIndex, int endIndex) {
        this.sequenceIndex = sequenceIndex;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void apply(SequenceViewerContext sequenceViewer) {
        sequenceViewer.zoom.zoomToLocation(sequenceIndex, startIndex, endIndex);
    }

    @Override
    public String toString() {
        return "ZoomToLocation " + sequenceIndex + ": " + startIndex + "->" + endIndex;
    }
}

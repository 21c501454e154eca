/*
 * Viewer action that asks the zoom to show the given start-to-end range on one sequence. The
 * positions are passed on unchanged.
 */
package com.nordedex.plugins.sequenceviewer;

public class ZoomToLocation extends ViewerAction {
    
    private final int sequenceIndex;
    private final int startPosition;
    private final int endPosition;

    public ZoomToLocation(int sequenceIndex, int startPosition, int endPosition) {
        this.sequenceIndex = sequenceIndex;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        state.zoom.zoomToLocation(sequenceIndex, startPosition, endPosition);
    }

    @Override
    public String toString() {
        // Example label: "ZoomToLocation 2: 100->250" for sequence 2, positions 100 to 250.
        return "ZoomToLocation " + sequenceIndex + ": " + startPosition + "->" + endPosition;
    }
}

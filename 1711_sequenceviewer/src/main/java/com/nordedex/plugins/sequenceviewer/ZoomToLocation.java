/*
 * Synchronized-view action that passes a location and a from and to base straight to the target
 * context's zoom, so both viewers zoom alike.
 */
package com.nordedex.plugins.sequenceviewer;

public class ZoomToLocation extends SynchronizedViewAction {
    private final int location;
    private final int fromBase;
    private final int toBase;

    public ZoomToLocation(int location, int fromBase, int toBase) {
        this.location = location;
        this.fromBase = fromBase;
        this.toBase = toBase;
    }

    @Override
    public void apply(SequenceViewerContext context) {
        context.zoom.zoomToLocation(location, fromBase, toBase);
    }

    public String toString() {
        return "ZoomToLocation " + location + ": " + fromBase + "->" + toBase;
    }
}

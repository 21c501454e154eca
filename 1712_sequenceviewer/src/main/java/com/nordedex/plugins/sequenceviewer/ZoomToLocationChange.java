/*
 * A viewer change that, when applied, has the manager's zoom call scrollDelay with a row and a
 * from and to range. toString shows all three values.
 */
package com.nordedex.plugins.sequenceviewer;

public class ZoomToLocationChange extends ViewerChange {
    private final int row;
    private final int from;
    private final int to;

    public ZoomToLocationChange(int row, int from, int to) {
        this.row = row;
        this.from = from;
        this.to = to;
    }


    @Override
    public void apply(SequenceViewerManager context) {
        context.zoom.scrollDelay(row, from, to);
    }

    @Override
    public String toString() {
        return "ZoomToLocation " + row + ": " + from + "->" + to;
    }
}

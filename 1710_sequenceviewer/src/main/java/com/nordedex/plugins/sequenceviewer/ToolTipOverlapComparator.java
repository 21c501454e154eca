package com.nordedex.plugins.sequenceviewer;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Comparator;

/**
 * Ranks candidate tooltip rectangles, preferring more visible area and then closeness to the
 * mouse.
 */
class ToolTipOverlapComparator implements Comparator {

    final Rectangle visibleArea;
    final Point mouseLocation;
    final SequenceViewerToolTips$4 owner;

    ToolTipOverlapComparator(SequenceViewerToolTips$4 owner, Rectangle visibleArea, Point mouseLocation) {
        this.owner = owner;
        this.visibleArea = visibleArea;
        this.mouseLocation = mouseLocation;
    }

    /** compares candidate layouts with one another.  Positive if 'current' overlaps
     * the visible area more than 'o', negative if 'o' overlaps it more; equal overlap
     * is decided by the distance to the mouse location*/
    public int compareOverlap(Rectangle current, Rectangle o) {

        // Difference of visible areas in square pixels, e.g. 100x20 visible versus 50x20 gives
        // 2000-1000 = 1000; large rectangles could overflow int.
        int overlap = current.intersection(visibleArea).width*current.intersection(visibleArea).height
                - o.intersection(visibleArea).width*o.intersection(visibleArea).height;
        if (overlap != 0) {
            return overlap;
        }
        // if overlap is the same, pick the closer callout
        int distance = SequenceViewerToolTips.squaredDistanceToRectangle(current, mouseLocation)

                - SequenceViewerToolTips.squaredDistanceToRectangle(o, mouseLocation);
        return distance;
    }

    @Override
    public int compare(Object o, Object o1) {
        // Elements must be Rectangles or a ClassCastException is thrown.
        return compareOverlap((Rectangle)o, (Rectangle)o1);
    }
}

/*
 * Orders rectangles by how much of each overlaps a fixed target rectangle, smallest overlap first,
 * and breaks ties by squared distance to an anchor point, nearer first. The untyped compare casts
 * both arguments to Rectangle.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Comparator;

class RectangleAreaComparator implements Comparator {
    final Rectangle target;
    final Point anchor;
    final SequenceViewerToolTips$4 owner;

    RectangleAreaComparator(SequenceViewerToolTips$4 outer, Rectangle r, Point  anchor) {
        owner = outer;
        target = r;
        this.anchor = anchor;
    }

    public int compareByArea(Rectangle r1, Rectangle r2)
    {
        // Example: with target (0,0,10,10), r1 (5,5,10,10) overlaps 5x5=25 and r2 (8,0,10,10)
        // overlaps 2x10=20, so diff is 5 and r1 sorts after r2.
        int area1 = r1.intersection(target).width * r1.intersection(target).height;
        int area2 = r2.intersection(target).width * r2.intersection(target).height;
        int diff = area1 - area2;

        if(diff != 0)
        {
            return diff;
        }

        int distance1 = SequenceViewerToolTips.squaredDistanceTo(r1, anchor);
        int distance2 = SequenceViewerToolTips.squaredDistanceTo(r2, anchor);

        diff = distance1 - distance2;

        return diff;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return compareByArea((Rectangle) o1, (Rectangle) o2);
    }

}

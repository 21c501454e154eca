/*
 * Lays every domain out on a single horizontal row, placing residue n at bounds.x + (n - 1) *
 * residueWidth and giving each domain exactly one rectangle. layout must run with a nonzero zoom
 * before any geometry method, because they all read the zoom and bounds it stores. The gap methods
 * find the space between neighbouring domains by their order in domains.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.Domain;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SingleRowDomainLayout extends DomainLayout {
    SingleRowDomainLayout(List<Domain> domains, int length) {
        super(domains, length);
        segmentRects = new ArrayList<List<Rectangle>>();
    }

    /**
     * A zoom of 0 returns at once and leaves the earlier rectangles in place. At zoom 1 the
     * residue width is 3 and the height 33, so a domain from 11 to 20 starts at bounds.x + 30 and
     * is 30 wide.
     */
    void layout(double zoom, Rectangle bounds) {
        if (zoom == 0) {
            return;
        }
        this.zoom = zoom;
        this.bounds = bounds;
        segmentRects.clear();
        for (Domain domain : domains) {
            int start = (int) positionX(domain.getStart());
            List<Rectangle> rects = Collections.singletonList(new Rectangle(start, bounds.y, (int) ((domain.getEnd() - domain.getStart() + 1) * residueWidth()), domainHeight()));
            segmentRects.add(rects);
        }
    }

    @Override
    List<Rectangle> leadingGap(int index) {
        Rectangle firstSegment = segmentRects.get(index).get(0);
        Rectangle prevSegment;
        if (index == 0) {
            prevSegment = new Rectangle(bounds.x, firstSegment.y, 0, firstSegment.height);
        } else {
            prevSegment = segmentRects.get(index - 1).get(0);
        }
        return gapBetween(prevSegment, firstSegment);
    }

    List<Rectangle> followingGap(int index) {
        Rectangle segmentRect = segmentRects.get(index).get(0);
        Rectangle nextSegment;
        if (index == segmentRects.size() - 1) {
            // For the last domain the gap runs to getLength() * residueWidth past bounds.x.
            int x = (int) (getLength() * residueWidth()) + bounds.x;
            nextSegment = new Rectangle(x, segmentRect.y, 0, segmentRect.height);
        } else {
            nextSegment = segmentRects.get(index + 1).get(0);
        }
        return gapBetween(segmentRect, nextSegment);
    }

    @Override
    protected List<Rectangle> gapBetween(Rectangle leftSide, Rectangle rightSide) {
        if (leftSide.x + leftSide.width > rightSide.x + rightSide.width) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Rectangle(leftSide.x + leftSide.width + 1, leftSide.y, rightSide.x - (leftSide.x + leftSide.width), leftSide.height));
    }

    double positionX(int position) {
        return bounds.x + (position - 1) * residueWidth();
    }

    int rowCount() {
        return 1;
    }

    List<Rectangle> getVisibleSegments() {
        if (visibleRange == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Rectangle((int) (Math.max(visibleRange.start, 0) * residueWidth() + bounds.x), bounds.y, (int) ((visibleRange.end - visibleRange.start) * residueWidth()), domainHeight()));
    }

    @Override
    protected int rowOf(int position) {
        return 0;
    }

    int residueAt(Point mousePoint) {
        // Truncates the pixel offset divided by the residue width; e.g. 7 pixels in with width 3
        // gives 2.
        return (int) ((mousePoint.x - bounds.x) / residueWidth());
    }
}

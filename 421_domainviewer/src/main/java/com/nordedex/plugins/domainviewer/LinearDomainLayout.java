/*
 * Lays out domains on a single row, with one rectangle per domain placed at the top of the bounds.
 * Layout must run with a non-zero scale before the gap, position and index methods are used, since
 * they read the stored bounds and rectangles. Gaps are found between neighbouring rectangles, and
 * the bounds' left edge and the sequence end stand in as the outer neighbours.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.Domain;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LinearDomainLayout extends DomainLayout {

    LinearDomainLayout(List<Domain> domains, int sequenceLength) {
        super(domains, sequenceLength);
        this.rowRectangles = new ArrayList<List<Rectangle>>();
    }

    @Override
    void layout(double scale, Rectangle bounds) {
        // A zero scale returns early and leaves the previous scale, bounds and rectangles in
        // place.
        if(scale == 0) {
            return;
        }

        this.scale = scale;
        this.bounds = bounds;
        rowRectangles.clear();

        for(Domain domain : domains) {
            // Positions are 1-based. With bounds.x 10 and residue width 2, a domain from 5 to 7
            // starts at 10 + 4×2 = 18 and is 3×2 = 6 wide.
            Rectangle domainRect = new Rectangle(
                    (int) getX(domain.getStart()),
                    bounds.y,
                    (int) ((domain.getEnd() - domain.getStart() + 1) * getResidueWidth()),
                    getBarHeight());
            rowRectangles.add(Collections.singletonList(domainRect));
        }
    }

    @Override
    List<Rectangle> getLeadingGap(int i) {
        Rectangle nextDomain = rowRectangles.get(i).get(0);
        Rectangle previous;
        if(i == 0) {
            // The first domain is measured against a zero-width rectangle at the left edge of the
            // bounds.
            previous = new Rectangle(bounds.x, nextDomain.y, 0, nextDomain.height);
        } else {
            previous = rowRectangles.get(i - 1).get(0);
        }

        return getGap(previous, nextDomain);
    }

    List<Rectangle> getTrailingGapAt(int i) {
        Rectangle domain = rowRectangles.get(i).get(0);
        Rectangle nextDomain;
        if(i == rowRectangles.size() - 1) {
            // With end position 100, residue width 2 and bounds.x 10, the last gap runs up to x
            // 210.
            int endX = (int) (getEndPosition() * getResidueWidth()) + bounds.x;
            nextDomain = new Rectangle(endX, domain.y, 0, domain.height);
        } else {
            nextDomain = rowRectangles.get(i+1).get(0);
        }
        return getGap(domain, nextDomain);
    }

    @Override
    protected List<Rectangle> getGap(Rectangle left, Rectangle right) {
        // If the left rectangle reaches past the right one's far edge, there is no gap to draw. A
        // partial overlap still yields a rectangle, and its width can be negative.
        if(left.x + left.width > right.x + right.width) {
            return Collections.emptyList();
        }

        return Collections.singletonList(new Rectangle(left.x + left.width + 1, left.y, right.x -
                (left.x + left.width), left.height));
    }

    @Override
    double getX(int position) {
        return bounds.x + (position - 1) * getResidueWidth();
    }

    int getRowCount() {
        return 1;
    }

    @Override
    List<Rectangle> getSelectionRectangles() {
        if(selection == null) {
            return Collections.emptyList();
        }
        // The selection start is clamped at 0 and is not shifted by one as in getX.
        int x = (int) (Math.max(selection.start, 0) * getResidueWidth() + bounds.x);
        return Collections.singletonList(new Rectangle(x, bounds.y,
                (int) ((selection.end - selection.start) * getResidueWidth()), getBarHeight()));
    }

    protected int getRow(int position) {
        return 0;
    }

    int getIndexAt(Point point) {
        // The pixel offset from the left edge is divided by the residue width and truncated. For
        // example, x 25 with bounds.x 10 and width 2 gives index 7.
        return (int) ((point.x - bounds.x) / getResidueWidth());
    }
}

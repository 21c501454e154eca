/*
 * Lays domains out on stacked rows of equal width, wrapping the sequence every residuesPerRow
 * residues, with rows spaced by domainHeight plus rowGap. A domain that crosses rows is cut into a
 * partial first row, full middle rows and a partial last row, and gapBetween splits a gap across
 * rows in the same way. layout trims the width of the Rectangle it is given to a whole number of
 * residues and keeps that same object as bounds, so every other geometry method depends on it
 * having run.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.Domain;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class WrappedDomainLayout extends DomainLayout {
    WrappedDomainLayout(List<Domain> domains, int length) {
        super(domains, length);
    }

    void layout(double zoom, Rectangle bounds) {
        if (zoom == 0f) {
            return;
        }
        this.zoom = zoom;
        this.bounds = bounds;
        // This changes the caller's Rectangle as well; e.g. width 100 with residue width 3 holds
        // 33 residues, so the width becomes 99.
        bounds.width = (int) (residuesPerRow() * residueWidth());
        segmentRects.clear();

        int height = domainHeight();
        for (Domain domain : domains) {
            List<Rectangle> rects = new ArrayList<Rectangle>();
            // Rows come from the 1-based start and end; with 33 per row, residue 33 falls on row 0
            // and residue 34 on row 1.
            int startRow = (domain.getStart() - 1) / residuesPerRow();
            int endRow = (domain.getEnd() - 1) / residuesPerRow();
            int startX = (int) positionX(domain.getStart());
            // The right edge of the last residue, found from its column position plus one residue
            // width.
            int endX = (int) (positionX(domain.getEnd()) + residueWidth());
            int width = (int) ((domain.getEnd() - domain.getStart() + 1) * residueWidth());
            if (startRow == endRow) {
                rects.add(new Rectangle(startX, rowY(startRow), width, height));
            } else {
                int firstRowWidth = bounds.width + bounds.x - startX;
                // The first-row piece is added only if it has a positive width.
                if (firstRowWidth > 0) {
                    rects.add(new Rectangle(startX, rowY(startRow), firstRowWidth, height));
                }
                for (int row = startRow + 1; row < endRow; row++) {
                    rects.add(new Rectangle(bounds.x, rowY(row), bounds.width, height));
                }
                // The last piece runs from the left edge of its row to the right edge of the
                // domain's last residue.
                rects.add(new Rectangle(bounds.x, rowY(endRow), endX - bounds.x, height));
            }
            segmentRects.add(rects);
        }

    }

    List<Rectangle> getVisibleSegments() {
        if (visibleRange == null) {
            return Collections.emptyList();
        }
        // The start row is found from the start position itself, while the end row uses end - 1.
        int startRow = visibleRange.start / residuesPerRow();
        int endRow = (visibleRange.end - 1) / residuesPerRow();
        int startX = (int) positionX(visibleRange.start);
        int endX = (int) (positionX(visibleRange.end) + residueWidth());
        int height = domainHeight();
        int startY = rowY(startRow);
        int endY = rowY(endRow);
        if (startRow == endRow) {
            return Collections.singletonList(new Rectangle(startX, startY, endX - startX, height));
        } else {
            List<Rectangle> rects = new ArrayList<Rectangle>();
            rects.add(new Rectangle(startX, startY, bounds.width + bounds.x - startX, height));
            for (int row = startRow + 1; row < endRow; row++) {
                rects.add(new Rectangle(bounds.x, rowY(row), bounds.width, height));
            }
            rects.add(new Rectangle(bounds.x, endY, endX - bounds.x, height));
            return rects;
        }
    }

    @Override
    protected List<Rectangle> gapBetween(Rectangle leftSide, Rectangle rightSide) {
        if (leftSide.y == rightSide.y) {
            return Collections.singletonList(new Rectangle(leftSide.x + leftSide.width + 1, rightSide.y, rightSide.x - (leftSide.x + leftSide.width), rightSide.height));
        }

        int stride = domainHeight() + rowGap();
        // Each row index is found from the rectangle's y by dividing by the row stride, which
        // works because segments are placed at rowY positions.
        int leftRow = (leftSide.y - bounds.y) / stride;
        int rightRow = (rightSide.y - bounds.y) / stride;
        List<Rectangle> rects = new ArrayList<Rectangle>();
        // The gap runs from the left segment's end to the right edge of its row, then across any
        // full rows between, then from the row start up to the right segment.
        rects.add(new Rectangle(leftSide.x + leftSide.width + 1, leftSide.y, bounds.width + bounds.x - (leftSide.x + leftSide.width), leftSide.height));
        for (int row = leftRow + 1; row < rightRow; row++) {
            rects.add(new Rectangle(bounds.x, rowY(row), bounds.width, rightSide.height));
        }
        rects.add(new Rectangle(bounds.x, rightSide.y, rightSide.x - bounds.x, rightSide.height));
        return rects;
    }

    /**
     * Truncated, so bounds must be at least one residue wide, since this value is used as a
     * divisor.
     */
    private int residuesPerRow() {
        return (int) (bounds.width / residueWidth());
    }

    protected double positionX(int position) {
        // The column is (position - 1) modulo the residues per row; e.g. with 33 per row and width
        // 3, residue 34 sits at bounds.x.
        return bounds.x + residueWidth() * ((position - 1) % residuesPerRow());
    }

    protected int rowCount() {
        // With length 67 and 33 per row this gives 65 / 33 + 1 = 2 rows.
        return (getLength() - 2) / residuesPerRow() + 1;
    }

    @Override
    protected int rowOf(int position) {
        // Divides the position itself, with no subtraction, so with 33 per row position 33 gives
        // row 1.
        return position / residuesPerRow();
    }

    int residueAt(Point mousePoint) {
        // The row is clamped to 0..rowCount() - 1 and the column to 0..residuesPerRow(), and the
        // combined index is capped at getLength().
        int index = Math.min(rowCount() - 1, (mousePoint.y - bounds.y) / (domainHeight() + rowGap()));
        if (index < 0) {
            index = 0;
        }
        int xIndex = Math.min(residuesPerRow(), (int) ((mousePoint.x - bounds.x) / residueWidth()));
        if (xIndex < 0) {
            xIndex = 0;
        }
        index = index * residuesPerRow() + xIndex;
        return Math.min(getLength(), index);
    }
}

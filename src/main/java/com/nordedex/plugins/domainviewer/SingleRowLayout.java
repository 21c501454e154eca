/*
 * Lays every entry out on one row at bounds.y, each as one rectangle whose width is its residue
 * count times the residue width. Nothing wraps, so getRowCount and getRow return fixed values.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.DomainEntry;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SingleRowLayout extends DomainLayout {

    SingleRowLayout(List<DomainEntry> entries, int sequenceLength) {
        super(entries, sequenceLength);
        rectangles = new ArrayList<java.util.List<Rectangle>>();
    }

    @Override
    void layout(double scale, Rectangle bounds) {
        // With a zero scale, the earlier rectangles, bounds and scale are kept unchanged.
        if (scale == 0) {
            return;
        }

        this.scale = scale;
        this.bounds = bounds;
        this.rectangles.clear();

        for (DomainEntry entry : entries) {
            rectangles.add(Collections.singletonList(
                    new Rectangle((int)getResidueX(entry.getStartIndex()), bounds.y,
                            (int)((entry.getEndIndex() - entry.getStartIndex() + 1) * getResidueWidth()), getBarHeight())));
        }
    }

    /**
     * Every entry gets a gap, measured from the entry just before it in list order rather than
     * from the previous unique entry.
     */
    @Override
    List<Rectangle> getGapBefore(int i) {
        Rectangle after = rectangles.get(i).get(0);
        Rectangle before;
        if (i == 0) {
            before = new Rectangle(bounds.x, after.y, 0, after.height);
        } else {
            before = rectangles.get(i - 1).get(0);
        }
        return getGapRectangles(before, after);
    }


    @Override
    protected List<Rectangle> getGapRectangles(Rectangle left, Rectangle right) {
        // Returns nothing when left reaches past right's right edge, as with a domain nested in
        // the one before. Otherwise the gap starts one pixel after left ends and runs up to
        // right.x.
        if (left.x + left.width > (right.x + right.width)) {
            return Collections.emptyList();
        }

        return Collections.singletonList(new Rectangle(left.x + left.width + 1, left.y,
                right.x - (left.x + left.width), left.height));
    }

    @Override
    double getResidueX(int index) {
        // Residue 1 sits at bounds.x. At scale 0.5 (width 1.5) with bounds.x 10, residue 5 is at
        // 10 + 4 * 1.5 = 16.
        return bounds.x + (index - 1) * getResidueWidth();
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    List<Rectangle> getSelectionRectangles() {
        if (selection == null) {
            return Collections.emptyList();
        }
        // A negative start is clamped to 0 for x, and the width covers end minus start residues.
        return Collections.singletonList(new Rectangle(
                (int)(Math.max(selection.start, 0) * getResidueWidth() + bounds.x),
                bounds.y, (int)((selection.end - selection.start) * getResidueWidth()),
                getBarHeight()));
    }

    @Override
    protected int getRow(int index) {
        return 0;
    }

    @Override
    int getResidueIndexAt(Point p) {
        // The result is not clamped, so points outside bounds give indices below 0 or past the
        // sequence. With the numbers above, p.x 16 gives 4.
        return (int) ((p.x - bounds.x) / getResidueWidth());
    }
}

/*
 * Lays entries out in rows of a fixed number of residues, spreading a domain over every row it
 * spans. layout first trims bounds to a whole number of residues and then builds each entry's
 * pieces row by row. The selection, gap and hit-test methods all use the residues-per-row count
 * derived from bounds.width, so they depend on that trim.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.DomainEntry;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class WrappedDomainLayout extends DomainLayout {

    WrappedDomainLayout(List<DomainEntry> entries, int sequenceLength) {
        super(entries, sequenceLength);
    }

    @Override
    void layout(double scale, Rectangle bounds) {
        if (scale == 0 || bounds.width < scale * 3) { // no room for a single residue yet
            return;
        }
        this.scale = scale;
        this.bounds = bounds;
        
        // this.bounds is the caller's Rectangle, so the caller's width is trimmed too. A width of
        // 100 with residue width 1.5 fits 66 residues, and the width becomes 99.
        bounds.width = (int) (getResiduesPerRow() * getResidueWidth());
        rectangles.clear();

        final int barHeight = getBarHeight();

        for (DomainEntry entry : entries) {
            List<Rectangle> rectanglesForDomainEntry = new ArrayList<java.awt.Rectangle>();
            // Indices are 1-based here. With 66 per row, an entry from 60 to 80 starts on row 0
            // and ends on row 79 / 66 = 1.
            int startRow = (entry.getStartIndex() - 1) / getResiduesPerRow();
            int endRow = (entry.getEndIndex() - 1) / getResiduesPerRow();
            int startX = (int) getResidueX(entry.getStartIndex());
            int endX = (int) (getResidueX(entry.getEndIndex()) + getResidueWidth());
            int width = (int) ((entry.getEndIndex() - entry.getStartIndex() + 1) * getResidueWidth());

            if (startRow == endRow) {
                rectanglesForDomainEntry.add(new Rectangle(startX, getRowY(startRow),
                        width, barHeight));
            } else {// wrapped
                // Continuing the example with bounds.x 0: startX is 88, so the first piece is 99 -
                // 88 = 11 px wide, and the last piece runs from 0 to endX 21. The first piece is
                // added only when its width is positive.
                final int startWidth = bounds.width + bounds.x - startX;
                if (startWidth > 0) {
                    rectanglesForDomainEntry.add(new Rectangle(startX, getRowY(startRow), startWidth, barHeight));
                }
                for (int middleRow = startRow + 1; middleRow < endRow; middleRow++) {
                    rectanglesForDomainEntry.add(new Rectangle(bounds.x, getRowY(middleRow),
                            bounds.width, barHeight));
                }
                rectanglesForDomainEntry.add(new Rectangle(bounds.x, getRowY(endRow), endX - bounds.x, barHeight));
            }
            rectangles.add(rectanglesForDomainEntry);
        }
    }

    @Override
    List<Rectangle> getSelectionRectangles() {
        if (selection == null) {
            return Collections.emptyList();
        }

        // Returns one rectangle per row the selection covers: partial first and last rows with
        // full rows between, or a single rectangle when both ends share a row.
        int startRow = selection.start / getResiduesPerRow();
        int endRow = (selection.end - 1) / getResiduesPerRow();
        int startX = (int) getResidueX(selection.start);
        int endX = (int) (getResidueX(selection.end) + getResidueWidth());

        final int height = getBarHeight();
        int y = getRowY(startRow);
        int endY = getRowY(endRow);

        if (startRow == endRow) {
            return Collections.singletonList(new Rectangle(startX, getRowY(startRow), endX - startX, height));
        } else {
            List<Rectangle> toReturn = new ArrayList<java.awt.Rectangle>();

            toReturn.add(new Rectangle(startX, y, bounds.width + bounds.x - startX, height));// start
            for (int i = startRow + 1; i < endRow; i++) {// middle wrapped rows
                toReturn.add(new Rectangle(bounds.x, getRowY(i), bounds.width, height));
            }
            toReturn.add(new Rectangle(bounds.x, endY, endX - bounds.x, height));// end
            return toReturn;
        }
    }

    @Override
    protected List<Rectangle> getGapRectangles(Rectangle before, Rectangle after) {
        // On one row the gap is the space between the two rectangles. Across rows it is split into
        // the rest of before's row, any full rows between, and the start of after's row up to
        // after.x.
        if (before.y == after.y) {
            return Collections.singletonList(new Rectangle(before.x + before.width + 1, after.y,
                    after.x - (before.x + before.width), after.height));
        }

        final int rowPitch = getBarHeight() + getRowGap();
        // Rows are recovered from y by the row pitch; with pitch 23 and bounds.y 0, a y of 46 is
        // row 2.
        int beforeRow = (before.y - bounds.y) / rowPitch;
        int afterRow = (after.y - bounds.y) / rowPitch;

        final List<Rectangle> toReturn = new ArrayList<Rectangle>();
        toReturn.add(new Rectangle(before.x + before.width + 1, before.y, bounds.width + bounds.x - (before.x + before.width), before.height));
        for (int i = beforeRow + 1; i < afterRow; i++) {
            toReturn.add(new Rectangle(bounds.x, getRowY(i), bounds.width, after.height));
        }
        toReturn.add(new Rectangle(bounds.x, after.y, after.x - bounds.x, after.height));

        return toReturn;
    }

    private int getResiduesPerRow() {
        return (int)(bounds.width / getResidueWidth());
    }

    @Override
    protected double getResidueX(int index) {
        return bounds.x + getResidueWidth() * ((index - 1) % getResiduesPerRow());
    }

    @Override
    protected int getRowCount() {
        // A total length of 121 with 66 per row gives 119 / 66 + 1 = 2 rows.
        return (getTotalLength() - 2) / getResiduesPerRow() + 1;
    }

    @Override
    protected int getRow(int index) {
        return index / getResiduesPerRow();
    }
    
    @Override
    int getResidueIndexAt(Point p) {
        // The row is clamped to 0 through the last row, the column to 0 through residues per row,
        // and the result is capped at the total length. With bounds at 0,0, pitch 23 and width
        // 1.5, the point 30,30 is row 1, column 20, index 86.
        int row = Math.min(getRowCount() - 1, (p.y - bounds.y) / (getBarHeight() + getRowGap()));
        if(row < 0) {
            row = 0;
        }
        int column = Math.min(getResiduesPerRow(), (int)((p.x - bounds.x) / getResidueWidth()));
        if(column < 0) {
            column = 0;
        }
        return Math.min(getTotalLength(), row * getResiduesPerRow() + column);
    }
}

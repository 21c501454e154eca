/*
 * Lays out domains as bars that wrap across rows holding a fixed number of residues, and maps
 * between 1-based residue positions and pixels on those rows. layout must run first. It fills the
 * inherited rowRectangles with the bar pieces of each domain and rebuilds widths, which holds one
 * pixel width per row; the last row may be partial. The position lookups, gap pieces and selection
 * pieces all read widths and bounds, so they follow the latest layout call.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.Domain;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class WrappedDomainLayout2 extends DomainLayout {


    //pixel width of each row
    private List<Double> widths = new ArrayList<Double>();

    WrappedDomainLayout2(List<Domain> domains, int endPosition) {
        super(domains, endPosition);
    }

    @Override
    void layout(double scale, Rectangle bounds) {
        // A zero scale returns before anything is stored, so the earlier layout stays in place.
        if(scale == 0) return;
        this.scale = scale;
        this.bounds = bounds;
        // bounds is the caller's Rectangle, so its width is changed too. It is snapped down to
        // whole residues: width 505 at residue width 2 gives 252 residues and width 504.
        bounds.width = (int)(residuesPerRow() * getResidueWidth());
        rowRectangles.clear();
        widths.clear();
        int currentRow = 0;
        // Residues placed before currentRow. A row's widths entry is added only once the code
        // moves past that row.
        int absolutePositionLeftIn = 0;
        for(Domain domain : domains) {
            List<Rectangle> rectangles = new ArrayList<Rectangle>();
            // Skips rows that lie wholly before the domain and records each at full width. With
            // 200 residues per row, start 450 ends in row 2 at offset 400. Start 200 stays in row
            // 0 as its last column.
            while(domain.getStart() - absolutePositionLeftIn > residuesPerRow()) {
                currentRow++;
                absolutePositionLeftIn += residuesPerRow();
                widths.add((double)bounds.width);
            }

            int length = domain.getEnd() - domain.getStart() + 1;
            if(domain.getEnd() - absolutePositionLeftIn >= residuesPerRow()) {
                //starts in current row, ends in a later row
                int firstRowLength = absolutePositionLeftIn + residuesPerRow() - domain.getStart();
                // If the remainder piece exceeds the room left in the row, the domain moves to a
                // fresh row. Example: 200 per row, start 180, end 610 gives length 431 and
                // firstRowLength 20; since 31 > 20, this branch runs.
                if(length % residuesPerRow() > firstRowLength) {
                    // Closes the row just before the domain (179 residues in the example). The new
                    // offset makes the next row begin at the domain's start.
                    widths.add(((domain.getStart() - absolutePositionLeftIn - 1) * getResidueWidth()));
                    absolutePositionLeftIn = domain.getStart() - 1;
                    currentRow++;
                    //need to add full rows
                    for(int i=0; i< length / residuesPerRow(); i++) {
                        int x = bounds.x;
                        widths.add((double)bounds.width);
                        rectangles.add(new Rectangle(x, getRowY(currentRow), bounds.width, getBarHeight()));
                        absolutePositionLeftIn += residuesPerRow();
                        currentRow++;
                    }

                    //add the last row
                    int x = bounds.x;
                    int width = (int)((domain.getEnd() - absolutePositionLeftIn) * getResidueWidth());
                    rectangles.add(new Rectangle(x, getRowY(currentRow), width, getBarHeight()));
                }
                else {
                    // Otherwise the first piece runs to the row's right edge. Start 100, end 350:
                    // length 251, firstRowLength 100, 51 is not above 100, so x is 99 residues in.
                    int x = bounds.x + (int)(getResidueWidth() * (domain.getStart() - absolutePositionLeftIn - 1));
                    int width = bounds.width + bounds.x - x;
                    rectangles.add(new Rectangle(x, getRowY(currentRow),
                            width, getBarHeight()));

                    //add the following rows
                    for(int i=0; i<(length - firstRowLength) / residuesPerRow() + 1; i++) {
                        widths.add((double)bounds.width);
                        absolutePositionLeftIn += residuesPerRow();
                        currentRow++;
                        int itemX = bounds.x;
                        int itemWidth = domain.getEnd() - absolutePositionLeftIn >= residuesPerRow() ? bounds.width :
                                (int)((domain.getEnd() - absolutePositionLeftIn) * getResidueWidth());
                        rectangles.add(new Rectangle(itemX, getRowY(currentRow), itemWidth, getBarHeight()));
                    }
                }
            }
            else {
                //the domain starts and ends in this row
                int x = (int)((domain.getStart() - absolutePositionLeftIn - 1)
                        * getResidueWidth() + bounds.x);
                int width = (int)((domain.getEnd() - domain.getStart() + 1) * getResidueWidth());
                rectangles.add(new Rectangle(x, getRowY(currentRow), width, getBarHeight()));
            }
            // One list per domain, in domain order.
            rowRectangles.add(rectangles);
        }
        // Closes the current row, then adds full rows until endPosition fits. endPosition 450 at
        // 200 per row gives rows of 200, 200 and 50 residues.
        if(getEndPosition() - absolutePositionLeftIn < residuesPerRow()) {
            widths.add((double)(getEndPosition() - absolutePositionLeftIn) * getResidueWidth());
            return;
        }
        while(absolutePositionLeftIn + residuesPerRow() < getEndPosition()) {
            widths.add((double)bounds.width);
            absolutePositionLeftIn += residuesPerRow();
        }
        widths.add((getEndPosition() - absolutePositionLeftIn) * getResidueWidth());
    }

    @Override
    protected List<Rectangle> getGap(Rectangle left, Rectangle right) {
        // On one row, a left bar reaching past the right bar's end leaves no gap.
        if(left.y == right.y && left.x + left.width > right.x + right.width) {
            return Collections.emptyList();
        }
        if(left.y == right.y) {
            return Collections.singletonList(new Rectangle(left.x + left.width + 1, left.y,
                    right.x - (left.x + left.width), left.height));
        }
        int pitch = getBarHeight() + getRowSpacing();
        // With bounds.y 10, bar 8 and spacing 4, y 34 maps to row 2.
        int leftRow = (left.y - bounds.y) / pitch;
        int rightRow = (right.y - bounds.y) / pitch;

        List<Rectangle> results = new ArrayList<Rectangle>();
        // The first piece runs from the left bar's end to its row's edge. Middle rows are added
        // whole; the last piece is skipped when right starts at bounds.x.
        int width = (int)(widths.get(leftRow)+bounds.x) - (left.x + left.width);
        results.add(new Rectangle(left.x + left.width + 1, left.y, width, left.height));
        for(int row=leftRow+1; row < rightRow; row++) {
            Rectangle temp = new Rectangle(bounds.x, getRowY(row),
                    (int)(widths.get(row)+bounds.x), left.height);
            results.add(temp);
        }
        if(right.x > bounds.x) {
            results.add(new Rectangle(bounds.x, right.y, right.x - bounds.x, right.height));
        }
        return results;
    }

    private int residuesPerRow() {
        return (int)(bounds.width / getResidueWidth());
    }

    @Override
    List<Rectangle> getSelectionRectangles() {
        if(selection == null) {
            return Collections.emptyList();
        }
        int start = selection.start;
        int end = selection.end;
        int startRow = getRow(start);
        int endRow = getRow(end);

        int x1 = (int)getX(start);
        int x2 = (int)getX(end);

        int height = getBarHeight();
        int width = (int)(getX(selection.end) - getX(selection.start));

        int y1 = getRowY(startRow);
        int y2 = getRowY(endRow);

        // Across rows, the selection splits into a first piece from x1 to its row's end, the
        // middle rows at their widths, and a last piece up to x2.
        if(startRow == endRow) {
            return Collections.singletonList(new Rectangle(x1, getRowY(startRow),
                    width, height));
        }
        else {
            List<Rectangle> results = new ArrayList<Rectangle>();
            width = (int)widths.get(startRow).doubleValue() + bounds.x - x1;
            results.add(new Rectangle(x1, y1, width, height));
            for(int row=startRow+1; row < endRow; row++) {
                width = (int)widths.get(row).doubleValue();
                results.add(new Rectangle(bounds.x, getRowY(row), width, height));
            }
            results.add(new Rectangle(bounds.x, y2, x2 - bounds.x, height));
            return results;
        }
    }

    @Override
    protected int getRow(int position) {
        int absolutePosition = 0;
        int row = 0;
        // Turns each width back into residues and stops at the first row whose running total
        // reaches position. With rows of 200, 200 and 50, position 450 gives row 2 and 400 gives
        // row 1. A position past every row gives widths.size().
        for(double width : widths) {
            int residues = (int)(width / getResidueWidth());
            if(absolutePosition + residues >= position) {
                break;
            }
            absolutePosition += residues;
            row++;
        }
        return row;
    }

    @Override
    protected double getX(int position) {
        int absolutePosition = 0;
        for(double width : widths) {
            int residues = (int)(width / getResidueWidth());
            if(absolutePosition + residues >= position) {
                break;
            }
            absolutePosition += residues;
        }
        // Position 450 leaves offset 400, so x is 49 residue widths past bounds.x.
        int positionInRow = position - absolutePosition - 1;
        return bounds.x + positionInRow * getResidueWidth();
    }

    @Override
    int getRowCount() {
        return widths.size();
    }

    @Override
    int getIndexAt(Point point) {
        // row is 1-based, so only rows above the point, up to the row count, are summed.
        int row = (point.y - bounds.y) / getRowPitch() + 1;
        int total = 0;
        //add the previous whole rows
        for(int r =0; r<row-1 && r < getRowCount(); r++) {
            // The compound assignment truncates each row's residue count to int.
            total += widths.get(r) / getResidueWidth();
        }
        // Take pitch 12, bounds at (0,10), residue width 2 and the rows above. Point (51, 40)
        // gives row 3, total 400 and column 25, so index 425.
        int xPosition = Math.min(residuesPerRow(), (int)((Math.max(point.x, bounds.x) - bounds.x) / getResidueWidth()));
        return Math.min(getEndPosition(), total + xPosition);
    }


}

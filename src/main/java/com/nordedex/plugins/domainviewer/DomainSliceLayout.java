/*
 * Lays out a protein sequence as wrapped rows of residues, placing each domain either in the slot
 * where it falls or, when its tail would fit better, at the start of a fresh row, and turns its
 * extent into one rectangle per row it covers. layout must run first: it fills the inherited
 * rectangle list and pixelWidths, and every other method reads pixelWidths. getRow, getResidueX
 * and getResidueIndexAt convert between 1-based residue indexes and pixel positions by walking
 * those row widths. getGapRectangles and getSelectionRectangles use the same widths to draw spans
 * that cross rows.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.DomainEntry;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DomainSliceLayout extends DomainLayout {

    /**
     * Holds one entry per row, indexed by row number: the pixel width actually filled by residues
     * on that row. A row cut short so the next domain can start a new row gets a smaller entry, so
     * the residue count per row is not constant.
     */
    private List<Double> pixelWidths = new ArrayList<Double>();

    DomainSliceLayout(List<DomainEntry> domains, int sequenceLength) {
        super(domains, sequenceLength);
    }

    @Override
    void layout(double zoom, Rectangle bounds) {

        // Returning here leaves the previous rectangles and row widths in place.
        if (zoom == 0 || bounds.width < zoom * 3) { // no room for a single residue yet
            return;
        }
        this.scale = zoom;
        this.bounds = bounds;

        // Trims the width to a whole number of residues. For example, width 105 with residue width
        // 10 gives 10 residues per row and a width of 100.
        bounds.width = (int)(getResiduesPerRow() * getResidueWidth());
        rectangles.clear();
        pixelWidths.clear();

        int row = 0;
        int lastDomainEnd = 0;

        for(DomainEntry domain : entries) {


            List<Rectangle> domainRectangles = new ArrayList<Rectangle>();
            // lastDomainEnd is the last residue index of the row before the current one. Each
            // whole row lying before the domain start is emitted at full width.
            while(domain.getStartIndex() - lastDomainEnd > getResiduesPerRow() ) {
                row++;
                lastDomainEnd += getResiduesPerRow();
                pixelWidths.add((double)bounds.width);
            }
            int domainLength = domain.getEndIndex() - domain.getStartIndex() + 1;

            // if not on one row add on new row otherwise fix on one row
            if (domain.getEndIndex() - lastDomainEnd >= getResiduesPerRow()) {
                // Worked example with 10 residues per row, domain 15–32 and lastDomainEnd 10: the
                // gap is 10 + 10 - 15 = 5, and domainLength 18 leaves a remainder of 8 on the last
                // line.
                int secondDomainRightGapLength = lastDomainEnd + getResiduesPerRow() - domain.getStartIndex(); // residues from domain start to the end of its row

                // domainLength % getResiduesPerRow() is the rest on the last line
                // if the rest is smaller or equal to the gap on the right side of its row
                // it will be added to the right otherwise add to the left of the line
                if (domainLength % getResiduesPerRow() > secondDomainRightGapLength) { // DomainEntry to the next line
                    row++;
                    // In the example, the current row keeps only residues 11–14 and records a
                    // width of (15 - 10 - 1) * 10 = 40 pixels. The domain then takes row 2 in full
                    // for residues 15–24 and row 3 for residues 25–32, which is 80 pixels wide.
                    pixelWidths.add((domain.getStartIndex() - lastDomainEnd - 1) * getResidueWidth()); // shorten the row above this entry to make space

                    lastDomainEnd = domain.getStartIndex() - 1; // domain start = firstRowStart
                    // add all lines except last
                    for(int i = 0; i < domainLength / getResiduesPerRow(); i++) {
                        int startX = bounds.x;
                        pixelWidths.add((double)bounds.width);
                        domainRectangles.add(new Rectangle(startX, getRowY(row), bounds.width, getBarHeight()));
                        lastDomainEnd += getResiduesPerRow();
                        row++;
                    }
                    // The width of this last row is not pushed to pixelWidths here. A later domain
                    // or the tail block after the loop adds it.
                    int width = (int)((domain.getEndIndex() - lastDomainEnd) * getResidueWidth()); // width of domain on last line
                    int startX = bounds.x;
                    domainRectangles.add(new Rectangle(startX, getRowY(row), width, getBarHeight()));

                } else { // start on the current row and continue on the following rows

                    // first row
                    int startX = bounds.x + (int)(getResidueWidth()* (domain.getStartIndex() - lastDomainEnd - 1));
                    // The first piece runs from the domain start to the right edge of the row.
                    int width = bounds.width + bounds.x - startX;
                    domainRectangles.add(new Rectangle(startX, getRowY(row), width, getBarHeight()));

                    // add the following rows
                    for(int i = 0; i < (domainLength - secondDomainRightGapLength) / getResiduesPerRow() + 1; i++) {
                        pixelWidths.add((double)bounds.width);
                        lastDomainEnd += getResiduesPerRow();
                        row++;
                        int startX2 = bounds.x;
                        int width2;
                        if (domain.getEndIndex() - lastDomainEnd >= getResiduesPerRow()) {
                            width2 = bounds.width;
                        } else {
                            width2 = (int)((domain.getEndIndex() - lastDomainEnd) * getResidueWidth());
                        }
                        domainRectangles.add(new Rectangle(startX2, getRowY(row), width2, getBarHeight()));
                    }
                }

            } else { // domain goes over maximum of one line - fit in line
                // The whole domain fits within the current row, offset by its position after
                // lastDomainEnd.
                int startX = (int)((domain.getStartIndex() - lastDomainEnd - 1) * getResidueWidth() + bounds.x);
                int width = (int)((domain.getEndIndex() - domain.getStartIndex() + 1) * getResidueWidth());
                domainRectangles.add(new Rectangle(startX, getRowY(row), width, getBarHeight()));
            }
            rectangles.add(domainRectangles);
        }

        // Closes the layout after the last domain. Any untouched full rows are added, and the
        // final row's width covers only the residues left.
        if (getTotalLength() - lastDomainEnd < getResiduesPerRow()) { // last line goes not form one side to the other
            pixelWidths.add((getTotalLength() - lastDomainEnd) * getResidueWidth()) ;

        } else {
            while(lastDomainEnd + getResiduesPerRow() < getTotalLength()) {
                lastDomainEnd += getResiduesPerRow();
                pixelWidths.add((double)bounds.width);
            }
            pixelWidths.add((getTotalLength() - lastDomainEnd) *getResidueWidth());
        }
    }

    @Override
    protected List<Rectangle> getGapRectangles(Rectangle r1, Rectangle r2) {
        // r2 ends inside r1 on the same row, so there is no gap to draw.
        if(r1.y == r2.y && r1.x + r1.width > r2.x + r2.width) {
            return Collections.emptyList();
        }
        if(r1.y == r2.y) {
            return Collections.singletonList(new Rectangle(r1.x + r1.width + 1, r1.y, r2.x - (r1.x + r1.width), r1.height));
        }

        int rowHeight = getBarHeight() + getRowGap();
        // Recovers row numbers by dividing each rectangle's offset from bounds.y by bar height
        // plus row gap.
        int firstRow = (r1.y - bounds.y)/ rowHeight;
        int lastRow = (r2.y - bounds.y)/ rowHeight;

        List<Rectangle> rectangles = new ArrayList<Rectangle>();
        // The first piece runs from r1's end to the filled width of its row, not to the full
        // bounds.
        rectangles.add(new Rectangle(r1.x + r1.width + 1, r1.y, (int)(pixelWidths.get(firstRow) + bounds.x) - (r1.x + r1.width), r1.height));
        for(int i = firstRow + 1; i < lastRow; i++) {
            rectangles.add(new Rectangle(bounds.x, getRowY(i), (int) pixelWidths.get(i).doubleValue(), r1.height));
        }
        // No piece is added when r2 begins at the left edge.
        if(r2.x > bounds.x) {
            rectangles.add(new Rectangle(bounds.x, r2.y, r2.x - bounds.x, r2.height));
        }
        return rectangles;
    }

    /**
     * Truncates, so a partial residue at the right edge is dropped.
     */
    private int getResiduesPerRow() {
        return (int)(bounds.width / getResidueWidth());
    }

    @Override
    List<Rectangle> getSelectionRectangles() {
        if(selection == null) {
            return Collections.emptyList();
        }
        int firstSelectedRow = getRow(selection.start);
        int lastSelectedRow = getRow(selection.end);
        int startX = (int)getResidueX(selection.start);
        int endX = (int)getResidueX(selection.end);
        int height = getBarHeight();
        int width = (int)(getResidueX(selection.end) - getResidueX(selection.start));
        int startY = getRowY(firstSelectedRow);
        int endY = getRowY(lastSelectedRow);

        if(firstSelectedRow == lastSelectedRow) {
            return Collections.singletonList(new Rectangle(startX, getRowY(firstSelectedRow), width, height));
        }
        List<Rectangle> selectionRecs = new ArrayList<Rectangle>();
        // The first row is cut at its own filled width, which matters when that row was shortened
        // for a domain.
        int selWidth = (int)(pixelWidths.get(firstSelectedRow).doubleValue()) + bounds.x - startX;
        selectionRecs.add(new Rectangle(startX, startY, selWidth, height));

        for(int i = firstSelectedRow + 1; i < lastSelectedRow; i++) {
            int recWidth = (int)pixelWidths.get(i).doubleValue();
            selectionRecs.add(new Rectangle(bounds.x, getRowY(i), recWidth, height));
        }

        // The last row runs from the left edge to the x position of the end residue.
        int endWidth = endX - bounds.x;
        selectionRecs.add(new Rectangle(bounds.x, endY, endWidth, height));
        return selectionRecs;
    }

    @Override
    protected int getRow(int index) {
        // Walks rows, summing residues until the index is reached. With row widths for 10, 4 and
        // 10 residues, index 14 stops at row 1 because 10 + 4 >= 14.
        int residuesCounted = 0;
        int row = 0;
        for(double pixelWidth : pixelWidths) {
            int residuesInRow = (int) (pixelWidth / getResidueWidth());
            if(residuesCounted + residuesInRow >= index) {
                break;
            }
            residuesCounted += residuesInRow;
            row++;
        }
        return row;
    }

    @Override
    protected double getResidueX(int index) {
        int residuesCounted = 0;
        for(double pixelWidth : pixelWidths) {
            int residuesInRow = (int) (pixelWidth / getResidueWidth());
            if(residuesCounted + residuesInRow >= index) {
                break;
            }
            residuesCounted += residuesInRow;
        }
        // Indexes are 1-based: in the same example, index 14 gives counted 10 and x = bounds.x + 3
        // * residueWidth.
        return bounds.x + (index - residuesCounted - 1) * getResidueWidth();
    }

    @Override
    int getRowCount() {
        return pixelWidths.size();
    }

    @Override
    int getResidueIndexAt(Point p) {
        // Converts y into a 1-based row, then sums the residues of every row above it, capped at
        // the row count.
        int rowIndex = (p.y - bounds.y) / getRowPitch() + 1;
        int residueIndex = 0;
        
        for(int i = 0; i < rowIndex - 1 && i < getRowCount(); i++) {
            residueIndex += pixelWidths.get(i) / getResidueWidth();
        }

        // Clamps the column to between zero and residues per row, so clicks left of bounds count
        // as column zero.
        int residueIndexInRow = Math.min(getResiduesPerRow(), (int)((Math.max(p.x, bounds.x) - bounds.x) / getResidueWidth()));

        // Caps the result at the sequence length for clicks below the last residue.
        return Math.min(getTotalLength(), residueIndex + residueIndexInRow);
    }
}

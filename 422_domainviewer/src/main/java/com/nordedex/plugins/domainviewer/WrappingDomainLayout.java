/*
 * Lays out protein domains along a sequence that wraps onto rows of equal pixel width, placing
 * each domain as one or more rectangles. layout walks the domains in list order with a running
 * residue position and row counter, filling segmentRects and recording the pixel width of every
 * row in segmentWidths. gapBetween, getVisibleSegments, rowOf, positionX, rowCount and residueAt
 * all read segmentWidths, so layout must run before them and again after the zoom or bounds
 * change.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.PfamDomain;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A DomainLayout in which the sequence wraps around.
 */
class WrappingDomainLayout extends DomainLayout {
    /**
     * Width of each row, in pixels.
     */
    private List<Double> segmentWidths = new ArrayList<Double>();

    WrappingDomainLayout(List<PfamDomain> domains, int sequenceLength) {
        super(domains, sequenceLength);
    }

    @Override
    void layout(double residueWidth, Rectangle bounds) {
        // A zero residue width returns before anything is cleared, so the previous layout stays
        // and residuesPerRow never divides by zero.
        if(residueWidth == 0) {  
            return;  
        }
        this.zoom = residueWidth;
        this.bounds = bounds;
        // Trims the caller's bounds to whole residues: if residueWidth() is 10 and the width is
        // 105, residuesPerRow is 10 and the width becomes 100.
        bounds.width = (int)(residuesPerRow() * residueWidth());
        segmentRects.clear();
        segmentWidths.clear();
        int row = 0;
        int position = 0;
        for (PfamDomain domain : domains) {
            List<Rectangle> domainRects = new ArrayList<Rectangle>();
            // Rows that hold no part of this domain are recorded at full width before moving down.
            while(domain.getStart()-position > residuesPerRow()) {
                row ++;
                position += (int)residuesPerRow();
                segmentWidths.add(bounds.width * 1d);
            }
            int domainLength = domain.getEnd()-domain.getStart() + 1;
            // Positions are 1-based, so the x offset uses start-position-1.
            if(domain.getEnd()-position < residuesPerRow()) {
                //whole domain fits on current row
                domainRects.add(new Rectangle((int)(bounds.x+(domain.getStart()-position-1)*residueWidth()),rowY(row),(int)((domain.getEnd()-domain.getStart()+1)*residueWidth()), domainHeight()));
            } else {
                // sequencePosition is the last residue that fits on the current row.
                int sequencePosition = position + (int)residuesPerRow();
                // Compares the domain's leftover residues after whole rows with the residues left
                // on this row to choose where the domain begins.
                if(domainLength % residuesPerRow() > sequencePosition - domain.getStart()) { //if we can fill up at least one row with the domain
                    // This row is closed just before the domain, so the domain starts at the left
                    // edge of the next row.
                    segmentWidths.add((domain.getStart()-position-1) * residueWidth()); //fill empty space on this row
                    position = domain.getStart()-1;
                    row ++;
                    for(int i = 0; i < domainLength/residuesPerRow(); i++) {
                        domainRects.add(new Rectangle(bounds.x,rowY(row),bounds.width,domainHeight()));
                        segmentWidths.add((double)bounds.width);
                        position+= residuesPerRow();
                        row ++;
                    }
                    //fill up the remaining space
                    domainRects.add(new Rectangle(bounds.x,rowY(row),(int)((domain.getEnd()-position)*residueWidth()),domainHeight()));
                } else {
                    //we can't completely fill up a row.  Start on the current row and completely fill as many rows as possible.
                    domainRects.add(new Rectangle(bounds.x+(int)(residueWidth()*(domain.getStart()-position-1)),rowY(row),bounds.width+bounds.x-(bounds.x+(int)(residueWidth()*(domain.getStart()-position-1))),domainHeight()));
                    // Loops once per row the domain reaches after the current one; each pass
                    // records the row just left as full width and adds a full or partial rectangle
                    // on the next row.
                    for(int i = 0; i < (domainLength-(sequencePosition-domain.getStart()))/residuesPerRow()+1; i++) {
                        segmentWidths.add((double)bounds.width);
                        position+= residuesPerRow();
                        row ++;
                        domainRects.add(new Rectangle(bounds.x,rowY(row),domain.getEnd()-position >= residuesPerRow() ?bounds.width : (int)((domain.getEnd()-position)*residueWidth()),domainHeight()));
                    }
                }
            }
            segmentRects.add(domainRects);

        }
        // Records the rows after the last domain, so rowCount covers the whole sequence.
        if(getLength()-position < residuesPerRow()) {
            segmentWidths.add((getLength()-position) *residueWidth());
        } else {
            while(position + residuesPerRow() < getLength()) {
                segmentWidths.add((double)bounds.width);
                position += residuesPerRow();
            }
            segmentWidths.add((getLength()-position) *residueWidth());
        }
    }

    @Override
    protected List<Rectangle> gapBetween(Rectangle a, Rectangle b) {
        // On one row, when a reaches past b's end there is no gap to draw.
        if(a.y == b.y && a.x+a.width > b.x+b.width) {
            return Collections.emptyList();
        } else if(a.y == b.y) {
            return Collections.singletonList(new Rectangle(a.x+a.width+1,a.y,b.x-(a.x+a.width),a.height));
        }
        // Vertical distance between row tops, used to turn a y coordinate into a row index.
        int rowWidth = domainHeight()+rowGap();
        int firstRow = (a.y-bounds.y)/rowWidth;
        int secondRow = (b.y-bounds.y)/rowWidth;
        List<Rectangle> rects = new ArrayList<Rectangle>();
        // The filler runs from a's end to the recorded end of a's row, which may be short of
        // bounds.width.
        int widthOfFillerBeforeLastRow = (int)(segmentWidths.get(firstRow)+bounds.x) - (a.x+a.width);
        rects.add(new Rectangle(a.x+a.width+1,a.y,widthOfFillerBeforeLastRow, a.height));
        for(int row = firstRow+1; row < secondRow; row++) {
            rects.add(new Rectangle(bounds.x,rowY(row),(int)(double)segmentWidths.get(row), a.height));
        }
        // Only adds a piece on b's row when b does not start at the left edge.
        if(b.x > bounds.x) {
            rects.add(new Rectangle(bounds.x,b.y,b.x-bounds.x, b.height));
        }

        return rects;
    }

    private int residuesPerRow() {
        return (int)(bounds.width / residueWidth());
    }

    @Override
    List<Rectangle> getVisibleSegments() {
        if(visibleRange == null) {
            return Collections.emptyList();
        }
        int firstRow = rowOf(visibleRange.start);
        int lastRow = rowOf(visibleRange.end);

        int firstX = (int)positionX(visibleRange.start);
        int lastX = (int)positionX(visibleRange.end);
        int height = domainHeight();
        // This width is used only when both ends share a row.
        int widthOfEntireRow = (int)(positionX(visibleRange.end)-positionX(visibleRange.start));
        int firstY = rowY(firstRow);
        int lastY = rowY(lastRow);
        if(firstRow == lastRow) {
            return Collections.singletonList(new Rectangle(firstX,rowY(firstRow),widthOfEntireRow,height));
        }
        List<Rectangle> rects = new ArrayList<Rectangle>();
        // The first piece runs from the start residue to the recorded end of its row.
        int widthOfFirstPart = (int)(double)segmentWidths.get(firstRow)+bounds.x-firstX;
        rects.add(new Rectangle(firstX, firstY,widthOfFirstPart, height));

        //add any rows between first and last
        for(int row = firstRow + 1; row < lastRow; row++) {
            int width = (int)((double)segmentWidths.get(row));
            rects.add(new Rectangle(bounds.x,rowY(row),width,height));
        }

        rects.add(new Rectangle(bounds.x,lastY,lastX-bounds.x,height));
        return rects;
    }

    @Override
    protected int rowOf(int sequencePosition) {
        int rowNumber = 0;
        int currentPosition = 0;
        for(Double rowLength : segmentWidths) {
            // Row r ends at the summed residue count of rows 0..r; with rows of 10 residues,
            // position 15 fails for row 0 (10) and stops at row 1 (20). Positions past every row
            // give segmentWidths.size().
            if(currentPosition + (int)(rowLength/residueWidth())  >= sequencePosition) {
               break;
            }
            currentPosition += (int)(rowLength/residueWidth());
            rowNumber += 1;
        }
        return rowNumber;
    }

    @Override
    protected double positionX(int residue) {
        int currentPosition = 0;
        for(Double rowLength : segmentWidths) {
            if(currentPosition + (int)(rowLength/residueWidth())  >= residue) {
               break;
            }
            currentPosition += (int)(rowLength/residueWidth());
        }
        // Same row walk as rowOf, then the offset within the row: with rows of 10 residues,
        // residue 15 gives bounds.x + 4 * residueWidth().
        return bounds.x + (residue-currentPosition-1) * residueWidth();
    }

    @Override
    int rowCount() {
        return segmentWidths.size();
    }

    @Override
    int residueAt(Point p) {
        // row is 1-based here, so the loop sums the residue counts of the rows above the point.
        int row = (p.y - bounds.y) / rowStride() + 1;
        int residue = 0;
        for(int i = 0; i < row-1 && i < rowCount(); i++) {
            residue = (int) (residue + segmentWidths.get(i)/residueWidth());
        }
        // The column is clamped to the row length, and points left of bounds count as column 0.
        int residuesPerRow = Math.min(residuesPerRow(), (int)((Math.max(p.x, bounds.x) -bounds.x)/ residueWidth()));
        residue += residuesPerRow;
        // Clamped so points below the last row map to the final residue.
        return Math.min(getLength(), residue);
    }
}

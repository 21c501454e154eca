package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.Domain;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps residue positions of domains to on-screen rectangles. segmentRects holds one list per entry
 * in domains, in the same order, and is filled only by layout.
 */
abstract class DomainLayout {
    
    public static class Span {
        final int start;
        final int end;
        
        Span(int start, int end) {
            this.start = start;
            this.end = end;
        }

        int getStart() {
            return start;
        }

        int getEnd() {
            return end;
        }
    }

    protected final List<Domain> domains;
    private final int minLength;
    protected Rectangle bounds = null;
    protected double zoom = 0f;
    protected Span visibleRange = null;
    protected final List<Domain> visibleDomains;
    protected List<List<Rectangle>> segmentRects = new ArrayList<List<Rectangle>>();

    DomainLayout(List<Domain> domains, int minLength) {
        this.domains = domains;
        this.minLength = minLength;
        this.visibleDomains = new ArrayList<Domain>();
        // visibleDomains keeps a domain only if it starts at or after the end of the last kept
        // one. Any overlapping domain is expected to lie fully inside the one before it and is
        // dropped.
        for (Domain domain : domains) {
            if (visibleDomains.size() == 0) {
                visibleDomains.add(domain);
                continue;
            }
            Domain prevDomain = visibleDomains.get(visibleDomains.size() - 1);
            // A domain starting exactly where the previous one ends counts as non-overlapping.
            if (prevDomain.getEnd() <= domain.getStart()) {
                visibleDomains.add(domain);
            }
            else {
                assert prevDomain.getEnd() >= domain.getEnd();
            }
        }
    }

    /**
     * @param visibleRange the range of residues, or null for no range
     */
    void setVisibleRange(Span visibleRange) {
        this.visibleRange = visibleRange;
    }

    Span getVisibleRange() {
        return visibleRange;
    }

    /**
     * @param domainIndex the index in {@link #domains} of the domain to check
     *
     * @return true if the domain at the given index lies entirely within the range of this layout.
     *         Always false if there is no range.
     */
    boolean isVisible(int domainIndex) {
        if (visibleRange == null) {
            return false;
        }
        return visibleRange.start <= domains.get(domainIndex).getStart() && visibleRange.end >= domains.get(domainIndex).getEnd();
    }

    abstract void layout(double zoom, Rectangle bounds);

    List<Rectangle> getSegmentRects(int index) {
        return segmentRects.get(index);
    }

    /**
     * @return the rectangles that fill the portion of the domain strip that is in the visible range
     */
    abstract List<Rectangle> getVisibleSegments();

    /**
     * @param leftSide the domain segment rectangle that is on the left side of the gap
     * @param rightSide the domain segment rectangle that is on the right side of the gap
     * @return the gap rectangle(s) separating the left and right hand side rectangles. Normally just one rect, but may
     * return more with the wrapped layout.
     */
    abstract List<Rectangle> gapBetween(Rectangle leftSide, Rectangle rightSide);

    abstract double positionX(int position);

    abstract int rowCount();

    protected abstract int rowOf(int position);

    protected int domainHeight() {
        // The height scales with zoom, e.g. zoom 0.9 gives (int) 90 / 3 = 30 pixels.
        return (int) (this.zoom * 100) / 3;
    }

    protected int rowStride() {
        return domainHeight() + rowGap();
    }

    protected double residueWidth() {
        return zoom * 3f;
    }

    protected int rowGap() {
        // Always at least 1 pixel, e.g. zoom 0.9 gives 1 + 90 / 8 = 12.
        return 1 + (int)(this.zoom * 100) / 8;
    }

    private boolean isWithinRange(int domainIndex) {
        Domain domain = domains.get(domainIndex);
        // Throws if visibleRange is null. getDomainsInRange checks for that first.
        return domain.getStart() >= visibleRange.getStart() && domain.getEnd() <= visibleRange.getEnd();
    }

    /**
     * @return The domains that are falling within the current range
     */
    List<Domain> getDomainsInRange() {
        if (visibleRange == null) {
            return Collections.emptyList();
        }
        List<Domain> domainsInRange = new ArrayList<Domain>();
        for (int i = 0; i < domains.size(); i++) {
            if (isWithinRange(i)) {
                domainsInRange.add(domains.get(i));
            }
        }
        return domainsInRange;
    }

    /**
     * @return the bounds covering the current range, from its start residue to its end residue
     */
    Rectangle getSelectionBounds() {
        // Requires a non-null visibleRange and a completed layout.
        int xStart = (int) positionX(visibleRange.getStart());
        int yStart = rowY(rowOf(visibleRange.getStart()));
        int xEnd = (int) positionX(visibleRange.getEnd());
        int yEnd = rowY(rowOf(visibleRange.getEnd()));
        // If the range spans more than one row, the rectangle takes the full row width and covers
        // every row from the first to the last.
        int fillStart = yStart == yEnd ? Math.min(xStart, xEnd) : bounds.x;
        int fillWidth = yStart == yEnd ? Math.max(xStart, xEnd) - fillStart : bounds.width;
        int startY = Math.min(yStart, yEnd);
        int endY = Math.max(yStart, yEnd);
        return new Rectangle(fillStart, startY, fillWidth, endY - startY + domainHeight());
    }

    Domain previousDomain(Domain domain) {
        int position = visibleDomains.indexOf(domain);
        // This also returns null when the domain is not in visibleDomains (index -1).
        if (position <= 0) {
            return null;
        }
        return visibleDomains.get(position - 1);
    }

    Domain nextDomain(Domain domain) {
        int position = visibleDomains.indexOf(domain);
        // If the domain is absent, indexOf returns -1, and the first visible domain is returned.
        if (position == visibleDomains.size() - 1) {
            return null;
        }
        return visibleDomains.get(position + 1);
    }

    List<Rectangle> leadingGap(int domainPosition) {
        // A nested domain that was dropped from visibleDomains has no gap before it.
        if (!visibleDomains.contains(domains.get(domainPosition))) {
            return Collections.emptyList();
        }
        Rectangle firstSegment = segmentRects.get(domainPosition).get(0);
        Rectangle prevSegment;
        if (domainPosition == 0) {
            prevSegment = new Rectangle(bounds.x, bounds.y, 0, firstSegment.height);
        } else {
            Domain prevDomain = previousDomain(domains.get(domainPosition));
            // The previous domain is looked up in visibleDomains, but its rectangles are indexed
            // by its position in domains.
            List<Rectangle> rects = segmentRects.get(domains.indexOf(prevDomain));
            prevSegment = rects.get(rects.size() - 1);
        }
        return gapBetween(prevSegment, firstSegment);
    }

    List<Rectangle> trailingGap() {
        Domain domain = visibleDomains.get(visibleDomains.size() - 1);
        int domainPosition = domains.indexOf(domain);
        Rectangle lastSegmentRect = segmentRects.get(domainPosition).get(segmentRects.get(domainPosition).size() - 1);
        int length = getLength();
        // When minLength is greater than the domain length, the strip continues past the last
        // domain up to residue minLength.
        int x = length > minLength ? lastSegmentRect.x + lastSegmentRect.width : (int) (positionX(length) + residueWidth());
        int row = rowCount() - 1;
        // an end at the very start of a row belongs to the end of the previous row
        if (x == bounds.x) {
            x += bounds.width;
            row--;
        }
        return gapBetween(lastSegmentRect, new Rectangle(x, rowY(row), 0, lastSegmentRect.height));
    }

    int getLength() {
        // The length is one past the end of the last visible domain, but never less than
        // minLength. This throws if there are no domains.
        return Math.max(visibleDomains.get(visibleDomains.size() - 1).getEnd() + 1, minLength);
    }

    protected int rowY(int row) {
        return bounds.y + row * (domainHeight() + rowGap());
    }

    /**
     * @param mousePoint a point in the view
     * @return the index of the residue under <code>mousePoint</code>
     */
    abstract int residueAt(Point mousePoint);

    /**
     * @param mousePoint the mouse cursor position
     * @return the 0-based index of the domain that the cursor is hovering over, or -1 if it is over no domain
     */
    int domainAt(Point mousePoint) {
        // When rectangles overlap, the lowest domain index wins.
        for (int i = 0; i < segmentRects.size(); i++) {
            List<Rectangle> rects = segmentRects.get(i);
            for (Rectangle rect : rects) {
                if (rect.contains(mousePoint)) {
                    return i;
                }
            }
        }
        return -1;
    }

    static final int labelMargin = 3;

}

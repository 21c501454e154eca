/*
 * Places protein domain entries of one sequence on screen and answers hit-test, selection and gap
 * questions about that placement. A subclass's layout fills rectangles with one list per entry, in
 * the same order as entries, and the methods here read those lists together with bounds and scale,
 * so layout must have run with a non-zero scale first. uniqueEntries holds the non-nested entries
 * that the gap methods walk from left to right.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.DomainEntry;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class DomainLayout {

    public static class Range {
        final int start;
        final int end;

        Range(int start, int end) {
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

    protected final List<DomainEntry> entries;
    private final int sequenceLength;
    protected Rectangle bounds = null;
    protected double scale = 0;
    protected Range selection = null;
    /**
     * Parallel to entries; an entry spread over several rows has one rectangle per row, in row
     * order.
     */
    protected List<List<Rectangle>> rectangles = new ArrayList<java.util.List<Rectangle>>();
    protected final List<DomainEntry> uniqueEntries;

    DomainLayout(List<DomainEntry> entries, int sequenceLength) {
        this.entries = entries;
        this.sequenceLength = sequenceLength;

        // Assumes entries are sorted by start, since each is compared only with the last kept one.
        // After keeping 10..50, an entry 20..40 is skipped because 50 > 20, and the assertion
        // expects it to end by 50; a later 50..70 is kept because 50 <= 50.
        uniqueEntries = new ArrayList<DomainEntry>();
        for (DomainEntry entry : entries) {
            if(uniqueEntries.size() == 0) {
                uniqueEntries.add(entry);
                continue;
            }
            final DomainEntry lastDomain = uniqueEntries.get(uniqueEntries.size()-1);
            if(lastDomain.getEndIndex() <= entry.getStartIndex()) {
                uniqueEntries.add(entry);
            } else {
                assert lastDomain.getEndIndex() >= entry.getEndIndex();
            }
        }
    }

    void setSelection(Range selection) {
        this.selection = selection;
    }

    Range getSelection() {
        return selection;
    }

    /**
     * True only when entry i lies wholly inside the selection, and false with no selection.
     */
    boolean overlapsSelection(int i) {
        if (selection == null) {
            return false;
        }

        return selection.start <= entries.get(i).getStartIndex() && selection.end >= entries.get(i).getEndIndex();
    }

    abstract void layout(double scale, Rectangle bounds);

    List<Rectangle> getRowRectangles(int row) {
        return rectangles.get(row);
    }

    abstract List<Rectangle> getSelectionRectangles();

    abstract List<Rectangle> getGapRectangles(Rectangle rectangle, Rectangle rectangle1);

    /**
     * Bar height and row gap come from the scale truncated to hundredths. At scale 0.5 the bar is
     * 50 / 3 = 16 px and the gap is 1 + 50 / 8 = 7 px, so the row pitch is 23.
     */
    protected int getBarHeight() {
        return (int)(scale * 100) / 3;
    }

    protected int getRowPitch() {
        return getBarHeight() + getRowGap();
    }

    abstract double getResidueX(int index);

    protected double getResidueWidth() {
        return scale * 3;
    }

    protected int getRowGap() {
        return 1 + (int)(scale * 100) / 8;
    }

    abstract int getRowCount();

    private boolean isWithinSelection(int i) {
        DomainEntry entry = entries.get(i);
        return entry.getStartIndex() >= selection.getStart() &&
                entry.getEndIndex() <= selection.getEnd();
    }

    List<DomainEntry> getSelectedEntries() {
        if (selection == null) {
            return Collections.emptyList();
        }
        List<DomainEntry> result = new ArrayList<DomainEntry>();
        for (int i = 0; i < entries.size(); i++) {
            if (isWithinSelection(i)) {
                result.add(entries.get(i));
            }
        }
        return result;
    }

    /**
     * Needs a selection and a finished layout. If both ends are on one row, the box spans only
     * between their x positions. Otherwise it takes the full bounds width, from the upper row's
     * top to the lower row's bottom.
     */
    Rectangle getSelectionBounds() {
        int startProtein = (int) getResidueX(selection.getStart());
        int startRow = getRowY(getRow(selection.getStart()));
        int endProtein = (int) getResidueX(selection.getEnd());
        int endRow = getRowY(getRow(selection.getEnd()));
        final int x = startRow == endRow ? Math.min(startProtein, endProtein) : bounds.x;
        final int width = startRow == endRow ? Math.max(startProtein, endProtein) - x : bounds.width;
        int top = Math.min(startRow, endRow);
        int bottom = Math.max(startRow, endRow);
        final int height = bottom - top + getBarHeight();
        return new Rectangle(x, top, width, height);
    }

    protected abstract int getRow(int i);

    /**
     * Returns null for the first unique entry and for an entry not in uniqueEntries.
     */
    DomainEntry getPreviousEntry(DomainEntry domain) {
        int index = uniqueEntries.indexOf(domain);
        return index <= 0 ? null : uniqueEntries.get(index - 1);
    }

    /**
     * Only unique entries get a gap. It runs to this entry's first rectangle from the previous
     * unique entry's last rectangle. For entry 0 it starts instead from a zero-width mark at the
     * left edge of bounds.
     */
    List<Rectangle> getGapBefore(int i) {
        if (!uniqueEntries.contains(entries.get(i))) {
            return Collections.emptyList();
        }

        Rectangle after = rectangles.get(i).get(0);
        Rectangle before;
        if (i == 0) {
            before = new Rectangle(bounds.x, bounds.y, 0, after.height);
        } else {
            DomainEntry previousEntry = getPreviousEntry(entries.get(i));
            List<Rectangle> previousEntryRectangles = rectangles.get(entries.indexOf(previousEntry));
            before = previousEntryRectangles.get(previousEntryRectangles.size() - 1);
        }
        return getGapRectangles(before, after);
    }

    /**
     * The gap ends at the sequence end, or at the last domain's right edge when that domain runs
     * past sequenceLength. If that end falls back at bounds.x, it is moved to the right edge of
     * the row above.
     */
    List<Rectangle> getTrailingGap() {
        final int lastEntryIndex = entries.indexOf(uniqueEntries.get(uniqueEntries.size() - 1));
        final Rectangle before = rectangles.get(lastEntryIndex).get(rectangles.get(lastEntryIndex).size() - 1);
        final int totalLength = getTotalLength();
        final int x = totalLength > sequenceLength ? before.x + before.width : (int) (getResidueX(totalLength) + getResidueWidth());
        int row = getRowCount() - 1;
        if (x == bounds.x) {
            return getGapRectangles(before, new Rectangle(x + bounds.width, getRowY(row - 1), 0, before.height));
        }
        return getGapRectangles(before, new Rectangle(x, getRowY(row), 0, before.height));
    }

    /**
     * Requires at least one entry. A last end of 120 with a sequence of 100 gives 121.
     */
    int getTotalLength() {
        return Math.max(uniqueEntries.get(uniqueEntries.size() - 1).getEndIndex() + 1, sequenceLength);
    }

    protected int getRowY(int i) {
        return bounds.y + (getBarHeight() + getRowGap()) * i;
    }

    abstract int getResidueIndexAt(Point p);

    /**
     * Returns the entry index whose rectangles first contain p, or -1 if none do.
     */
    int getRowAt(Point p) {
        for (int i = 0; i < rectangles.size(); i++) {
            for (Rectangle rectangle : rectangles.get(i)) {
                if (rectangle.contains(p)) {
                    return i;
                }
            }
        }
        return -1;
    }
}

/*
 * Computes where protein domain entries sit on screen for a sequence of `length` positions.
 * Subclasses supply the layout, row mapping and hit testing. This base class derives sizes from
 * `scale`, selection queries, and connectors drawn between consecutive non-overlapping domains.
 * `layout` must fill `bounds`, `scale` and `rectangles` (one list per entry, in the same order as
 * `entries`) before the geometry methods are called.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.DomainEntry;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DomainPositioner {
    public final List entries;
    public final int length;
    /**
     * Entries kept by the constructor, in list order, with no two kept entries overlapping.
     */
    public final List nonOverlapping;
    public Rectangle bounds = null;
    public double scale = 0;
    public SelectionRange selection = null;

    public List rectangles = new ArrayList(); // Each domain has one Rectangle per visible segment. Rectangles are in terms of on-screen pixels.

    public DomainPositioner(final List entries, final int length) {
        this.entries = entries;
        this.length = length;
        nonOverlapping = new ArrayList();
        // An entry is kept only if it starts at or after the end of the last kept one. Otherwise
        // it is dropped and expected to lie wholly inside that kept entry.
        for (Object o1 : entries) {
            DomainEntry entry = (DomainEntry) o1;
            if (nonOverlapping.size() == 0) {
                nonOverlapping.add(entry);
            } else {
                DomainEntry prev = (DomainEntry) nonOverlapping.get(nonOverlapping.size() - 1);
                if (prev.b() <= entry.a()) {
                    nonOverlapping.add(entry);
                } else {
                    assert prev.b() >= entry.b();
                }
            }
        }
    }

    public abstract void layout(double width, Rectangle bounds);

    public void setSelection(final SelectionRange selection) {
        this.selection = selection;
    }

    public SelectionRange getSelection() {
        return selection;
    }

    public boolean isSelected(final int index) {
        if (selection == null) return false;
        return selection.a <= ((DomainEntry) entries.get(index)).a() && selection.b >= ((DomainEntry) entries.get(index)).b();
    }

    public abstract List rectanglesFor(int entryIndex);

    public abstract List getRectangles();

    public abstract List connectors(Rectangle last, Rectangle first);

    public abstract double xPosition(int aminoAcidPosition);

    public abstract int positionCount();

    public abstract int rowIndex(int aminoAcidPosition);

    /**
     * Integer pixel sizes come from scale*100 truncated. For example, scale 0.5 gives height 50/3
     * = 16, spacing 1 + 50/8 = 7, so pitch is 23.
     */
    public int entryHeight() {
        return (int) (scale * 100) / 3;
    }

    public int pitch() {
        return entryHeight() + entrySpacing();
    }

    public double entryWidth() {
        return scale * 3;
    }

    public int entrySpacing() {
        return 1 + (int) (scale * 100) / 8;
    }

    public List wrap(Rectangle rectangle) {
        List ret = new ArrayList();
        ret.add(rectangle);
        return ret;
    }

    private boolean isInSelection(final int index) {
        DomainEntry entry = (DomainEntry) entries.get(index);
        return entry.a() >= selection.a()
                && entry.b() <= selection.b();
    }

    public List getSelectedEntries() {
        if (selection == null) return Collections.emptyList();
        List selectedEntries = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            if (isInSelection(i)) {
                selectedEntries.add(entries.get(i));
            }
        }
        return selectedEntries;
    }

    /**
     * Needs a non-null selection and bounds set by layout. On one row the box spans the two x
     * positions. Across rows it takes the full bounds width. With rows 0 and 2, bounds.y 10 and
     * pitch 23, y is 10 and the height is 46 + 16 = 62.
     */
    public Rectangle getSelectionBounds() {
        int startX = (int) (xPosition(selection.a()));
        int startY = yForRow(rowIndex(selection.a()));
        int endX = (int) (xPosition(selection.b()));
        int endY = yForRow(rowIndex(selection.b()));

        int x = startY == endY ? Math.min(startX, endX) : bounds.x;
        int width = startY == endY ? Math.max(startX, endX) - x : bounds.width;
        int y = Math.min(startY, endY);
        int height = Math.max(startY, endY) - y + entryHeight();

        return new Rectangle(x, y, width, height);
    }

    /**
     * Matches by identity, and returns null for the first kept entry or one that was not kept.
     */
    public DomainEntry previousEntry(final DomainEntry entry) {
        DomainEntry prev = null;
        for (Object o1 : nonOverlapping) {
            DomainEntry e = (DomainEntry) o1;
            if (e == entry) return prev;
            prev = e;
        }
        return null;
    }

    /**
     * Only kept entries get connectors. They link the last rectangle of the previous kept entry to
     * this entry's first rectangle. Entry 0 instead starts from a zero-width anchor at the
     * top-left of bounds.
     */
    public List connectorsFor(final int index) {
        if (!nonOverlapping.contains(entries.get(index))) {
            return Collections.emptyList();
        }
        Rectangle first = (Rectangle) ((List) rectangles.get(index)).get(0);
        Rectangle last;
        if (index == 0) {
            last = new Rectangle(bounds.x, bounds.y, 0, first.height);
        } else {
            DomainEntry e = previousEntry((DomainEntry) entries.get(index));
            List prevRects = (List) rectangles.get(entries.indexOf(e));
            last = (Rectangle) prevRects.get(prevRects.size() - 1);
        }
        return connectors(last, first);
    }

    /**
     * Links the last rectangle of the final kept entry to a zero-width anchor just past the last
     * position on the last row. If that anchor lands at the left edge of bounds, it is moved to
     * the right edge. Fails when no entry was kept.
     */
    public List trailingConnectors() {
        DomainEntry lastEntry = (DomainEntry) nonOverlapping.get(nonOverlapping.size() - 1);
        int lastIndex = entries.indexOf(lastEntry);
        Rectangle first = (Rectangle) ((List) rectangles.get(lastIndex)).get(((List) rectangles.get(lastIndex)).size() - 1);
        int lastX = (int) (xPosition(length - 1) + entryWidth());
        lastX = lastX == bounds.x ? lastX + bounds.width : lastX;
        int lastY = yForRow(positionCount() - 1);
        Rectangle last = new Rectangle(lastX, lastY, 0, first.height);
        return connectors(first, last);
    }

    public int yForRow(final int row) {
        return bounds.y + (entryHeight() + entrySpacing()) * row;
    }

    public abstract int hitTest(final Point point);

    /**
     * Returns the index of the first entry with any rectangle containing the point, or -1.
     */
    public int indexAt(final Point point) {
        for (int i = 0; i < rectangles.size(); i++) {
            for (Object o : ((List) rectangles.get(i))) {
                Rectangle r = (Rectangle) o;
                if (r.contains(point)) {
                    return i;
                }
            }
        }
        return -1;
    }

}

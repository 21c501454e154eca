/*
 * Places every domain on one horizontal row: position p maps to the bounds' left edge plus p times
 * a_8(), and each rectangle uses the bounds' y and b() as its height. The layout call a(double,
 * Rectangle) must run first, since every lookup reads the bounds and the per-domain rectangle
 * lists it stores in b_2.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.DomainEntry;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link DomainPositioner} which lays out domains in an un-wrapped manner
 */
public class UnwrappedDomainPositioner extends DomainPositioner {

    /**
     * Holds -1 until a layout runs, then the x just past position b.
     */
    public int originX = -1;

    /**
     * Construct a {@link DomainPositioner} with the provided domains and sequence length
     *
     * @param domains        The {@link java.util.List} of {@link DomainEntry}s which describe the domains
     * @param sequenceLength the length of the sequence
     */
    public UnwrappedDomainPositioner(List domains, int sequenceLength) {
        super(domains, sequenceLength);
        b_2 = new ArrayList();
    }

    @Override
    public void a(double scale, Rectangle bounds) {
        // A zero scale returns early and keeps the previous scale, bounds and rectangles.
        if(scale == 0) {
            return;
        }
        this.a_3 = scale;
        this.a_2 = bounds;
        originX = a_2.x + (int)(b * a_8());
        b_2.clear();
        for(DomainEntry entry : (List<DomainEntry>)a) {
            // Example: bounds x 10 and a_8() 2 turn a domain spanning 5 to 15 into x 20 and width
            // 20; products are truncated to int.
            List<Rectangle> rectList = a(new Rectangle(a_2.x + (int)(entry.a() * a_8()), a_2.y, (int)((entry.b() - entry.a()) * a_8()), b()));
            b_2.add(rectList);
        }
    }

    @Override
    public List<Rectangle> a_2(int index) {
        return a(((List<Rectangle>)b_2.get(index)).get(0));
    }

    @Override
    public List<Rectangle> b_3(int index) {
        Rectangle previousDomain;
        Rectangle currentDomain = ((List<Rectangle>)b_2.get(index)).get(0);
        // The first domain's gap is measured from a zero-width rectangle at the bounds' left edge.
        if(index == 0) {
            previousDomain = new Rectangle(a_2.x, currentDomain.y, 0, currentDomain.height);
        }
        else {
            previousDomain = ((List<Rectangle>)b_2.get(index - 1)).get(0);
        }
        return a(previousDomain, currentDomain);
    }

    @Override
    public List<Rectangle> a(Rectangle previous, Rectangle current) {
        // A previous rectangle reaching past the current one's right edge leaves no gap.
        if(previous.x + previous.width > current.x + current.width) {
            return Collections.emptyList();
        }
        return a(new Rectangle(previous.x + previous.width, previous.y, current.x - (previous.x + previous.width), previous.height));
    }

    @Override
    public double a_4(int position) {
        return a_2.x + position * a_8();
    }

    @Override
    public int a_6() {
        return 1;
    }

    @Override
    public List<Rectangle> a_3() {
        if(a_4 == null) {
            return Collections.emptyList();
        }
        return a(new Rectangle((int) (Math.max(a_4.a, 0) *a_8() + a_2.x), a_2.y, (int)( (a_4.b -a_4.a) *a_8()), b()));
    }

    @Override
    public int a_7(int index) {
        return 0;
    }

    @Override
    public int a(Point point) {
        // Inverse of a_4: x 24 with bounds x 10 and a_8() 2 gives 7; the quotient is truncated and
        // not clamped.
        return (int) ((point.x - this.a_2.x) / a_8());
    }
}

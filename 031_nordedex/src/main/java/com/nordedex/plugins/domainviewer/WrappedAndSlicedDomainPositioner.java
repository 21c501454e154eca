/*
 * Wraps the sequence into rows of columnsPerRow() positions, with row r starting at position r
 * times columnsPerRow() and drawn at y b_4(r). Each domain, the selection and each gap is sliced
 * into one rectangle per row it touches. The layout call a(double, Rectangle) must run first: it
 * stores the scale and bounds, trims the bounds' width to a whole number of positions, and fills
 * b_2 with each domain's rectangles for the other methods to read.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.DomainEntry;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WrappedAndSlicedDomainPositioner extends DomainPositioner {

    /**
     * Construct a {@link DomainPositioner} with the provided domains and sequence length
     *
     * @param domains        The {@link java.util.List} of {@link DomainEntry}s which describe the domains
     * @param sequenceLength the length of the sequence
     */
    public WrappedAndSlicedDomainPositioner(List domains, int sequenceLength) {
        super(domains, sequenceLength);
    }

    @Override
    public void a(double scale, Rectangle bounds) {
        if(scale == 0) {
            return;
        }
        this.a_3 = scale;
        this.a_2 = bounds;
        // Because the bounds reference is kept, this also narrows the caller's Rectangle; with
        // width 105 and a_8() 10, columnsPerRow() gives 11 and the width becomes 100, which still
        // yields 11.
        a_2.width = (int)((columnsPerRow() - 1) * a_8());
        b_2.clear();
        int h = b();
        for(DomainEntry entry : (List<DomainEntry>)a) {
            List<Rectangle> r = new ArrayList<Rectangle>();
            // These are the rows of the first position and of the last covered one, since the end
            // is exclusive; with 11 columns a domain from 5 to 30 spans rows 0 to 2.
            int head = entry.a() / columnsPerRow();
            int tail = (entry.b() - 1) / columnsPerRow();
            int x = (int)a_4(entry.a());
            int x2 = (int)(a_4(entry.b()) + a_8());
            int width = (int)((entry.b() - entry.a()) * a_8());
            if(head == tail) {
                r.add(new Rectangle(x, b_4(head), width, h));
            }
            else {
                // The head slice runs from the start to the right edge and is dropped if it has no
                // width.
                int firstLineWidth = (a_2.width + a_2.x - x);
                if(firstLineWidth > 0) {
                    r.add(new Rectangle(x, b_4(head), firstLineWidth, h));
                }
                for(int i = head + 1; i < tail; i++) {
                    r.add(new Rectangle(a_2.x, b_4(i), a_2.width, h));
                }
                int firstRectWidth = x2 - a_2.x;
                // The tail slice starts at the left edge and ends one a_8() past the x of the end
                // position.
                Rectangle lastRect = new Rectangle(a_2.x, b_4(tail), x2 - a_2.x, h);
                r.add(lastRect);
            }
            b_2.add(r);
        }
    }

    @Override
    public List<Rectangle> a_2(int index) {
        return (List<Rectangle>)b_2.get(index);
    }

    @Override
    public List<Rectangle> a_3() {
        if(a_4 == null) {
            return Collections.emptyList();
        }
        int head = a_4.a / columnsPerRow();
        int tail = (a_4.b - 1) / columnsPerRow();
        int x1 = (int)a_4(a_4.a);
        int x2 = (int)(a_4(a_4.b) + a_8());
        int height = b();
        int y1 = b_4(head);
        int y2 = b_4(tail);
        if(head == tail) {
            return a(new Rectangle(x1, b_4(head), x2 - x1, height));
        }
        else {
            List<Rectangle> r = new ArrayList<Rectangle>();
            Rectangle r1 = new Rectangle(x1, y1, a_2.width + a_2.x - x1, height);
            r.add(r1);
            for(int i = head + 1; i < tail; i++) {
                r.add(new Rectangle(a_2.x, b_4(i), a_2.width, height));
            }
            r.add(new Rectangle(a_2.x, y2, x2 - a_2.x, height));
            return r;
        }
    }

    @Override
    public List<Rectangle> a(Rectangle previous, Rectangle current) {
        if(previous.y == current.y) {
            return a(new Rectangle(previous.x + previous.width, current.y, current.x - (previous.x + previous.width), current.height));
        }
        else {
            // Row indexes are recovered from y using a pitch of b() plus d(); with bounds y 0 and
            // pitch 20, y 40 is row 2.
            int d = b() + d();
            int p = (previous.y - a_2.y) / d;
            int t = (current.y - a_2.y) / d;
            List<Rectangle> r = new ArrayList<Rectangle>();
            r.add(new Rectangle(previous.x + previous.width, previous.y, a_2.width + a_2.x - (previous.x + previous.width), previous.height));
            for(int row = p + 1; row < t; row ++) {
                r.add(new Rectangle(a_2.x, b_4(row), a_2.width, current.height));
            }
            r.add(new Rectangle(a_2.x, current.y, current.x - a_2.x, current.height));
            return r;
        }
    }

    private int columnsPerRow() {
        // The +1 counts the position sitting on the right edge: width 100 and a_8() 10 give 11.
        return (int)(a_2.width / a_8() + 1);
    }

    @Override
    public double a_4(int position) {
        return a_2.x + a_8() * (position % columnsPerRow());
    }

    @Override
    public int a_6() {
        // This is the row count rounded up: 23 positions at 11 per row give 22/11+1 = 3.
        return (b - 1) / columnsPerRow() + 1;
    }

    @Override
    public int a_7(int index) {
        return (index / columnsPerRow());
    }

    @Override
    public int a(Point point) {
        // The row is capped at the last row first, then raised to 0 if the point lies above the
        // bounds.
        int row = Math.min(a_6() - 1, (int)((point.y - this.a_2.y) / (b() + d())));
        if(row < 0) {
            row = 0;
        }
        int column = Math.min(columnsPerRow(), (int)(((point.x - this.a_2.x) / a_8())));
        if(column < 0) {
            column = 0;
        }
        return Math.min(b, (row * columnsPerRow()) + column);
    }
}

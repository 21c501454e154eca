/*
 * Wraps the sequence into rows of up to columnsPerRow() positions, but may end a row early so that
 * a domain begins on a fresh row, recording each row's actual pixel width in columnWidths. The
 * layout call a(double, Rectangle) walks the domains in list order with a consumed-position
 * counter and a row counter. It appends each domain's rectangles to b_2 and each closed row's
 * width to columnWidths, then adds rows for the rest of the sequence. Row, position, selection,
 * gap and point lookups replay columnWidths, so they reflect only the last layout.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.plugins.pfam.domain.DomainEntry;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link DomainPositioner} which lays out domains wrapped over several rows
 */
public class WrappedDomainPositioner extends DomainPositioner {

    /**
     * Holds one Double pixel width per row, indexed by row; its size is the row count.
     */
    private List columnWidths = new ArrayList();
    /**
     * Construct a {@link DomainPositioner} with the provided domains and sequence length
     *
     * @param domains        The {@link java.util.List} of {@link DomainEntry}s which describe the domains
     * @param sequenceLength the length of the sequence
     */
    public WrappedDomainPositioner(List domains, int sequenceLength) {
        super(domains, sequenceLength);
    }

    @Override
    public void a(double scale, Rectangle bounds) {
        if(scale == 0) {
            return;
        }
        this.a_3 = scale;
        this.a_2 = bounds;
        b_2.clear();
        columnWidths.clear();
        int consumed = 0;
        int row = 0;

        for(DomainEntry entry : (List<DomainEntry>)a) {
            List<Rectangle> r = new ArrayList<Rectangle>();
            // Skips full rows until the start fits; with 10 columns, consumed 0 and a start of 25,
            // two rows are closed, leaving consumed 20 and row 2.
            while(entry.a() - consumed > columnsPerRow()) {
                consumed += columnsPerRow();
                row ++;
                columnWidths.add(new Double(a_2.width));
            }
            int domainWidth = entry.b() - entry.a();
            if(entry.b() - consumed > columnsPerRow()) {
                //need to wrap it onto more than one line
                if(domainWidth % columnsPerRow() > consumed + columnsPerRow() - entry.a()) {//end the current row early so the domain starts on a new row
                    // Example with 10 columns and consumed 0: a domain from 7 to 15 has width 8,
                    // and 8 exceeds the 3 free positions, so row 0 closes at 7 times a_8() and the
                    // domain goes on row 1 from the left edge with width 8 times a_8().
                    int firstLineLength = entry.a() - consumed;
                    columnWidths.add(firstLineLength * a_8());
                    consumed = entry.a();
                    row ++;
                    // The final piece's row is not recorded here; a later domain or the tail rows
                    // after the loop close it.
                    for(int i = 0; i < domainWidth / columnsPerRow() - 1; i ++) {
                        int x = a_2.x;
                        columnWidths.add(new Double(a_2.width));
                        int y = b_4(row);
                        r.add(new Rectangle(x, y, a_2.width, b()));
                        consumed += columnsPerRow();
                        row ++;
                    }
                    int x = a_2.x;
                    int y = b_4(row);
                    int width = (int)((entry.b() - consumed) * a_8());
                    r.add(new Rectangle(x, y, width, b()));
                }
                else {
                    // Example with 10 columns and consumed 0: a domain from 6 to 18 leaves dLeft
                    // 4, so its first slice is the rightmost 4 positions of row 0, and one more
                    // row of width 8 times a_8() follows.
                    int dLeft = consumed + columnsPerRow() - entry.a();
                    int x = a_2.x + a_2.width - (int)(dLeft * a_8());
                    int y = b_4(row);
                    r.add(new Rectangle(x, y, (int)(dLeft * a_8()), b()));
                    for(int i = 0; i < ((domainWidth - dLeft) / columnsPerRow() ) + 1; i ++) {
                        columnWidths.add(new Double(a_2.width));
                        consumed += columnsPerRow();
                        row ++;
                        int x2;
                        int width;
                        if(entry.b() - consumed > columnsPerRow()) {
                            x2 = a_2.x;
                            width = a_2.width;
                        }
                        else { //last line
                            x2 = a_2.x;
                            width = (int)((entry.b() - consumed) * a_8());
                        }
                        r.add(new Rectangle(x2, b_4(row), width, b()));
                    }
                }
            }
            else {
                // The domain fits in the current row, so x is measured from that row's first
                // position.
                int x = (int)((entry.a() - consumed) * a_8() + a_2.x);
                int width = (int)((entry.b() - entry.a()) * a_8());
                r.add(new Rectangle(x, b_4(row), width, b()));
            }
            b_2.add(r);
        }
        // Closes the remaining rows: with 10 columns, b 25 and consumed 10, one full row is added,
        // then a last row of 5 times a_8().
        if(b - consumed < columnsPerRow()) { //then it's the end of the sequence
            columnWidths.add(((b - consumed) + 1) * a_8());
        }
        else {
            while(consumed + columnsPerRow() < b) {
                columnWidths.add(new Double(a_2.width));
                consumed += columnsPerRow();
            }
            columnWidths.add((b - consumed) * a_8());
        }

    }

    @Override
    public List<Rectangle> a_2(int index) {
        return (List<Rectangle>)b_2.get(index);
    }

    @Override
    public List<Rectangle> a(Rectangle previous, Rectangle current) {
        if(previous.y == current.y) {
            if(previous.x + previous.width > current.x + current.width) {
                return Collections.emptyList();
            }
            return a(new Rectangle(previous.x + previous.width, previous.y, current.x - (previous.x + previous.width), previous.height));
        }
        else {
            //iterate down
            int rowHeight = b() + d();
            int p = (previous.y - a_2.y) / rowHeight;
            int t = (current.y - a_2.y) / rowHeight;
            List<Rectangle> r = new ArrayList<Rectangle>();
            // The previous row's slice runs only to that row's recorded width, since rows can end
            // early.
            int w = (int)((Double)columnWidths.get(p) + a_2.x) - (previous.x + previous.width);
            r.add(new Rectangle(previous.x + previous.width, previous.y, w, previous.height));
            for(int row = p + 1; row < t; row ++) {
                r.add(new Rectangle(a_2.x, b_4(row), (int)((Double)columnWidths.get(row)).doubleValue(), previous.height));
            }
            // A current slice that starts at the left edge leaves nothing to add on its row.
            if(current.x > a_2.x) {
                r.add(new Rectangle(a_2.x, current.y, current.x - a_2.x, current.height));
            }
            return r;
        }
    }

    private int columnsPerRow() {
        // There is no +1 here, so width 100 and a_8() 10 give 10 columns.
        return (int)(a_2.width / a_8());
    }

    @Override
    public List<Rectangle> a_3() {
        if(a_4 == null) {
            return Collections.emptyList();
        }
        int head = a_7(a_4.a);
        int tail = a_7(a_4.b);
        int x1 = (int)a_4(a_4.a);
        int x2 = (int)a_4(a_4.b);
        int height = b();
        int width = (int)(a_4(a_4.b) - a_4(a_4.a));
        int y1 = b_4(head);
        int y2 = b_4(tail);
        if(head == tail) {
            return a(new Rectangle(x1, b_4(head), width, height));
        }
        else {
            List<Rectangle> r = new ArrayList<Rectangle>();
            int w = (int)((Double)columnWidths.get(head)).doubleValue() + a_2.x - x1;
            Rectangle r1 = new Rectangle(x1, y1, w, height);
            r.add(r1);
            for(int i = head + 1; i < tail; i++) {
                int rowWidth = (int)((Double)columnWidths.get(i)).doubleValue();
                r.add(new Rectangle(a_2.x, b_4(i), rowWidth, height));
            }
            r.add(new Rectangle(a_2.x, y2, x2 - a_2.x, height));
            return r;
        }
    }

    @Override
    public int a_7(int index) {
        // Converts each recorded width back to a position count; with rows of 7 and 10 positions,
        // index 7 stays on row 0, 8 moves to row 1, and an index past all rows returns the row
        // count.
        int i = 0;
        int consumed = 0;
        for(Iterator it = columnWidths.iterator(); it.hasNext();) {
            double columnWidth = (Double)it.next();
            int colWidth = (int)(columnWidth / a_8());
            if(consumed + colWidth < index) {
                consumed += colWidth;
                i++;
            }
            else {
                return i;
            }
        }
        return i;
    }

    @Override
    public double a_4(int position) {
        // Uses a +1 margin on each row boundary; with rows of 7 and 10 positions, position 9 skips
        // row 0 and maps to bounds x plus 2 times a_8().
        int consumed = 0;
        for(Iterator it = columnWidths.iterator(); it.hasNext();) {
            double w = (Double)it.next();
            int colWidth = (int)(w / a_8());
            if(consumed + colWidth + 1 < position) {
                consumed += colWidth;
            }
            else {
                break;
            }
        }
        return a_2.x + (position - consumed) * a_8();
    }

    @Override
    public int a_6() {
        return columnWidths.size();
    }

    @Override
    public int a(Point point) {
        // Here c() is the row pitch and rows are counted from 1; the loop sums the position counts
        // of the rows above, truncating to int after each addition.
        int row = ((point.y - this.a_2.y) / c()) + 1;
        int rowOffset = 0;
        for(int i = 0; i < row - 1 && i < a_6(); i ++) {
            rowOffset += (Double)columnWidths.get(i) / a_8();
        }
        // Points left of the bounds map to column 0, and the column is capped at columnsPerRow().
        int column = Math.min(columnsPerRow(), (int)((Math.max(point.x, this.a_2.x) - this.a_2.x) / a_8()));

        return Math.min(b, rowOffset + column);
    }
}

/*
 * Loops in the background while the table's headerDragScrolling flag stays true. Every 100 ms it
 * asks the table to scroll toward the mouse's current position, and clearing the flag ends the
 * thread.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

class DragScrollThread extends Thread {
    final HeaderDragListener adapter;

    DragScrollThread(HeaderDragListener adapter, String s) {
        super(s);
        this.adapter = adapter;
    }

    public void run() {
        while(adapter.table.headerDragScrolling) {
            ThreadUtilities.sleep(100);

            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    Point p = GuiUtilities.getAbsoluteMouseLocation();
                    if (p == null) {
                        return;
                    }
                    SwingUtilities.convertPointFromScreen(p, adapter.table);

                    Rectangle r = adapter.table.getVisibleRect();
                    int width;
                    // Right of the view, the width is twice the overshoot: a view from 0 to 500
                    // with the mouse at 520 gives a 40-wide rectangle at x 520. Left of the view,
                    // the width is the gap: a view starting at 100 with the mouse at 80 gives 20
                    // at x 80.
                    if (p.getX() > (r.getX() + r.getWidth())) {
                        width = (int)(p.getX() - (r.getX() + r.getWidth()))*2;
                    }
                    else {
                        width = (int)(r.getX() - p.getX());
                    }

                    adapter.table.scrollRectToVisible(new Rectangle((int)p.getX(), (int)r.getY(), width, (int)r.getHeight()));
                }
            });
        }
    }
}

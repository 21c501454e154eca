/*
 * Background thread that auto-scrolls the table while the table flags a header drag. Every 100 ms
 * it reads the mouse position and scrolls the table sideways toward the pointer on the UI thread.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

class HeaderDragScrollThread extends Thread {
    final HeaderDragListener owner;

    HeaderDragScrollThread(HeaderDragListener owner, String string) {
        super(string);
        this.owner = owner;
    }

    @Override
    public void run() {
        while (owner.table.headerDragScrolling) {
            ThreadUtilities.sleep(100);
            ThreadUtilities.invokeNowOrLater(() -> {
                Point p = GuiUtilities.getAbsoluteMouseLocation();
                // A tick with no mouse location is skipped, and the loop polls again.
                if(p != null)
                {
                    SwingUtilities.convertPointFromScreen(p, owner.table);
                    Rectangle r = owner.table.getVisibleRect();

                    // Past the right edge the width is twice the overshoot, so a visible range of
                    // 0 to 500 with the mouse at 530 gives w = 60. Otherwise w is the distance
                    // from the mouse to the visible left edge.
                    int w = p.getX() > r.getX()+r.getWidth() ? (int)(p.getX()-(r.getX()+r.getWidth())) * 2 : (int)(r.getX()-p.getX());
                    owner.table.scrollRectToVisible(new Rectangle((int)p.getX(), (int)r.getY(), w, (int)r.getHeight()));
                }
            });
        }
    }

}

/*
 * Reacts to mouse drags. When the drag point falls outside the table's visible rectangle, it sets
 * the table's headerDragScrolling flag and starts a HeaderDragScrollThread. A drag back inside
 * clears the flag.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class HeaderDragListener extends MouseMotionAdapter {
    final DocumentTable table;

    HeaderDragListener(DocumentTable table) {
        this.table = table;
    }
    @Override
    public void mouseDragged(MouseEvent e) {
        final int y = 5;
        if(!table.getVisibleRect().contains(e.getX(), y)) {
            // The shared flag makes only the first drag event outside start a thread; later ones
            // see it set.
            if(!table.headerDragScrolling) {
                table.headerDragScrolling = true;
                new HeaderDragScrollThread(this, "Respond to document table mouse drag").start();
            }
        } else {
            table.headerDragScrolling = false;
        }
    }
}

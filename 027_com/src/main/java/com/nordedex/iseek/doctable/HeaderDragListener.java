/*
 * Starts a DragScrollThread when a header drag leaves the table's visible area, and stops it
 * through the shared headerDragScrolling flag when the drag comes back.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class HeaderDragListener extends MouseMotionAdapter {
    final DocumentTable table;

    HeaderDragListener(DocumentTable table) {
        this.table = table;
    }

    public void mouseDragged(MouseEvent me) {
        // Only the drag's x is taken from the event; y is fixed at 5.
        if (!table.getVisibleRect().contains(me.getX(), 5)) {
            if (!table.headerDragScrolling) {
                table.headerDragScrolling = true;
                new DragScrollThread(this, "Respond to document table mouse drag").start();
            }
        } else {
            table.headerDragScrolling = false;
        }
    }
}

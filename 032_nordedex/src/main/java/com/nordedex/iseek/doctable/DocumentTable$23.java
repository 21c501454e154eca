/*
 * Mouse-drag listener on the table that starts one HeaderDragScrollThread once a drag leaves the
 * visible area, using the table's headerDragScrolling flag so no second thread starts until the
 * drag returns.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class DocumentTable$23 extends MouseMotionAdapter {
            final DocumentTable table;

            DocumentTable$23(DocumentTable documenttable) {
                table = documenttable;
            }

            public void mouseDragged(MouseEvent mouseevent) {
                // Only x comes from the event; y is fixed at 5, so the test follows the drag's
                // horizontal position.
                if (table.getVisibleRect().contains(mouseevent.getX(), 5)) {
                    table.headerDragScrolling = false;
                } else if (!table.headerDragScrolling) {
                    table.headerDragScrolling = true;
                    (new HeaderDragScrollThread(this, "Respond to document table mouse drag")).start();
                }
            }
        }

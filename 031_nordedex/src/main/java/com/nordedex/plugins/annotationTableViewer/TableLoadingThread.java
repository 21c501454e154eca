/*
 * Builds the annotation table on a background thread. It initialises a_9 and then b_3, and after
 * each it polls until a_17 reports no ongoing operation. It then attaches the search listener and
 * sets a_16's restoring-sort flag before initialising a_8. It starts RestoreSortingThread to clear
 * that flag and lays out the scroll pane plus a top bar holding the optional button, a_27 and the
 * search panel. If a_24 is non-null, it finally selects the first row of a_17 whose a field equals
 * a_24, under a_17's read lock.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.plugins.annotationTableViewer.glazedLists.a;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

class TableLoadingThread extends Thread {
    final AnnotationTableViewer parent;
    final GButton button;

    TableLoadingThread(AnnotationTableViewer o, String name, GButton button) {
        super(name);
        parent = o;
        this.button = button;
    }

    public void run() {
        parent.a_9.init(parent.a_12, parent.a_15, parent.a_8, parent.a_5);
        // b_3 is initialised only after a_17 has no ongoing operation or the viewer is no longer
        // viewed.
        waitForOperation(1);

        parent.b_3.init(parent.b_4, parent.a_15, parent.a_8, parent.a_5);
        waitForOperation(2);

        // Connect the listeners.
        parent.a_10.addSearchPanelListener(new SearchTextListener(this));

        // Prepare a sorter and connect the table and model.
        parent.a_16.setRestoringSort(true);
        // The restoring flag set just above stays true until RestoreSortingThread sees
        // a_16.joinSortingThread return.
        parent.a_8.init(parent.a_6, parent.a_13,
                parent.a_21, parent.a_15, parent.a_5, parent.c_2);

        // create new thread to clear the restoring flag once sorting is done
        new RestoreSortingThread(this, "AnnotationTableViewerRestoreSortingValue").start();

        // Enable the table.
        parent.a_11.setEnabled(true);
        // With auto-resize off, columns keep their own widths and the table scrolls sideways when
        // wider than the view.
        parent.a_6.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        parent.a_7.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        parent.a_7.setViewportView(parent.a_6);
        parent.a_26.add(parent.a_7, BorderLayout.CENTER);
        // Capping the search panel at its preferred size lets the horizontal glue, not the panel,
        // absorb spare width.
        parent.a_10.setMaximumSize(parent.a_10.getPreferredSize());
        Box topBox = Box.createHorizontalBox();
        // The button is optional; when it is null the bar starts with glue.
        if (button != null) {
            topBox.add(Box.createHorizontalStrut(5));
            button.setMaximumSize(button.getPreferredSize());
            topBox.add(button);
        }
        topBox.add(Box.createHorizontalGlue());
        topBox.add(parent.a_27);
        topBox.add(Box.createHorizontalStrut(5));
        topBox.add(parent.a_10);
        topBox.setBorder(new EmptyBorder(4, 0, 4, 4));
        parent.a_26.add(topBox, BorderLayout.NORTH);
        parent.a_10.clearSearchText();

        parent.a_25.preparePanelForTableViewing();

        // Select the relevant row.
        if (parent.a_24 != null) {
            try {
                // The read lock is held for the whole scan and released in finally, even if a row
                // cast or comparison throws.
                parent.a_17.getReadWriteLock().readLock().lock();
                for (int i = 0; i < parent.a_17.size(); i++) {
                    a row = (a) parent.a_17.get(i);
                    if (row.a.equals(parent.a_24)) {
                        // The index in a_17 is used directly as the table's selection index, and
                        // the break stops at the first match.
                        parent.a_6.getSelectionModel().setSelectionInterval(i, i);
                        break;
                    }
                }
            } finally {
                parent.a_17.getReadWriteLock().readLock().unlock();
            }
        }
    }

    /**
     * Polls every 50 ms. The isNoLongerViewed check ends the wait once the viewer is gone,
     * interrupts are ignored, and i only labels the log message.
     */
    private void waitForOperation(int i) {
        while (parent.a_17.isThereAnOngoingOperation()
                && !parent.a_16.isNoLongerViewed()) {
            b.c("waiting for filtering operation " + i + " " + parent);
            try {
                sleep(50);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}

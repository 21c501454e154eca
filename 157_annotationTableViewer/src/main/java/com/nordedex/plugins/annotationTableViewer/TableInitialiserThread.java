/*
 * A named background thread that finishes setting up the annotation table once the viewer has been
 * built. It runs two initialisation calls, waiting after each one until the shared list has no
 * ongoing operation, registers a search listener, turns on sort restoring, runs a third
 * initialisation and starts a second thread before it assembles the scroll pane and the header
 * row. It then switches the panel to table viewing and, when a previous selection is recorded,
 * selects the first row whose entry matches it. Every step reads fields of the owner's enclosing
 * viewer.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.plugins.annotationTableViewer.glazedLists.a;

import javax.swing.Box;
import javax.swing.border.EmptyBorder;

class TableInitialiserThread extends Thread {

    /**
     * Optional; when it is null the header row has no leading button or spacer.
     */
    final GButton button;

    final AnnotationTableViewer$4 owner;

    TableInitialiserThread(AnnotationTableViewer$4 owner, String name, GButton button) {
        super(name);
        this.owner = owner;
        this.button = button;
    }

    public void run() {
        this.owner.this$0.x.init(this.owner.this$0.B, this.owner.this$0.G, this.owner.this$0.w, this.owner.this$0.t);
        // Waits so the next initialisation does not start while the filtering triggered by this
        // one is still running.
        waitForFiltering(1);
        this.owner.this$0.y.init(this.owner.this$0.C, this.owner.this$0.G, this.owner.this$0.w, this.owner.this$0.t);
        waitForFiltering(2);
        this.owner.this$0.z.addSearchPanelListener(new n(this));
        // Turned on before the next initialisation and before the second thread starts, so both
        // see sort restoring already active.
        this.owner.this$0.H.setRestoringSort(true);
        this.owner.this$0.w.init(this.owner.this$0.u, this.owner.this$0.E, this.owner.this$0.M, this.owner.this$0.G, this.owner.this$0.t, this.owner.this$0.D);
        new o(this, "AnnotationTableViewerRestoreSortingValue").start();
        this.owner.this$0.A.setEnabled(true);
        this.owner.this$0.u.setAutoResizeMode(0);
        this.owner.this$0.v.setHorizontalScrollBarPolicy(30);
        this.owner.this$0.v.setViewportView(this.owner.this$0.u);
        this.owner.this$0.U.add(this.owner.this$0.v, "Center");
        // Capping the maximum size at the preferred size stops the horizontal box from stretching
        // this component.
        this.owner.this$0.z.setMaximumSize(this.owner.this$0.z.getPreferredSize());
        // Header row layout: optional 5-pixel strut and button, glue that pushes everything else
        // right, then a component, a 5-pixel strut and the search component; the border pads 4
        // pixels top, bottom and right.
        Box b = Box.createHorizontalBox();
        if (this.button != null) {
            b.add(Box.createHorizontalStrut(5));
            this.button.setMaximumSize(this.button.getPreferredSize());
            b.add(this.button);
        }
        b.add(Box.createHorizontalGlue());
        b.add(this.owner.this$0.V);
        b.add(Box.createHorizontalStrut(5));
        b.add(this.owner.this$0.z);
        b.setBorder(new EmptyBorder(4, 0, 4, 4));
        this.owner.this$0.U.add(b, "North");
        // Search text is cleared just before the table is shown, after the search listener is
        // already registered.
        this.owner.this$0.z.clearSearchText();
        this.owner.this$0.T.preparePanelForTableViewing();
        // The read lock holds the list steady while the loop scans it; only the first matching
        // index is selected as a single-row interval, and the lock is released in finally even if
        // the scan throws.
        if (this.owner.this$0.S != null) {
            try {
                this.owner.this$0.I.getReadWriteLock().readLock().lock();
                for (int i = 0; i < this.owner.this$0.I.size(); i++) {
                    if (((a) this.owner.this$0.I.get(i)).a.equals(this.owner.this$0.S)) {
                        this.owner.this$0.u.getSelectionModel().setSelectionInterval(i, i);
                        break;
                    }
                }
            } finally {
                this.owner.this$0.I.getReadWriteLock().readLock().unlock();
            }
        }
    }

    /**
     * Polls every 50 ms and stops early once the viewer reports it is no longer viewed; interrupts
     * are ignored and the loop goes on, and counter appears only in the log message.
     */
    private void waitForFiltering(int counter) {
        while (this.owner.this$0.I.isThereAnOngoingOperation() && !this.owner.this$0.H.isNoLongerViewed()) {
            b.c("waiting for filtering operation " + counter + " " + this.owner.this$0);
            try {
                sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
}

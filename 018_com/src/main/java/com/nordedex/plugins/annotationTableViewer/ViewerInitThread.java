/*
 * Runs the annotation table's setup on its own thread: it initialises a_8 and then b_2, waiting
 * after each until a_16 reports no ongoing operation, wires the search panel to a_14, initialises
 * a_7 and starts thread k, then places the scroll pane and a toolbar box into a_25. If a_23 is
 * set, it finally selects the first row of a_16 whose a field equals it.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.components.GButton;

import javax.swing.Box;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.SearchPanelListener;

import unnamed.bO;
import unnamed.fU;

class ViewerInitThread extends Thread {
    final GButton button2;

    final AnnotationTableViewer$4 owner;

    ViewerInitThread(AnnotationTableViewer$4 owner, String s, GButton button) {
        super(s);
        this.owner = owner;
        button2 = button;
    }

    // Waits while the rows are still being filtered, unless the viewer is no longer shown
    private void waitForFiltering(int pass) {
        // Polls every 50 ms; an interrupt is swallowed and the loop goes on, so only the operation
        // ending or a_15.isNoLongerViewed() stops it. pass only labels the log line.
        while(owner.this$0.a_16.isThereAnOngoingOperation() && !owner.this$0.a_15.isNoLongerViewed()) {
            bO.c((new StringBuilder("waiting for filtering operation ")).append(pass).append(" ").append(owner.this$0).toString());
            try {
                sleep(50L);
            } catch(InterruptedException interruptedexception) { }
        }
    }

    @Override
    public void run() {
        owner.this$0.a_8.init(owner.this$0.a_11, owner.this$0.a_14, owner.this$0.a_7, owner.this$0.a_4);
        // Each init is followed by a wait, so b_2.init and the later steps start only once a_16
        // has no ongoing operation or the viewer is no longer shown.
        waitForFiltering(1);
        owner.this$0.b_2.init(owner.this$0.b_3, owner.this$0.a_14, owner.this$0.a_7, owner.this$0.a_4);
        waitForFiltering(2);
        owner.this$0.a_9.addSearchPanelListener(new SearchPanelListener() {

            public void searchStarted(String s1) {
                owner.this$0.a_14.a(s1);
            }

            public void searchStopped() {
                // Stopping a search passes an empty string to the same call that receives the
                // typed text.
                owner.this$0.a_14.a("");
            }
        });
        // Set before a_7.init runs and before thread k starts.
        owner.this$0.a_15.setRestoringSort(true);
        owner.this$0.a_7.init(owner.this$0.a_12, owner.this$0.a_20, owner.this$0.a_14, owner.this$0.a_4, owner.this$0.c);
        new k(this, "AnnotationTableViewerRestoreSortingValue").start();
        owner.this$0.a_10.setEnabled(true);
        owner.this$0.a_5.setAutoResizeMode(0);
        owner.this$0.a_6.setHorizontalScrollBarPolicy(30);
        owner.this$0.a_6.setViewportView(owner.this$0.a_5);
        owner.this$0.a_25.add(owner.this$0.a_6, "Center");
        // BoxLayout grows children up to their maximum size, so pinning it to the preferred size
        // keeps the search panel, and the optional button below, at natural width.
        owner.this$0.a_9.setMaximumSize(owner.this$0.a_9.getPreferredSize());
        Box box = Box.createHorizontalBox();
        if(button2 != null) {
            box.add(Box.createHorizontalStrut(5));
            button2.setMaximumSize(button2.getPreferredSize());
            box.add(button2);
        }
        // The glue pushes a_26 and the search panel to the right edge, after the optional button.
        box.add(Box.createHorizontalGlue());
        box.add(owner.this$0.a_26);
        box.add(Box.createHorizontalStrut(5));
        box.add(owner.this$0.a_9);
        box.setBorder(new EmptyBorder(4, 0, 4, 4));
        owner.this$0.a_25.add(box, "North");
        owner.this$0.a_9.clearSearchText();
        owner.this$0.a_24.preparePanelForTableViewing();
        if(owner.this$0.a_23 != null) {
            try {
                // size and get run under a_16's read lock, which the finally block releases even
                // if the scan throws.
                owner.this$0.a_16.getReadWriteLock().readLock().lock();
                for(int i = 0; i < owner.this$0.a_16.size(); i++) {
                    // Only the first matching row is selected; break ends the scan there.
                    if(((fU)owner.this$0.a_16.get(i)).a.equals(owner.this$0.a_23)) {
                        owner.this$0.a_5.getSelectionModel().setSelectionInterval(i, i);
                        break;
                    }
                }
            } finally {
                owner.this$0.a_16.getReadWriteLock().readLock().unlock();
            }
        }
    }
}

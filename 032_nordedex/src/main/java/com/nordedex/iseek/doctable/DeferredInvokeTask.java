/*
 * Queues a FrameMaximizer on the Swing event queue when run, which pushes that work one more
 * event-queue pass later.
 */
package com.nordedex.iseek.doctable;

import javax.swing.SwingUtilities;

class DeferredInvokeTask implements Runnable {
    final DocumentTable$12 owner;

    DeferredInvokeTask(DocumentTable$12 documenttable$12) {
        owner = documenttable$12;
    }

    public void run() {
        SwingUtilities.invokeLater(new FrameMaximizer(this));
    }
}

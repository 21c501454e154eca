/*
 * Queues a task on the Swing event thread that maximizes the owner's parent frame in both
 * directions when run.
 */
package com.nordedex.iseek.doctable;

import java.awt.Frame;

import javax.swing.SwingUtilities;

class WindowMaximizer implements Runnable {
    final WindowContext owner;

    WindowMaximizer(WindowContext owner) {
        this.owner = owner;
    }

    public void run() {
        // Deferring with invokeLater lets run be called from any thread, while the frame itself is
        // changed on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                owner.parent.frame.setExtendedState(Frame.MAXIMIZED_BOTH);
            }
        });
    }
}

/*
 * When run, queues a call on the Swing event thread that maximizes the holder's owner frame both
 * horizontally and vertically.
 */
package com.nordedex.iseek.doctable;

import java.awt.Frame;

import javax.swing.SwingUtilities;

class FrameMaximizer implements Runnable {

    final DeferredInvokeTask holder;

    FrameMaximizer(DeferredInvokeTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater(() -> {
            holder.owner.frame.setExtendedState(Frame.MAXIMIZED_BOTH | Frame.MAXIMIZED_VERT);
        });
    }

}

package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * A repaint manager that logs, with a stack trace, Swing components being invalidated or repainted
 * off the event dispatch thread, which Swing does not allow.
 */
public class ThreadCheckingRepaintManager extends RepaintManager {

    @Override
    public synchronized void addInvalidComponent(JComponent component) {
        checkThread(component);
        super.addInvalidComponent(component);
    }

    @Override
    public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
        checkThread(component);
        super.addDirtyRegion(component, x, y, w, h);
    }

    /**
     * Components not yet showing may be set up on any thread.
     */
    private void checkThread(JComponent component) {
        if (!EventQueue.isDispatchThread() && component.isShowing()) {
            Logs.warning("Swing component used off the event dispatch thread: " + component.getClass().getName()
                    + "\n" + HangWatcher.formatThreadWithStackTrace(Thread.currentThread(), new Throwable().getStackTrace()));
        }
    }
}

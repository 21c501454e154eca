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

    /** How many temporary disables are in force on each thread. */
    private static final ThreadLocal<int[]> disabledCount = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Stops checking on the current thread until the matching {@link #finishTemporaryDisable()},
     * e.g. while setting a large text off the event thread. Calls may nest.
     */
    public static void startTemporaryDisable() {
        disabledCount.get()[0]++;
    }

    /**
     * Ends one {@link #startTemporaryDisable()} on the current thread.
     */
    public static void finishTemporaryDisable() {
        int[] count = disabledCount.get();
        if (count[0] > 0) {
            count[0]--;
        }
    }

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
        if (!EventQueue.isDispatchThread() && disabledCount.get()[0] == 0 && component.isShowing()) {
            Logs.warning("Swing component used off the event dispatch thread: " + component.getClass().getName()
                    + "\n" + HangWatcher.formatThreadWithStackTrace(Thread.currentThread(), new Throwable().getStackTrace()));
        }
    }
}

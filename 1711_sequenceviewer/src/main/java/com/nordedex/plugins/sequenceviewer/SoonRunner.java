/*
 * Schedules work for a sequence viewer through CallSoon, gated by one shared enabled check on the
 * owner's state. postPending batches runnables into a list that a single flush runnable drains.
 * runWhenIdle waits for the owner's action tracker to go idle before running a task.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class SoonRunner {
    private final SequenceViewerContext owner;

    public SoonRunner(SequenceViewerContext owner) {
        this.owner = owner;
    }

    /**
     * Checks run in order. isAlwaysEnabled overrides the rest; otherwise a disposed or suspended
     * viewer reports disabled, as does a viewer with disableWhenHidden set whose panel has an
     * empty visible rectangle.
     */
    private CallSoon.EnabledProvider enabledProvider = new CallSoon.EnabledProvider() {
        public boolean isEnabled() {
            if (owner.isAlwaysEnabled()) {
                return true;
            }
            if (owner.isDisposed()) {
                return false;
            }
            if (owner.isSuspended()) {
                return false;
            }
            if (owner.disableWhenHidden) {
                if (owner.viewerPanel.getVisibleRect().equals(new Rectangle(0, 0, 0, 0))) {
                    return false;
                }
            }
            return true;
        }
    };

    public CallSoon.EnabledProvider getEnabledProvider() {
        return enabledProvider;
    }

    public synchronized void callSoon(Runnable runnable) {
        callSoon(runnable, 0, true);
    }

    public synchronized void callSoon(Runnable r, long delay, boolean startAfterDelay) {
        CallSoon.add(r, delay, startAfterDelay, enabledProvider);
    }

    public synchronized boolean cancelSoon(Runnable r) {
        return CallSoon.cancel(r);
    }

    private final List<Runnable> pendingRunnables = new ArrayList<Runnable>();

    /**
     * Copies and clears the list under its lock, then runs each entry outside it. A runnable that
     * calls postPending therefore adds to a fresh batch for a later flush.
     */
    private Runnable flushRunnable = new Runnable() {
        public void run() {
            List<Runnable> temp;
            synchronized (pendingRunnables) {
                temp = new ArrayList<Runnable>(pendingRunnables);
                pendingRunnables.clear();
            }
            for (Runnable runnable : temp) {
                runnable.run();
            }
        }
    };

    public synchronized void postPending(Runnable pending) {
        synchronized (pendingRunnables) {
            pendingRunnables.add(pending);
        }
        callSoon(flushRunnable);
    }

    /**
     * Polls every 10 ms on the calling thread until no action is in progress, then hands the task
     * to ThreadUtilities.invokeAndWait.
     */
    public void runWhenIdle(Runnable task) throws InvocationTargetException, InterruptedException {
        while (owner.actionTracker.isActionInProgress()) {// MSV busy?
            ThreadUtilities.sleep(10);
        }
        ThreadUtilities.invokeAndWait(task);
    }
}

/*
 * Schedules deferred viewer tasks through CallSoon, gated by a provider that holds them back while
 * the viewer is in sequence-list mode, loading, or initialized with an empty visible area. A
 * disposed viewer lets them run. queueRunnable batches runnables into one shared pass, and
 * runWhenReady waits for loading to end before running a callback.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ViewerCallSoon {
    private final SequenceViewerManager viewer;

    public ViewerCallSoon(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    private CallSoon.EnabledProvider enabledProvider = new CallSoon.EnabledProvider() {
        public boolean isEnabled() {
            if(viewer.isDisposed()) {
                // A disposed viewer lets its tasks run without checking anything else
                return true;
            }
            if (viewer.isSequenceListMode()) {
                return false;
            }
            if (viewer.sequenceLoader.isLoading()) {
                return false;
            }
            // An all-zero visible rectangle means the canvas is not showing. This is only checked
            // once the viewer is initialized.
            if (viewer.initialized && viewer.canvas.getVisibleRect().equals(new Rectangle(0, 0, 0, 0))) {
                return false;
            }
            return true;
        }
    };

    public CallSoon.EnabledProvider getEnabledProvider() {
        return enabledProvider;
    }

    public synchronized void callSoon(Runnable runnable) {
        // Uses zero delay with restart set.
        callSoon(runnable, 0, true);
    }

    public synchronized void callSoon(Runnable runnable, long delayMs, boolean restart) {
        CallSoon.add(runnable, delayMs, restart, enabledProvider);
    }

    public synchronized boolean cancelCallSoon(Runnable runnable) {
        return CallSoon.cancel(runnable);
    }

    private final List<Runnable> pendingRunnables = new ArrayList<>();
    /**
     * Copies and clears the list under its lock, then runs the copies outside the lock, so a
     * running task can queue further runnables for a later pass.
     */
    private Runnable runPending = new Runnable() {
        public void run() {
            List<Runnable> toRun;
            synchronized(pendingRunnables) {
                toRun = new ArrayList<>(pendingRunnables);
                pendingRunnables.clear();
            }
            for(Runnable r : toRun) {
                r.run();
            }
        }
    };

    // Collects runnables so that all queued ones run together in a single call-soon pass.
    public synchronized void queueRunnable(Runnable runnable) {
        synchronized (pendingRunnables) {
            pendingRunnables.add(runnable);
        }
        callSoon(runPending);
    }

    /** Waits until no sequence loading is in progress, then runs the callback with invokeAndWait. */
    public void runWhenReady(Runnable callback) throws InvocationTargetException, InterruptedException {
        // Polls every 10 ms, blocking the calling thread until loading ends.
        while(viewer.sequenceLoader.isLoading()) {
            ThreadUtilities.sleep(10);
        }
        ThreadUtilities.invokeAndWait(callback);
    }
}

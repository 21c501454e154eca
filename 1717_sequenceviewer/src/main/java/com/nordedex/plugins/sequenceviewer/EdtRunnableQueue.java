package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DeferredRunner;

import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A way to schedule runnables to run after the viewer is mostly done initializing.
 */
public class EdtRunnableQueue {
    private final SequenceViewerContext viewer;

    public EdtRunnableQueue(SequenceViewerContext viewer) {
        this.viewer = viewer;
    }

    /**
     * The readyCondition indicates the viewer is ready for
     * operations like turning scrollbars visible or scrolling the viewport.
     */
    public DeferredRunner.ReadyCondition getReadyCondition() {
        return readyCondition;
    }

    /**
     * Ready when the viewer is disposing, or when setup is not running and the viewer is not
     * initialized, or when the component's visible rect is non-empty. An initialized viewer whose
     * visible rect is still all zeros keeps queued work waiting.
     */
    private DeferredRunner.ReadyCondition readyCondition = new DeferredRunner.ReadyCondition() {
        public boolean isReady() {
            if (viewer.isDisposing()) {
                return true; // if dispose is in progress there's nothing to wait for, so just go
            } else if (viewer.setupTask.isRunning()) {
                return false; // if setup is running, not ready
            }
            else if (viewer.initialized && viewer.viewerComponent.getVisibleRect().equals(new Rectangle(0, 0, 0, 0))) {
                return false; // viewport hasn't finished layout yet
            }
            return true;
        }
    };

    public synchronized void runWhenReady(Runnable runnable) {
        scheduleWhenReady(runnable, 0, true);
    }

    public synchronized void scheduleWhenReady(Runnable runnable, long intervalMs, boolean unlesswhenDisposed) {
        DeferredRunner.schedule(runnable, intervalMs, unlesswhenDisposed, readyCondition);
    }

    /**
     * A version of runIfReady that reports if it actually ran the Runnable.
     */
    public synchronized boolean runIfReady(Runnable runnable) {
        return DeferredRunner.runIfReady(runnable);
    }

    // items enqueue and are processed later during the run method
    // it is protected by using itself as a lock
    private final List<Runnable> pendingRunnables = new ArrayList<Runnable>();

    /**
     * Snapshots and clears the queue under its lock, then runs the snapshot without holding it. A
     * runnable may therefore call enqueue without deadlocking, and anything it adds runs on a
     * later drain. Runnables run in insertion order.
     */
    private Runnable drainTask = new Runnable() {
        public void run() {
            // make a copy of the list so that users don't modify it while we're running it
            List<Runnable> drained;
            // and make sure we have the lock to modify it
            synchronized(pendingRunnables) {
                drained = new ArrayList<Runnable>(pendingRunnables);
                pendingRunnables.clear();
                // after the above, new Runnables added to the queue will wait for the next run
            }
            for (Runnable runnable : drained) {
                runnable.run();
            }
        }
    };

    public synchronized void enqueue(Runnable runnable) {
        synchronized(pendingRunnables) {
            pendingRunnables.add(runnable);
        }
        // Every enqueue schedules drainTask again, so several drains may run. A drain that finds
        // the queue already emptied by an earlier one just does nothing.
        runWhenReady(drainTask);
    }

    /**
     * This polls every 10 ms until setup stops and then blocks on the EDT. Calling it from the EDT
     * would fail in invokeAndWait.
     */
    public void invokeAndWaitWhenReady(Runnable runnable) throws InvocationTargetException, InterruptedException {
        // wait until setup is done before submitting the task to the EDT
        while (viewer.setupTask.isRunning()) {
            ThreadUtilities.sleep(10);
        }
        SwingUtilities.invokeAndWait(runnable);
    }


}

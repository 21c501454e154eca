/*
 * Coalesces requests to run doRun through CallSoon, and lets callers force a pending run at once
 * with flush; both entry points first call Utils.checkThread.
 */
package com.nordedex.plugins.sequenceviewer.utilities;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DeferredAction {
    private CallSoon.EnabledProvider enabledProvider;

    protected DeferredAction(CallSoon.EnabledProvider enabledProvider) {
        this.enabledProvider = enabledProvider;
    }

    protected abstract void doRun();

    private Runnable task = new Runnable() {
        public void run() {
            doRun();
            pending.set(false);
        }
    };
    private AtomicBoolean pending = new AtomicBoolean(false);

    /**
     * Does nothing unless a run is pending; otherwise the queued task is cancelled and run
     * synchronously.
     */
    public void flush() {
        Utils.checkThread();
        if(pending.get()) {
            CallSoon.cancel(task);
            pending.set(false);
            task.run();
        }
    }

    public void schedule() {
        Utils.checkThread();
        // Marked pending before queuing, so a flush straight after this call runs the task
        // immediately.
        pending.set(true);
        CallSoon.add(task, 0, true, enabledProvider);
    }
}

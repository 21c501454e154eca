package com.nordedex.plugins.sequenceviewer.graphics;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Schedules an action to be executed immediately afterwards the current batch of AWT events are processed.
 */
public abstract class DeferredAction {

    private CallSoon.EnabledProvider enabledProvider;

    /**
     * Creates an instance with the given enabled provider
     *
     * @param enabledProvider for enabling/disabling this deferred action
     */
    protected DeferredAction(CallSoon.EnabledProvider enabledProvider) {
        this.enabledProvider = enabledProvider;
    }

    /**
     * Do the actual work that this deferred action is supposed to do.
     */
    protected abstract void performAction();

    private Runnable scheduledTask = new Runnable() {
        public void run() {
            performAction();
            scheduled.set(false);
        }
    };

    private AtomicBoolean scheduled = new AtomicBoolean(false);

    /**
     * If a task is scheduled, cancels it and performs it immediately on the current thread.
     */
    public void flush() {
        Utils.a();
        // Only a pending run is flushed; when nothing is scheduled this is a no-op, so calling
        // flush repeatedly is harmless.
        if(scheduled.get()) {
            CallSoon.cancel(scheduledTask);
            // The flag is cleared before running, and the task clears it again afterwards, so the
            // action cannot be flushed twice.
            scheduled.set(false);
            scheduledTask.run();
        }
    }

    /**
     * Schedules this action to be run immediately after the current batch of AWT events are complete.
     */
    public void schedule() {
        Utils.a();

        // The flag is set before the task is handed to CallSoon, so a flush issued straight after
        // schedule still sees it pending.
        scheduled.set(true);
        CallSoon.add(scheduledTask, 0, true, enabledProvider);
    }
}

package com.nordedex.plugins.sequenceviewer.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work the viewer does once after it was asked for. Requests made while one is waiting are merged into it.
 */
public abstract class DelayedTask {
    private final Executor executor;
    private final AtomicBoolean pending = new AtomicBoolean(false);

    /** @param executor runs the work, for example on the event dispatch thread */
    public DelayedTask(Executor executor) {
        this.executor = executor;
    }

    /** The work to do. */
    protected abstract void perform();

    /** Asks for the work to be done soon, unless it is already waiting to be done. */
    public void schedule() {
        if (pending.compareAndSet(false, true)) {
            executor.execute(() -> {
                if (pending.compareAndSet(true, false)) {
                    perform();
                }
            });
        }
    }

    /** Drops a request that has not been carried out yet. */
    public void cancel() {
        pending.set(false);
    }
}

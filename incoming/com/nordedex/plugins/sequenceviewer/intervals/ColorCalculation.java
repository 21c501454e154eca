package com.nordedex.plugins.sequenceviewer.intervals;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rebuilds the annotation options after annotations changed. Requests made while one is waiting are merged into it.
 */
public abstract class ColorCalculation {
    private final Executor executor;
    private final AtomicBoolean pending = new AtomicBoolean(false);

    /** @param executor runs the work, for example on the event dispatch thread */
    public ColorCalculation(Executor executor) {
        this.executor = executor;
    }

    /** The work to do. */
    public abstract void repopulate();

    /** Asks for the work to be done soon, unless it is already waiting to be done. */
    public void request() {
        if (pending.compareAndSet(false, true)) {
            executor.execute(() -> {
                if (pending.compareAndSet(true, false)) {
                    repopulate();
                }
            });
        }
    }

    /** Drops a request that has not been carried out yet. */
    public void cancel() {
        pending.set(false);
    }
}

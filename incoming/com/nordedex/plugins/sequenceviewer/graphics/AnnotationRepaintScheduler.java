package com.nordedex.plugins.sequenceviewer.graphics;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tells the viewer that annotations changed, once for several changes. Requests made while one is waiting are merged into it.
 */
public abstract class AnnotationRepaintScheduler {
    private final Executor executor;
    private final AtomicBoolean pending = new AtomicBoolean(false);

    /** @param executor runs the work, for example on the event dispatch thread */
    public AnnotationRepaintScheduler(Executor executor) {
        this.executor = executor;
    }

    /** The work to do. */
    protected abstract void onChange();

    /** Asks for the work to be done soon, unless it is already waiting to be done. */
    public void schedule() {
        if (pending.compareAndSet(false, true)) {
            executor.execute(() -> {
                if (pending.compareAndSet(true, false)) {
                    onChange();
                }
            });
        }
    }

    /** Drops a request that has not been carried out yet. */
    public void cancel() {
        pending.set(false);
    }

    /** Does the work now, dropping a waiting request. */
    public void runNow() {
        pending.set(false);
        onChange();
    }
}

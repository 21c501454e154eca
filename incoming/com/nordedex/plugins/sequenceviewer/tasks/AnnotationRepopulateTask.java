package com.nordedex.plugins.sequenceviewer.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lays the annotations out again after the view changed. Requests made while one is waiting are merged into it.
 */
public abstract class AnnotationRepopulateTask {
    private final Executor executor;
    private final AtomicBoolean pending = new AtomicBoolean(false);

    /** @param executor runs the work, for example on the event dispatch thread */
    public AnnotationRepopulateTask(Executor executor) {
        this.executor = executor;
    }

    /** The work to do. */
    protected abstract void execute();

    /** Asks for the work to be done soon, unless it is already waiting to be done. */
    public void schedule() {
        if (pending.compareAndSet(false, true)) {
            executor.execute(() -> {
                if (pending.compareAndSet(true, false)) {
                    execute();
                }
            });
        }
    }

    /** Drops a request that has not been carried out yet. */
    public void cancel() {
        pending.set(false);
    }
}

package com.nordedex.geneious.publicapi.components;

import jebl.util.ProgressListener;

/**
 * A task that reports its progress while it runs and returns a result.
 *
 * @param <T> the type of the result
 */
public interface RunnableWithProgress<T> {

    /**
     * @param progressListener receives the task's progress and tells it when it is canceled
     * @return the result
     */
    T run(ProgressListener progressListener);
}

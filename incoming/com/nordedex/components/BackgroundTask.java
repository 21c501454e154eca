package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;

/**
 * A task run away from the event thread that reports progress and returns a result.
 *
 * @param <T> the type of the result
 */
public interface BackgroundTask<T> extends RunnableWithProgress<T> {
}

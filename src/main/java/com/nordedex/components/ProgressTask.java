package com.nordedex.components;

import jebl.util.ProgressListener;

/**
 * T is the result returned by run once the task ends.
 */
public interface ProgressTask<T> {

    /**
     * The implementation for a background task that will have it's progress shown to the user
     */
    public T run(ProgressListener progressListener);
}

package com.nordedex.plugins.luma;

/**
 * A runnable that may throw a checked exception.
 * @param <Ex> The type of exception thrown.
 */
public interface ThrowingRunnable<Ex extends Exception> {
    /**
     * Lets a checked exception of type Ex escape instead of having to be wrapped.
     */
    void run() throws Ex;
}

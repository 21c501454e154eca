package com.nordedex.plugins.luma;

/**
 * A runnable that can throw.
 * @param <Ex> The type of exception that can be thrown.
 */
public interface ThrowingRunnable<Ex extends Exception> {
    /**
     * Code to run.
     * @throws Ex if an error occurs.
     */
    void run() throws Ex;
}

package com.nordedex.utilities;

/**
 * Runs a Runnable on the event thread after a delay, once however often it is requested
 * meanwhile; see {@link CallSoon}.
 */
public class DelayedRunner {

    private DelayedRunner() {
    }

    /**
     * @param delayMillis the minimum time to wait
     * @param hurry       if the runnable is already waiting, whether the new delay replaces the old one
     */
    public static void runLater(Runnable runnable, long delayMillis, boolean hurry) {
        CallSoon.schedule(runnable, delayMillis, hurry);
    }
}

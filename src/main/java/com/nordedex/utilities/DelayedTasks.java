package com.nordedex.utilities;

/**
 * Runs a Runnable on the event thread as soon as possible, once however often it is requested
 * before it runs; see {@link CallSoon}.
 */
public class DelayedTasks {

    private DelayedTasks() {
    }

    public static void runSoon(Runnable runnable) {
        CallSoon.schedule(runnable);
    }
}

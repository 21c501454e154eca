package com.nordedex.core.locks;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the file locks currently held and runs waiting tasks once none are held.
 */
public class FileLockWaiter {
    private static int locksHeld = 0;
    private static final List<Runnable> waiting = new ArrayList<Runnable>();

    private FileLockWaiter() {
    }

    public static synchronized void lockAcquired() {
        locksHeld++;
    }

    public static void lockReleased() {
        List<Runnable> toRun;
        synchronized (FileLockWaiter.class) {
            locksHeld--;
            if (locksHeld > 0) {
                return;
            }
            locksHeld = 0;
            toRun = new ArrayList<Runnable>(waiting);
            waiting.clear();
        }
        for (Runnable runnable : toRun) {
            runnable.run();
        }
    }

    /**
     * Runs the task now if no file locks are held, otherwise as soon as the last one is released.
     */
    public static void invokeWhenFinished(Runnable runnable) {
        synchronized (FileLockWaiter.class) {
            if (locksHeld > 0) {
                waiting.add(runnable);
                return;
            }
        }
        runnable.run();
    }
}

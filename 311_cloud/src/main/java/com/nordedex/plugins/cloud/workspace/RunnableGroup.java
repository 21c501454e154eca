/*
 * Holds named runnables and runs them in the order they were added.
 */
package com.nordedex.plugins.cloud.workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * A local runnable group that tracks and runs a series of named runnables
 */
public final class RunnableGroup {
    private final List<NamedRunnable> runnables = new ArrayList<>(4);

    public void add(String name, Runnable runnable) {
        NamedRunnable namedRunnable = new NamedRunnable(name, runnable);
        this.runnables.add(namedRunnable);
    }

    /**
     * Runs each one on the calling thread in insertion order, and an exception from one stops the
     * rest. The names are stored but not used when running.
     */
    public void runAll() {
        for (NamedRunnable namedRunnable : runnables) {
            namedRunnable.runnable.run();
        }
    }

    private final class NamedRunnable {
        public final String name;
        public final Runnable runnable;

        public NamedRunnable(String name, Runnable runnable) {
            this.name = name;
            this.runnable = runnable;
        }
    }

}

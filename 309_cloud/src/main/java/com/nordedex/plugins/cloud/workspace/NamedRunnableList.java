/*
 * Keeps named tasks in a list, in the order they were added, and runs them on request; each name
 * is stored beside its task.
 */
package com.nordedex.plugins.cloud.workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects named actions and runs them all, in the order they were added.
 */
public final class NamedRunnableList {
    private final List<NamedTask> tasks = new ArrayList<>(4);

    public void add(String name, Runnable task) {
        final NamedTask t = new NamedTask(name, task);
        tasks.add(t);
    }

    /**
     * Runs the tasks on the calling thread; an exception from one stops the rest, and the list is
     * not cleared, so a second call runs them all again.
     */
    public void runAll() {
        for (NamedTask t : tasks) {
            t.task.run();
        }
    }

    private final class NamedTask {
        public final String name;
        public final Runnable task;

        public NamedTask(String name, Runnable task) {
            this.name = name;
            this.task = task;
        }
    }
}

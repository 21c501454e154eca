package com.nordedex.plugins.sequenceviewer.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the calculations of gap positions in the background, on a fixed number of daemon threads.
 */
public class GapMap implements Executor {
    private final ExecutorService threads;

    /** @param threadCount how many calculations may run at once */
    public GapMap(int threadCount) {
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "GapMap");
            thread.setDaemon(true);
            return thread;
        };
        threads = Executors.newFixedThreadPool(threadCount, factory);
    }

    @Override
    public void execute(Runnable task) {
        threads.execute(task);
    }
}

package com.nordedex.utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one at a time, in the order given, on a single named background (daemon) thread.
 */
public class SerialExecutor {
    private final ExecutorService executor;

    /**
     * @param threadName the name of the thread that runs the tasks
     * @param priority   the priority of that thread (see {@link Thread#setPriority})
     */
    public SerialExecutor(final String threadName, final int priority) {
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        });
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the tasks already given, then stops the thread; later tasks are refused.
     */
    public void shutdown() {
        executor.shutdown();
    }
}

package com.nordedex.plugins.sequenceviewer.graphics;

import java.util.LinkedList;
import java.util.List;

/**
 * A processor class for executing runnables on a queue.
 */
public class RunnableQueue {
    private final List<Runnable> queue = new LinkedList<Runnable>();
    private boolean running = false;
    private int threadPriority;

    /**
     * Initialises the queue with the given priority.  See the documentation for java.lang.Thread#setPriority for more
     * information about priorities
     * @param initialThreadPriority thread priority
     */
    public RunnableQueue(int initialThreadPriority) {
        threadPriority = initialThreadPriority;
    }

    /**
     * Adds a runnable to the end of the queue and immediately starts processing it on a new thread if not already doing
     * so.
     *
     * @param runnable The runnable to enqueue
     */
    public void enqueue(Runnable runnable) {
        synchronized(queue) {
            queue.add(runnable);

            // While a worker thread is draining the queue, new work is only appended; at most one
            // worker thread exists at a time.
            if(running) {
                return;
            }

            Thread thread = new Thread("Execute a runnable from the RunnableQueue") {
                public void run() {
                    while(true) {
                        Runnable runnable;
                        synchronized(queue) {
                            // The empty check and the reset of running happen under the same lock
                            // as enqueue, so a runnable added concurrently either is seen here or
                            // starts a new thread.
                            if(queue.size() == 0) {
                                running = false;
                                return;
                            }
                            runnable = queue.remove(0);
                        }
                        // Runs outside the lock so enqueue is never blocked by a long task; an
                        // exception thrown here ends the thread while running stays true.
                        runnable.run();
                    }
                }
            };

            thread.setPriority(threadPriority);
            running = true;
            thread.start();
        }
    }
}

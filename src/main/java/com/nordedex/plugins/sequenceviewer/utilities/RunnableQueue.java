package com.nordedex.plugins.sequenceviewer.utilities;

import java.util.LinkedList;
import java.util.List;

/**
 * Executes queued runnables in order.
 * Does NOT process any further runnables queued until the currently queued one finishes (if it is still going) but will execute
 * any queued whilst it is waiting at the next available time in the order they were queued in.
 */
public class RunnableQueue {

    private final List<Runnable> queue = new LinkedList<Runnable>();
    /**
     * Guarded by the queue lock; true while a worker thread exists to drain the queue.
     */
    private boolean running = false;
    private int priority;

    /**
     * Creates a runnable queue which runs with a given priority level
     *
     * @param priority
     *             the priority can range from Thread.MIN_PRIORITY to Thread.MAX_PRIORITY
     */
    public RunnableQueue(int priority) {
        this.priority = priority;
    }

    /**
     * Puts a runnable in the execution queue.  If this is the first runnable to be queued a thread with the priority level is created and will run
     * any queued runnables in order.
     */
    public void enqueue(Runnable runnable) {
        synchronized (queue) {
            queue.add(runnable);
            if (!running) {
                Thread executionThread = new Thread("Execute a runnable from the RunnableQueue") {
                    public void run() {
                        Runnable toExecute = null;
                        while (true) {
                            // The empty check and the clearing of running are made under the same
                            // lock as enqueue, so a runnable added just as the worker exits still
                            // starts a new worker.
                            synchronized (queue) {
                                if (queue.size() == 0) {
                                    running = false;
                                    return;
                                }
                                toExecute = queue.remove(0);

                            }
                            // Runs outside the lock, so runnables can enqueue further work without
                            // deadlock. If a runnable throws, the worker dies with running still
                            // true, and later runnables are never executed.
                            toExecute.run();
                        }
                    }
                };
                executionThread.setPriority(priority);
                running = true;
                executionThread.start();
            }
        }
    }
}

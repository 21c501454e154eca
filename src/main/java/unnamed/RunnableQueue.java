package unnamed;

import java.util.LinkedList;
import java.util.List;

/**
 * A helper class for executing tasks serially.
 */
public class RunnableQueue {
    /**
     * Guarded by its own monitor, which also protects running.
     */
    private final List<Runnable> queue = new LinkedList<Runnable>();
    private boolean running = false;
    private int priority;

    /**
     * Create a new RunnableQueue with the specified thread priority
     * @param priority The priority of the thread the queue will execute runnables on - see {@link Thread#getPriority()}
     */
    public RunnableQueue(int priority) {
        this.priority = priority;
    }

    /**
     * Adds a new runnable to this queue to be run after the current tasks (if any) are finished.
     *
     * @param runnable The runnable to be run after the current tasks are finished
     */
    public void enqueue(Runnable runnable) {
        synchronized(queue) {
            queue.add(runnable);

            // At most one worker thread exists at a time; later tasks join the running worker's
            // loop.
            if (running) return;

            Thread thread = new Thread("Execute a runnable from the RunnableQueue") {
                @Override
                public void run() {
                    while(true) {
                        Runnable toRun;
                        synchronized (queue) {
                            if(queue.size() == 0) {
                                // The flag is cleared under the same lock as the empty check, so a
                                // task enqueued at that moment starts a new thread instead of
                                // being stranded.
                                running = false;
                                return;
                            }
                            toRun = queue.remove(0);
                        }
                        // Runs outside the lock so enqueue is never blocked by a task. An
                        // exception from a task ends the worker with running still true, so later
                        // tasks would never run.
                        toRun.run();
                    }
                }
            };
            thread.setPriority(priority);
            running = true;
            thread.start();
        }
    }
}

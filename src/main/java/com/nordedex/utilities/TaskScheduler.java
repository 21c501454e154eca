package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.CallSoon;

/**
 * Runs tasks on the Swing thread a little later, each pending task at most once, optionally held
 * back until the {@link Queue} it was scheduled on is ready. Uses {@link CallSoon}.
 */
public class TaskScheduler {

    private TaskScheduler() {
    }

    /**
     * Decides when the tasks scheduled on it may run.
     */
    public interface Queue {
        /**
         * @return true if tasks may run now; otherwise they wait and this is asked again later
         */
        boolean isReady();
    }

    /**
     * @param delay      milliseconds to wait before running the task
     * @param replaceTime if the task is already pending, true to use this delay instead of the earlier one
     * @param queue      holds the task back while it isn't ready; null to run the task when due
     */
    public static void schedule(Runnable task, long delay, boolean replaceTime, final Queue queue) {
        CallSoon.add(task, delay, replaceTime, queue == null ? null : new CallSoon.EnabledProvider() {
            public boolean isEnabled() {
                return queue.isReady();
            }
        });
    }

    /**
     * Removes the task if it is pending.
     */
    public static void cancel(Runnable task) {
        CallSoon.cancel(task);
    }
}

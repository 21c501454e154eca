/*
 * Static helper that runs tasks either on a new thread each or on one single-thread executor per
 * group name. runImmediately gives the task a no-op progress monitor and a thread priority derived
 * from the task's priority. runInGroup runs a group's tasks one at a time in submission order.
 * unregister removes that monitor and drops the task from an internal list.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on their own threads, with a thread priority taken from the task's priority.
 */
public final class TaskScheduler {
    private TaskScheduler() {
    }

    /**
     * Maps LOWEST to 2, LOW to 3, HIGH to 4 and HIGHEST to NORM_PRIORITY (5). Any other priority
     * leaves the priority the new thread inherited.
     */
    private static void applyPriority(Thread thread, PrioritizedTask task) {
        PrioritizedTask.TaskPriority priority = task.getPriority();
        if (priority == PrioritizedTask.LOWEST) {
            thread.setPriority(2);
        }
        else if (priority == PrioritizedTask.LOW) {
            thread.setPriority(3);
        }
        else if (priority == PrioritizedTask.HIGH) {
            thread.setPriority(4);
        }
        else if (priority == PrioritizedTask.HIGHEST) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
    }

    /**
     * Runs the task immediately, as soon as possible.
     *
     * @param task the task to be run.
     */
    public static void runImmediately(PrioritizedTask task) {
        task.setProgressMonitor(emptyListener);
        Thread thread = new Thread(task, "Run immediate task");
        applyPriority(thread, task);
        thread.start();
    }

    /**
     * Executors are created on first use of a name and never removed; runInGroup's class lock
     * guards access.
     */
    private static Map<String, ExecutorService> groupExecutors = new HashMap<String, ExecutorService>();

    /**
     * Synchronized, so two first calls with the same name share one executor. Its thread runs at
     * normal priority whatever the task's priority.
     */
    public static synchronized void runInGroup(PrioritizedTask task, final String groupName) {
        ExecutorService executorService = groupExecutors.get(groupName);
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Run immediate task group " + groupName);
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                }
            });
            groupExecutors.put(groupName, executorService);
        }
        executorService.execute(task);
    }

    /**
     * Unregisters the task. A task that is already running is not stopped.
     */
    public static void unregister(PrioritizedTask task) {
        task.removeProgressMonitor(emptyListener);
        taskList.removeTask(task);
    }

    private static TaskList taskList = new TaskList();

    /**
     * Each Vector call is synchronized; removing a task that is not present does nothing.
     */
    private static class TaskList {
        Vector<PrioritizedTask> tasks = new Vector<PrioritizedTask>();

        private void removeTask(PrioritizedTask task) {
            tasks.remove(task);
        }
    }

    /**
     * One shared no-op monitor, so the instance unregister removes is the same one runImmediately
     * set.
     */
    private static final ProgressMonitor emptyListener = new ProgressMonitor() {
        public void start() {
        }

        public void finish() {
        }

        public void message(String msg) {
        }

        public void warning(String msg) {
        }
    };
}

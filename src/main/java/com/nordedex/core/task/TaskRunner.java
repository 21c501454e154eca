/*
 * Static entry points that run Tasks either on new threads or on single-thread executors, one per
 * group name, plus a shared queue exposed through TaskCollection. runImmediately, runQueued and
 * runCompute attach NO_OP_LISTENER before starting; runQueued and runCompute also add the task to
 * the queue, and removeFromQueue takes both out again. runInGroup creates a group's executor on
 * first use, so that group's tasks run one at a time in submission order until shutdownGroups
 * stops and forgets every executor.
 */
package com.nordedex.core.task;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shared task runner
 *
 *
 */
public final class TaskRunner {

    // Cannot create instances of final class with private constructor
    private TaskRunner() {
    }

    /**
     * Java thread priorities run from 1 to 10 with 5 as normal, so HIGH maps only to normal and
     * the others fall below it. A null or unknown priority leaves the priority the thread
     * inherited from its creator.
     */
    private static void applyPriority(Thread thread, Task task) {
        Task.TaskPriority priority = task.getPriority();
        if (priority == Task.LOW_PRIORITY) {
            thread.setPriority(2);
        } else if (priority == Task.COMPUTE_PRIORITY) {
            thread.setPriority(3);
        } else if (priority == Task.MEDIUM_PRIORITY) {
            thread.setPriority(4);
        } else if (priority == Task.HIGH_PRIORITY) {
            thread.setPriority(5);
        }
    }

    public static void runImmediately(Task task) {
        // Repeated calls for the same task add NO_OP_LISTENER again, since Task allows duplicate
        // listeners.
        task.addListener(NO_OP_LISTENER);
        Thread thread = new Thread(task, "Run immediate task");
        applyPriority(thread, task);
        thread.start();
    }

    private static Map<String, ExecutorService> groupExecutors = new HashMap<String, ExecutorService>();

    /**
     * Synchronized, so two first calls for the same group cannot create two executors; it also
     * keeps the map consistent with shutdownGroups.
     */
    public static synchronized void runInGroup(final Task task, final String group) {
        ExecutorService executor = groupExecutors.get(group);
        if (executor == null) {
            // Each group gets a single worker thread, so tasks in a group never overlap.
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Run immediate task group " + group);
                    // Group threads always run at normal priority; the task's own priority is not
                    // applied here.
                    t.setPriority(Thread.NORM_PRIORITY);        
                    return t;
                }
            });
            groupExecutors.put(group, executor);
        }
        executor.execute(task);
    }

    public static synchronized void shutdownGroups() {
        for (ExecutorService service : groupExecutors.values()) {
            // shutdown lets already submitted tasks finish but rejects new ones. Because the map
            // is then cleared, a later runInGroup with the same name creates a new executor.
            service.shutdown();
        }
        groupExecutors.clear();
    }

    public static void runQueued(Task task) {
        task.addListener(NO_OP_LISTENER);
        queue.add(task);
        Thread thread = new Thread(task, "run queue task");
        applyPriority(thread, task);
        thread.start();        
    }

    public static void runCompute(Task task) {
        task.addListener(NO_OP_LISTENER);
        queue.add(task);
        // No applyPriority call here, so the thread keeps the priority inherited from the calling
        // thread.
        new Thread(task, "run compute task").start();
    }

    public static void removeFromQueue(Task task) {
        task.removeListener(NO_OP_LISTENER);
        queue.remove(task);
    }

    /**
     * Returns the live queue: size and get reflect concurrent adds and removes, so an index read
     * from size may be out of range by the time get is called.
     */
    public static TaskCollection getQueue() {
        return queue;
    }

    private static TaskQueue queue = new TaskQueue();
    /**
     * On interruption or completion it detaches itself and removes its task from the queue; a
     * failed task stays queued.
     */
    static class QueueCleanupListener implements TaskListener {
        private Task task;

        QueueCleanupListener(Task task) {
            this.task = task;
        }

        public void onStarted() {}
        public void onFailed(String s) {}
        public void onInterrupted() {
            task.removeListener(this);
            queue.remove(task);
        }
        public void onCompleted(String message) {
            onInterrupted();
        }
        public void onProgress(String progressMessage) { }
    }

    private static final TaskListener NO_OP_LISTENER = new TaskListener() {
        public void onStarted() {}
        public void onFailed(String internalMessage) {}
        public void onInterrupted() {}
        public void onCompleted(String message) {}
        public void onProgress(String progressMessage) { }
    };

    private static class TaskQueue implements TaskCollection {

        /**
         * A Vector synchronizes each call separately, so threads can add and remove tasks
         * concurrently.
         */
        Vector<Task> tasks = new Vector<Task>();

        private void add(Task task) {
            tasks.add(task);
        }

        private void remove(Task task) {
            tasks.remove(task);
        }

        public int size() {
            return tasks.size();
        }

        public Task get(int n) {
            return tasks.get(n);
        }
    }
}

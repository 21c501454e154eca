/*
 * Starts tasks on new threads. runImmediately sets a thread priority from the task's level and
 * attaches a listener that ignores every event. start runs a BackgroundTask at the default
 * priority. stopTask detaches that listener and drops the task from the pending list without
 * interrupting its thread.
 */
package unnamed;

import java.util.Vector;

public final class TaskRunner {
    private TaskRunner() {
    }

    /**
     * Maps LOW, COMPUTE, MEDIUM and HIGH to Java priorities 2 to 5, none above
     * Thread.NORM_PRIORITY (5). Any other value keeps the priority inherited from the creating
     * thread.
     */
    private static void applyPriority(Thread t, Task task) {
        Task.TaskPriority priority = task.getTaskPriority();
        if (priority == Task.LOW) {
            t.setPriority(2);
        } else if (priority == Task.COMPUTE) {
            t.setPriority(3);
        } else if (priority == Task.MEDIUM) {
            t.setPriority(4);
        } else if (priority == Task.HIGH) {
            t.setPriority(5);
        }

    }

    public static void runImmediately(Task task) {
        task.addTaskListener(noOpListener);
        Thread t = new Thread(task, "Run immediate task");
        applyPriority(t, task);
        t.start();
    }

    /**
     * Starts a background task at once on a new thread.
     */
    public static void start(BackgroundTask task) {
        new Thread(task, "Background task: " + task.getName()).start();
    }

    public static void stopTask(Task task) {
        task.removeTaskListener(noOpListener);
        pendingTasks.removeTask(task);
    }

    private static TaskList pendingTasks = new TaskList();
    private static final TaskListener noOpListener = new TaskListener() {
        public void taskStarted() {
        }

        public void taskMessage(String message) {
        }

        public void taskFinished() {
        }

        public void taskFailed(String errorMessage) {
        }

        public void taskWarning(String errorMessage) {
        }
    };

    private static class TaskList {
        Vector<Task> tasks;

        private TaskList() {
            this.tasks = new Vector();
        }

        /**
         * Vector.remove drops the first equal element and does nothing if the task is absent.
         */
        private void removeTask(Task task) {
            this.tasks.remove(task);
        }
    }
}

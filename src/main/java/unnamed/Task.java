package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A named piece of work run on its own thread (see {@link TaskRunner}); subclasses do the work in
 * {@link #performTask()}. {@link TaskListener}s are told when it starts, finishes or fails.
 */
public abstract class Task implements Runnable {

    /**
     * How urgently a task should run; {@link TaskRunner} maps it to a thread priority.
     */
    public enum TaskPriority {
        LOW,
        COMPUTE,
        MEDIUM,
        HIGH
    }

    public static final TaskPriority LOW = TaskPriority.LOW;
    public static final TaskPriority COMPUTE = TaskPriority.COMPUTE;
    public static final TaskPriority MEDIUM = TaskPriority.MEDIUM;
    public static final TaskPriority HIGH = TaskPriority.HIGH;

    /**
     * How {@link #performTask()} ended.
     */
    public enum Result {
        COMPLETED,
        INTERRUPTED,
        FAILED
    }

    public static final Result COMPLETED = Result.COMPLETED;
    public static final Result INTERRUPTED = Result.INTERRUPTED;
    public static final Result FAILED = Result.FAILED;

    private final String name;
    private final String description;
    private final TaskPriority priority;
    private final List<TaskListener> listeners = new ArrayList<TaskListener>();

    protected Task(String name, String description, TaskPriority priority) {
        this.name = name;
        this.description = description;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public TaskPriority getTaskPriority() {
        return priority;
    }

    private volatile boolean interruptRequested;

    /**
     * Asks the task to stop early; {@link #performTask()} may poll {@link #isInterruptRequested()}.
     */
    public void requestInterrupt() {
        interruptRequested = true;
    }

    public boolean isInterruptRequested() {
        return interruptRequested;
    }

    public void addTaskListener(TaskListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeTaskListener(TaskListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private List<TaskListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<TaskListener>(listeners);
        }
    }

    /**
     * Does the work of the task.
     *
     * @return how the work ended
     */
    protected abstract Result performTask();

    /**
     * Runs {@link #performTask()}, telling the listeners when it starts and when it has finished or failed.
     * Nothing is reported after an interrupted task.
     */
    public final void run() {
        for (TaskListener listener : getListeners()) {
            listener.taskStarted();
        }
        Result result;
        try {
            result = performTask();
        } catch (RuntimeException e) {
            for (TaskListener listener : getListeners()) {
                listener.taskFailed(name + " failed: " + e.getMessage());
            }
            throw e;
        }
        if (result == Result.COMPLETED) {
            for (TaskListener listener : getListeners()) {
                listener.taskFinished();
            }
        } else if (result == Result.FAILED) {
            for (TaskListener listener : getListeners()) {
                listener.taskFailed(name + " failed");
            }
        }
    }
}

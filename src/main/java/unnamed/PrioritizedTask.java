package unnamed;

/**
 * A named piece of background work with a priority, run by {@link TaskScheduler}; subclasses do the work
 * in {@link #execute()}. The task can be asked to stop with {@link #cancel()}; the work should check
 * {@link #isCancelRequested()} and stop early.
 */
public abstract class PrioritizedTask implements Runnable {

    /**
     * How urgently a task should run; {@link TaskScheduler} maps it to a thread priority.
     */
    public enum TaskPriority {
        LOWEST,
        LOW,
        NORMAL,
        HIGH,
        HIGHEST
    }

    public static final TaskPriority LOWEST = TaskPriority.LOWEST;
    public static final TaskPriority LOW = TaskPriority.LOW;
    public static final TaskPriority NORMAL = TaskPriority.NORMAL;
    public static final TaskPriority HIGH = TaskPriority.HIGH;
    public static final TaskPriority HIGHEST = TaskPriority.HIGHEST;
    public static final TaskPriority DEFAULT_PRIORITY = NORMAL;

    /**
     * How {@link #execute()} ended.
     */
    public enum Result {
        COMPLETED,
        CANCELLED,
        FAILED
    }

    public static final Result COMPLETED = Result.COMPLETED;
    /**
     * Same as {@link #COMPLETED}.
     */
    public static final Result DONE = Result.COMPLETED;
    public static final Result CANCELLED = Result.CANCELLED;
    public static final Result FAILED = Result.FAILED;

    private final String name;
    private final String description;
    private final TaskPriority priority;
    private volatile boolean canceled = false;
    private volatile ProgressMonitor progressMonitor;

    protected PrioritizedTask(String name, String description, TaskPriority priority) {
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

    public TaskPriority getPriority() {
        return priority;
    }

    /**
     * Asks the task to stop. The work stops only when it next checks {@link #isCancelRequested()}.
     */
    public void cancel() {
        canceled = true;
    }

    /**
     * @return true once {@link #cancel()} or {@link #markCanceled()} has been called
     */
    public boolean isCancelRequested() {
        return canceled;
    }

    /**
     * Records, from within the work, that the task is stopping because it was canceled (for example from
     * its own progress dialog).
     */
    protected void markCanceled() {
        canceled = true;
    }

    /**
     * @param progressMonitor receives the progress of this task from now on
     */
    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Stops the given monitor receiving progress, if it is the current one.
     */
    public void removeProgressMonitor(ProgressMonitor progressMonitor) {
        if (this.progressMonitor == progressMonitor) {
            this.progressMonitor = null;
        }
    }

    /**
     * Does the work of the task.
     *
     * @return how the work ended
     */
    protected abstract Result execute();

    /**
     * Runs {@link #execute()}, telling the progress monitor when it starts and finishes, and warning it if
     * the work failed or reporting that it was canceled.
     */
    public final void run() {
        ProgressMonitor monitor = progressMonitor;
        if (monitor != null) {
            monitor.start();
        }
        Result result = execute();
        monitor = progressMonitor;
        if (monitor != null) {
            if (result == Result.FAILED) {
                monitor.warning(name + " failed");
            } else if (result == Result.CANCELLED) {
                monitor.message(name + " canceled");
            }
            monitor.finish();
        }
    }
}

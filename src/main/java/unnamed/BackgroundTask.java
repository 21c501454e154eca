package unnamed;

/**
 * A named piece of work of a given kind run on a background thread by {@link TaskRunner#start(BackgroundTask)};
 * subclasses do the work in {@link #execute()}. The task can be asked to stop with {@link #cancel()}; the
 * work should check {@link #isCancelled()} and stop early.
 */
public abstract class BackgroundTask implements Runnable {

    /**
     * What sort of work a task does.
     */
    public enum Kind {
        IMPORT
    }

    /**
     * How {@link #execute()} ended.
     */
    public enum Result {
        COMPLETED,
        CANCELLED,
        FAILED
    }

    public static final Result COMPLETED = Result.COMPLETED;
    public static final Result CANCELLED = Result.CANCELLED;
    public static final Result FAILED = Result.FAILED;

    private final String name;
    private final String description;
    private volatile boolean cancelled = false;

    protected BackgroundTask(String name, String description, Kind kind) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Asks the task to stop. The work stops only when it next checks {@link #isCancelled()}.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * @return true once {@link #cancel()} or {@link #markCancelled()} has been called
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Records, from within the work, that the task is stopping because it was cancelled (for example from
     * its own progress dialog).
     */
    protected void markCancelled() {
        cancelled = true;
    }

    /**
     * Does the work of the task.
     *
     * @return how the work ended
     */
    protected abstract Result execute();

    public final void run() {
        execute();
    }
}

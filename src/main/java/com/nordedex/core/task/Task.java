/*
 * Base class for background work that reports state changes to registered TaskListeners. A
 * subclass implements getFinalState, which run calls after setting RUNNING and firing onStarted.
 * run itself turns only a COMPLETED result into a state change and an onCompleted event; interrupt
 * and fail are the protected routes to the other end states. cancel just sets a flag that subclass
 * code can read through isCancelled. States and priorities can only be the constants declared
 * here, because their constructors are private, and they are compared by identity.
 */
package com.nordedex.core.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Models a sequence of work that runs asynchronously and can be observed
 *
 * @see com.nordedex.core.task.TaskRunner
 *
 */
public abstract class Task implements Runnable {

    /**
     * The only TaskState instances that exist; run and callers compare them with ==.
     */
    public static final TaskState UNSTARTED = new TaskState("Unstarted");
    public static final TaskState RUNNING = new TaskState("Running");
    public static final TaskState COMPLETED = new TaskState("Completed");
    public static final TaskState INTERRUPTED = new TaskState("Interrupted");
    public static final TaskState FAILED = new TaskState("Failed");

    /**
     * TaskRunner.applyPriority turns these into Java thread priorities 2 to 5.
     */
    public static final TaskPriority HIGH_PRIORITY = new TaskPriority("High");
    public static final TaskPriority MEDIUM_PRIORITY = new TaskPriority("Medium");
    public static final TaskPriority LOW_PRIORITY = new TaskPriority("Low");
    public static final TaskPriority COMPUTE_PRIORITY = new TaskPriority("Compute");

    private final String name;
    private final String description;
    /**
     * Duplicates are allowed; removeListener removes only the first equal entry.
     */
    private final ArrayList<TaskListener> listeners = new ArrayList<TaskListener>();

    private TaskState state;
    private TaskPriority priority;
    private boolean cancelled = false;

    public Task(String name, String description, TaskPriority priority) {
        this.name = name;
        this.description = description;
        setPriority(priority);
        setState(UNSTARTED);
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

    private void setPriority(TaskPriority priority) {
        this.priority = priority;
    }

    public TaskState getState() {
        return state;
    }

    protected void setState(TaskState state) {
        this.state = state;
    }

    /**
     * Gets the final state of the task. Possible values include:
     * <li>COMPLETED
     * <li>FAILED
     * <li>INTERRUPTED
     *
     * @return The state the task should be in after it is finished.
     */
    protected abstract TaskState getFinalState();

    /**
     * The subclass's work happens inside getFinalState, on the calling thread, between onStarted
     * and the completion step.
     */
    public final void run() {
        setState(RUNNING);
        fireStarted();
        TaskState lastState = getState();
        TaskState finalState = getFinalState();
        // Any other returned state fires nothing here, and the state stays as the subclass left
        // it: RUNNING unless it called fail or interrupt.
        if (finalState == COMPLETED) {
            setState(COMPLETED);
            fireCompleted("");
        }
    }

    public final void cancel() {
        // Does not change the state or interrupt the thread running the task.
        cancelled = true;        
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    protected final void interrupt() {
        setState(INTERRUPTED);
        fireInterrupted();
    }

    protected final void fail(String internalErrorMessage) {
        setState(FAILED);
        fireFailed(internalErrorMessage);
    }

    public void addListener(TaskListener listener) {
        // Rejecting null keeps the fire loops from calling a method on a null listener.
        if (listener == null) {
            throw new IllegalArgumentException("taskListener cannot be null");
        }
        listeners.add(listener);
    }

    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    private List<TaskListener> copyListeners() {
        // A snapshot lets a listener add or remove listeners during a callback, as
        // QueueCleanupListener removes itself, without a ConcurrentModificationException from the
        // loop.
        return new ArrayList<TaskListener>(listeners);
    }

    protected void fireStarted() {
        for (TaskListener listener : copyListeners()) {
            listener.onStarted();
        }
    }

    protected void fireFailed(String reason) {
        for (TaskListener listener : copyListeners()) {
            listener.onFailed(reason);
        }
    }

    protected void fireInterrupted() {
        for (TaskListener listener : copyListeners()) {
            listener.onInterrupted();
        }
    }

    protected void fireCompleted(String message) {
        for (TaskListener listener : copyListeners()) {
            listener.onCompleted(message);
        }
    }

    protected void fireProgress(String progress) {
        for (TaskListener listener : copyListeners()) {
            listener.onProgress(progress);
        }
    }

    public static class TaskState {
        private String label;

        private TaskState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public String toString() {
            return getLabel();
        }
    }

    public static class TaskPriority {
        private String label;

        private TaskPriority(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public String toString() {
            return getLabel();
        }
    }
}

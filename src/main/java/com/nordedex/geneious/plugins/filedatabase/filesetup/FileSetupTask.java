package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;

import java.util.ArrayList;
import java.util.List;

/**
 * An individual step in the setting up of or accessing of a file.
 * <p/>
 */
public abstract class FileSetupTask {

    private final FileDatabaseFile fileDatabaseFile;
    private final Pausable pausable;

    protected FileDatabaseFile getFileDatabaseFile() {
        return fileDatabaseFile;
    }

    /**
     * A task begins as NOT_STARTED, is RUNNING while run executes, then ends as FAILED, ABORTED or
     * FINISHED_SUCCESSFULLY.
     */
    protected enum Status {
        NOT_STARTED,
        FAILED,
        ABORTED,
        RUNNING,
        FINISHED_SUCCESSFULLY
    }

    public FileSetupTask(FileDatabaseFile fileDatabaseFile, Pausable pausable) {
        this.fileDatabaseFile = fileDatabaseFile;
        this.pausable = pausable;
    }

    private final List<FileSetup.TaskListener> listeners = new ArrayList<FileSetup.TaskListener>();

    public final synchronized void addListener(FileSetup.TaskListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are only told about progress while run is executing; calling this at any other
     * time throws.
     */
    protected void update() {
        if(status != Status.RUNNING) {
            throw new IllegalStateException("Only running tasks should update");
        }
        String message = getProgressString();
        double progress = getFractionCompleted();
        for (FileSetup.TaskListener listener : listeners) {
            // The lock stops listeners being added while one of them is being called.
            synchronized(this) {
                listener.update(message, progress);
            }
        }
    }

    /**
     * This is volatile because abort is called from another thread while run polls the flag.
     */
    private volatile boolean aborted = false;

    /**
     * Sub-classes must check this to gracefully abort if needed.
     *
     * @return {@code true} if this task has been aborted
     */
    protected boolean isAborted() {
        return aborted;
    }

    void abort() {
        this.aborted = true;
    }

    /**
     * e.g. 2.0% downloaded, 44 minutes remaining
     *
     * @return a description of the progress so far
     */
    public abstract String getProgressString();

    /**
     * @return the fraction of the task completed so far so that progress may be displayed to the user
     */
    public abstract double getFractionCompleted();

    private Status status = Status.NOT_STARTED;

    /**
     * Start the task execution.  Must maintain the status field properly.
     */
    public void start() {
        // A task may be started again after it ends, so the retry loop in FileSetup can run it
        // once more.
        assert status == Status.NOT_STARTED || status == Status.FINISHED_SUCCESSFULLY || status == Status.FAILED || status == Status.ABORTED;
        status = Status.RUNNING;
        // Whatever run returns becomes the status, so subclasses must return one of the three end
        // states.
        status = run();
        assert (status == Status.FINISHED_SUCCESSFULLY || status == Status.FAILED || status == Status.ABORTED);
    }

    /**
     * Performs the task
     *
     * @return          the status at the end of the method (after performing the task)
     */
    protected abstract Status run();

    /**
     * @return {@code true} if this task is currently paused
     */
    public boolean isPaused() {
        return pausable.isPaused();
    }

    public boolean isRunning() {
        return this.status == Status.RUNNING;
    }

    /**
     * This throws if asked before the task has ended, including while it is still RUNNING.
     */
    public boolean finishedSuccessfully() {
        if(status != Status.FINISHED_SUCCESSFULLY && status != Status.ABORTED && status != Status.FAILED) {
            throw new IllegalStateException("hasn't finished at all!");
        }
        return status == Status.FINISHED_SUCCESSFULLY;
    }
}

package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps that are used to set up a file.
 * e.g. get the file, unpack it, save it to disk, create some indexes, etc.
 * The tasks will be listened to for updates to progress, however it will be possible to run the tasks without a {@link FileSetupPanel} attached.
 */
public abstract class FileSetup {

    /**
     * Implementations receive progress from every task of a setup, and a final call with the
     * finished message and progress 1 once all tasks succeed.
     */
    public static abstract class TaskListener {

        //Progress runs from 0 to 1
        protected abstract void update(String message, double progress);
    }

    private final FileDatabaseFile fileDatabaseFile;
    private FileSetupTask currentTask = null;
    private List<TaskListener> listeners = new ArrayList<TaskListener>();
    private boolean started = false;

    public FileSetup(FileDatabaseFile fileDatabaseFile) {
        this.fileDatabaseFile = fileDatabaseFile;
    }

    public synchronized void addListener(TaskListener listener) {
        // Tasks copy the listener list when execution begins, so a listener added later would
        // never hear from them.
        if(started) {
            throw new IllegalStateException("Listeners must be added before the tasks are started");
        }
        listeners.add(listener);
        // Every new listener is told right away that nothing has been set up yet.
        listener.update("Not yet set up.", 0);
    }

    /**
     * This method must be overridden.
     *
     * @param fileDatabaseFile the file to place the resulting files in.
     * @return a list of {@link com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask tasks} to execute.
     */
    protected abstract List<FileSetupTask> getTaskList(FileDatabaseFile fileDatabaseFile, Pausable pausable);

    synchronized void execute(final Pausable pausable) {
        new Thread("Execute tasks for " + fileDatabaseFile.getFilename()) {
            @Override
            public void run() {
                // The task list is built on the worker thread, so getTaskList may block without
                // holding up the caller.
                List<FileSetupTask> taskList = getTaskList(fileDatabaseFile, pausable);
                started = true;
                for (FileSetupTask task : taskList) {
                    for (TaskListener listener : listeners) {
                        task.addListener(listener);
                    }
                }

                // A failed task restarts the whole list from the first task, and this repeats
                // until the last task run succeeds or a task is aborted. Tasks that already
                // finished are run again on each pass.
                while(currentTask == null || !currentTask.finishedSuccessfully()) {
                    for (FileSetupTask task : taskList) {
                        currentTask = task;
                        task.start();
                        if(!task.finishedSuccessfully()) {
                            if(task.isAborted()) {
                                return;
                            } else {
                                //we had a problem so start again from the beginning
                                break;
                            }
                        }
                    }
                }
                // Listeners are told they are finished only when the loop above ends with success;
                // an abort returns without this message.
                for (TaskListener listener : listeners) {
                    listener.update(finishedMessage, 1);
                }
            }
        }.start();
    }

    /**
     * The message listeners receive once all the tasks have finished successfully.
     */
    public static final String FINISHED = "Finished setting up";

    static String finishedMessage = "Finished setting up";

    /**
     * Only the task running at the moment is marked as aborted.
     */
    void abort() {
        currentTask.abort();
    }

    /**
     * Starts running the tasks on their own thread; see {@link #execute(Pausable)}.
     */
    public void startDownload(Pausable pausable) {
        execute(pausable);
    }

    /**
     * Aborts the task running at the moment, if any.
     */
    public synchronized void stopDownload() {
        if (currentTask != null) {
            abort();
        }
    }
}

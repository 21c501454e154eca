/*
 * Adds the completed count from the batch source to the in-flight progress held by the document
 * callback and writes that total back to the callback. It also holds a cancel flag and a
 * saved-progress value, which stays -1 until it is set.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import jebl.util.Cancelable;

public class RetrieveProgress implements Cancelable {
    private boolean canceled = false;
    private final BatchSource counter;
    private final DocumentCallback task;

    RetrieveProgress(BatchSource counter, DocumentCallback task) {
        this.counter = counter;
        this.task = task;
    }

    /**
     * For example, 300 completed plus 40 in progress from the task gives 340.
     */
    public long getTotalProgress() {
        return counter.getCompleted() + task.getProgress();
    }

    synchronized void reportProgress() {
        task.setProgress(getTotalProgress());
    }

    private long savedProgress = -1;

    public void setSavedProgress(long savedProgress) {
        this.savedProgress = savedProgress;
    }

    public long getSavedProgress() {
        return savedProgress;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

}

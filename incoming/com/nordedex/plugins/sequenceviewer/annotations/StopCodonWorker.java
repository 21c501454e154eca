package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Runs the search for stop codons in annotations in the background, one run at a time.
 */
public class StopCodonWorker extends BackgroundTaskRunner {

    public StopCodonWorker(SequenceViewerManager viewer, int priority, RunnableWithProgress task) {
        super(viewer, priority, task);
    }

    /** Schedules a run, waiting for a running one to end first. */
    public void start() {
        scheduleTask();
    }

    /** Cancels the running or queued run. */
    public void cancel() {
        cancelTask(false);
    }

    /**
     * Waits until the current run is done.
     *
     * @param cancelFirst whether to cancel the run instead of letting it finish its queued work
     */
    public void finish(boolean cancelFirst) {
        if (cancelFirst) {
            cancelTask(false);
        }
        waitUntilDone();
    }
}

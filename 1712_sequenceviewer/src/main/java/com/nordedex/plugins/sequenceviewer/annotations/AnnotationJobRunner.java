/*
 * Runs a progress-reporting job on a thread of its own, started after a delay, with cancel and
 * restart. start hands startJob to the viewer's backgroundRunner with the configured delay. When
 * it runs, JobStarter sets the flags and launches a JobThread, which runs the job with a listener
 * that polls cancelRequested. The running and cancelRequested flags are shared between callers and
 * the job thread, and the optional progress component is shown and hidden around each run.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

public class AnnotationJobRunner {
    final SequenceViewerManager viewer;
    private final int delay;
    final RunnableWithProgress job;
    /**
     * Set by JobStarter just before the job thread starts, and cleared by JobThread after the job
     * returns.
     */
    AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Reset at the start of every run and read through JobProgressListener.isCanceled.
     */
    AtomicBoolean cancelRequested = new AtomicBoolean(false);
    JComponent progressComponent = null;

    public AnnotationJobRunner(SequenceViewerManager viewer, int milliseconds, RunnableWithProgress job) {
        this.viewer = viewer;
        this.delay = milliseconds;
        this.job = job;
    }


    Runnable showProgress = new Runnable() {
        public void run() {
            progressComponent.setVisible(true);
        }
    };

    Runnable hideProgress = new Runnable() {
        public void run() {
            progressComponent.setVisible(false);
        }
    };

    /**
     * One instance is used for both schedule and cancelPending, so a start that is still waiting
     * can be found and dropped.
     */
    private Runnable startJob = new JobStarter(this);

    /**
     * Restarts only if a run was flagged or a pending start was cancelled; otherwise nothing
     * happens.
     */
    public void cancel(boolean rerunIfRequested) {
        boolean requestedOrCancelled = false;
        if(running.get()) {
            cancelRequested.set(true);
            requestedOrCancelled = true;
        }
        if(viewer.backgroundRunner.cancelPending(startJob)) {
            requestedOrCancelled = true;
        }
        if(requestedOrCancelled && rerunIfRequested) {
            start();
        }
    }

    /**
     * Polls every 10 ms and returns at once when nothing is running; a start that is still pending
     * is not waited for.
     */
    public void waitUntilDone() {
        while(running.get()) {
            ThreadUtilities.sleep(10);
        }
    }

    public void start() {
        if(running.get()) {
            cancel(false);
            waitUntilDone();
        }
        viewer.backgroundRunner.schedule(startJob, delay, true);
    }

    public void setProgressComponent(JComponent progressComponent) {
        this.progressComponent = progressComponent;
    }
}

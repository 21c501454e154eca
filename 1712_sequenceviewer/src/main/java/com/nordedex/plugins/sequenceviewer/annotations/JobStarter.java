/*
 * The scheduled step of a run: it clears the earlier cancel request and marks the runner running
 * before the job thread starts, so waitUntilDone already sees the run.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

class JobStarter implements Runnable {
    final AnnotationJobRunner runner;

    JobStarter(AnnotationJobRunner runner) {
        this.runner = runner;
    }

    public void run() {
        runner.cancelRequested.set(false);
        runner.running.set(true);
        Thread thread = new JobThread(this, "SequenceViewerBackgroundJob");
        thread.start();
    }
}

/*
 * Runs the job with a JobProgressListener, brackets it with show and hide steps for the progress
 * component when one is set, and clears the running flag last.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

class JobThread extends Thread {
    final JobStarter starter;

    JobThread(JobStarter starter, String name) {
        super(name);
        this.starter = starter;
    }

    public void run() {
        JobProgressListener prog = new JobProgressListener(this);
        if (starter.runner.progressComponent != null) {
            starter.runner.viewer.backgroundRunner.cancelPending(starter.runner.hideProgress);
            // Any hide still pending from an earlier run is dropped first, so it cannot hide the
            // component for this run; the show follows 100 ms later.
            starter.runner.viewer.backgroundRunner.schedule(starter.runner.showProgress, 100, false);
        }
        starter.runner.job.run(prog);
        if (starter.runner.progressComponent != null) {
            starter.runner.viewer.backgroundRunner.cancelPending(starter.runner.showProgress);
            // After a normal finish the hide is scheduled at once; after a cancel request it is
            // delayed by 150 ms.
            starter.runner.viewer.backgroundRunner.schedule(starter.runner.hideProgress, starter.runner.cancelRequested.get() ? 150 : 0, false);
        }
        // Cleared only after the hide is scheduled, so waitUntilDone returns after that step.
        starter.runner.running.set(false);
    }
}

/*
 * A progress listener handed to the job: it ignores progress values and messages, and reports
 * cancelled once the runner's cancelRequested flag is set.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import jebl.util.ProgressListener;

class JobProgressListener extends ProgressListener {
    final JobThread thread;

    JobProgressListener(JobThread thread) {
        this.thread = thread;
    }

    protected void _setProgress(double v) {
    }

    protected void _setIndeterminateProgress() {
    }

    protected void _setMessage(String s) {
    }

    public boolean isCanceled() {
        return thread.starter.runner.cancelRequested.get();
    }
}

/*
 * Wraps another progress listener and forwards progress, messages and cancellation to it. It
 * records when progress reaches exactly 1.0, so a caller can block in waitUntilFinished until the
 * work completes or the delegate is cancelled.
 */
package com.nordedex.plugins.ncbi.blast.server;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import jebl.util.ProgressListener;

class CompletionProgressListener extends ProgressListener {

    private ProgressListener delegate;
    private boolean finished = false;

    CompletionProgressListener(ProgressListener delegate) {
        this.delegate = delegate;
    }

    protected void _setProgress(double fractionComplete) {
        delegate.setProgress(fractionComplete);
        // The comparison is exact, so a final value such as 0.9999 never marks the work finished.
        if(fractionComplete == 1.0) {
            finished = true;
        }
    }

    protected void _setIndeterminateProgress() {
        delegate.setIndeterminateProgress();
    }

    protected void _setMessage(String message) {
        delegate.setMessage(message);
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Polls once a second and returns only on cancellation or after progress 1.0 has been seen.
     */
    public void waitUntilFinished() {
        while(!isCanceled() && !isFinished()) {
            ThreadUtilities.sleep(1000);
        }
    }
}

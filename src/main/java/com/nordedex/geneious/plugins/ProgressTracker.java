package com.nordedex.geneious.plugins;

import jebl.util.ProgressListener;

/**
 * Progress counted in units of work: each increment moves the parent listener on by one unit of the total.
 */
public class ProgressTracker extends ProgressListener {
    private final ProgressListener parent;
    private final long total;
    private long done = 0;

    public ProgressTracker(ProgressListener parent, long total) {
        this.parent = parent;
        this.total = total;
    }

    /** Counts one unit of work done. */
    public boolean increment() {
        return increment(1);
    }

    /** Counts the given units of work done; returns true when the task was canceled. */
    public boolean increment(int units) {
        done += units;
        return setProgress(total <= 0 ? 1.0 : Math.min(1.0, (double) done / total));
    }

    protected void _setProgress(double fractionCompleted) {
        parent.setProgress(fractionCompleted);
    }

    protected void _setIndeterminateProgress() {
        parent.setIndeterminateProgress();
    }

    protected void _setMessage(String message) {
        parent.setMessage(message);
    }

    public boolean isCanceled() {
        return parent.isCanceled();
    }
}

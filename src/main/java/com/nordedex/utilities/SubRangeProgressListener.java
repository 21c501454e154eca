/*
 * Rescales each sub-task progress fraction into the parent's range, while messages, indeterminate
 * state and cancellation go straight to the parent.
 */
package com.nordedex.utilities;

import jebl.util.ProgressListener;

/**
 * Reports progress from 0 to 1 as the range [start, end] of a parent listener.
 */
public class SubRangeProgressListener extends ProgressListener {
    private final double start;
    private final double end;
    private final ProgressListener parent;

    public SubRangeProgressListener(double start, double end, ProgressListener parent) {
        this.start = start;
        this.end = end;
        this.parent = parent;
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        // With start 0.2 and end 0.6, a fraction of 0.5 becomes 0.2 + 0.5 × 0.4 = 0.4. This method
        // does not clamp fractions outside 0..1.
        parent.setProgress(start + fractionCompleted * (end - start));
    }

    @Override
    protected void _setIndeterminateProgress() {
        parent.setIndeterminateProgress();
    }

    @Override
    protected void _setMessage(String message) {
        parent.setMessage(message);
    }

    @Override
    public boolean isCanceled() {
        return parent.isCanceled();
    }
}

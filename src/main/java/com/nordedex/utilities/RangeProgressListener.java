package com.nordedex.utilities;

import jebl.util.ProgressListener;

/**
 * Reports the progress of a sub-task as a part of another listener's range: a fraction f of the
 * sub-task becomes start + f * (end - start) on the wrapped listener. Messages and cancelation pass
 * straight through.
 */
public class RangeProgressListener extends ProgressListener.Wrapper {

    private final double start;
    private final double end;

    public RangeProgressListener(double start, double end, ProgressListener wrapped) {
        super(wrapped);
        this.start = start;
        this.end = end;
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        super._setProgress(start + fractionCompleted * (end - start));
    }
}

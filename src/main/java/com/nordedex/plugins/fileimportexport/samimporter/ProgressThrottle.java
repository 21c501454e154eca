/*
 * Wraps a progress listener for per-read counting. increment() advances a counter and reports
 * count/totalSteps to the delegate on the first call and every thousandth after; it throws
 * Canceled if the delegate has been cancelled. Direct setProgress calls are refused, while
 * messages, indeterminate mode and cancel checks pass straight through.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import jebl.util.ProgressListener;

/**
 * Helper class that only updates the delegate every 1000 reads
 */
class ProgressThrottle extends ProgressListener {
    private final ProgressListener delegate;
    private final int totalSteps;
    private int count = 0;

    ProgressThrottle(ProgressListener delegate, int totalSteps) {
        this.delegate = delegate;
        this.totalSteps = totalSteps;
    }

    void increment() throws DocumentImportException.Canceled {
        // count++ tests the old value, so calls 1, 1001 and 2001 report 1, 1001 and 2001 over
        // totalSteps.
        if(count++ % 1000 == 0) {
            delegate.setProgress(((double)count) / totalSteps);
            if(delegate.isCanceled()) {
                throw new DocumentImportException.Canceled();
            }
        }
    }

    @Override
    protected void _setProgress(double v) {
        throw new UnsupportedOperationException("Use increment() instead");
    }

    @Override
    protected void _setIndeterminateProgress() {
        delegate.setIndeterminateProgress();
    }

    @Override
    protected void _setMessage(String s) {
        delegate.setMessage(s);
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }
}

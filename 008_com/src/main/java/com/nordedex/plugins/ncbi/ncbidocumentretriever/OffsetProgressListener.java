/*
 * Wraps a progress listener that may be null and forwards cancel checks and close to it. Each
 * progress value is reported against the fixed offset given at construction, in place of the
 * caller's maximum.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.RangeProgressListener;

public class OffsetProgressListener implements RangeProgressListener {
    private final RangeProgressListener delegate;
    private final long offset;

    public OffsetProgressListener(RangeProgressListener delegate, long offset) {
        this.delegate = delegate;
        this.offset = offset;
    }

    public void setProgress(long newProgress, long max) {
        // With no delegate, progress is dropped and isCanceled reports false.
        if (delegate != null) {
            delegate.setProgress(newProgress, offset);
        }
    }

    public boolean isCanceled() {
        if (delegate != null) {
            return delegate.isCanceled();
        }
        else {
            return false;
        }
    }

    public void close() {
        if (delegate != null) {
            delegate.close();
        }
    }
}

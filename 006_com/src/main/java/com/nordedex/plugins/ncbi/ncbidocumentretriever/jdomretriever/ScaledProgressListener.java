/*
 * Forwards progress to another listener, always replacing the reported total with the length given
 * at construction; with a null delegate every call does nothing and isCanceled returns false.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.plugins.RangeProgressListener;

public class ScaledProgressListener implements RangeProgressListener {
    private final RangeProgressListener delegate;
    private final long totalLength;

    ScaledProgressListener(RangeProgressListener delegate, long totalLength) {
        this.delegate = delegate;
        this.totalLength = totalLength;
    }
    public void setProgress(long bytesDone, long thisCanBeZero) {
        if(delegate != null) delegate.setProgress(bytesDone, totalLength);
    }

    public boolean isCanceled() {
       if(delegate != null) return delegate.isCanceled();
       return false;
    }

    public void close() {
        if(delegate != null) delegate.close();
    }
}

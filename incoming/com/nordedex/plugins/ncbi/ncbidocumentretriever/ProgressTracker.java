package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.RangeProgressListener;

/**
 * Reports how much of a download or file has been read, against a total known in advance (when the total is
 * not known, against the total each report gives). Works without a listener.
 */
public class ProgressTracker implements RangeProgressListener {
    private final RangeProgressListener listener;
    private final long expectedTotal;
    private long current;

    /**
     * @param listener      receives the progress, or null
     * @param expectedTotal the number of bytes expected, or 0 if unknown
     */
    public ProgressTracker(RangeProgressListener listener, long expectedTotal) {
        this.listener = listener;
        this.expectedTotal = expectedTotal;
    }

    @Override
    public void setProgress(long current, long total) {
        this.current = current;
        if (listener != null) {
            listener.setProgress(current, expectedTotal > 0 ? expectedTotal : total);
        }
    }

    /** @return the amount read so far */
    public long getCurrent() {
        return current;
    }

    @Override
    public boolean isCanceled() {
        return listener != null && listener.isCanceled();
    }

    @Override
    public void close() {
        if (listener != null) {
            listener.close();
        }
    }
}

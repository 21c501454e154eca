package com.nordedex.geneious.plugins;

/**
 * Shows that reading is under way: keeps the last progress reported and can be cancelled.
 */
public class ProgressIndicator implements RangeProgressListener {
    private volatile long current;
    private volatile long total;
    private volatile boolean canceled;

    public void setProgress(long current, long total) {
        this.current = current;
        this.total = total;
    }

    /**
     * @return the amount done so far, out of {@link #getTotal()}
     */
    public long getCurrent() {
        return current;
    }

    /**
     * @return the total amount of work, or 0 if unknown
     */
    public long getTotal() {
        return total;
    }

    /**
     * Asks the reading to stop.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void close() {
    }
}

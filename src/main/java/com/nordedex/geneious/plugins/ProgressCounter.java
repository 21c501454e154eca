package com.nordedex.geneious.plugins;

import jebl.util.ProgressListener;

/**
 * Reports progress to a listener as a count of steps done out of a known total.
 */
public class ProgressCounter {
    private final ProgressListener progressListener;
    private final long total;
    private long done;

    public ProgressCounter(ProgressListener progressListener, long total) {
        this.progressListener = progressListener;
        this.total = total;
    }

    /** One more step is done. */
    public void advance() {
        advance(1);
    }

    /** steps more steps are done. */
    public void advance(int steps) {
        done += steps;
        if (total > 0) {
            progressListener.setProgress(Math.min(1.0, (double) done / total));
        }
    }
}

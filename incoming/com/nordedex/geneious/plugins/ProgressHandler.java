package com.nordedex.geneious.plugins;

import jebl.util.ProgressListener;

/**
 * Follows the progress of a download; {@link #done()} is called when the download's stream is closed.
 */
public interface ProgressHandler extends DocumentCallback {
    /**
     * Called once the download has finished or stopped.
     */
    void done();

    default void close() {
        done();
    }

    /**
     * Passes the progress on to a {@link ProgressListener} as a fraction, and takes cancelling from it.
     */
    public static class ListenerAdapter implements ProgressHandler {
        private final RangeProgressListener adapter;

        public ListenerAdapter(ProgressListener progressListener) {
            adapter = new RangeProgressListener.ProgressListenerAdapter(progressListener);
        }

        public void setProgress(long current, long total) {
            adapter.setProgress(current, total);
        }

        public boolean isCanceled() {
            return adapter.isCanceled();
        }

        public void done() {
            adapter.close();
        }
    }
}

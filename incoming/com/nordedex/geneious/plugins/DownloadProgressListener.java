package com.nordedex.geneious.plugins;

/**
 * Follows the progress of a download by overriding the hooks it needs.
 */
public interface DownloadProgressListener extends DocumentCallback {
    /**
     * Called as data arrives.
     *
     * @param count    the bytes read so far
     * @param expected the bytes expected in all, or 0 if unknown
     */
    default void progressChanged(long count, long expected) {
    }

    /**
     * Called once the download has finished or stopped.
     */
    default void finished() {
    }

    /**
     * Asks the download to stop. Does nothing unless overridden.
     */
    default void cancel() {
    }

    default void setProgress(long current, long total) {
        progressChanged(current, total);
    }

    default void close() {
        finished();
    }
}

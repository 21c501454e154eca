package com.nordedex.plugins.ncbi.utilities;

/**
 * Basic Interface to receive reports of downloading in progress
 */
public interface ProgressListener {
    /**
     * Fired as progress is made during a transfer.
     *
     * @param progress total number of bytes transferred so far.
     */
    public void onProgress(long progress);

    /**
     * called to determine if operation should be cancelled.
     *
     * @return true if operation should be cancelled.
     */
    public boolean isCancelled();
}

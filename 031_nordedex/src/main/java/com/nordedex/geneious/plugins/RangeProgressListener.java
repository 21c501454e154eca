package com.nordedex.geneious.plugins;

/**
 * Listener for progress a range.  This is basically the same as the progress listener except
 * that in progress the maximum value is provided.
 *
 */
public interface RangeProgressListener {
    /**
     * called with values from 0 to max inclusive of both.  If max is 0 or <0 it means there is no
     * maximum.
     */
    public void progress(long value, long max);

    /**
     * @return true if the user has cancelled the operation.
     */
    public boolean isCancelled();

    /**
     * called when the standard progress stream is completed.
     */
    public void complete();
}

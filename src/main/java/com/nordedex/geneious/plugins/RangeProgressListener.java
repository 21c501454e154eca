package com.nordedex.geneious.plugins;

import com.nordedex.geneious.common.Program;

import jebl.util.ProgressListener;

public interface RangeProgressListener {
    /**
     * Called to set the progress as an amount out of a total.
     *
     * @param current current amount of the task
     * @param total   total of task
     */
    void setProgress(long current, long total);

    public boolean isCanceled();

    public void close();

    /**
     * Adapts a fraction-based ProgressListener to the current/total callbacks.
     */
    static class ProgressListenerAdapter implements RangeProgressListener {
        final ProgressListener progressListener;
        private int setProgressCount = 0;

        public ProgressListenerAdapter(ProgressListener progressListener) {
            if (progressListener == null) {
                // A null listener fails fast during development and is silently replaced by EMPTY
                // in a distribution.
                if (!Program.isRunningFromADistribution()) {
                    throw new NullPointerException("null ProgressListener should be replaced with ProgressListener.EMPTY");
                }
                progressListener = ProgressListener.EMPTY;  // not a fatal error, so we'll handle it
            }
            this.progressListener = progressListener;
        }

        public int getSetProgressCount() {
            return setProgressCount;
        }

        public void setProgress(long current, long total) {
            // Counted before the null check, so every call is recorded even when nothing is
            // forwarded.
            setProgressCount++;
            if (progressListener == null) {
                return;
            }
            // A total of 0 yields NaN or infinity, which is passed on unchanged.
            progressListener.setProgress((double) current / (double) total);
        }

        public boolean isCanceled() {
            return progressListener.isCanceled();
        }

        public void close() {
            // nothing to do
        }
    }
}

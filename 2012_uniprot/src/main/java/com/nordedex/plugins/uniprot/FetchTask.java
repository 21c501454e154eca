/*
 * Runs one batch fetch on a worker thread and lets the caller poll or block until it ends.
 * startFetch starts the thread, which calls FetchCallback.fetchBatch with a RangeProgressListener.
 * That listener records the running batch's progress, forwards cancellation and asks the callback
 * to refresh. When the batch ends, its progress is folded into the completed total and the sum is
 * reported. An IOException from the worker is stored and rethrown on the caller's thread by
 * waitForCompletion or isFinished.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.RangeProgressListener;

import java.io.IOException;

/** Runs a batch fetch on a background thread and keeps track of its progress.
 */
public class FetchTask {
    /**
     * Total so far is the progress of finished batches plus the running batch, e.g. 300 done and
     * 40 in the current batch gives 340.
     */
    public long getProgress() {
        return completedProgress + batchProgress;
    }

    private FetchCallback callback;
    private long batchProgress;
    private long completedProgress = 0;

    private RangeProgressListener progressListener = new RangeProgressListener() {
        public void setProgress(long progress, long denominator) {
            // Only the numerator is kept; the denominator is ignored.
            batchProgress = progress;
            if(isCanceled()) {
                callback.onCancel();
            }
            callback.notifyProgress();
        }

        public boolean isCanceled() {
            return callback.isCanceled2();
        }

        public void close() {}
    };

    public FetchTask(FetchCallback callback) {
        this.callback = callback;
    }

    public static String joinIds(String[] ids) {
        StringBuilder out = new StringBuilder();
        if (ids.length > 0) {
            out.append(ids[0]);
        }
        for (int i = 1; i < ids.length; i++) {
            out.append(",");
            out.append(ids[i]);
        }
        return out.toString();
    }

    private void fetchBatch(String[] ids) throws IOException {
        callback.fetchBatch(ids, progressListener);
        // Folding the batch in and then zeroing it keeps getProgress from counting a finished
        // batch twice.
        completedProgress += batchProgress;
        batchProgress = 0;
    }

    private Thread thread;
    private IOException error;

    public interface FetchCallback {
        public void fetchBatch(String[] ids, RangeProgressListener fplistener) throws IOException;

        /** Called if the fetch is canceled through the progress listener
         */
        public void onCancel();

        public boolean isCanceled2();

        public void notifyProgress();

        public void reportProgress(long progress);
    }


    public void waitForCompletion() throws IOException {
        if (thread == null) {
            return;
        }
        try {
            thread.join();
            thread = null;
            // Rethrows the worker's IOException on the calling thread.
            if (error != null) {
                throw error;
            }
        } catch (InterruptedException e) {
            ErrorUtilities.displayTalkbackDialog(e);
        }
    }

    private void fetchAndReport(String[] ids) throws IOException {
        fetchBatch(ids);
        callback.reportProgress(getProgress());
    }

    private boolean finished = false;

    /**
     * Fetch ids in a different thread to dialog processing.
     *
     * @param ids
     */
    public void startFetch(final String[] ids) {
        error = null;

        thread = new Thread("Ebi UniProt fetch") {
            public void run() {
                try {
                    fetchAndReport(ids);
                } catch (IOException e) {
                        // Stored rather than thrown, since the exception cannot leave run().
                        FetchTask.this.error = e;
                }
                finished = true;
            }
        };
        finished = false;
        thread.start();
    }

    public boolean isFinished() throws IOException {
        if (thread == null) {
            return true;
        }
        // Once the worker has set finished, this joins and rethrows any stored error; thread then
        // becomes null, so the next call returns true.
        if (finished) {
            waitForCompletion();
            assert (thread == null);
            return false;
        } else {
            return false;
        }
    }
}

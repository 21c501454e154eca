/*
 * Runs one batch retrieval on a background thread and keeps running progress totals for a shared
 * monitor. The built-in listener stores the current fetch's progress, passes cancellation on to
 * the monitor, and folds that progress into the base total on close. getProgress therefore counts
 * earlier fetches plus the one in flight. Callers start a task, then poll isComplete or call
 * waitForCompletion, which joins the worker.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;

import java.io.IOException;

import org.jdom.JDOMException;

public abstract class RetrievalTask {

    private long progress;
    /**
     * Sum of progress from fetches whose listener has been closed.
     */
    private long baseProgress = 0;
    private boolean cancelRequested = false;
    private boolean finished = false;
    private Thread thread = null;

    private final DocumentRetriever2.Monitor monitor;
    protected final DocumentSource source;

    protected RetrievalTask(DocumentRetriever2.Monitor monitor, DocumentSource source) {
        assert monitor != null;
        this.monitor = monitor;
        this.source = source;
    }

    public long getProgress() {
        return baseProgress + progress;
    }

    public void cancel() {
        cancelRequested = true;
    }

    protected RangeProgressListener progressListener = new RangeProgressListener() {

        public void setProgress(long newProgress, long max) {
            progress = newProgress;
            if (isCanceled()) {
                monitor.cancel();
            }
            monitor.progressChanged();
        }

        public boolean isCanceled() {
            // Counts as cancelled if either this task or the whole monitor has been cancelled.
            return cancelRequested || monitor.isCanceled();
        }

        public void close() {
            commitProgress();
        }
    };

    public boolean isComplete() throws IOException, JDOMException, DatabaseServiceException {
        // A task never started, or one whose thread has been joined and cleared, counts as
        // complete. When the worker has finished, this call joins it and returns false, so the
        // next call returns true.
        if (thread == null) {
            return true;
        }
        if (finished) {
            waitForCompletion();
        }
        return false;
    }

    public void start(final IdBatch batch, final NcbiFilteredSaxHandler callback) {
        thread = new Thread() {
            public void run() {
                retrieve(batch, callback);
                finished = true;
            }
        };

        finished = false;
        thread.setName("Fetch NCBI documents by ID");
        thread.start();
    }

    protected abstract void retrieve(IdBatch batch, NcbiFilteredSaxHandler callback);

    protected void commitProgress() {
        baseProgress += progress;
        progress = 0;
    }

    /**
     * Waits until this task has completed.
     */
    public void waitForCompletion() throws IOException, JDOMException, DatabaseServiceException {
        if (thread == null) {
            return;
        }
        try {
            thread.join();
            thread = null;
        } catch (InterruptedException e) {
            ErrorUtilities.displayTalkbackDialog(e);
        }
    }


}

/*
 * Runs one fetch request at a time on its own background thread and tracks how many bytes it has
 * downloaded. The owner polls checkReady, which is true only while no thread is attached. A
 * finished thread is joined by awaitCompletion and detached, so the worker becomes ready on the
 * following poll. The progressHandler passes download progress into currentBytes and carries
 * cancellation both ways between this worker and the shared progress.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.ProgressHandler;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;

public abstract class FetchWorker {

    private long currentBytes;
    private long completedBytes = 0;
    private boolean cancelRequested = false;
    private boolean finished = false;
    private Thread thread = null;
    protected final AbstractDocumentRetriever owner;

    private final ProgressCallback progress;

    protected FetchWorker(ProgressCallback progress, AbstractDocumentRetriever owner) {
        assert progress != null;
        this.progress = progress;
        this.owner = owner;
    }

    /**
     * Adds committed and in-flight bytes: 5000 committed plus 1200 from the current download give
     * 6200.
     */
    public long getBytes() {
        return completedBytes + currentBytes;
    }

    public void cancel() {
        cancelRequested = true;
    }

    protected ProgressHandler progressHandler = new ProgressHandler() {

        @Override
        public void setProgress(long currentProgress, long maxProgress) {
            // Holds bytes for the current download only. If this worker or the progress was
            // cancelled, the cancel is pushed to progress before the update.
            currentBytes = currentProgress;
            if (isCanceled()) {
                progress.cancel();
            }
            progress.update();
        }

        @Override
        public boolean isCanceled() {
           return cancelRequested || progress.isCanceled();
        }

        @Override
        public void done() {
            commitBytes();
        }
    };

    /**
     * A finished run is joined here, yet false is still returned. This is where a worker's stored
     * error surfaces to the owner's fetch.
     */
    public boolean checkReady() throws DatabaseServiceException {
        if (thread == null) {
            return true;
        }

        if (finished) {
            awaitCompletion();
        }

        return false;
    }

    public void start(final FetchRequest task, final ElementTextHandler handler) {
        // run sets finished in a finally block, so the flag is set even when fetch throws.
        this.thread = new Thread() {

            public void run() {
                try {
                    fetch(task, handler);
                } finally {
                    finished = true;
                }
            }
        };
        // Cleared before the thread starts so that checkReady does not treat the new run as
        // finished.
        finished = false;
        this.thread.setName("Fetch NCBI documents by ID");
        this.thread.start();
    }

    /**
     * Called from done() and by subclasses after a download; it folds currentBytes into the total
     * and resets it.
     */
    protected void commitBytes() {
        completedBytes += currentBytes;
        currentBytes = 0;
    }

    protected abstract void fetch(FetchRequest request, ElementTextHandler handler);

    /**
     * Only a successful join detaches the thread. On interruption, the exception goes to
     * ErrorUtilities and the thread stays attached.
     */
    public void awaitCompletion() throws DatabaseServiceException {
        if (thread == null) {
            return;
        }

        try {
            thread.join();
            thread = null;
        } catch (InterruptedException e) {
            ErrorUtilities.handleException(e);
        }
    }
}

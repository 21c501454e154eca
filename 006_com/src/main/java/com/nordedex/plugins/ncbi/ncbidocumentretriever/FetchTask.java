/*
 * Runs one batch fetch at a time on its own thread and tracks the bytes read for it.
 * DocumentFetcher polls isComplete to find an idle task, calls start with a batch, and later calls
 * join. Subclasses implement fetch and read through the shared listener, whose close call folds
 * the current stream's bytes into the running total.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.io.IOException;

import org.jdom.JDOMException;

public abstract class FetchTask {
    private long bytesRead;
    private long completedBytes = 0;
    private boolean cancelled = false;
    private boolean finished = false;
    private Thread thread = null;
    private final DocumentRetriever.RetrievalProgress progress;
    protected final DocumentFetcher fetcher;

    protected FetchTask(DocumentRetriever.RetrievalProgress progress, DocumentFetcher fetcher) {
        assert progress != null;
        this.progress = progress;
        this.fetcher = fetcher;
    }

    public long getBytesFetched() {
        return completedBytes + bytesRead;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Byte counts here cover the current stream only and are replaced on each call; a cancel on
     * this task is forwarded to the shared progress object.
     */
    protected RangeProgressListener listener = new RangeProgressListener() {
        public void setProgress(long bytesDone, long totalBytes) {
            bytesRead = bytesDone;
            if (isCanceled()) {
               progress.cancel();
            }
            progress.reportProgress();
        }

        public boolean isCanceled() {
            return cancelled || progress.isCanceled();
        }

        public void close() {
            saveProgress();
        }
    };

    /**
     * A finished thread is joined and cleared but still reported busy on this call, so the task is
     * handed out only on the next poll.
     */
    public boolean isComplete() throws IOException, JDOMException, DatabaseServiceException {
        if(thread == null) {
            return true;
        }
        if(finished) {
            join();
        }
        return false;
    }


    public void start(final IdBatch idBatch) {
        thread = new Thread() {
            public void run() {
                FetchTask.this.fetch(idBatch);
                finished = true;
            }
        };
        // Reset before the thread starts, so that a reused task is not seen as finished from its
        // previous batch.
        finished = false;
        thread.setName("Fetch NCBI documents by ID");
        thread.start();
    }

    protected void saveProgress() {
        completedBytes += bytesRead;
        bytesRead = 0;
    }

    protected abstract void fetch(IdBatch idBatch);

    /**
     * If interrupted, the thread reference stays set, so the task still reads as busy.
     */
    public void join() throws IOException, JDOMException, DatabaseServiceException {
        if(thread == null) {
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

/*
 * Runs one fetch batch at a time on a new background thread and tracks how many bytes it has
 * received. The listener records the bytes of the current download, reports them through
 * FetchProgress and signals a stop when requestStop or the shared progress asks for it.
 * commitBytes moves those bytes into the completed total. RetrieverBase polls isReady to find an
 * idle worker, startFetch launches a batch, and awaitCompletion joins the thread.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.a;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.io.IOException;

import org.jdom.JDOMException;

import unnamed.SaxElementHandler;

public abstract class FetchWorker {
    private long bytesInProgress;
    private long completedBytes = 0;
    private boolean stopRequested = false;
    private boolean finished = false;
    private Thread thread = null;
    private final FetchProgress progress;
    protected final RetrieverBase owner;

    protected FetchWorker(FetchProgress progress, RetrieverBase owner) {
        assert progress != null;
        this.progress = progress;
        this.owner = owner;
    }

    /**
     * Example: 1,000 committed bytes plus 250 from the current download give 1,250.
     */
    public long getTotalBytes() {
        return completedBytes + bytesInProgress;
    }

    public void requestStop() {
        stopRequested = true;
    }

    protected a listener = new a() {
        public void a(long bytes, long total) {
            bytesInProgress = bytes;
            if (a_4()) {
                progress.cancel();
            }
            progress.reportBytes();
        }

        public boolean a_4() {
            return stopRequested || progress.isCanceled();
        }

        public void a() {
            commitBytes();
        }
    };

    /**
     * A worker whose thread has finished is joined here, which clears the thread and raises any
     * stored error, but it still reports false; the next poll then returns true.
     */
    public boolean isReady() throws IOException, JDOMException, DatabaseServiceException {
        if (thread == null) {
            return true;
        }
        if (finished) awaitCompletion();
        return false;
    }

    public void startFetch(final FetchBatch batch, final SaxElementHandler handler) {
        thread = new Thread() {
            @Override
            public void run() {
                fetchBatch(batch, handler);
                finished = true;
            }
        };
        // Reset before the start because it is still true from the previous batch, which would let
        // isReady join the new thread early.
        finished = false;
        thread.setName("Fetch NCBI documents by ID");
        thread.start();
    }

    protected void commitBytes() {
        completedBytes += bytesInProgress;
        bytesInProgress = 0;
    }

    protected abstract void fetchBatch(FetchBatch batch, SaxElementHandler handler);

    public void awaitCompletion() throws IOException, JDOMException, DatabaseServiceException {
        if (thread == null) return;
        try {
            thread.join();
            thread = null;
        } catch (InterruptedException e) {
            com.nordedex.geneious.common.q.a((Throwable) e);
        }
    }
}

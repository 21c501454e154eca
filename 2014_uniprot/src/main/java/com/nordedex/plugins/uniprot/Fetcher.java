/*
 * Fetches one batch of IDs on a background thread and tracks how many bytes have been downloaded.
 * The retrieval itself is done by the supplied FetchCallback. startFetch starts a worker that runs
 * fetchAndReport. fetchAndReport calls fetchBatch, which hands the IDs and the inner h listener to
 * fetchInto, then reports the running byte total. An IOException thrown on the worker is stored in
 * failure. Callers either poll isComplete or block in awaitCompletion, which joins the worker and
 * rethrows that stored failure.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.h;

import java.io.IOException;

/**
 * A utility class for fetching UniProtProteinDocuments in batches
 * and in the background.
 */
public class Fetcher {

    public static interface FetchCallback {
        void fetchInto(String[] ids, h listener) throws IOException;

        void flushPending();
        boolean hasMore();

        void finish();
        void reportProgress(long bytesDone);
    }

    public long getBytesDone() {
        return completedBytes + pendingBytes;
    }

    public Fetcher(FetchCallback callback) {
        this.callback = callback;
    }

    /**
     * Comma-joins with no trailing separator, so {"A","B","C"} gives "A,B,C", a single ID gives
     * itself and an empty array gives "".
     */
    public static String joinIds(String[] ids) {
        StringBuilder sb = new StringBuilder();
        if(ids.length > 0) {
            sb.append(ids[0]);
        }
        for(int i = 1; i < ids.length; i++) {
            sb.append(",");
            sb.append(ids[i]);
        }
        return sb.toString();
    }

    /**
     * Obtains all the documents corresponding to the passed UniProt IDs.
     */
    private void fetchBatch(String[] ids) throws IOException {
        callback.fetchInto(ids, listener);
        // Moves the batch's bytes into the completed total so getBytesDone never counts them
        // twice; completed 100 and pending 40 become 140 and 0.
        completedBytes += pendingBytes;
        pendingBytes = 0;
    }

    public void awaitCompletion() throws IOException {
        // Returns at once if no fetch was started or the worker was already joined.
        if(worker == null) return;
        try {
            worker.join();
            // Clearing worker makes later calls return immediately and lets isComplete see that
            // there is no worker.
            worker = null;
            if(failure != null) {
                throw failure;
            }
        } catch (InterruptedException e) {
            // An interrupt while joining goes to ErrorUtilities.a and is not rethrown; worker
            // stays set.
            ErrorUtilities.a(e);
        }
    }

    private FetchCallback callback;

    private long completedBytes = 0;

    /**
     * only updated while a batch is in progress
     */
    private long pendingBytes;

    private h listener = new h() {
        public void a(long bytesDone, long total) {
            // Records progress within the current batch. When hasMore is true it flushes pending
            // output, and it calls finish on every progress update.
            pendingBytes = bytesDone;
            if(a()) {
                callback.flushPending();
            }
            callback.finish();
        }

        public boolean a() {
            return callback.hasMore();

        }

        public void b() { }
    };

// Code below runs each batch on a separate thread so callers can poll for its completion

    private Thread worker;
    private IOException failure;

    private void fetchAndReport(String[] ids) throws IOException {
        fetchBatch(ids);
        callback.reportProgress(getBytesDone());
    }

    public void startFetch(final String[] ids) {
        // Clears any earlier error so a new fetch does not rethrow the previous run's failure.
        this.failure = null;

        worker = new Thread("Ebi UniProt fetch") {
            @Override
            public void run() {
                try {
                    fetchAndReport(ids);
                }
                catch(IOException e) {
                    failure = e;
                }
                // Set on both success and failure so that isComplete notices either outcome.
                finished = true;
            }
        };
        // Reset before start(), because only the running thread sets this flag to true.
        finished = false;
        worker.start();
    }

    private boolean finished = false;
    public boolean isComplete() throws IOException {
        if(worker == null) return true;
        if(finished) {
            awaitCompletion();
            assert worker == null;
        }
        return false;
    }

}

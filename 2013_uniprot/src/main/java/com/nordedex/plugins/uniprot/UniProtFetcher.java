/*
 * Runs one chunk of ids at a time on its own thread and keeps count of the bytes it has read. The
 * retriever calls startFetch, then calls pollFinished until the worker has ended, and
 * awaitCompletion rethrows any stored IOException. All network work and progress reporting goes
 * through the shared FetchCallback, whose importBatch receives this fetcher's progress listener.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.h;

import java.io.IOException;

/**
 * Fetches batches of ids on a background thread through a {@link FetchCallback}.
 */
public class UniProtFetcher {
    private Thread worker;
    private FetchCallback listener;
    private IOException failure;
    /**
     * Bytes from finished chunks; currentBytes holds the chunk in progress.
     */
    private long completedBytes = 0;

    /**
     * Total for this fetcher across all of its chunks, summed by
     * ChunkFetchCallback.updateProgress.
     */
    public long getBytesRead() {
        return completedBytes + currentBytes;
    }

    public interface FetchCallback {
        void importBatch(String[] ids, h progressListener) throws IOException;

        void cancel();

        boolean isCanceled2();

        void updateProgress();

        void addBytesRead(long bytes);
    }

    public UniProtFetcher(FetchCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns an empty string when there are no ids; e.g. {A, B, C} gives "A,B,C".
     */
    public static String joinWithCommas(String[] ids) {
        StringBuilder sb = new StringBuilder();
        if (ids.length > 0) {
            sb.append(ids[0]);
        }

        for (int i = 1; i < ids.length; ++i) {
            sb.append(",");
            sb.append(ids[i]);
        }
        return sb.toString();
    }

    private long currentBytes;

    /**
     * Passed into importBatch. Each progress report stores the chunk's bytes so far, calls cancel
     * if the callback reports cancellation, and then asks for a combined status update.
     */
    private h progressListener = new h() {
        public void a(long byteRead, long maxBytes) {
            // Assigned rather than added, so each report replaces the previous count for this
            // chunk.
            currentBytes = byteRead;
            if(a()) listener.cancel();
            listener.updateProgress();
        }

        public boolean a() {
            return listener.isCanceled2();
        }

        public void b() {
            // ignore
        }
    };

    private void fetchChunk(String[] items) throws IOException {
        listener.importBatch(items, progressListener);
        // completedBytes grows only after a successful import; after an IOException, currentBytes
        // keeps its value.
        this.completedBytes += this.currentBytes;
        this.currentBytes = 0; // ready for next chunk
    }


    /**
     * Waits for previous fetch to finish
     */
    public void awaitCompletion() throws IOException {
        // Returns at once if nothing was started or the worker has already been joined.
        if (worker == null) {
            return;
        }
        try {
            worker.join();
            worker = null;
            // worker is cleared before the stored failure is thrown on the caller's thread, so a
            // second call does not rethrow it.
            if (failure != null) {
                throw failure;
            }
        } catch (InterruptedException e) {
            ErrorUtilities.a(e);
        }
    }

    private void fetchAndNotify(String[] ids) throws IOException {
        fetchChunk(ids);
        listener.addBytesRead(getBytesRead());
    }

    private boolean finished = false;
    public void startFetch(final String[] ids) {
        // The earlier worker must already have been joined through pollFinished or
        // awaitCompletion, because worker is overwritten here.
        failure = null;
        worker = new Thread("Ebi UniProt fetch") {
            @Override
            public void run() {
                try {
                    fetchAndNotify(ids);
                } catch (IOException e) {
                    failure = e;
                }
                // Set after a normal return or an IOException, so pollFinished sees either one.
                finished=true;
            }
        };
        // Reset before the thread starts, so a true value left from the previous chunk cannot be
        // seen.
        finished = false;
        worker.start();
    }

    /**
     * When the worker has just finished, it is joined here (throwing its failure) but false is
     * still returned, so the fetcher counts as free only on the next poll.
     */
    public boolean pollFinished() throws IOException {
        if(worker == null) {
            return true;
        }
        if(finished) {
            awaitCompletion();
            assert worker == null;
        }
        return false;
    }
}

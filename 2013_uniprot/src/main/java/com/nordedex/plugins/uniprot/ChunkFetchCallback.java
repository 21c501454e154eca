/*
 * Connects the fetcher threads to the retriever and to the caller's RetrieveCallback; every
 * UniProtFetcher of one retrieval shares a single instance. importBatch runs on a fetcher's
 * thread. It joins the ids into a request URL, reads the response through a progress-reporting
 * reader and passes each imported document on to the caller. Cancellation is held in the
 * retriever's cancelled flag: cancel sets it, and the import and progress checks read it. Byte
 * totals are updated while holding the caller's callback as a lock, so concurrent fetchers add to
 * downloadedBytes one at a time.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.fileimportexport.d;
import com.nordedex.geneious.plugins.g;
import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import jebl.util.Cancelable;

class ChunkFetchCallback implements UniProtFetcher.FetchCallback {
    final EbiUniProtDocumentRetriever retriever;
    final RetrieveCallback callback;
    /**
     * The same array the retriever polls; updateProgress sums the byte counts of its fetchers.
     */
    final UniProtFetcher[] fetchers;
    /**
     * Number of ids in the whole retrieval, passed to setStatus as the total.
     */
    final int totalCount;

    ChunkFetchCallback(EbiUniProtDocumentRetriever retriever, RetrieveCallback callback, UniProtFetcher[] fetchers, int totalCount) {
        this.retriever = retriever;
        this.callback = callback;
		this.fetchers = fetchers;
        this.totalCount = totalCount;
    }

    /**
     * Imports one chunk of ids with a single request and is called from UniProtFetcher.fetchChunk
     * on that fetcher's worker thread. Import failures are rethrown as IOException, so the fetcher
     * stores them as its failure.
     */
    public void importBatch(String[] ids, final h progressListener) throws IOException {
        final String inName  = UniProtFetcher.joinWithCommas(ids);
        // The address is the configured prefix, then the comma-joined ids, then the configured
        // suffix, looked up under the keys UniProtConfig declares; e.g. ids {P1, P2} give prefix +
        // "P1,P2" + suffix.
        String location = com.nordedex.geneious.common.e.c.i().d("UNIPROT_LOCATION") + inName + com.nordedex.geneious.common.e.c.i().d("UNIPROT_LOCATION_SUFFIX");

        // Opening and reading the connection blocks, so this must not run on the Swing event
        // thread.
        assert !EventQueue.isDispatchThread();

        // forwards imported documents to the caller's callback
        final RetrieveCallback documentCallback = new RetrieveCallback() {
            @Override
            protected void _add(sun.awt.PeerEvent requestAdd, AnnotatedPluginDocument document, String currentSearch) {
                callback.add(document, currentSearch);
            }

            @Override
            public boolean isCanceled() {
                // Reads the retriever's flag, so a cancel raised through any fetcher also stops
                // this import.
                return retriever.cancelled;
            }

            @Override
            public void fail(String failMessage, Throwable exception) {
                callback.fail(failMessage, exception);
            }
        };

        final URL url = new URL(location);
        final InputStream urlIn = url.openConnection().getInputStream();
        Reader in = new InputStreamReader(new g(progressListener, urlIn, 0l));


        try {
            d.a(in, documentCallback,
                    new Cancelable() {
                        public boolean isCanceled() {
                            return retriever.cancelled;
                        }
                    }
            );
        } catch (DocumentImportException e) {
            IOException ioException = new IOException(e.getMessage());
            // initCause keeps the import exception as the cause, so its stack trace survives the
            // conversion to the IOException that importBatch declares.
            ioException.initCause(e);
            throw ioException;
        } finally {
            // Runs whether the import succeeds, fails or is cancelled.
            in.close();
        }
    }

    public void cancel() {
        retriever.cancelled = true;
    }

    /**
     * The fetcher's progress listener polls this to decide whether to call cancel.
     */
    public boolean isCanceled2() {
        return retriever.cancelled;
    }

    /**
     * Adds up the bytes read by every fetcher and the retriever's downloadedBytes, then reports
     * that sum with totalCount; a true result from setStatus is taken as a cancel request and sets
     * the shared flag.
     */
    public void updateProgress() {
        synchronized (callback) {
            long bytes = 0;
            for (UniProtFetcher fetcher : fetchers) {
                bytes += fetcher.getBytesRead();
            }
            bytes += retriever.downloadedBytes;
            if (callback.setStatus(null, totalCount, false, -1, bytes, -1)) {
                retriever.cancelled = true;
            }
        }
    }

    /**
     * Called by a fetcher after each finished chunk; the lock stops concurrent additions from
     * losing updates, because += on a long is not atomic.
     */
    public void addBytesRead(long bytes) {
        synchronized (callback) {
            retriever.downloadedBytes += bytes;
        }
    }
}

/*
 * Downloads the documents for a list of UniProt ids by splitting the list into chunks and giving
 * them to a small pool of fetcher threads. fetchDocuments polls the fetchers and gives each idle
 * one the next chunk. It then waits for all of them and reports cancellation as an exception. The
 * cancelled flag and downloadedBytes are shared with ChunkFetchCallback, which the fetchers call
 * back into.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.IOException;
import java.util.List;

public class EbiUniProtDocumentRetriever extends UniProtQueryRetriever {

    private RetrieveCallback callback = null;

    public EbiUniProtDocumentRetriever(String databaseName, Query query) {
        super(query);
    }


    @Override
    void fetchDocuments(List<String> uids, RetrieveCallback callback) throws DatabaseServiceException {
        synchronized (this) {
            final int IDS_PER_REQUEST = 50; // group of ids per web request, if greater than the number requested it will do them all in one web request.
            // Number of fetcher threads, so at most three chunks download at once.
            final int PARALLEL_FETCHES = 3;


            final int size = uids.size();
            UniProtFetcher[] fetchers = new UniProtFetcher[PARALLEL_FETCHES];

            assert this.callback == null;
            this.callback = callback;
            // Reset so that a cancel left from an earlier run does not stop this one.
            cancelled = false;

            ChunkFetchCallback fetchCallback = new ChunkFetchCallback(this, callback, fetchers, size);


            for (int i = 0; i < PARALLEL_FETCHES; i++) {
                fetchers[i] = new UniProtFetcher(fetchCallback);
            }

            try {
                int done = 0;
                // grab chunks and search
                while (done < size) {
                    for (UniProtFetcher fetcher : fetchers) {
                        // Once cancelled, no further chunks are started, and setting done to size
                        // ends the outer loop.
                        if (cancelled) {
                            done = size; // finish
                            break;
                        }
                        // True only for a fetcher with no worker; e.g. with 120 ids the first pass
                        // hands ids 0-49, 50-99 and 100-119 to the three fresh fetchers and done
                        // reaches 120.
                        if (fetcher.pollFinished()) {
                            List<String> chunk = uids.subList(done, Math.min(done + IDS_PER_REQUEST, size));
                            fetcher.startFetch(chunk.toArray(new String[0]));
                            done += chunk.size();
                        }
                    }
                    // Waits 100 ms between passes instead of spinning; the loop ends once every id
                    // has been handed out, not when the downloads end.
                    ThreadUtilities.sleep(100);
                }
            } catch (IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), true);
            } finally {
                for (UniProtFetcher fetcher : fetchers) {     //make sure all loader threads are done.
                    try {
                        // Failures thrown while joining are ignored, so only failures met by
                        // pollFinished in the loop reach the caller.
                        fetcher.awaitCompletion();
                    } catch (Exception e) {
                        //ignore.
                    }
                }
                // Cleared so that the assert at the start holds on the next call.
                this.callback = null;
            }
            // Checked after every thread has been joined, so the cancel exception comes only once
            // all downloads have stopped.
            if (cancelled) throw new DocumentRetrievalCanceledException();
        }
    }

    /**
     * Shared with ChunkFetchCallback: set by cancel or by a status report asking to stop, and read
     * by the fetchers and the polling loop.
     */
    boolean cancelled = false;
    /**
     * Bytes reported by finished chunks, added while holding the callback's lock.
     */
    long downloadedBytes;
}

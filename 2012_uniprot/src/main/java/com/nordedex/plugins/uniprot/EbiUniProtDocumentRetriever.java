/*
 * Retrieves a list of accessions by handing batches of up to 50 to three FetchTask workers that
 * share one DocumentCollector. The synchronized retrieveDocuments loop polls every 100 ms and
 * gives the next batch to any finished worker until every accession is handed out or canceled is
 * set. It then waits for every worker, clears the stored callback and turns a cancel into
 * DocumentRetrievalCanceledException.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.IOException;
import java.util.List;

public class EbiUniProtDocumentRetriever extends SearchRetriever {
    private RetrieveCallback callback = null;
    /**
     * Shared cancel flag: DocumentCollector sets it, and the fetch loop and parsers read it.
     */
    boolean canceled = false;
    /**
     * Running byte total, updated by DocumentCollector under the callback's lock.
     */
    long bytesRetrieved;

    public EbiUniProtDocumentRetriever(String serviceName, Query query) {
        super(serviceName, query);
    }

    @Override
    @SuppressWarnings({"AssignmentToCollectionOrArrayFieldFromParameter"})
    synchronized void retrieveDocuments(List<String> accessions, final RetrieveCallback callback) throws DatabaseServiceException {
        final int numToRetrieve = accessions.size();
        int fetchBatchSize = 50;
        int numFetches = 3;
        final FetchTask[] fetchers = new FetchTask[numFetches];

        // Only one retrieval may use this instance at a time; the finally block resets the field
        // for the next call.
        assert this.callback == null;
        this.callback = callback;
        // Reset so a cancel from an earlier run does not end this one at once.
        canceled = false;
        final DocumentCollector documentCollector = new DocumentCollector(this, callback, fetchers, numToRetrieve);

        for(int i=0; i<fetchers.length; i++) {
            fetchers[i] = new FetchTask(documentCollector);
        }


        try {
            int numRetrieved = 0;
            while (numRetrieved < numToRetrieve) {
                for (FetchTask fetcher : fetchers) {
                    if (canceled) {
                        // Marking everything as handed out ends the while loop; the finally block
                        // still waits for workers already running.
                        numRetrieved = numToRetrieve;
                        break;
                    }
                    if (fetcher.isFinished()) {
                        // With 120 accessions, the batches are [0,50), [50,100) and [100,120).
                        List<String> idsToFetch = accessions.subList(numRetrieved, Math.min(numRetrieved + fetchBatchSize, numToRetrieve));
                        fetcher.startFetch(idsToFetch.toArray(new String[0]));
                        numRetrieved += idsToFetch.size();
                    }
                }
                ThreadUtilities.sleep(100);
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), true);
        } finally {
            // Exceptions are ignored so that every worker is waited on and the callback field is
            // always cleared.
            for (FetchTask fetcher : fetchers) {
                try {
                    fetcher.waitForCompletion();
                } catch (Exception e) {
                    // Ignore
                }
            }
            this.callback = null;
        }
        if (canceled) {
            throw new DocumentRetrievalCanceledException();

        }
    }

}

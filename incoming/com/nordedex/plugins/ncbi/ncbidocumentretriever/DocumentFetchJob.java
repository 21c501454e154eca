package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetches the records of a request with a retriever, a batch of ids at a time, leaving out documents that are
 * already present.
 */
public class DocumentFetchJob {
    private final DocumentRequest request;
    private final DocumentRetriever retriever;
    private final URN[] urnsToNotRetrieve;

    public DocumentFetchJob(DocumentRequest request, DocumentRetriever retriever, URN[] urnsToNotRetrieve) {
        this.request = request;
        this.retriever = retriever;
        this.urnsToNotRetrieve = urnsToNotRetrieve;
    }

    /**
     * Runs until the id source is exhausted or the retriever is cancelled.
     *
     * @throws DatabaseServiceException if a batch could not be fetched
     */
    public void run() throws DatabaseServiceException {
        Set<String> excluded = new HashSet<String>();
        for (URN urn : urnsToNotRetrieve) {
            excluded.add(urn.toString());
        }
        retriever.addExcludedIds(excluded);
        IdSource source = request.createIdSource();
        while (!retriever.getCancelable().isCanceled()) {
            FetchRequest batch = source.nextBatch();
            if (batch.isExhausted()) {
                break;
            }
            retriever.fetch(batch);
        }
        retriever.runTasks();
    }
}

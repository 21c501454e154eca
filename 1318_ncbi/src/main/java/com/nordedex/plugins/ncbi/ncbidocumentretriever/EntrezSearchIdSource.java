/*
 * Pages through the accessions that an Entrez esearch query matches and hands them out in batches.
 * markProcessed resets the paging, so the next nextBatch call moves retStart to 0. fetchIds then
 * requests that page of up to 10000 accessions for every web-safe form of the query. Ids already
 * processed are dropped before the page is sliced by getStep, and an empty page ends the sequence
 * with an empty request. Download progress flows through callbackListener into the inherited
 * progress callback and into getProgressValue.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.plugins.DownloadProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.plugins.ncbi.EntrezQueryBuilder;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.ProgressRetrieveCallback;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.util.DocumentRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.JDOMException;

public class EntrezSearchIdSource extends IdSource {

    private List<String> pendingIds;
    /**
     * Sent as retmax, and retStart moves by the same amount, so consecutive pages neither overlap
     * nor skip ids.
     */
    protected static final int PAGE_SIZE = 10000;
    protected int retStart;
    private int position;
    protected final Query query;
    private final String database;

    private ProgressRetrieveCallback progressListener;
    private long progressValue;

    public EntrezSearchIdSource(Query query, String database) {
        this.query = query;
        this.database = database;
        // Starts paging from scratch. processedIds already exists here because field initializers
        // run before the constructor body.
        markProcessed(Collections.<ProcessedEntry>emptyList());
    }

    public void setProgressListener(ProgressRetrieveCallback progressListener) {
        this.progressListener = progressListener;
    }

    private List<String> buildSearchUrls() {
        List<String> webSafeQueryStrings = EntrezQueryBuilder.buildWebSafeQueries(query);
        List<String> results = new ArrayList<String>();
        for (String queryString : webSafeQueryStrings) {
            // Builds one URL per query string, all sharing the current retStart, so every query
            // form is read at the same page.
            results.add(NCBIProperties.getEutilsLocation()+"entrez/eutils/esearch.fcgi"+NCBIProperties.getRequestParameters()+"&db=" + database + "&retmode=xml&term=" + queryString + "&retstart=" + retStart + "&retmax=" + PAGE_SIZE + "&sort=relevance&idtype=acc");
        }
        BlastLogger.info("urls: " + results);
        return results;
    }

    @Override
    public long getProgressValue() {
        return progressValue;
    }

    private final List<String> processedIds = new ArrayList<String>();
    @Override
    public void markProcessed(List<ProcessedEntry> ids) {

        processedIds.addAll(getIds(ids));
        // Set one page below zero because nextBatch always calls advanceRetStart before fetching,
        // which makes the first request use retstart=0.
        retStart = -PAGE_SIZE;
        position = 0;
        pendingIds = Collections.emptyList();

    }

    @Override
    public FetchRequest nextBatch() throws DatabaseServiceException {

        // Loops because a page whose ids were all processed leaves pendingIds empty. The next page
        // is then fetched instead of returning an empty batch, which would end the sequence.
        while (pendingIds.isEmpty()) {
            advanceRetStart();
            List<String> retrievedIds = fetchIds();
            if (retrievedIds.isEmpty()) {
                return new FetchRequest(Collections.<String>emptyList());
            }
            pendingIds = removeProcessed(retrievedIds);
        }

        // Example with 25 pending ids and a step of 10: the calls return 0-10, 10-20 and then
        // 20-25. After that the slice end equals the size, so the next call fetches a new page.
        int count = pendingIds.size();
        int start = Math.min(count, position);
        position += getStep();
        int end = Math.min(count, position);

        FetchRequest result = new FetchRequest(pendingIds.subList(start, end));
        if (end == pendingIds.size()) {
            position = 0;
            pendingIds = Collections.emptyList();
        }
        return result;
    }

    private void advanceRetStart() {
        retStart += PAGE_SIZE;
    }

    private List<String> removeProcessed(List<String> retrievedIds) throws DatabaseServiceException {

        List<String> result = new ArrayList<String>(retrievedIds);
        // removeAll drops every occurrence of each processed id, including duplicates within the
        // page.
        result.removeAll(processedIds);
        return result;
    }

    protected List<String> fetchIds() throws DatabaseServiceException {

        ESearchResultHandler resultHandler = createHandler();
        try {
            List<String> urls = buildSearchUrls();
            for (int i = 0; i < urls.size(); i++) {
                if (progressListener != null) {
                    progressListener.setProgress(i, urls.size());
                }
                // Every URL feeds the same handler, so the ids of all query forms accumulate in
                // one list.
                DocumentRetriever.INSTANCE.retrieveDocuments(urls.get(i), callbackListener, resultHandler);
                // On cancellation the loop stops and returns the ids gathered so far.
                if (callbackListener.isCanceled() || (progressListener != null && progressListener.isCanceled())) {
                    break;
                }
            }
        } catch (IOException | JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }

        return resultHandler.parseBufferedXml();
    }

    protected ESearchResultHandler createHandler() {
        return new ESearchResultHandler(progressCallback);
    }

    /**
     * Stores the download position for getProgressValue and forwards the change. Cancellation is
     * read only from the inherited progressCallback, and cancel does nothing.
     */
    protected DownloadProgressListener callbackListener = new DownloadProgressListener() {
        @Override
        public void progressChanged(long current, long total) {
            progressValue = current;
            if (progressCallback != null) {
                progressCallback.progressChanged();
            }
        }

        @Override
        public boolean isCanceled() {
            return progressCallback == null ? false : progressCallback.isCanceled();
        }

        @Override
        public void cancel() {
            //cannot cancel
        }
    };
}

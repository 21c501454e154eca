/*
 * Pages through Entrez esearch results for a Query and hands out the accession ids it finds in
 * batches. nextBatch searches one page of PAGE_SIZE ids at a time, drops ids already reported
 * through markRetrieved, and slices the rest into batches of getBatchSize. An empty search page
 * yields an empty RetrievalOptions, which marks the end. markRetrieved records finished ids and
 * rewinds the paging, so the next call searches from the first page again. The total hit count
 * comes from the download progress callback.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.DownloadListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.plugins.ncbi.NcbiUrls;
import com.nordedex.plugins.ncbi.QueryTerms;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.SaxRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.JDOMException;

import unnamed.Logger;

public class QuerySource extends RetrievalSource {
    private List<String> pendingIds;
    /**
     * Number of ids requested per esearch page (retmax), which is also the step between retstart
     * values.
     */
    protected static final int PAGE_SIZE = 10000;
    protected int retrieveStart;
    private int pendingOffset;
    protected final Query query;
    private final String database;
    private long totalCount;


    public QuerySource(Query query, String db) {
        this.query = query;
        this.database = db;
        // Called here to initialise the paging state: retrieveStart at -PAGE_SIZE, no pending ids.
        markRetrieved(Collections.<RetrievalItem>emptyList());

    }

    /**
     * One esearch URL is built per search term derived from the query, all for the same page,
     * sorted by relevance and returning accessions.
     */
    private List<String> buildSearchUrls() {
        List<String> searchTerms = QueryTerms.toSearchTerms(query);
        List<String> urls = new ArrayList<String>();
        for(String searchTerm : searchTerms) {
            String url = (NcbiUrls.getBaseUrl() + "entrez/eutils/esearch.fcgi" + NcbiUrls.getCommonParams() +
                    "&db=" + database +
                    "&retmode=xml" +
                    "&term=" + searchTerm +
                    "&retstart=" + retrieveStart +
                    "&retmax=" + PAGE_SIZE +
                    "&sort=relevance" +
                    "&idtype=acc"
            );
            urls.add(url);
        }
        Logger.info("urls: " + urls);
        return urls;
    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }

    private final List<String> retrievedIds = new ArrayList<String>();

    @Override
    public void markRetrieved(List<RetrievalItem> items) {
        retrievedIds.addAll(toIds(items));
        // The start is set one page before 0 so the first advanceRetrieveStart in nextBatch lands
        // on retstart=0.
        retrieveStart = -PAGE_SIZE;
        pendingOffset = 0;
        pendingIds = Collections.emptyList();
    }

    @Override
    public RetrievalOptions nextBatch() throws DatabaseServiceException {

        // Keeps fetching pages until one still has ids left after removing retrieved ones; a page
        // whose ids were all retrieved is skipped and the next page is searched.
        while(pendingIds.isEmpty()) {
            advanceRetrieveStart();
            List<String> ids = searchIds();
            Logger.info("Found " + ids.size() + " Ids to be downloaded");
            // An empty search result means there are no more pages, and the empty options signal
            // the end to the caller.
            if(ids.isEmpty()) {
                return new RetrievalOptions(Collections.<String>emptyList());
            }
            pendingIds = removeRetrieved(ids);
        }
        int idCount = pendingIds.size();
        // Slices pendingIds by the batch size. For example, 120 pending ids with a batch size of
        // 50 give 0–50, then 50–100, then 100–120, after which the pending list is cleared so the
        // next call searches the next page.
        int start = Math.min(idCount, pendingOffset);
        pendingOffset += getBatchSize();
        int end = Math.min(idCount, pendingOffset);
        List<String> subList = pendingIds.subList(start, end);
        RetrievalOptions retrievalOptions = new RetrievalOptions(subList);
        if(end == pendingIds.size()) {
            pendingOffset = 0;
            pendingIds = Collections.emptyList();
        }
        return retrievalOptions;
    }


    private void advanceRetrieveStart() {
        retrieveStart += PAGE_SIZE;
    }


    protected List<String> removeRetrieved(List<String> ids) throws DatabaseServiceException {
        List<String> toRetrieve = new ArrayList<String>(ids);
        // Removal uses String equality against every id recorded so far, across all earlier pages.
        toRetrieve.removeAll(retrievedIds);
        return toRetrieve;
    }

    protected List<String> searchIds() throws DatabaseServiceException {
        // A single collector is shared across all term URLs, so ids from every term accumulate in
        // one list in URL order.
        IdCollector collector= newIdCollector();
        try {
            for(String url : buildSearchUrls()) {
                SaxRetriever.INSTANCE.retrieve(url, searchListener, collector);
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        return collector.getIds();
    }

    protected IdCollector newIdCollector() {
        return new IdCollector(progressListener);
    }

    protected DownloadListener searchListener = new DownloadListener() {
        @Override
        public void onProgress(long totalCount, long totalCountSoFar) {
            // The total reported by the download is kept as this source's total count and the
            // shared progress is refreshed.
            QuerySource.this.totalCount = totalCount;
            if (progressListener != null) {
                progressListener.refresh();
            }
        }

        @Override
        public boolean isCanceled() {
            // Without a progress object the search can never be cancelled from here.
            return progressListener == null ? false : progressListener.isCanceled();
        }

        @Override
        public void onDone() {
        }
    };
}

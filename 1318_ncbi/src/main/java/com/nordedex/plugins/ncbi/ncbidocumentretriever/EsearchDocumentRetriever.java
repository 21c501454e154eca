package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.QueryTerms;
import com.nordedex.plugins.ncbi.SearchProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.JDOMException;

/**
 * A Documents retriever which retrieves the search results from NCBI using searches of the style of 'esearch'. The
 * searches are run and results returned in pages, each containing 10,000 items.
 * <p/>
 */
public class EsearchDocumentRetriever extends AbstractDocumentRetriever {
    /**
     * The maximum number of search results allowed on a results page is 10,000.
     */
    protected static final int MAX_RESULTS_PER_PAGE = 10000;

    /**
     * retstart is the result offset of the current esearch page and moves up by
     * MAX_RESULTS_PER_PAGE. pageOffset is the position within pendingIds of the next batch to hand
     * out.
     */
    protected int retstart;
    private int pageOffset;

    /**
     * The database name (such as {@code protein})
     */
    private final String database;
    private SearchProgress progressMonitor;
    protected final Query query;

    public EsearchDocumentRetriever(Query query, String database) {
        this.query = query;
        this.database = database;
        setExcludedIds(Collections.<DocumentId>emptyList());
    }

    public void setProgressMonitor(SearchProgress progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    private List<String> buildSearchUrls() {
        List<String> queries = QueryTerms.fromQuery(query);
        List<String> urls = new ArrayList<>();
        for(String q : queries) {
            // Each query term gets its own URL with the same retstart, so every term is paged in
            // step.
            urls.add(NCBIProperties.getEutilsLocation() + "entrez/eutils/esearch.fcgi" + NCBIProperties.buildQueryString() +
                    "&db=" + database +
                    "&retmode=xml" +
                    "&term=" + q +
                    "&retstart=" + retstart +
                    "&retmax=" + MAX_RESULTS_PER_PAGE +
                    "&sort=relevance" +
                    "&idtype=acc"
            );
        }
        Logs.info("urls: " + urls);
        return urls;
    }

    private long resultCount;

    /**
     * Returns the number of Documents to be retrieved. Only valid after the first search has been run.
     *
     * @return the number of Documents to be retrieved.
     */
    @Override
    public long getResultCount() {
        // This value is set from the fetch listener's retrieved count, not the total hit count.
        return resultCount;
    }

    private final List<String> retrievedIds = new ArrayList<>();

    /**
     * @param excludedIds A list of Ids of Documents already retrieved. These will be excluded from future pages.
     */
    @Override
    public void setExcludedIds(List<DocumentId> excludedIds) {
        // Excluded ids accumulate across calls and are never cleared.
        retrievedIds.addAll(toIdStrings(excludedIds));
        // This starts one page before 0, so that the first advanceOffset() call moves it to 0.
        retstart = -MAX_RESULTS_PER_PAGE;
        pageOffset = 0;
        pendingIds = Collections.emptyList();
    }

    @Override
    public IdBatch nextBatch() throws DatabaseServiceException {
        // A page whose ids were all retrieved earlier leaves pendingIds empty, so the loop fetches
        // the next page. An empty fetch ends the results with an empty batch.
        while(pendingIds.isEmpty()) {
            advanceOffset();
            List<String> ids = fetchIds();
            if(ids.isEmpty()) {
                return new IdBatch(Collections.emptyList());
            }
            pendingIds = removeRetrieved(ids);
        }

        int sizeOfIds = pendingIds.size();
        // The batch is the slice [pageOffset, pageOffset + batchSize), clamped to the list size.
        // Example: with 25 pending ids and a batch size of 10, the calls return 0-10, 10-20 and
        // 20-25. After the last slice the page is released, so the next call fetches a new page.
        int startIdx = Math.min(sizeOfIds, pageOffset);
        pageOffset += getBatchSize();
        int endIdx = Math.min(sizeOfIds, pageOffset);
        IdBatch documentIds = new IdBatch(pendingIds.subList(startIdx, endIdx));
        if(endIdx == pendingIds.size()) {
            pageOffset = 0;
            pendingIds = Collections.emptyList();
        }
        return documentIds;
    }

    private List<String> pendingIds;

    private void advanceOffset() {
        retstart += MAX_RESULTS_PER_PAGE;
    }

    private List<String> removeRetrieved(List<String> ids) throws DatabaseServiceException {
        List<String> newIds = new ArrayList<>(ids);
        // This removes every occurrence of any id already retrieved.
        newIds.removeAll(retrievedIds);
        return newIds;
    }

    /**
     * A call to one of the NCBI 'esearch' services
     *
     * @return the Document ids found for the database and query supplied to this retriever
     * @throws DatabaseServiceException if there is an IOException or JDOMException while fetching the ids
     */
    protected List<String> fetchIds() throws DatabaseServiceException {
        IdCollector collector = createCollector();
        try {
            List<String> urls = buildSearchUrls();
            for(int i = 0; i < urls.size(); i++) {
                if(progressMonitor != null) {
                    progressMonitor.setProgress(i, urls.size());
                }

                String url = urls.get(i);
                // Ids from all URLs are gathered into one collector, so a page can hold more than
                // MAX_RESULTS_PER_PAGE ids. A cancel stops the remaining URLs but still returns
                // the ids collected so far.
                com.nordedex.plugins.ncbi.ncbidocumentretriever.search.EsearchFetcher.INSTANCE.fetch(url, fetchListener, collector);
                if(fetchListener.isCanceled()) {
                    break;
                }
                if(progressMonitor != null) {
                    if(progressMonitor.isCanceled()) {
                        break;
                    }
                }
            }
        } catch (IOException | JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }

        return collector.getIds();
    }

    protected IdCollector createCollector() {
        IdCollector collector = new IdCollector(progress);
        return collector;
    }

    protected com.nordedex.geneious.plugins.RetrievalListener fetchListener = new com.nordedex.geneious.plugins.RetrievalListener() {
        @Override
        public void progressUpdated(long numDocsRetreived, long totalHitCount) {
            // The number retrieved is stored as the result count, which getResultCount reports.
            resultCount = numDocsRetreived;
            if (progress != null) {
                progress.update();
            }
        }

        @Override
        public boolean isCanceled() {
            return progress == null ? false : progress.isCanceled();
        }

        @Override
        public void finished() {
        }
    };
}

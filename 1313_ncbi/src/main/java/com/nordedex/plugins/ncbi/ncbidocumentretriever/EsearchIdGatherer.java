/*
 * Gathers accession ids for a query by running NCBI esearch one page at a time and handing the ids
 * out in smaller batches. When no ids from the current page are left to hand out, nextBatch moves
 * the page offset forward by PAGE_SIZE. searchIds then fetches every query URL for that offset
 * into one SearchResultParser, and ids already marked as retrieved are dropped. markRetrieved
 * records accessions that were fetched and rewinds paging, so the next call starts again from the
 * first page. The progressCallback copies the download count into resultCount and takes
 * cancellation from the shared progress object.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.plugins.DownloadProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.plugins.ncbi.NCBIProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.JDOMException;

public class EsearchIdGatherer extends IdGatherer {
    /**
     * Ids from the current page that have not been handed out yet; batchPosition is the index of
     * the next one to hand out.
     */
    private List<String> pendingIds;
    protected static final int PAGE_SIZE = 10000;
    /**
     * Offset sent to esearch as retstart. It is moved forward before each search, never after.
     */
    protected int retstart;
    private int batchPosition;
    protected final Query query;
    private final String database;
    private com.nordedex.plugins.ncbi.OffsetRetrieveCallback progressListener;
    private long resultCount;

    public EsearchIdGatherer(Query query, String database) {
        this.query = query;
        this.database = database;
        // This also sets pendingIds to empty, so the first nextBatch always starts a search.
        markRetrieved(Collections.<RetrievalKey>emptyList()); //so that retstart gets reset

    }

    public void setSearchProgress(com.nordedex.plugins.ncbi.OffsetRetrieveCallback callback) {
        this.progressListener = callback;
    }

    private List<String> buildSearchUrls() {
        // Each query string becomes its own URL, and all of them share the same retstart and
        // retmax.
        List<String> queries = com.nordedex.plugins.ncbi.QueryBuilder.buildQueryStrings(query);
        List<String> urls = new ArrayList<String>();
        for (String q : queries) {
            urls.add(NCBIProperties.getBaseUrl() + "entrez/eutils/esearch.fcgi" +
                    NCBIProperties.getUrlParameters() + "&db=" + database
                    + "&retmode=xml&term=" + q + "&retstart=" + retstart + "&retmax=" + PAGE_SIZE
                    + "&sort=relevance&idtype=acc");
        }
        DebugLog.debug("urls: "+urls);
        return urls;
    }


    @Override
    public long getResultCount() {
        return resultCount;
    }
    /**
     * Accumulates over every markRetrieved call and is never cleared, so a rewind still filters
     * out earlier downloads.
     */
    private final List<String> retrievedIds = new ArrayList<String>();
    @Override
    public void markRetrieved(List<RetrievalKey> fetched) {
        retrievedIds.addAll(idsOf(fetched));
        // -10000 so that the advance in nextBatch makes the first search ask for retstart 0, then
        // 10000, 20000 and so on.
        retstart = -10000;
        batchPosition = 0;
        pendingIds = Collections.emptyList();
    }

    // Pages through esearch results PAGE_SIZE at a time and hands them out in batches of batchSize()
    @Override
    public IdBatch nextBatch() throws DatabaseServiceException {
        // A page whose ids were all retrieved already leaves pendingIds empty, so the loop fetches
        // the next page. Only a search that returns nothing ends gathering, with an empty batch.
        while (pendingIds.isEmpty()) {
            //we need to search for more ids
            advanceRetstart();
            List<String> idsFound = searchIds();
            DebugLog.debug("Found "+idsFound.size() +" Ids to be downloaded");
            if (idsFound.isEmpty()) return new IdBatch(Collections.<String>emptyList());
            pendingIds = removeRetrieved(idsFound);
        }

        int size = pendingIds.size();
        // With 120 pending ids and batchSize 50, successive calls return ids 0-50, 50-100 and
        // 100-120. The last batch reaches the end of the list, so the cursor is cleared.
        int start = Math.min(size, batchPosition);
        batchPosition += batchSize();
        int end = Math.min(size, batchPosition);
        IdBatch batch = new IdBatch(pendingIds.subList(start, end));
        if (end == pendingIds.size()) {
            batchPosition = 0;
            pendingIds = Collections.emptyList();
        }
        return batch;
    }

    private void advanceRetstart() {
        retstart += PAGE_SIZE;
    }

    protected List<String> removeRetrieved(List<String> searchResults) throws DatabaseServiceException {
        List<String> result = new ArrayList<String>(searchResults);
        // removeAll compares with equals, so only exact accession strings are removed.
        result.removeAll(retrievedIds);
        return result;
    }

    // Asks NCBI for a list of accession numbers
    protected List<String> searchIds() throws DatabaseServiceException {
        SearchResultParser parser = createSummary();
        try {
            List<String> urls = buildSearchUrls();
            for (int i = 0; i < urls.size(); i++) {
                // Reports how many of this page's URLs have been started, out of all of them.
                if (progressListener != null) progressListener.setProgress(i, urls.size());
                com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.DocumentRetriever.urlRetriever.retrieve(urls.get(i), progressCallback, parser);
                // Cancellation stops after the current URL, and the ids parsed so far are still
                // returned.
                if (progressCallback.isCanceled() || (progressListener != null && progressListener.isCanceled())) break;
            }
        }
        catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        catch (JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        return parser.getIds();
    }

    protected SearchResultParser createSummary() {
        return new SearchResultParser(progress);
    }

    protected DownloadProgressListener progressCallback = new DownloadProgressListener() {
        @Override
        public void progressChanged(long count, long expected) {
            // The count reported by the downloader becomes the value getResultCount returns.
            resultCount = count;
            if (progress != null) progress.reportProgress();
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

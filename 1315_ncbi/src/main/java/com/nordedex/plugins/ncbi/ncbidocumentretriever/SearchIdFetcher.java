/*
 * Acts as a BatchSource over the ids that match a search query, fetched page by page from the NCBI
 * esearch service. Each page runs every URL that QueryEncoder builds for the query through one
 * CountAndIdHandler. Ids marked downloaded are dropped, and the rest are handed out in slices of
 * getBatchSize(). markDownloaded adds to the skip list and resets paging, so the next nextBatch
 * starts again from the first page.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.ProgressMonitor;
import com.nordedex.plugins.ncbi.QueryEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.JDOMException;

public class SearchIdFetcher extends BatchSource {
    private final Query query;
    private final String database;
    private ProgressMonitor progressMonitor;
    private long progressValue;

    public SearchIdFetcher(Query query, String database) {
        this.query = query;
        this.database = database;
        // Sets up retstart, retrieved and pendingIds, which nextBatch needs non-null;
        // downloadedIds already exists here because field initialisers run before the constructor
        // body.
        markDownloaded(Collections.emptyList());
    }

    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    private List<String> buildSearchUrls() {
        List<String> encodedQueries = QueryEncoder.encode(query);
        List<String> urls = new ArrayList<String>();
        for (String encodedQuery : encodedQueries) {
            // Each URL asks for up to PAGE_SIZE accession ids sorted by relevance, starting at the
            // current retstart.
            urls.add(NCBIProperties.getBaseUrl() +
                    "entrez/eutils/esearch.fcgi" +
                    NCBIProperties.getApiKeyParameter() +
                    "&db=" + database +
                    "&retmode=xml" + "&term=" + encodedQuery + "&retstart=" +
                    retstart + "&retmax=" + PAGE_SIZE + "&sort="
                    + "relevance" + "&idtype=" + "acc");
        }
        Logs.info("urls: " + urls);
        return urls;
    }



    protected static final int PAGE_SIZE = 10000;

    protected int retstart;
    private int retrieved;

    private List<String> pendingIds;

    @Override
    public long getProgressValue() {
        return progressValue;
    }

    private final List<String> downloadedIds = new ArrayList<String>();

    @Override
    public void markDownloaded(List<IdWithRange> downloaded) {
        downloadedIds.addAll(toIds(downloaded));
        // Set one page below zero so that the first advanceRetstart in nextBatch requests retstart
        // 0.
        retstart = -PAGE_SIZE;
        retrieved = 0;
        pendingIds = Collections.emptyList();
    }

    @Override
    public IdBatch nextBatch() throws DatabaseServiceException {
        // Keeps fetching pages while every id on a page was already downloaded; an empty page
        // means the search is used up and yields the empty batch that ends fetching.
        while(pendingIds.isEmpty()) {
            advanceRetstart();
            List<String> fetchedIds = fetchIds();
            if(fetchedIds.isEmpty()) {
                return new IdBatch(Collections.<String>emptyList());
            }
            pendingIds = removeDownloaded(fetchedIds);
        }
        // Example with 25 pending ids and batch size 10: the slices are 0-10, 10-20, then 20-25,
        // after which the state is cleared so the next call fetches the following page.
        int size = pendingIds.size();
        int startIndex = Math.min(size, retrieved);
        retrieved += getBatchSize();
        int endIndex = Math.min(size, retrieved);
        IdBatch idBatch = new IdBatch(pendingIds.subList(startIndex, endIndex));
        if(endIndex == pendingIds.size()) {
            retrieved = 0;
            pendingIds = Collections.emptyList();
        }

        return idBatch;
    }

    private void advanceRetstart() {
        retstart += PAGE_SIZE;
    }

    private List<String> removeDownloaded(List<String> fetchedIds) throws DatabaseServiceException {
        List<String> result = new ArrayList<String>(fetchedIds);
        result.removeAll(downloadedIds);
        return result;
    }

    protected List<String> fetchIds() throws DatabaseServiceException {
        // A new handler for each page, so ids from earlier pages don't carry over.
        CountAndIdHandler handler = createIdHandler();
        try {
            List<String> urls = buildSearchUrls();
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                if (progressMonitor != null) {
                    progressMonitor.setProgress(i, urls.size());
                }
                com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.XmlFetcher.INSTANCE.fetch(
                    url, progressListener, handler);
                // On cancellation the ids gathered so far are still returned.
                if (progressListener.isCanceled() ||
                        (progressMonitor != null &&
                                progressMonitor.isCanceled())) {
                    break;
                }
            }
        } catch (IOException | JDOMException e) {
            // The overloaded-server text thrown by NcbiDownloader is passed on with the flag set
            // to true; other failures get false.
            if(e.getMessage() != null && e.getMessage().startsWith("The NCBI server is overloaded or unavailable right now.")) {
                throw new DatabaseServiceException(e, e.getMessage(), true);
            }
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        return handler.getIds();
    }

    protected CountAndIdHandler createIdHandler() {
        return new CountAndIdHandler(progress);
    }

    /**
     * Forwards download progress to the shared RetrieveProgress and reads cancellation from it;
     * with no progress set, it never reports canceled.
     */
    protected com.nordedex.geneious.plugins.DownloadListener progressListener = new com.nordedex.geneious.plugins.DownloadListener() {

        @Override
        public void setProgress(long value, long max) {
            SearchIdFetcher.this.progressValue = value;
            if(progress != null) {
                progress.reportProgress();
            }            
        }

        @Override
        public void finished() {
        }

        @Override
        public boolean isCanceled() {
            return progress == null ? false : progress.isCanceled();
        }
    };
}

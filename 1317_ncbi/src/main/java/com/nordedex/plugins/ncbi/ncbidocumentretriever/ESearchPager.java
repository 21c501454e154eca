/*
 * Pages through NCBI ESearch results for a query, asking for 10000 ids per esearch request and
 * handing them out in batches of getBatchSize(). The state is shared between nextPage and
 * addSeenIds: retStart is the request offset, pendingIds holds the unreturned ids of the current
 * page, and bufferPosition is the cursor into them. addSeenIds records ids already delivered and
 * restarts paging from offset 0, so later pages skip those ids. totalCount is updated by
 * progressCallback during each request.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.ProgressCallback;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.plugins.ncbi.NcbiUrls;
import com.nordedex.plugins.ncbi.QueryTermBuilder;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.SaxRetrieverRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.JDOMException;

import unnamed.BlastDebugLogger;

public class ESearchPager extends AbstractPager {

    /**
     * Used both as retmax and as the step by which retStart advances.
     */
    protected static final int PAGE_SIZE = 10000;

    protected final Query query;
    private final String database;
    private long totalCount;

    public ESearchPager(Query query, String database) {
        this.query = query;
        this.database = database;
        // Sets retStart, bufferPosition and pendingIds before the first nextPage call, which
        // relies on pendingIds being non-null.
        addSeenIds(Collections.<SearchResult>emptyList());
    }

    /**
     * Start offset of the current esearch page.
     */
    protected int retStart;
    /**
     * Returns the count last passed to progressCallback.setProgress, or 0 before any request has
     * reported one.
     */
    @Override
    public long getTotalCount() {
        return totalCount;
    }

    /**
     * Index in pendingIds where the next batch begins.
     */
    private int bufferPosition;

    /**
     * Ids of the current esearch page that have not yet been handed out.
     */
    private List<String> pendingIds;

    /**
     * Grows with every addSeenIds call and is never cleared, so filtering covers every page
     * recorded so far.
     */
    private final List<String> seenIds = new ArrayList<String>();

    @Override
    public void addSeenIds(List<SearchResult> resultPage) {
        // Adds the ids that getIds extracts from the page, then resets paging to restart from the
        // first esearch page.
        seenIds.addAll(getIds(resultPage));
        //retstart is advanced before each fetch, so start one page below 0
        retStart = -PAGE_SIZE;
        bufferPosition = 0;
        pendingIds = Collections.emptyList();
    }

    /**
     * Fetches esearch pages until one has unseen ids. A page whose ids were all seen is skipped by
     * moving to the next offset. An empty fetch returns empty params, which signal the end. For
     * example, with 1200 pending ids and a batch size of 500, the calls return ranges [0,500),
     * [500,1000) and [1000,1200).
     */
    @Override
    public RetrieveParams nextPage() throws DatabaseServiceException {
        while(pendingIds.isEmpty()) {
            advanceRetStart();
            List<String> nextWithDuplicates = fetchIdPage();
            if(nextWithDuplicates.isEmpty()) {
                return new RetrieveParams(Collections.<String>emptyList());
            }
            pendingIds = removeSeenIds(nextWithDuplicates);
        }
        int totalIds = pendingIds.size();

        // Math.min keeps both ends within the list when the cursor passes its end.
        int fromIndex = Math.min(totalIds, bufferPosition);
        bufferPosition += getBatchSize();
        int toIndex = Math.min(totalIds, bufferPosition);
        // The batch is a subList view of pendingIds. The view stays valid because pendingIds is
        // later reassigned rather than modified.
        List<String> toReturn = pendingIds.subList(fromIndex, toIndex);

        RetrieveParams retrieve = new RetrieveParams(toReturn);
        // Once the batch reaches the end of the page, the buffer resets so that the next call
        // fetches the next esearch page.
        if(toIndex == pendingIds.size()) {
            bufferPosition = 0;
            pendingIds = Collections.emptyList();
        }

        return retrieve;
    }

    private void advanceRetStart() {
        // After a reset the first call moves retStart from -10000 to 0, and later calls move it to
        // 10000, 20000 and so on.
        retStart += PAGE_SIZE;
    }

    /**
     * Removes previously seen ids.
     * @param nextWithDuplicates the ids with duplicates
     * @return the ids without duplicates of previously seen gis
     */
    protected List<String> removeSeenIds(List<String> nextWithDuplicates)  throws DatabaseServiceException {
        // Works on a copy so the fetched list is untouched. removeAll drops every occurrence of
        // each seen id. Repeats within the same page are not removed against each other.
        List<String> ret = new ArrayList<String>(nextWithDuplicates);
         ret.removeAll(seenIds);
        return ret;
    }

    /**
     * Fetches one page of ids from NCBI
     * @return the ids in the page
     * @throws DatabaseServiceException if something goes wrong
     */
    protected List<String> fetchIdPage() throws DatabaseServiceException {
        // The handler comes from an overridable factory, so subclasses can return their own
        // IdResultHandler.
        IdResultHandler handler = createIdResultHandler();
        try {
            SaxRetrieverRunner.INSTANCE.retrieve(buildSearchUrl(), progressCallback, handler);
        } catch (IOException e) {
            // IO and JDOM failures are both wrapped in DatabaseServiceException with the same
            // false flag and the original message.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        return handler.getIds();
    }

    protected IdResultHandler createIdResultHandler() {
        return new IdResultHandler(progressListener);
    }

    /**
     * Builds a URL of the form base + "entrez/eutils/esearch.fcgi" + tool parameters +
     * "&db=nucleotide&retmode=xml&term=...&retstart=10000&retmax=10000", where retstart is the
     * current offset. The query term is appended as QueryTermBuilder returns it.
     */
    private String buildSearchUrl() {
        StringBuilder sb = new StringBuilder().append(NcbiUrls.getBaseUrl());
        sb.append("entrez/eutils/esearch.fcgi")
                .append(NcbiUrls.getToolParameters())
                .append("&db=")
                .append(database)
                .append("&retmode=xml")
                .append("&term=")
                .append(QueryTermBuilder.buildTerm(query))
                .append("&retstart=")
                .append(retStart)
                .append("&retmax=")
                .append(PAGE_SIZE);
        final String s = sb.toString();
        BlastDebugLogger.log(s);
        return s;
    }

    /**
     * Passed to the SAX retriever. setProgress stores its count argument as totalCount, ignores
     * total, and notifies the listener. Cancellation is read from the listener, which may be null.
     */
    protected ProgressCallback progressCallback = new ProgressCallback() {
        @Override
        public void setProgress(long count, long total) {
            totalCount = count;
            if(progressListener != null) {
                progressListener.progressChanged();
            }
        }

        @Override
        public boolean isCanceled() {
            return progressListener != null && progressListener.isCanceled();
        }

        @Override
        public void finished() {
        }
    };
}

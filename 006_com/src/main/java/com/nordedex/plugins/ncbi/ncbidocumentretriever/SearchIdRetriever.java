/*
 * Pages through the ids matching one Entrez search by calling esearch with increasing retstart
 * values and a page size from getPageSize. The Count element sets the progress total while it is
 * unknown, and the response's byte progress is accumulated for getBytesDone. Ids passed to addIds
 * are remembered and filtered out of later pages, and addIds restarts paging at the first page,
 * which is how DocumentRetriever retries after a failure without repeating fetched ids.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.DefaultSaxHandler;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.plugins.ncbi.DatabaseRegistry;
import com.nordedex.plugins.ncbi.EntrezQueryEncoder;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * returns successive pages of results in response to a single search.
 */
public class SearchIdRetriever extends PagedRetriever {
    private final Query query;
    private int offset;
    /**
     * Every id ever passed to addIds; never cleared.
     */
    private final List<String> seenIds = new ArrayList<String>();
    private final String database;

    @Override
    void addIds(List<String> ids, List<SequenceRange> ranges) {
        seenIds.addAll(ids);
        offset = 0;
    }

    public SearchIdRetriever(Query query, String database) {
        this.query = query;
        this.database = database;
        this.offset = 0;
    }

    @Override
    public IdBatch nextPage() throws IOException, JDOMException, DatabaseServiceException {
        final List<String> ids = new ArrayList<String>();

        // Pauses two seconds before each page after the first, spacing out requests to the server;
        // an interruption just ends the pause early.
        if(offset > 0 && getPageSize() > 1) {
                //wait before requesting each page after the first.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    //ignore.
                }
        }

        // Example: with the default page size of 200 the first call asks for retstart=0&retmax=200
        // and the next for retstart=200.
        String address = DatabaseRegistry.getBaseUrl() + "entrez/eutils/esearch.fcgi" + DatabaseRegistry.getCommonParameters() + "&db=" + database + "&retmode=xml&term=" +
                                        EntrezQueryEncoder.encode(query) + "&retstart=" + offset + "&retmax=" + getPageSize();
        Logs.temp("Search: " + address);
        List<String> elements = new ArrayList<String>();
        elements.add("eSearchResult/Count");
        elements.add("eSearchResult/IdList/Id");

        DefaultSaxHandler.ElementHandler elementHandler = new DefaultSaxHandler.ElementHandler() {
            public void handleElement(Element ele) {
                String name = ele.getName();
                if (name.equalsIgnoreCase("count")) {
                    try {
                        // Count is the number of search hits and is stored only while the total is
                        // still unknown (not above zero).
                        if (progress.getProgressBytes() <= 0) {
                            int totalCount = Integer.parseInt(ele.getTextTrim());
                            SearchIdRetriever.this.updateProgress(totalCount);
                        }
                    } catch (NumberFormatException e) {
                        assert false : e;
                    }
                } else if (name.equalsIgnoreCase("Id")) {
                    String id = ele.getText();
                    ids.add(id);
                }
            }
        };

        JdomRetriever.ncbiRetriever.retrieve(address, elements, elementHandler, progressListener);
        // The finished request's bytes move into the running total so the next request's count
        // starts again from zero.
        accumulatedBytes += currentBytes;
        currentBytes = 0;

        // An empty page ends paging; DocumentRetriever stops on it.
        if (ids.isEmpty()) {
            return new IdBatch(ids);
        }

        offset += getPageSize();
        ids.removeAll(seenIds); //skip ids that were already passed to addIds.
        // A page whose ids were all seen already is skipped by requesting the next page
        // recursively, so an empty batch is returned only at the real end.
        if(ids.isEmpty()) {
            return nextPage();
        }

        return new IdBatch(ids);
    }

    protected void updateProgress(int totalCount) {

        progress.setProgressBytes(totalCount);
        progress.reportProgress();
    }

    private long accumulatedBytes = 0;
    private long currentBytes;

    private RangeProgressListener progressListener = new RangeProgressListener() {

        public boolean isCanceled() {
            return progress.isCanceled();
        }

        public void close() {

        }

        public void setProgress(long total, long current) {

            // Stores the listener's total for the request in progress, then reports the combined
            // progress.
            currentBytes = total;
            progress.reportProgress();
        }
    };

    @Override
    long getBytesDone() {
        return accumulatedBytes + currentBytes;
    }


}

/*
 * Pages through search results for a query and hands out batches of ids that are not yet recorded.
 * nextBatch asks QueryPager for the next URL, parses the page with CountIdHandler, which also sets
 * the expected total, and then advances the pager. It drops ids already in seenIds and moves on to
 * later pages when a page holds only seen ids. recordBatch stores a batch's ids and resets the
 * pager, so the next search starts again from the first page and skips those ids.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.a;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.SaxRetrieverBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.JDOMException;

public class IdSearchRetriever extends IdSearchSource {
    private final QueryPager pager;

    public IdSearchRetriever(Query query, String database) {
        pager = new QueryPager(query, pageSize(), database);
    }
    private long completedIds = 0;
    private long currentBatchIds;

    @Override
    public long getCount() {
        return completedIds + currentBatchIds;
    }
    private final List<String> seenIds = new ArrayList<String>();

    @Override
    void recordBatch(List<String> batch, List<SequenceRange> modes) {
        seenIds.addAll(batch);
        pager.reset();
    }

    public FetchBatch nextBatch() throws IOException, JDOMException, DatabaseServiceException {
        CountIdHandler out = createOutput();
        String nextUrl = pager.nextUrl();
        if (nextUrl == null) return new FetchBatch(Collections.<String>emptyList());
        SaxRetrieverBase.defaultParser.fetchInto(nextUrl, progressListener, out);
        List<String> ids = out.getIds();
        // The bytes counted for the request that just finished move into the completed count
        // before the next request.
        completedIds += currentBatchIds;
        currentBatchIds = 0;

        // An empty page in the last query segment ends the search with an empty batch. Example: a
        // page [A, B, C] with A and B already seen gives the batch [C]; a page [A, B] with both
        // seen recurses to the next page.
        if (!pager.advance(ids.isEmpty())) {
            return new FetchBatch(Collections.<String>emptyList());
        }
        ids.removeAll(seenIds);
        if (ids.isEmpty()) {
            return nextBatch();
        }
        return new FetchBatch(ids);
    }

    protected CountIdHandler createOutput() {
        return new CountIdHandler(progress);
    }

    private a progressListener = new a() {
        public void a(long bytes, long total) {
            currentBatchIds = bytes;
            if (progress != null) {
                progress.reportBytes();
            }
        }

        public boolean a_4() {
            return progress == null ? false : progress.isCanceled();
        }

        public void a() {
        }
    };
}

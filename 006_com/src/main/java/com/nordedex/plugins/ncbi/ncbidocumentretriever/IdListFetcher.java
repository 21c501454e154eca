/*
 * Pages through a plain id list, dropping ids as they are reported fetched and restarting from the
 * first remaining id.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.SequenceRange;

import java.util.ArrayList;
import java.util.List;

public class IdListFetcher extends PagedRetriever {
    private int offset = 0;
    private final List<String> ids = new ArrayList<String>();

    public IdListFetcher(List<String> ids) {
        this.ids.addAll(ids);
    }

    @Override
    long getBytesDone() { 
        return 0;
    }

    @Override
    void addIds(List<String> sucessfulIds, List<SequenceRange> sucessfulRanges) {
        ids.removeAll(sucessfulIds);
        offset = 0;
    }

    @Override
    IdBatch nextPage() {
        if (offset >= ids.size()) {
            return new IdBatch(new ArrayList<String>());
        }

        // With five ids and a page size of 2, the pages are ids 0-1, 2-3 and 4, and then an empty
        // batch once offset reaches 6.
        List<String> page = new ArrayList<String>(ids.subList(offset, offset + Math.min(getPageSize(), ids.size() - offset)));
        offset += getPageSize();
        return new IdBatch(page);
    }
}

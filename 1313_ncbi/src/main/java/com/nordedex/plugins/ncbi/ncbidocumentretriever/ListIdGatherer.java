/*
 * Hands out a fixed list of ids in slices of batchSize, and getResultCount always reports 0.
 * markRetrieved removes the fetched accessions and moves the cursor back to the start.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.IdExtractor;

import java.util.ArrayList;
import java.util.List;

public class ListIdGatherer extends IdGatherer {
    private int position = 0;
    private final List<String> ids = new ArrayList<String>();

    public ListIdGatherer(List<String> ids) {
        this.ids.addAll(ids);
    }

    public long getResultCount() {
        return 0;
    }

    public void markRetrieved(List<RetrievalKey> fetched) {
        for (RetrievalKey key : fetched) {
            ids.remove(key.accession);
            // Also removes the form without its version, so an id listed without a version is
            // dropped too. Each remove takes out only the first match.
            ids.remove(IdExtractor.stripVersion(key.accession));
        }
        position = 0;
    }

    public IdBatch nextBatch() {
        if (position >= ids.size()) return new IdBatch(new ArrayList<String>());
        // With 120 ids, calls return ids 0-50, 50-100 and 100-120. After that, position is 150,
        // which is past the end, so an empty batch follows.
        ArrayList<String> batch = new ArrayList<String>(ids.subList(position, position + Math.min(batchSize(), ids.size() - position)));
        position += batchSize();
        return new IdBatch(batch);
    }
}

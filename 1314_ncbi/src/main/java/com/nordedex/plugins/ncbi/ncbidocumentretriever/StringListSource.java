/*
 * Serves a fixed list of ids in batches of getBatchSize, removing ids reported as retrieved and
 * restarting from the start of what remains.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import java.util.ArrayList;
import java.util.List;

public class StringListSource extends RetrievalSource {
    private int index = 0;
    private final List<String> ids = new ArrayList<String>();

    public StringListSource(List<String> ids) {
        this.ids.addAll(ids);
    }

    @Override
    public long getTotalCount() {
        return 0;
    }

    @Override
    public void markRetrieved(List<RetrievalItem> retrievalItems) {
        // Each report removes only the first occurrence of that id.
        for(RetrievalItem retrievalItem : retrievalItems) {
            this.ids.remove(retrievalItem.id);
        }
        // Restarting at 0 is needed because removals shift the remaining ids left.
        index = 0; // start from the top
    }

    @Override
    public RetrievalOptions nextBatch() {
        if(index >= ids.size()) {
            return new RetrievalOptions(new ArrayList<String>());
        }
        // For example, with 120 ids and a batch size of 50, the batches are 0–50, 50–100 and
        // 100–120; the index then reaches 150 and the next call returns an empty batch.
        List<String> batch = new ArrayList<String>(ids.subList(index, index + Math.min(getBatchSize(), ids.size() - index)));
        index += getBatchSize();
        return new RetrievalOptions(batch);
    }
}

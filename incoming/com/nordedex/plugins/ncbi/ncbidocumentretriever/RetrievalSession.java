/*
 * Keeps one retrieval's distinct accessions in input order: nextBatch hands out those not yet
 * handed out, and markRetrieved drops the fetched ones and lets the rest be handed out again.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The accessions still to be fetched in one retrieval, handed out a batch at a time until each is marked retrieved.
 */
public class RetrievalSession extends IdGatherer {
    private final int total;
    private final Set<String> pending;
    private final Set<String> handedOut = new LinkedHashSet<String>();

    public RetrievalSession(List<String> accessions) {
        this.pending = new LinkedHashSet<String>(accessions);
        // Duplicate accessions count once, and the total stays fixed as accessions are retrieved.
        this.total = pending.size();
    }

    @Override
    public synchronized void markRetrieved(List<RetrievalKey> fetched) {
        for (RetrievalKey key : fetched) {
            pending.remove(key.accession);
        }
        // Clearing makes unretrieved accessions available again: with A, B, C and batch size 2,
        // the batches are A,B then C then empty, and after A is marked the next batch is B,C.
        handedOut.clear();
    }

    @Override
    public long getResultCount() {
        return total;
    }

    @Override
    public synchronized IdBatch nextBatch() {
        List<String> batch = new ArrayList<String>();
        for (String accession : pending) {
            if (batch.size() >= batchSize()) {
                break;
            }
            if (handedOut.add(accession)) {
                batch.add(accession);
            }
        }
        return new IdBatch(batch);
    }
}

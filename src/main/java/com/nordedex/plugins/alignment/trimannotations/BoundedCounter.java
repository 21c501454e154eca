/*
 * Tracks a count against a fixed limit, where subclasses decide which 1-based positions are
 * accepted. Callers move the count up and down with increment and decrement, then ask
 * exceedsLimit.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

abstract class BoundedCounter {

    private final int limit;
    private int count = 0;

    BoundedCounter(int limit) {

        this.limit = limit;
    }

    /**
     * @param position 1-based
     */
    abstract boolean accepts(int position);

    /**
     * True only for graph documents that actually carry quality values.
     */
    static boolean hasQualities(NucleotideSequenceDocument document) {
        return document instanceof NucleotideGraphSequenceDocument && ((NucleotideGraphSequenceDocument)document).hasSequenceQualities();
    }

    void increment() {
        // Incrementing is allowed while the count is at the limit, so the count can reach limit+1,
        // the first value exceedsLimit reports.
        assert count <= limit;
        count++;
    }

    void decrement() {
        count--;
        // When assertions are on, decrementing below zero fails.
        assert count >= 0;
    }

    boolean exceedsLimit() {
        return count > limit;
    }
}

/*
 * Keeps a running count against a fixed threshold for a trim rule whose per-position test is
 * supplied by subclasses in isTrimmable; with threshold 2, isExceeded turns true after the third
 * net increment.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

abstract class TrimCriterion {
    private int count = 0;
    private final int threshold;

    TrimCriterion(int threshold) {
        this.threshold = threshold;
    }

    abstract boolean isTrimmable(int position);

    /**
     * True only for graph documents that report sequence qualities.
     */
    static boolean hasQualities(NucleotideSequenceDocument document) {
        return (document instanceof NucleotideGraphSequenceDocument && ((NucleotideGraphSequenceDocument)document).hasSequenceQualities());

    }

    void increment() {
        assert count <= threshold;
        count++;
    }

    void decrement() {
        count--;
        assert count >= 0;
    }

    boolean isExceeded() {
        return count > threshold;
    }

}

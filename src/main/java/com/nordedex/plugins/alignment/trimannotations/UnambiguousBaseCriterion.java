/*
 * Counting criterion that rejects ambiguous nucleotide codes, with maximumAmbiguities as its
 * limit.
 */
package com.nordedex.plugins.alignment.trimannotations;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

class UnambiguousBaseCriterion extends BoundedCounter {
    private final CharSequence sequence;

    UnambiguousBaseCriterion(CharSequence sequence, int maximumAmbiguities) {
        super(maximumAmbiguities);
        this.sequence = sequence;
    }

    @Override
    public boolean accepts(int position) {
        // Positions are 1-based; characters with no nucleotide state are accepted.
        NucleotideState base = Nucleotides.getState(sequence.charAt(position-1));
        return base == null || !base.isAmbiguous();
    }
}

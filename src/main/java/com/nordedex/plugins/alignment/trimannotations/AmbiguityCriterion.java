package com.nordedex.plugins.alignment.trimannotations;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

/**
 * Rejects ambiguous bases; at most the limit of them may stay in the untrimmed region.
 */
class AmbiguityCriterion extends Criterion {
    private final CharSequence sequence;

    AmbiguityCriterion(CharSequence sequence, int maximumAmbiguities) {
        super(maximumAmbiguities);
        this.sequence = sequence;
    }

    /**
     * Characters that are not nucleotides (e.g. gaps) count as unambiguous.
     */
    @Override
    boolean accepts(int position) {
        NucleotideState base = Nucleotides.getState(sequence.charAt(position - 1));
        return base == null || !base.isAmbiguous();
    }
}

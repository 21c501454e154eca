package com.nordedex.plugins.clustal;

import jebl.evolution.align.scores.Scores;

/**
 * Holds a score matrix, gap costs and whether end gaps are free.
 */
class AlignmentScoring {
    /**
     * Immutable holder of the scoring inputs; the gap costs are used as given and are not checked
     * for range.
     */
    final Scores scores;
    final double gapOpenCost;
    final double gapExtendCost;
    final boolean freeEndGaps;

    public AlignmentScoring(Scores scores, double gapOpenCost, double gapExtendCost, boolean freeEndGaps) {
        this.scores = scores;
        this.freeEndGaps = freeEndGaps;
        this.gapOpenCost = gapOpenCost;
        this.gapExtendCost = gapExtendCost;
    }
}

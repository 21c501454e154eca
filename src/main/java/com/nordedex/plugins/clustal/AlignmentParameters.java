/*
 * Immutable holder for a scoring matrix, gap-open and gap-extension penalties, and whether end
 * gaps are free; the constructor's penalty arguments map to gapOpenPenalty and gapExtendPenalty in
 * that order.
 */
package com.nordedex.plugins.clustal;

import jebl.evolution.align.scores.Scores;

/**
 * Scoring matrix and gap costs used for an alignment.
 */
class AlignmentParameters {

    final Scores scoringMatrix;
    final double gapOpenPenalty;
    final double gapExtendPenalty;
    final boolean freeEndGaps;

    public AlignmentParameters(Scores scoringMatrix, double penaltyOpenGap, double penaltyExtending,
                               boolean freeEndGaps) {
        this.scoringMatrix = scoringMatrix;
        this.freeEndGaps = freeEndGaps;
        gapOpenPenalty = penaltyOpenGap;
        gapExtendPenalty = penaltyExtending;
    }
}

/*
 * Holds one immutable set of alignment scoring choices: a scoring matrix, gap open and extend
 * costs, and an end-gap flag.
 */
package com.nordedex.plugins.clustal;

import jebl.evolution.align.scores.Scores;

class ScoreSettings {
    final Scores matrix;
    final double gapOpen;
    final double gapExtend;
    final boolean endGaps;

    public ScoreSettings(Scores matrix, double gapOpen, double gapExtend, boolean endGaps) {
        this.matrix = matrix;
        this.endGaps = endGaps;
        this.gapOpen = gapOpen;
        this.gapExtend = gapExtend;
    }
}

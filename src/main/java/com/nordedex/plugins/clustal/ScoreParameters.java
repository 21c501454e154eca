/*
 * Holds one fixed set of scoring settings: a score matrix, gap-open and gap-extend values, and a
 * percent flag, each assigned once.
 */
package com.nordedex.plugins.clustal;

import jebl.evolution.align.scores.Scores;

class ScoreParameters {
    final Scores scores;
    final double gapOpen, gapExtend;
    final boolean percent;

    public ScoreParameters(Scores scores, double gapOpen, double gapExtend, boolean percent) {
        this.scores = scores;
        this.percent = percent;
        this.gapOpen = gapOpen;
        this.gapExtend = gapExtend;
    }
}

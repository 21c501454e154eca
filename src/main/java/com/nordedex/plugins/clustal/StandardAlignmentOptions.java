/*
 * Holds an immutable set of alignment settings: the scoring scheme, the costs for opening and
 * extending gaps, and whether end gaps are free.
 */
package com.nordedex.plugins.clustal;

import jebl.evolution.align.scores.Scores;

public class StandardAlignmentOptions {

    public final Scores scores;
    public final double gapOpenCost;
    public final double gapExtendCost;
    public final boolean freeEndGaps;

    public StandardAlignmentOptions(Scores scores, double gapOpenCost, double gapExtendCost, boolean freeEndGaps) {
        this.scores = scores;
        this.freeEndGaps = freeEndGaps;
        this.gapOpenCost = gapOpenCost;
        this.gapExtendCost = gapExtendCost;
    }

}

/*
 * Declares the advanced assembly and alignment settings for the slow assembler, with their
 * defaults and allowed ranges, and exposes them through getters that narrow the double values to
 * float.
 */
package com.nordedex.plugins.alignment.assembly.slow;

import com.nordedex.geneious.publicapi.plugin.Options;

public class SlowAssemblyOptions extends Options {
    private final IntegerOption minOverlap;
    private final IntegerOption overlapIdentity;
    private final DoubleOption mismatchPenalty;
    private final DoubleOption matchScore;
    private final DoubleOption gapPenalty;

    public SlowAssemblyOptions() {
        Options.Option assemblyOptions = this.addDivider("Assembly Options");
        assemblyOptions.setAdvanced(true);
        // Minimum overlap defaults to 25 bases; overlap identity defaults to 80 percent and is
        // limited to 20 through 100.
        this.minOverlap = this.addIntegerOption("minOverlap", "Minimum Overlap:", 25, 0, Integer.MAX_VALUE);
        this.minOverlap.setDescription("Overlap (in base-pairs) that is required for a sequence to be assembled in to a contig");
        this.minOverlap.setAdvanced(true);
        this.overlapIdentity = this.addIntegerOption("overlapIdentity", "Overlap Identity %:", 80, 20, 100);
        this.overlapIdentity.setDescription("Minimum percentage of bases that must be identical in overlap region for a sequence to be assembled");
        this.overlapIdentity.setAdvanced(true);
        Options.Option alignmentOptions = this.addDivider("Alignment Options");
        alignmentOptions.setAdvanced(true);
        // Gap penalty defaults to 18 and match score to 5, both at least zero; mismatch score
        // defaults to -9 and is at most zero. The option keys match the constants in
        // SlowAssemblyImplementation.
        this.gapPenalty = this.addDoubleOption("gapPenalty", "Gap Open/Extend Penalty:", 18.0D, 0.0D, Double.MAX_VALUE);
        this.gapPenalty.setAdvanced(true);
        this.mismatchPenalty = this.addDoubleOption("mismatchScore", "Mismatch Score:", -9.0D, -Double.MAX_VALUE, 0.0D);
        this.mismatchPenalty.setAdvanced(true);
        this.matchScore = this.addDoubleOption("matchScore", "Match Score:", 5.0D, 0.0D, Double.MAX_VALUE);
        this.matchScore.setAdvanced(true);
    }

    public int getMinOverlap() {
        return minOverlap.getValue();
    }

    public int getMinIdentity() {
        return overlapIdentity.getValue();
    }

    public float getGapPenalty() {
        return gapPenalty.getValue().floatValue();
    }

    public float getMismatchScore() {
        return mismatchPenalty.getValue().floatValue();
    }

    public float getMatchScore() {
        return matchScore.getValue().floatValue();
    }
}

package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import jebl.evolution.align.scores.Scores;

/**
 * The alignment options under the names the older alignment code uses; the options themselves are
 * those of {@link GeneiousAlignmentOptions}.
 */
public class AlignmentOptions extends GeneiousAlignmentOptions {

    /**
     * @see GeneiousAlignmentOptions#GeneiousAlignmentOptions(SequenceDocument.Alphabet, boolean, String, boolean, boolean, boolean)
     */
    public AlignmentOptions(SequenceDocument.Alphabet alphabet, boolean isMultiple, String alignmentLabel, boolean isRebuild, boolean buildGuideTree, boolean allowsDontAlign) {
        super(alphabet, isMultiple, alignmentLabel, isRebuild, buildGuideTree, allowsDontAlign);
    }

    public double getOpenGapPenalty() {
        return getGapOpenPenalty();
    }

    public double getExtendGapPenalty() {
        return getGapExtensionPenalty();
    }

    public boolean isFreeGapAtEnds() {
        return usesFreeEndGaps();
    }

    public boolean isLocal() {
        return isLocalAlignment();
    }

    public boolean isRefineAlignmentOnly() {
        return isRefineOnly();
    }

    public boolean getAutoOrientation() {
        return shouldDetermineDirection();
    }

    public boolean getFastGuide() {
        return isFastGuideTree();
    }

    /**
     * @return false: these options offer no estimation of the alignment costs from the sequences
     */
    public boolean getEstimateCosts() {
        return false;
    }

    /**
     * @return a description of these options with the given scores, see {@link #describe(Scores)}
     */
    public String toString(Scores scores) {
        return describe(scores);
    }
}

package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;

/**
 * Rejects low quality bases (below the active binning options' medium quality level); at most the
 * limit of them may stay in the untrimmed region.
 */
class QualityCriterion extends Criterion {
    private final NucleotideGraphSequenceDocument chromatogram;
    private final int minimumGoodQuality;

    QualityCriterion(NucleotideGraphSequenceDocument chromatogram, int maximumLowQualityBases) {
        super(maximumLowQualityBases);
        this.chromatogram = chromatogram;
        this.minimumGoodQuality = BinningOptions.getActiveBinningOptions().getMinimumMediumQualityLevel();
    }

    @Override
    boolean accepts(int position) {
        return chromatogram.getSequenceQuality(position - 1) >= minimumGoodQuality;
    }
}

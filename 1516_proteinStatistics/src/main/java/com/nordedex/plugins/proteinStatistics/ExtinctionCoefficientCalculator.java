/*
 * Supplies a protein extinction coefficient statistic by overriding the per-residue, adjustment,
 * formatting and threshold hooks of SequenceStatisticsCalculator. Cysteine, tyrosine and
 * tryptophan states each map to a fixed value and every other residue maps to zero. The nested
 * Factory builds a new calculator for each statistics request.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import java.text.DecimalFormat;
import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Calculates extinction coefficient of protein sequences, as per Gill and von Hippel:
 *
 * C  - 62.5
 * Y - 1490
 * W - 5500
 *
 */
class ExtinctionCoefficientCalculator extends SequenceStatisticsCalculator {
    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        @Override
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor sequencePropertyRetriever, ProgressListener progress) {
            return new ExtinctionCoefficientCalculator().createSections(sequencePropertyRetriever, progress);
        }
    }

    ExtinctionCoefficientCalculator() {
        super("Extinction Coefficient", "Extinction Coefficient (Gill and von Hippel. C=62.5, Y=1490, W=5500)", SequenceDocument.Alphabet.PROTEIN, "2021.0.0");
    }

    /**
     * States are matched by reference against the AminoAcids constants. The char and the
     * whole-sequence flag are ignored, so only the resolved state decides the value.
     */
    @Override
    double residueValue(State state, char c, boolean isEntireSequence) {
        if(state == AminoAcids.C_STATE) {
            return 62.5;
        } else if(state == AminoAcids.Y_STATE) {
            return 1490;
        } else if(state == AminoAcids.W_STATE) {
            return 5500;
        } else {
            return 0;
        }
    }

    /**
     * Of the residue values, only cysteine's 62.5 has a fraction, so a fractional value drops one
     * cysteine's worth. For example, 187.5 floors to 187, leaves 0.5, and returns 125.0, while
     * 1552.5 returns 1490.0 and 125.0 is kept as it is.
     */
    @Override
    double adjustValue(double value) {
        boolean isInt;
        int floored = (int) value;
        isInt = (value - floored == 0);

        // A non-integer total has one cysteine value (62.5) subtracted
        if(!isInt) {
            value -= 62.5;
        }
        return value;
    }

    @Override
    String formatValue(SequenceViewerExtension.PropertyRetrieverAndEditor sequencePropertyRetriever, double value, double roundedValue) {
        String result = "Extinction Coefficient" + (isSingleSequence(sequencePropertyRetriever) ? "" : " (mean)") + ": ";

        // Without a pro licence the number is hidden and the restricted name is shown in grey in
        // its place.
        if(!License.isProVersion()) {
            result += "<font color=gray>" + "(" + License.restrictedName(false) + ")" + "</font>";
        } else {
            // The value is rounded to the nearest whole number and thousands are grouped, so
            // 12345.6 is shown as 12,346.
            DecimalFormat formatter = new DecimalFormat(",##0");
            long digits = Math.round(value);
            result += formatter.format(digits);
        }

        return result;
    }

    @Override
    double getThreshold() {
        return 0.54;
    }
}

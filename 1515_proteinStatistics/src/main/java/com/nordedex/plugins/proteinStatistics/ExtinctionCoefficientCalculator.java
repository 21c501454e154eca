/*
 * Sums per-residue values for cysteine, tyrosine and tryptophan over each selected protein
 * sequence through the StatisticsCalculator pipeline. That pipeline calls getResidueValue for
 * every residue and adjustTotal once per sequence, divides by the interval's sequence count, and
 * hands the resulting mean to formatValue.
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

class ExtinctionCoefficientCalculator extends StatisticsCalculator {

    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, ProgressListener progressListener) {
            return new ExtinctionCoefficientCalculator().getStatisticSections(retriever, progressListener);
        }
    }

    ExtinctionCoefficientCalculator() {
        super("Extinction coefficient", SequenceDocument.Alphabet.PROTEIN);
    }

    @Override
    double getResidueValue(State state, char ch, boolean rna) {
        // Every other state, including gaps and ambiguity codes, adds nothing, so only cysteine's
        // 62.5 can leave a fraction.
        if(state == AminoAcids.C_STATE) {
            return 62.5;
        } else if(state == AminoAcids.Y_STATE) {
            return 1490.0;
        } else if(state == AminoAcids.W_STATE) {
            return 5500.0;
        }
        return 0.0;
    }

    /**
     * Example: three C and one W sum to 5687.5, which has a nonzero fraction, so 5625.0 is
     * returned; two C give 125.0, which is unchanged.
     */
    @Override
    double adjustTotal(double sumOfResidues) {
        // an odd number of cysteines leaves half a pair, whose 62.5 is taken off again
        return sumOfResidues - (sumOfResidues - (int)sumOfResidues == 0 ? 0: 1)*62.5;
    }

    @Override
    String formatValue(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, double e1, double e2) {
        String returnValue = "Extinction Coefficient"+(isSingleSequenceSelection(retriever) ? "" : " (mean)")+": ";
        // Without a pro license, the number is replaced by a grey restricted label.
        if(!License.isProVersion()) {
            returnValue += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        } else {
            // Rounds the mean to a whole number with grouping commas, e.g. 5625.0 becomes "5,625".
            DecimalFormat decimalFormat = new DecimalFormat(",##0");
            returnValue += decimalFormat.format(Math.round(e1));
        }
        return returnValue;
    }

    @Override
    double getSortOrder() {
        return 0.54;
    }
}

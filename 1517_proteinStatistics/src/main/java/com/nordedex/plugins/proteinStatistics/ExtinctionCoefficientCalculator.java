/*
 * Supplies the Extinction Coefficient statistic for protein sequences by giving the shared
 * ProteinStatisticCalculator base its per-residue values for Cys, Tyr and Trp, an adjustment step,
 * result formatting and a scale. The nested Factory is the entry point the viewer uses, and it
 * hands section building to the base class.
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
 * Calculates the extinction coefficient of a protein sequence using the Gill and von Hippel residue values.
 *
 * @see A280Calculator
 */
class ExtinctionCoefficientCalculator extends ProteinStatisticCalculator {

    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        @Override
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor state, ProgressListener progress) {
            // A new calculator is built on every call, so no state carries over between calls.
            return new ExtinctionCoefficientCalculator().createSections(state, progress);
        }
    }

    ExtinctionCoefficientCalculator() {
        super("Extinction Coefficient", "Extinction Coefficient (Gill and von Hippel. C=62.5, Y=1490, W=5500)", SequenceDocument.Alphabet.PROTEIN, "2021.0.0");
    }

    @Override
    double residueCoefficient(State residue, char symbol, boolean ignoreCase) {
        // States are compared by identity against the AminoAcids constants, and symbol and
        // ignoreCase are not consulted; any other residue contributes 0.
        if (residue == AminoAcids.C_STATE) {
            return 62.5;
        } else if (residue == AminoAcids.Y_STATE) {
            return 1490;
        } else if (residue == AminoAcids.W_STATE) {
            return 5500;
        } else {
            return 0;
        }
    }

    @Override
    double adjustValue(double coefficient) {
        // Subtracting the truncated integer part leaves only the fraction, so zero means a whole
        // value, which is kept; a fractional value loses one cysteine's 62.5, e.g. 1677.5 becomes
        // 1615 while 1615 stays as is.
        if ((coefficient - (int) coefficient) == 0) {    // is an integer
            return coefficient;        // don't adjust integer
        }
        return coefficient - 62.5;
    }

    @Override
    String formatResult(SequenceViewerExtension.PropertyRetrieverAndEditor state, double rawResult, double result) {
        String equation = "Extinction Coefficient" + getSuffix(state) + ": ";
        // Without a license the number is withheld and a grayed restricted label is shown instead.
        if (!License.isLicensed()) {
            equation += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        } else {
            // The value is rounded to the nearest whole number with thousands grouped, e.g.
            // 12345.6 shows as 12,346; only rawResult is displayed here.
            final DecimalFormat formatter = new DecimalFormat(",##0");
            equation += formatter.format(Math.round(rawResult));
        }

        return equation;
    }

    @Override
    double getScale() {
        return 0.54;
    }
}

/*
 * Computes molecular weight for protein or nucleotide selections by overriding the
 * SequenceStatisticsCalculator hooks. residueValue turns each residue state into a weight from the
 * static tables, averaging over canonical states for ambiguous codes. adjustValue adds one water
 * to non-empty proteins and converts to kDa, and formatValue prints single-strand and
 * double-strand lines for nucleotides. The isRna field is written by every residueValue call and
 * read by formatValue, so its label follows the most recent flag.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.common.C;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

class MolecularWeightCalculator extends SequenceStatisticsCalculator {

    /**
     * The retriever's alphabet is passed to the calculator, so one class serves both proteins and
     * nucleotides.
     */
    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        @Override
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor sequencePropertyRetriever, ProgressListener progress) {
            SequenceDocument.Alphabet alphabet = sequencePropertyRetriever.getAlphabet();
            return new MolecularWeightCalculator(alphabet).createSections(sequencePropertyRetriever, progress);
        }
    }

    private static final Map<AminoAcidState, Double> proteinWeights = C.a(
            C.a(AminoAcids.A_STATE, 71.0788),
            C.a(AminoAcids.R_STATE, 156.1875),
            C.a(AminoAcids.N_STATE, 114.1038),
            C.a(AminoAcids.D_STATE, 115.0886),
            C.a(AminoAcids.C_STATE, 103.1388),
            C.a(AminoAcids.E_STATE, 129.1155),
            C.a(AminoAcids.Q_STATE, 128.1307),
            C.a(AminoAcids.G_STATE, 57.0519),
            C.a(AminoAcids.H_STATE, 137.1411),
            C.a(AminoAcids.I_STATE, 113.1594),
            C.a(AminoAcids.L_STATE, 113.1594),
            C.a(AminoAcids.K_STATE, 128.1741),
            C.a(AminoAcids.M_STATE, 131.1926),
            C.a(AminoAcids.F_STATE, 147.1766),
            C.a(AminoAcids.P_STATE, 97.1167),
            C.a(AminoAcids.S_STATE, 87.0782),
            C.a(AminoAcids.T_STATE, 101.1051),
            C.a(AminoAcids.W_STATE, 186.2132),
            C.a(AminoAcids.Y_STATE, 163.1760),
            C.a(AminoAcids.V_STATE, 99.1326),
            C.a(AminoAcids.U_STATE, 150.0388),
            C.a(AminoAcids.O_STATE, 237.3018)
    );

    private static final Map<NucleotideState, Double> nucleotideWeights = C.a(
            C.a(Nucleotides.A_STATE, 313.21),
            C.a(Nucleotides.C_STATE, 289.18),
            C.a(Nucleotides.G_STATE, 329.21),
            C.a(Nucleotides.T_STATE, 304.20),
            C.a(Nucleotides.I_STATE, 314.19)
    );
    private static final double uracilWeight = 306.2;

    /**
     * A single lookup covers both alphabets, so getResidueWeight does not need to know which
     * alphabet a state comes from.
     */
    private static Map<State, Double> allWeights = new HashMap<State, Double>();

    static {
        allWeights.putAll(proteinWeights);
        allWeights.putAll(nucleotideWeights);
    }

    private static final double waterWeight = 18.01528;
    private static final double oxygenWeight = 15.9994;
    private SequenceDocument.Alphabet alphabet;
    private boolean isRna = false;

    MolecularWeightCalculator(SequenceDocument.Alphabet alphabet) {
        super("Molecular Weight (kDa)", "Molecular Weight (kDa, single strand if DNA)", alphabet, "2021.0.0");
        this.alphabet = alphabet;
    }

    @Override
    double residueValue(State state, char c, boolean isEntireSequence) {
        // The boolean passed as isEntireSequence acts as the RNA switch: it is stored here for
        // formatValue's label and passed on to getResidueWeight.
        this.isRna = isEntireSequence;

        if(state == null || state == AminoAcids.STOP_STATE || state.isGap()) {
            return 0;
        }
        // Inosine uses its own table weight instead of being averaged. Other ambiguous codes take
        // the mean of their canonical weights, so a code standing for A and G gives (313.21 +
        // 329.21) / 2 = 321.21.
        if(state.isAmbiguous() && state != Nucleotides.I_STATE) {
            Set<State> canonicalStates = state.getCanonicalStates();
            double weightSummed = 0;
            for(State canonicalState : canonicalStates) {
                weightSummed += getResidueWeight(canonicalState, isEntireSequence);
            }
            return weightSummed / canonicalStates.size();
        } else {
            return getResidueWeight(state, isEntireSequence);
        }
    }

    private Double getResidueWeight(State state, boolean isEntireSequence) {
        Double result = allWeights.get(state);
        // For nucleotides with the RNA flag set, T is replaced by uracil and every other base
        // gains one oxygen, so A becomes 313.21 + 15.9994 = 329.2094.
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && isEntireSequence) {
            if(state == Nucleotides.T_STATE) {
                result = uracilWeight;
            } else {
                result += oxygenWeight;
            }
        }

        return result;
    }

    @Override
    double adjustValue(double value) {
        // One water is added only to a non-zero protein total, so an empty selection stays 0.
        // Every alphabet is then divided into kDa, so a lone glycine gives (57.0519 + 18.01528) /
        // 1000 = 0.07506718.
        if(value > 0 && alphabet == SequenceDocument.Alphabet.PROTEIN) {
            value += waterWeight;
        }
        value /= 1000;
        return value;
    }

    @Override
    String formatValue(SequenceViewerExtension.PropertyRetrieverAndEditor sequencePropertyRetriever, double value, double roundedValue) {
        String weight;
        String weightDouble;
        // Values above 1 kDa print in kDa with three decimals, and smaller ones convert back to Da
        // with one decimal, so 0.5 shows as 500.0 Da. The double-strand figure adds roundedValue
        // to the value in the same unit.
        if(value > 1) {
            weight = String.format("%1.3f", value) + " kDa";
            weightDouble = String.format("%1.3f", value + roundedValue) + " kDa";
        } else {
            weight = String.format("%1.1f", value * 1000) + " Da";
            weightDouble = String.format("%1.1f", (value + roundedValue) * 1000) + " Da";
        }
        String result = "Molecular weight" + (isSingleSequence(sequencePropertyRetriever) ? "" : " (mean)") + ": ";
        if(alphabet == SequenceDocument.Alphabet.PROTEIN) {
            result += weight;
        } else {
            // Nucleotide output shows a single-strand and a double-strand line, labelled RNA or
            // DNA from the last residueValue flag.
            String type = isRna ? "RNA" : "DNA";
            result += "\n  ss" + type + ": " + weight + "\n" + "  ds" + type + ": " + weightDouble;
        }
        return result;
    }

    @Override
    double getThreshold() {
        return alphabet == SequenceDocument.Alphabet.PROTEIN ? 0.5 : 0.71;
    }
}

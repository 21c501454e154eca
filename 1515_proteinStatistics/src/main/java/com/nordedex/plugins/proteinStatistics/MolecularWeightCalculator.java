/*
 * Estimates molecular weight in daltons for protein or nucleotide selections through the
 * StatisticsCalculator pipeline. Each residue's weight comes from a combined state table,
 * ambiguity codes take the mean of their canonical states, and RNA shifts the nucleotide weights.
 * adjustTotal adds one water per protein, and formatValue prints the mean in Da or kDa. For
 * nucleotides, the double-stranded figure adds the complementary-strand sum from the second pass.
 * The predominantlyRna field is written while residues are scored and read only when labelling, so
 * a scoring pass must run before formatting.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.common.MapUtilities;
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

class MolecularWeightCalculator extends StatisticsCalculator {
    private static final Map<AminoAcidState, Double> proteinWeights = MapUtilities.mergeMaps(
            MapUtilities.mapOf(AminoAcids.A_STATE, 71.0788),
            MapUtilities.mapOf(AminoAcids.R_STATE, 156.1875),
            MapUtilities.mapOf(AminoAcids.N_STATE, 114.1038),
            MapUtilities.mapOf(AminoAcids.D_STATE, 115.0886),
            MapUtilities.mapOf(AminoAcids.C_STATE, 103.1388),
            MapUtilities.mapOf(AminoAcids.E_STATE, 129.1155),
            MapUtilities.mapOf(AminoAcids.Q_STATE, 128.1307),
            MapUtilities.mapOf(AminoAcids.G_STATE, 57.0519),
            MapUtilities.mapOf(AminoAcids.H_STATE, 137.1411),
            MapUtilities.mapOf(AminoAcids.I_STATE, 113.1594),
            MapUtilities.mapOf(AminoAcids.L_STATE, 113.1594),
            MapUtilities.mapOf(AminoAcids.K_STATE, 128.1741),
            MapUtilities.mapOf(AminoAcids.M_STATE, 131.1926),
            MapUtilities.mapOf(AminoAcids.F_STATE, 147.1766),
            MapUtilities.mapOf(AminoAcids.P_STATE, 97.1167),
            MapUtilities.mapOf(AminoAcids.S_STATE, 87.0782),
            MapUtilities.mapOf(AminoAcids.T_STATE, 101.1051),
            MapUtilities.mapOf(AminoAcids.W_STATE, 186.2132),
            MapUtilities.mapOf(AminoAcids.Y_STATE, 163.1760),
            MapUtilities.mapOf(AminoAcids.V_STATE, 99.1326),
            MapUtilities.mapOf(AminoAcids.U_STATE, 150.0388),           //selenocysteine
            MapUtilities.mapOf(AminoAcids.O_STATE, 237.3018)            //pyrrolysine
    );

    private static final Map<NucleotideState, Double> nucleotideWeights = MapUtilities.mergeMaps(
            MapUtilities.mapOf(Nucleotides.A_STATE, 313.21),
            MapUtilities.mapOf(Nucleotides.C_STATE, 289.18),
            MapUtilities.mapOf(Nucleotides.G_STATE, 329.21),
            MapUtilities.mapOf(Nucleotides.T_STATE, 304.2),
            MapUtilities.mapOf(Nucleotides.I_STATE, 314.19)     //inosine
    );

    /**
     * Replaces the T state weight when the sequence is predominantly RNA.
     */
    private static final double uracilWeight = 306.2;

    private static final double waterWeight = 18.01528;
    private static final double oxygenWeight = 15.9994;  //added to each residue of RNA
    /**
     * Set at construction; it selects the protein or nucleotide rules for weighting, adjustment,
     * labelling and sort order.
     */
    private SequenceDocument.Alphabet sequenceAlphabet;
    /**
     * Holds the flag from the latest getResidueValue call; it stays false if no residue was
     * scored, which gives a DNA label.
     */
    private boolean predominantlyRna;

    /**
     * Protein and nucleotide states share this one lookup, which is filled once when the class
     * loads.
     */
    private static Map<State, Double> weightsByState;

    static {
        weightsByState = new HashMap<State, Double>();
        weightsByState.putAll(proteinWeights);
        weightsByState.putAll(nucleotideWeights);
    }

    MolecularWeightCalculator(SequenceDocument.Alphabet alphabet) {
        super("Molecular weight", alphabet);
        this.sequenceAlphabet = alphabet;
    }

    /**
     * Null, stop and gap states weigh nothing. Ambiguous states average their canonical states,
     * e.g. protein B over D and N gives (115.0886+114.1038)/2 = 114.5962. Inosine is kept out of
     * the averaging so that its own table entry is used.
     */
    @Override
    double getResidueValue(State state, char residue, boolean predominantlyRna) {
        this.predominantlyRna = predominantlyRna;
        if(state != null && state != AminoAcids.STOP_STATE && !state.isGap()) {
            if(state.isAmbiguous() && state != Nucleotides.I_STATE) {
                Set<State> canonicalStates = state.getCanonicalStates();
                double weight = 0;
                for(State canonicalState : canonicalStates) {
                    weight += (getStateWeight(canonicalState, predominantlyRna));
                }
                return weight/canonicalStates.size();
            } else {
                return getStateWeight(state, predominantlyRna);
            }
        }
        return 0;
    }

    /**
     * For RNA in a nucleotide sequence, the T state takes the uracil weight and every other state
     * gains one oxygen, e.g. A becomes 313.21+15.9994 = 329.2094.
     */
    private Double getStateWeight(State state, boolean rna) {
        Double weight = weightsByState.get(state);
        if(sequenceAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE && rna) {
            if(state == Nucleotides.T_STATE) {
                weight = uracilWeight;
            } else {
                weight = weight + oxygenWeight;
            }
        }
        return weight;
    }

    /**
     * Adds one water per protein chain, e.g. a lone glycine gives 57.0519+18.01528 = 75.06718. An
     * empty protein stays 0, and nucleotide totals pass through unchanged.
     */
    @Override
    double adjustTotal(double sumOfResidues) {
        if(sumOfResidues > 0 && sequenceAlphabet == SequenceDocument.Alphabet.PROTEIN)
            return sumOfResidues+waterWeight;
        else
            return sumOfResidues;
    }

    @Override
    String formatValue(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, double singleStrandWeight, double doubleStrandWeight) {
        String singleStrandText;
        String doubleStrandText;
        // Values above 1000 switch to kDa with three decimals, so 12345.6 prints as 12.346 kDa;
        // otherwise Da with one decimal is used, so 75.06718 prints as 75.1 Da.
        if(singleStrandWeight > 1000) {
            singleStrandText =  String.format("%1.3f", singleStrandWeight/1000)+" kDa";
            // The double-stranded weight adds both strand sums, and its unit follows the
            // single-strand value.
            doubleStrandText =  String.format("%1.3f", (singleStrandWeight+doubleStrandWeight)/1000)+" kDa";
        } else {
            singleStrandText =  String.format("%1.1f", singleStrandWeight)+" Da";
            doubleStrandText =  String.format("%1.1f", singleStrandWeight+doubleStrandWeight)+" Da";
        }

        String label =  "Molecular weight"+(isSingleSequenceSelection(retriever) ? "" : " (mean)")+": ";

        String returnValue;
        // Proteins get one line; nucleotides get ss and ds lines labelled RNA or DNA from the
        // stored flag.
        if(sequenceAlphabet == SequenceDocument.Alphabet.PROTEIN) {
            returnValue = "\n"+label+singleStrandText;
        } else {
            String sequenceType = predominantlyRna ? "RNA" : "DNA";
            returnValue = label+"\n  ss"+sequenceType+": "+singleStrandText+
                    "\n  ds"+sequenceType+": "+doubleStrandText;
        }

        return returnValue;
    }

    @Override
    double getSortOrder() {
        // Orders this section against the isoelectric point at 0.52 and the extinction coefficient
        // at 0.54.
        return sequenceAlphabet == SequenceDocument.Alphabet.PROTEIN ? 0.5 : 0.76;
    }

    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, ProgressListener progressListener) {
            // The calculator takes the viewer's own alphabet, so the alphabet check in
            // getStatisticSections matches.
            SequenceDocument.Alphabet alphabet = retriever.getAlphabet();
            return new MolecularWeightCalculator(alphabet).getStatisticSections(retriever, progressListener);
        }
    }
}

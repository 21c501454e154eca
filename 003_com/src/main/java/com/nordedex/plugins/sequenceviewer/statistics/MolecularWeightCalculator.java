/*
 * Computes a protein's average molecular weight from a selection of aligned sequence regions.
 * molecularWeight walks every region, every sequence in it and every column of the region's
 * interval. It turns each character into an amino-acid state and asks residueMass for its mass
 * from the fixed table. Each sequence's share is divided by the region's sequence count, so a
 * region adds the mean of its sequences, and one water mass is added to the total at the end.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

import unnamed.SequenceRegion;

class MolecularWeightCalculator {
    /**
     * Masses of residues as they sit inside a chain, without the water lost at each peptide bond;
     * that water is added back once, for the whole peptide, in molecularWeight.
     */
    private static final Map<AminoAcidState, Double> residueMasses = new HashMap<AminoAcidState, Double>() {{
        put(AminoAcids.A_STATE, 71.0788);
        put(AminoAcids.R_STATE, 156.1875);
        put(AminoAcids.N_STATE, 114.1038);
        put(AminoAcids.D_STATE, 115.0886);
        put(AminoAcids.C_STATE, 103.1388);
        put(AminoAcids.E_STATE, 129.1155);
        put(AminoAcids.Q_STATE, 128.1307);
        put(AminoAcids.G_STATE, 57.0519);
        put(AminoAcids.H_STATE, 137.1411);
        put(AminoAcids.I_STATE, 113.1594);
        put(AminoAcids.L_STATE, 113.1594);
        put(AminoAcids.K_STATE, 128.1741);
        put(AminoAcids.M_STATE, 131.1926);
        put(AminoAcids.F_STATE, 147.1766);
        put(AminoAcids.P_STATE, 97.1167);
        put(AminoAcids.S_STATE, 87.0782);
        put(AminoAcids.T_STATE, 101.1051);
        put(AminoAcids.W_STATE, 186.2132);
        put(AminoAcids.Y_STATE, 163.1760);
        put(AminoAcids.V_STATE, 99.1326);
        put(AminoAcids.U_STATE, 150.0388);
        put(AminoAcids.O_STATE, 237.3018);
    }};

    private static double residueMass(AminoAcidState state) {
        // Special cases = ignore
        if(state == AminoAcids.STOP_STATE || state == AminoAcids.GAP_STATE) {
            return 0;
        }

        if(state.isAmbiguous()) {
            // Ambiguous states use the average mass of their canonical states
            Set<? extends State> canonicalStates = state.getCanonicalStates();
            double mass = 0;
            for(State s : canonicalStates) {
                mass += residueMasses.get(s);
            }
            // Example: a state whose canonical states are D and N weighs (115.0886 + 114.1038) / 2
            // = 114.5962.
            return mass / canonicalStates.size();
        }
        return residueMasses.get(state);
    }

    /**
     * Calculates the molecular weight of a peptide sequence
     *
     * @param sequence The sequences to calculate the molecular weight of
     * @return The calculated weight
     */
    static double molecularWeight(SequenceCollection.SequenceGroup sequence, ProgressListener progressListener) {
        if(sequence.type != SequenceType.AMINO_ACID) {
            throw new IllegalArgumentException("Molecular weight can only be calculated for proteins");
        }
        double weight = 0;

        // Iterate all regions
        for(SequenceRegion sequenceRegion : sequence.regions) {
            // Iterate over sequences and add the masses
            int sequenceCount = sequenceRegion.getSequenceIds().getLength();
            for(Iterator iterator = sequenceRegion.getSequenceIds().iterator(); iterator.hasNext();) {
                Integer sequenceIndex = (Integer) iterator.next();

                // Checked once per sequence and again per column, so a cancel during a long region
                // takes effect within one residue.
                if(progressListener.isCanceled()) {
                    return 0;
                }

                CharSequence s = sequence.getSequence(sequenceIndex);
                Interval interval = sequenceRegion.getInterval();
                for(int position = interval.getMin(); position < interval.getMaxExclusive(); position++) {

                    if(progressListener.isCanceled()) {
                        return 0;
                    }

                    // If this sequence has less bases/residues than the region, stop adding (would get gaps)
                    if(position >= s.length()) {
                        break;
                    }

                    // Example: a region over columns 0-1 holding "AG" and "A" adds (71.0788 +
                    // 57.0519) / 2 for the first and 71.0788 / 2 for the second, whose loop breaks
                    // at column 1; that is 99.60475, and the return adds water to give 117.62003.
                    weight += residueMass(AminoAcids.getState(s.charAt(position))) / sequenceCount;
                }
            }
        }

        // Sum of the weights of the residues plus a water molecule
        return weight != 0 ? weight + 18.01528 : 0; // 0 for no sequence-selected
    }
}

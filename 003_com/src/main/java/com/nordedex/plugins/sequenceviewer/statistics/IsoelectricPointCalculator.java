/*
 * Estimates a protein's isoelectric point by counting charged residues and then bisecting, over
 * pH, a net-charge function built from fixed pKa values. calculate cuts each selected sequence to
 * the region's columns and uppercases it. countResidueStates counts its residues, and bisectPi
 * then calls netCharge, and through it chargeContribution, at each step. Each result is divided by
 * its region's sequence count, and the quotients are summed. The static tables are never written
 * after creation.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

import unnamed.SequenceRegion;

/**
 * Calculates the isoelectric point (pI) of a protein.
 *
 */
class IsoelectricPointCalculator {
    /**
     * Holds Pka values for residues that can have either a positive or negative charge.
     */
    private static class PkaEntry {
        private final AminoAcidState residue;
        private final double pka;
        /**
         * When true, chargeContribution uses pka minus pH as the exponent and negates the result,
         * so the entry adds negative charge; when false it adds positive charge.
         */
        private final boolean positive;

        private PkaEntry(AminoAcidState residue, double pka, boolean positive) {
            this.residue = residue;
            this.pka = pka;
            this.positive = positive;
        }
    }

    /**
     * Every residue listed here gets a map entry in countResidueStates, which is why netCharge can
     * look each one up without a null check.
     */
    private static final List<PkaEntry> pkaEntries = Arrays.asList(
            new PkaEntry(AminoAcids.D_STATE, 3.9, true),      // negative
            new PkaEntry(AminoAcids.E_STATE, 4.1, true),      // negative

            new PkaEntry(AminoAcids.C_STATE, 8.5, true),      // negative
            new PkaEntry(AminoAcids.Y_STATE, 10.1, true),     // negative

            new PkaEntry(AminoAcids.H_STATE, 6.5, false),     // positive
            new PkaEntry(AminoAcids.K_STATE, 10.8, false),    // positive
            new PkaEntry(AminoAcids.R_STATE, 12.5, false)     // positive
    );

    /**
     * Codes whose counts are spread over their canonical states; only shares that land on a
     * residue from pkaEntries are kept.
     */
    private static final List<AminoAcidState> ambiguousStates = Arrays.asList(
            AminoAcids.X_STATE,
            AminoAcids.UNKNOWN_STATE,
            AminoAcids.B_STATE,
            AminoAcids.J_STATE,
            AminoAcids.Z_STATE
    );

    /**
     * Counts match the first character of each code exactly, so the sequence must already be
     * uppercase, as calculate ensures.
     */
    private static Map<AminoAcidState, Double> countResidueStates(CharSequence sequence) {
        Map<AminoAcidState, Double> residues = new HashMap<AminoAcidState, Double>();

        // count certain residues
        for(PkaEntry entry : pkaEntries) {
            residues.put(entry.residue, (double)CharSequenceUtilities.count(
                    entry.residue.getCode().charAt(0), sequence));
        }

        // weighting of ambiguous residues
        for(AminoAcidState state : ambiguousStates) {
            double count = CharSequenceUtilities.count(state.getCode().charAt(0), sequence);
            if(count > 0) {
                Set<State> states = state.getCanonicalStates();
                for(State asState : states) {
                    Double weight = residues.get(asState);
                    if(weight != null) {
                        // only add to residues that we count
                        weight += count / states.size();
                        // Double is immutable, so the incremented value has to be put back.
                        residues.put((AminoAcidState)asState, weight);
                    }
                }
            }
        }
        return residues;
    }

    /**
     * Example: pk1 3.9 at pH 3.9 with count 2 gives exponent 0 and 2/(1+1) = 1, negated to -1 when
     * positive is true; with positive false at pH 2.9 the exponent is -1, giving 2/1.1 ≈ 1.82.
     */
    private static double chargeContribution(Double pk1, Double pH, Double count, Boolean positive) {
        double exp = positive ? pk1-pH : pH-pk1;
        return count/(1+Math.pow(10, exp)) * (positive ? -1 : 1);
    }

    private static double netCharge(Map<AminoAcidState, Double> residues, double pH) {
        double charge = 0;
        for(PkaEntry entry : pkaEntries) {
            charge += chargeContribution(entry.pka, pH, residues.get(entry.residue), entry.positive);
        }
        // Each sequence gets exactly one of each terminus, whatever its length.
        charge += chargeContribution(3.6, pH, 1.0, true);  // C-terminus, pK = 3.6
        charge += chargeContribution(8.6, pH, 1.0, false); // N-terminus, pK = 8.6
        return charge;
    }

    /**
     * Net charge falls as pH rises, so a negative midpoint charge lowers the upper bound. Starting
     * from a width of 14, 18 halvings bring it to about 0.00005, below delta.
     */
    private static double bisectPi(Map<AminoAcidState, Double> residues) {
        final double delta = 0.0001;
        double pStart = 0;
        double pEnd = 14;
        while(Math.abs(pEnd - pStart) > delta) {
            double pMid = (pEnd+pStart)/2;
            double charge = netCharge(residues, pMid);
            if(charge < 0) {
                pEnd = pMid;
            } else if(charge > 0) {
                pStart = pMid;
            }
        }
        return (pEnd+pStart)/2;
    }

    /**
     * Returns 0 as soon as cancellation is seen. Example: one region of 4 sequences with pI 5, 6,
     * 7 and 8 yields 6.5.
     */
    static double calculate(SequenceStatisticsCalculator.StatisticsParameters params, ProgressListener progress) {
        if(params.sequenceType != SequenceType.AMINO_ACID) {
            throw new IllegalArgumentException("Isoelectric point can only be calculated for proteins");
        }

        double pI = 0;
        for(SequenceRegion region : params.regions) {
            int sequenceCount = region.sequenceIndices().getLength();
            for(Integer sequenceIndex : region.sequenceIndices()) {
                if(progress.isCanceled()) return 0;

                int startSubSequence = region.columns().getMin();
                int endSubSequence = region.columns().getMaxInclusive();

                CharSequence seq = params.characters(sequenceIndex);
                // A sequence that ends before the region starts is skipped.
                endSubSequence = Math.min(endSubSequence, seq.length() - 1);

                if(startSubSequence <= endSubSequence) {
                    String pSequence = seq.subSequence(startSubSequence, endSubSequence+1).toString().toUpperCase();

                    // map each residue into a map of all of the residue states
                    Map<AminoAcidState, Double> pepCount = countResidueStates(pSequence);

                    double isoelectricPoint = bisectPi(pepCount);
                    pI += isoelectricPoint/sequenceCount;
                }
            }
        }
        return pI;
    }
}

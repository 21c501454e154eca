/*
 * Computes the isoelectric point of protein sequences from residue counts.
 * calculateIsoelectricPoint clips each selected region to each selected sequence, upper-cases the
 * residues and counts the charged ones with countResidueStates. findIsoelectricPoint then bisects
 * between pH 0 and 14 on netCharge, which sums a Henderson–Hasselbalch style term for every
 * charged side chain plus one term for each terminal group. Per region the pI values are averaged
 * over the selected sequences, and the region averages are added together.
 */
package unnamed;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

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

/**
 * Calculates the isoelectric point of protein sequences by bisecting on the net charge.
 */
class IsoelectricPointCalculator {
    /**
     * One ionisable side chain: its amino-acid state, its pKa, and whether its charge is negative
     * (acidic) or positive.
     */
    private static class ChargedResidue {
        private final AminoAcidState state;
        private final double pKa;
        private final boolean acidic;

        private ChargedResidue(AminoAcidState state, double pKa, boolean acidic) {
            this.state = state;
            this.pKa = pKa;
            this.acidic = acidic;
        }
    }

    /**
     * pKa values of the charged side chains
     */
    private static final List<ChargedResidue> chargedResidues = Arrays.asList(
        new ChargedResidue(AminoAcids.D_STATE,  3.90,  true),
        new ChargedResidue(AminoAcids.E_STATE,  4.1,   true),
        new ChargedResidue(AminoAcids.C_STATE,  8.5,   true),
        new ChargedResidue(AminoAcids.Y_STATE,  10.10, true),
        new ChargedResidue(AminoAcids.H_STATE,  6.50,  false),
        new ChargedResidue(AminoAcids.K_STATE,  10.8,  false),
        new ChargedResidue(AminoAcids.R_STATE,  12.50, false)
    );

    /**
     * Ambiguity codes whose occurrences are split evenly among their canonical states; only shares
     * that land on a charged state are kept.
     */
    private static final List<AminoAcidState> ambiguousStates = Arrays.asList(
        AminoAcids.X_STATE, AminoAcids.UNKNOWN_STATE, AminoAcids.B_STATE, AminoAcids.J_STATE, AminoAcids.Z_STATE
    );

    // counts the charged residues; ambiguous residues are shared among their canonical states
    private static Map<AminoAcidState, Double> countResidueStates(CharSequence sequence) {
        Map<AminoAcidState, Double> stateToCount = new HashMap<AminoAcidState, Double>();

        for(ChargedResidue chargedResidue : chargedResidues) {
            // Only the first character of each state's code is counted, so the caller upper-cases
            // the sequence first. Every charged state gets an entry even when its count is 0,
            // which netCharge needs because it unboxes each looked-up count.
            stateToCount.put(chargedResidue.state, (double)CharSequenceUtilities.count(chargedResidue.state.getCode().charAt(0), sequence));
        }

        for (AminoAcidState ambiguousState : ambiguousStates) {
            double ambiguousCount = CharSequenceUtilities.count(ambiguousState.getCode().charAt(0), sequence);

            if(ambiguousCount > 0) {
                Set canStates = ambiguousState.getCanonicalStates();

                for (State canState : (Set<State>) canStates) {
                    Double count = stateToCount.get(canState);
                    if (count != null) {
                        // Each canonical state receives an equal share of the ambiguous count. For
                        // example, a code with three canonical states seen 3 times adds 1.0 to
                        // each canonical state that has an entry, and the share for a state
                        // without an entry is dropped.
                        stateToCount.put((AminoAcidState) canState, count + ambiguousCount / canStates.size());
                    }
                }
            }
        }

        return stateToCount;
    }

    private static double chargeContribution(Double pKa, Double pH, Double count, Boolean acidic) {
        // Acidic groups use 1 + 10^(pKa - pH) and contribute negatively, while basic groups use 1
        // + 10^(pH - pKa) and contribute positively. For example, D with pKa 3.90 at pH 3.90
        // contributes minus half its count.
        double exponentialTerm = 1 + Math.pow(10, acidic ? (pKa - pH) : (pH - pKa));
        return (count / exponentialTerm) * (acidic ?  -1 : 1);
    }

    /**
     * Calculates the charge on a peptide at a given pH
     * @param pH the pH to calculate the charge at
     * @return the peptide charge in electrons
     */
    private static double netCharge(Map<AminoAcidState, Double> stateToCount, double pH) {
        double chargeSum = 0;

        for(ChargedResidue state : chargedResidues) {
            chargeSum += chargeContribution(state.pKa, pH, stateToCount.get(state.state), state.acidic);
        }
        // terminal groups
        chargeSum += chargeContribution(3.6, pH, 1.0, true);
        // Each chain adds exactly one acidic and one basic terminal term with count 1.0,
        // regardless of its length.
        chargeSum += chargeContribution(8.6, pH, 1.0, false);

        return chargeSum;
    }

    /**
     * Find the pH at which the net charge on the peptide is 0
     * @param stateToCount the number of residues for each state
     * @return the pH at which charge is 0
     */
    private static double findIsoelectricPoint(Map<AminoAcidState, Double> stateToCount) {
        double lowPh = 0;
        double highPh = 14;

        // Net charge falls as pH rises, so a negative charge moves the upper bound down and a
        // positive one moves the lower bound up. The loop ends once the bracket is within 0.0001,
        // which takes 18 halvings of the 14-unit range.
        while (Math.abs(highPh - lowPh) > 0.0001) {
            double testPh = (highPh + lowPh) / 2;

            double charge = netCharge(stateToCount, testPh);

            if (charge < 0) {
                highPh = testPh;
            } else if (charge > 0) {
                lowPh = testPh;
            }
        }

        return (highPh + lowPh) / 2;
    }

    static double calculateIsoelectricPoint(StatisticsCalculator.StatisticsParameters qualifiers,
                                            ProgressListener progress) {
        // Any sequence type other than amino acid is rejected before any counting is done.
        if (qualifiers.sequenceType != SequenceType.AMINO_ACID) {
            throw new IllegalArgumentException("Isoelectric point can only be calculated for proteins");
        }

        double result = 0;

        for (SelectedRegion region : qualifiers.regions) {
            // Every sequence in a region is weighted by 1/numSeqs, so each region adds the mean pI
            // of its sequences. Results from several regions are summed, not averaged.
            int numSeqs = region.getSelectedSequences().getLength();

            for (int currentSequenceIndex : region.getSelectedSequences()) {
                // Cancellation returns 0 rather than the partial sum built so far.
                if (progress.isCanceled()) return 0;

                int regionStart = region.getSelectedResidues().getMin();
                int regionEnd = region.getSelectedResidues().getMaxInclusive();

                CharSequence fullSeq = qualifiers.getSequence(currentSequenceIndex);
                // The region end is clipped to this sequence's last index: for a length-50
                // sequence and residues 40 to 60, only residues 40 to 49 are used. A region that
                // starts past the end skips the sequence.
                int actualEnd = Math.min(regionEnd, fullSeq.length() - 1);
                if(regionStart > actualEnd) {
                    continue;
                }

                CharSequence seq = fullSeq.subSequence(regionStart, actualEnd + 1);

                Map<AminoAcidState, Double> stateToCount = countResidueStates(seq.toString().toUpperCase());

                result += findIsoelectricPoint(stateToCount)/numSeqs;
            }
        }

        return result;
    }
}

package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * IsoelectricPointCalculator is used to calculate the isoelectric point of protein sequences.  It involves calculating the net charges of a
 * protein sequence at various pH's until it finds the pH at which the net charge is zero.  It is
 * taking the population of amino acids with ionizable groups and calculating the contribution to the charge of the sequence.  For example, aspartic
 * acid, glutamic acid, cysteine, and tyrosine contribute a negative charge to the sequence and histadine, lysine, and arginine contribute a positive
 * charge.  It is taking these together along with a +1/-1 contribution for the termini to come up with the net charge of the sequence.
 */
class IsoelectricPointCalculator {
    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, ProgressListener progressListener) {
            return new IsoelectricPointCalculator().getStatisticSections(retriever, progressListener);
        }        
    }

    /**
     * An amino acid with an ionizable side chain, its pKa and whether it is acidic.
     */
    private static class IonizableGroup {
        private final jebl.evolution.sequences.AminoAcidState state;
        private final double pKa;
        private final boolean isAcidic;

        private IonizableGroup(jebl.evolution.sequences.AminoAcidState state, double pKa, boolean isAcidic) {
            this.state = state;
            this.pKa = pKa;
            this.isAcidic = isAcidic;
        }
    }

    /**
     * Order does not matter for the sum, but every state listed here must get a count in
     * countIonizable or netCharge would unbox a null.
     */
    private static final List<IonizableGroup> ionizableGroups = Arrays.asList(
            //acidic ones:
            new IonizableGroup(AminoAcids.D_STATE, 3.9, true),              //3.9 is the pKa of the side chain of aspartic acid
            new IonizableGroup(AminoAcids.E_STATE, 4.1, true),              //4.1 is the pKa of the side chain of glutamic acid
            new IonizableGroup(AminoAcids.C_STATE, 8.5, true),              //8.5 is the pKa of the side chain of cysteine
            new IonizableGroup(AminoAcids.Y_STATE, 10.1, true),             //10.1 is the pKa of the side chain of tyrosine
            //basic ones
            new IonizableGroup(AminoAcids.H_STATE, 6.5, false),            //6.5 is the pKa of the side chain of histidine
            new IonizableGroup(AminoAcids.K_STATE, 10.8, false),           //10.8 is the pKa of the side chain of lysine
            new IonizableGroup(AminoAcids.R_STATE, 12.5, false)            //12.5 is the pKa of the side chain of arginine
    );
    private static final double nTermPka = 3.6;
    private static final double cTermPka = 8.6;

    /**
     * Codes whose canonical states may include ionizable residues; their counts are split evenly
     * over those states.
     */
    private static final List<jebl.evolution.sequences.AminoAcidState> ambiguousStates = Arrays.asList(
            AminoAcids.X_STATE,
            AminoAcids.UNKNOWN_STATE,
            AminoAcids.B_STATE,
            AminoAcids.J_STATE,
            AminoAcids.Z_STATE
    );

    /**
     * Expects upper-case input since counting matches the single upper-case code of each state.
     */
    private static Map<jebl.evolution.sequences.AminoAcidState, Double> countIonizable(CharSequence sequence) {
        Map<jebl.evolution.sequences.AminoAcidState, Double> map = new HashMap<jebl.evolution.sequences.AminoAcidState, Double>();
        for (IonizableGroup group : ionizableGroups) {
            map.put(group.state, (double) CharSequenceUtilities.count(group.state.getCode().charAt(0), sequence));
        }
        //code handle ambiguity codes by giving half point ionizable if
        // a two state ambiguity code, 1/3 point for each state if a three state
        for(jebl.evolution.sequences.AminoAcidState ambiguousState : ambiguousStates) {
            double contribution = (double)CharSequenceUtilities.count(ambiguousState.getCode().charAt(0), sequence);
            if(contribution > 0) {
                Set<State> canonicalStates = ambiguousState.getCanonicalStates();
                for(State canonicalState : canonicalStates) {
                    if(map.get(canonicalState) != null) {
                        map.put((jebl.evolution.sequences.AminoAcidState)canonicalState, map.get(canonicalState)+contribution/canonicalStates.size());
                    }
                }
            }
        }
        return map;
    }

    /**
     * Henderson-Hasselbalch fraction: at pH equal to pKa a group carries half a charge, negative
     * for acids and positive for bases.
     */
    private static double chargeContribution(Double pKa, Double pH, Double count, Boolean isAcidic) {
        double pow;
        if(isAcidic)
            pow = pKa-pH;
        else
            pow = pH-pKa;
        
        return (count/(1+Math.pow(10, pow)))*(isAcidic ? -1 : 1);   //if acidic: use -1
    }
    
    private static double netCharge(Map<jebl.evolution.sequences.AminoAcidState, Double> ionizableCounts, double pH) {
        double sum = 0;

        for (IonizableGroup group : ionizableGroups) {
            sum += chargeContribution(group.pKa, pH, ionizableCounts.get(group.state), group.isAcidic);
        }

        // The terminal groups always count once each, so even an empty subsequence has a defined
        // net charge.
        sum += chargeContribution(nTermPka, pH, 1.0, true);
        sum += chargeContribution(cTermPka, pH, 1.0, false);

        return sum;
    }

    /**
     * To calculate the isoelectric point of a sequence, net charges are calculated for various pH's using a binary search
     * between pH 0 and pH 14.  The net charge is calculated at the middle of the current range; if it is negative the middle
     * becomes the upper end of the range, if it is positive it becomes the lower end.  The algorithm stops iterating
     * when the two ends of the range differ by less than 1E-4.  It then returns the pH in between the two.
     * @param ionizableCounts A map of the ionizable amino acids and their counts
     * @return the iso-electric point of the sequence
     */
    private static double findIsoelectricPoint(Map<jebl.evolution.sequences.AminoAcidState, Double> ionizableCounts) {
        // Net charge falls as pH rises, so the zero lies between these bounds; a charge of exactly
        // zero leaves both ends unchanged and would loop forever, though a double rarely hits zero
        // exactly.
        double minPositive = 0;
        double maxNegative = 14;

        // About 17 halvings of 14 reach below 1E-4.
        while(Math.abs(maxNegative-minPositive) > 0.0001) {
            double currentPh = (maxNegative+minPositive)/2;
            double charge = netCharge(ionizableCounts, currentPh);

            if(charge < 0) {
                maxNegative = currentPh;
            } else {
                if(charge > 0) {
                    minPositive = currentPh;
                }
            }
        }
        return (maxNegative+minPositive)/2;
    }

    /**
     * Calculates the average isoelectric point over a series of sequence selections
     *
     * @param retriever Provides the alphabet and the sequences
     * @param sequenceSelection The selection of sequences to iterate through
     * @param progressListener The progress listener so the calculation can be cancelled and progress reported
     * @return the average isoelectric point over a series of sequence selections
     */
    static double computeIsoelectricPoint(SequenceGraph.SequencePropertyRetriever retriever, SequenceSelection sequenceSelection, ProgressListener progressListener) {

        if(retriever.getAlphabet() != SequenceDocument.Alphabet.PROTEIN)
            throw new IllegalArgumentException("Isoelectric point can only be calculated for proteins");

        double isoelectricPoint = 0;
        for(SequenceSelection.SelectionInterval interval : sequenceSelection.getIntervals(false)) {
            // Each sequence adds its pI divided by the interval size, so the result is a mean per
            // interval; multiple intervals are summed, not averaged.
            int sequencesInInterval = interval.getSequencesRange().getLength();
            for (Integer index : interval.getSequencesRange()) {
                // Returns 0 on cancel; the caller checks the listener again before using it.
                if (progressListener.isCanceled())
                    return 0;
                int min = interval.getResidueInterval().getMin();
                int max = interval.getResidueInterval().getMaxInclusive();
                CharSequence sequence = retriever.getSequenceCharSequence(index);

                max = Math.min(max, sequence.length()-1); //the sequence may be shorter than the selected residue interval

                // Sequences shorter than the selection start are skipped but still counted in the
                // divisor, pulling the mean down.
                if(min > max) {
                    continue;
                }
                sequence = sequence.subSequence(min, max+1);
                isoelectricPoint += (findIsoelectricPoint(countIonizable(sequence.toString().toUpperCase())))/sequencesInInterval;
            }
        }
        return isoelectricPoint;
    }

    public List<SequenceViewerExtension.StatisticsSection> getStatisticSections(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, ProgressListener progressListener) {
        if(retriever.getAlphabet() != SequenceDocument.Alphabet.PROTEIN)
            return Collections.emptyList();

        SequenceSelection sequenceSelection = retriever.getSelectionForStatistics();

        double isoelectricPoint = computeIsoelectricPoint(retriever, sequenceSelection, progressListener);

        if(progressListener.isCanceled())
            return Collections.emptyList();

        // 0.52 places this between molecular weight (0.5) and extinction coefficient (0.54).
        return Collections.singletonList(new SequenceViewerExtension.StatisticsSection("", isoelectricPoint, formatResult(retriever, isoelectricPoint), 0.52));
    }

    private String formatResult(SequenceViewerExtension.PropertyRetrieverAndEditor retriever, double isoelectricPoint) {
        boolean averageSequenceSelection = com.nordedex.plugins.proteinStatistics.StatisticsCalculator.isSingleSequenceSelection(retriever);
        return "Isoelectric point"+(averageSequenceSelection ? "" : " (mean)")+": " +
                String.format("%1.2f", isoelectricPoint);
    }
}
